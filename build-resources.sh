#!/usr/bin/env bash
# Run by Maven in generate-sources: puts each AAR's classes into target/classes, then makes with
# Debian's aapt one resources apk (app res first, then Capacitor's and the AARs') and the library R
# classes, and tells Robolectric where they are.
set -euo pipefail
shopt -s nullglob
t=target cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aar $t/assets $t/generated-sources/r
mkdir -p $t/aar $t/assets $t/classes/com/android/tools $t/generated-sources/r $t/lstar/res/values
res=(-S src/main/res -S $cap/res) pkgs=()
for a in $t/aars/*.aar; do
  d=$t/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do unzip -qqo "$j" -d $t/classes -x 'META-INF/*' || [ $? = 11 ]; done
  [ -d "$d/res" ] || continue
  # aapt2-only form of an id declaration
  sed -i 's/<id name=/<item type="id" name=/g' "$d"/res/values*/*.xml 2>/dev/null || true
  res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  [ -s "$d/R.txt" ] && [ "$p" != androidx.viewpager ] && pkgs+=("$p")
done
# framework-res (API 29) lacks android:lStar (API 31), which androidx.core declares: a stub package gives it.
echo '<manifest package="android"/>' > $t/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $t/lstar/res/values/a.xml
aapt package -f -x -M $t/lstar/AndroidManifest.xml -S $t/lstar/res -F $t/lstar.apk
cp -r src/main/assets/. $cap/assets/native-bridge.js $t/assets/
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" -A $t/assets \
  -I /usr/share/android-framework-res/framework-res.apk -I $t/lstar.apk -F $t/resources.apk -J $t/generated-sources/r \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.lanmelia.app\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.apk" > $t/classes/com/android/tools/test_config.properties

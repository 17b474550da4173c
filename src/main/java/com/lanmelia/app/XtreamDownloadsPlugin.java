/*
 * Exposes two JavaScript-callable methods to the Capacitor page. download fetches a URL on a
 * background thread, writes the response body into a "downloads" folder under the app's private
 * files directory, and resolves with the file's absolute path and byte count. play starts
 * NativePlayerActivity for a result, and playResult resolves that same call with the position and
 * duration the player hands back. Each path ends its call with exactly one resolve or reject.
 */
package com.lanmelia.app;

import android.content.Intent;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

@CapacitorPlugin(name = "XtreamDownloads")
public class XtreamDownloadsPlugin extends Plugin {

    @PluginMethod
    public void download(PluginCall call) {
        String url = call.getString("url");
        String fileName = call.getString("fileName");
        // Arguments are checked before the thread starts, so a call without fileName is rejected
        // at once and no connection is opened.
        if (url == null || url.isEmpty() || fileName == null || fileName.isEmpty()) {
            call.reject("رابط التنزيل أو اسم الملف مفقود");
            return;
        }
        // The download runs on its own thread so that other plugin calls are not held up.
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                // getResponseCode sends the request; a refused connection throws IOException here
                // and is turned into a rejection by the catch below.
                int status = connection.getResponseCode();
                // Any non-2xx status rejects with the status as the error code (a 404 gives code
                // "404"). The return comes before the file is created, so no file is left behind.
                if (status < 200 || status >= 300) {
                    call.reject("تعذر التنزيل: HTTP " + status, String.valueOf(status));
                    return;
                }
                File dir = new File(getContext().getFilesDir(), "downloads");
                // The result of mkdirs is ignored: it is false when the folder already exists, and
                // later downloads reuse that folder.
                dir.mkdirs();
                // fileName is used as given; an existing file of that name is overwritten by the
                // FileOutputStream.
                File file = new File(dir, fileName);
                long size = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    // size adds n after each write, so it counts the bytes actually written; an
                    // 11-byte body gives size 11.
                    for (int n; (n = in.read(buffer)) != -1; size += n) {
                        out.write(buffer, 0, n);
                    }
                }
                // The result is built only after try-with-resources has closed both streams, so
                // the file is complete when the caller receives its path.
                JSObject ret = new JSObject();
                ret.put("path", file.getAbsolutePath());
                ret.put("size", size);
                call.resolve(ret);
            } catch (IOException e) {
                // Only IOException is caught; its message becomes the rejection message.
                call.reject(e.getMessage(), e);
            } finally {
                // finally also runs after the early return on a bad status, so that connection is
                // disconnected too.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }).start();
    }

    @PluginMethod
    public void play(PluginCall call) {
        // optLong and optBoolean default to 0 and false, so omitted positionMs and isLive start
        // the player at 0 and not live.
        Intent intent = new Intent(getContext(), NativePlayerActivity.class)
            .putExtra(NativePlayerActivity.EXTRA_URL, call.getString("url"))
            .putExtra(NativePlayerActivity.EXTRA_TITLE, call.getString("title"))
            .putExtra(NativePlayerActivity.EXTRA_POSITION_MS, call.getData().optLong("positionMs"))
            .putExtra(NativePlayerActivity.EXTRA_IS_LIVE, call.getData().optBoolean("isLive"));
        // "playResult" must match the name of the @ActivityCallback method below, which receives
        // this same call when the activity returns.
        startActivityForResult(call, intent, "playResult");
    }

    @ActivityCallback
    private void playResult(PluginCall call, ActivityResult result) {
        // The player may finish without a result intent. An empty intent then makes both values
        // fall back to 0. The result code is not checked.
        Intent data = result.getData() != null ? result.getData() : new Intent();
        JSObject ret = new JSObject();
        ret.put("positionMs", data.getLongExtra(NativePlayerActivity.RESULT_POSITION_MS, 0));
        ret.put("durationMs", data.getLongExtra(NativePlayerActivity.RESULT_DURATION_MS, 0));
        call.resolve(ret);
    }
}

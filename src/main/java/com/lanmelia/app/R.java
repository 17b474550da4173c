package com.lanmelia.app;

public final class R {
  private R() {
  }

  public static final class color {
    public static int ic_launcher_background = 2131099722;

    private color() {
    }
  }

  public static final class drawable {
    public static int ic_launcher_background = 2131230918;

    public static int ic_launcher_foreground = 2131230919;

    public static int splash = 2131230934;

    private drawable() {
    }
  }

  public static final class id {
    public static int nativePlayerError = 2131361970;

    public static int nativePlayerTitle = 2131361971;

    public static int nativePlayerView = 2131361972;

    private id() {
    }
  }

  public static final class layout {
    public static int activity_main = 2131558428;

    public static int activity_native_player = 2131558429;

    private layout() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131623936;

    public static int ic_launcher_background = 2131623937;

    public static int ic_launcher_foreground = 2131623938;

    public static int ic_launcher_round = 2131623939;

    private mipmap() {
    }
  }

  public static final class string {
    public static int app_name = 2131820572;

    public static int com_google_firebase_crashlytics_mapping_file_id = 2131820580;

    public static int com_google_firebase_crashlytics_version_control_info = 2131820581;

    public static int custom_url_scheme = 2131820600;

    public static int gcm_defaultSenderId = 2131820654;

    public static int google_api_key = 2131820655;

    public static int google_app_id = 2131820656;

    public static int google_crash_reporting_api_key = 2131820657;

    public static int google_storage_bucket = 2131820658;

    public static int package_name = 2131820660;

    public static int project_id = 2131820661;

    public static int title_activity_main = 2131820664;

    private string() {
    }
  }

  public static final class style {
    public static int AppTheme = 2131886085;

    public static int AppTheme_NativePlayer = 2131886086;

    public static int AppTheme_NoActionBar = 2131886087;

    public static int AppTheme_NoActionBarLaunch = 2131886088;

    private style() {
    }
  }

  public static final class xml {
    public static int config = 2132017152;

    public static int file_paths = 2132017153;

    public static int network_security_config = 2132017154;

    private xml() {
    }
  }
}

package jp.co.elnedex;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {

  private R() {}

  public static final class drawable {
    private drawable() {}

    public static final int notification_icon = 0x7f0700c4;
    public static final int transparameter = 0x7f0700cd;
  }

  public static final class id {
    private id() {}

    public static final int wb = 0x7f0801d9;
  }

  public static final class layout {
    private layout() {}

    public static final int webview_activity = 0x7f0b0087;
  }

  public static final class string {
    private string() {}

    public static final int default_web_client_id = 0x7f0f0059;
    public static final int gcm_defaultSenderId = 0x7f0f0069;
    public static final int google_api_key = 0x7f0f006a;
    public static final int google_app_id = 0x7f0f006b;
    public static final int google_crash_reporting_api_key = 0x7f0f006c;
    public static final int google_storage_bucket = 0x7f0f006d;
    public static final int project_id = 0x7f0f00be;
  }

  public static final class style {
    private style() {}

    public static final int Theme_TranslucentBackground = 0x7f100263;
  }
}

package com.soldedor.optitor.cosigner;

public final class R {
  private R() {}
  public static final class bool {
    public static int mpc_activation_entry = 2131034115;
    private bool() {}
  }
  public static final class color {
    public static int brand = 2131099682;
    public static int ground = 2131099712;
    private color() {}
  }
  public static final class drawable {
    public static int ic_launcher_background = 2131230843;
    public static int ic_launcher_foreground = 2131230844;
    public static int ic_stat_optitor = 2131230845;
    private drawable() {}
  }
  public static final class mipmap {
    public static int ic_launcher = 2131558400;
    public static int ic_launcher_round = 2131558401;
    private mipmap() {}
  }
  public static final class string {
    public static int app_name = 2131689500;
    public static int dev_backend_base_url = 2131689532;
    public static int gcm_defaultSenderId = 2131689542;
    public static int google_api_key = 2131689546;
    public static int google_app_id = 2131689547;
    public static int google_crash_reporting_api_key = 2131689548;
    public static int google_storage_bucket = 2131689549;
    public static int project_id = 2131689611;
    private string() {}
  }
  public static final class style {
    public static int Theme_CoSigner = 2131755279;
    private style() {}
  }
  public static final class xml {
    public static int data_extraction_rules = 2131886080;
    private xml() {}
  }
}

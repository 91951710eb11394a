package com.norsato.app;

public final class R {
  private R() {}
  public static final class color {
    private color() {}
    public static int ic_launcher_background = 2131034179;
  }
  public static final class drawable {
    private drawable() {}
    public static int ic_launcher_background = 2131165301;
    public static int ic_launcher_foreground = 2131165302;
    public static int ic_regolarita = 2131165303;
    public static int splash = 2131165318;
  }
  public static final class layout {
    private layout() {}
    public static int activity_main = 2131427356;
  }
  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 2131492864;
    public static int ic_launcher_foreground = 2131492865;
    public static int ic_launcher_round = 2131492866;
  }
  public static final class raw {
    private raw() {}
    public static int beep = 2131558400;
    public static int voice_0 = 2131558403;
    public static int voice_1 = 2131558404;
    public static int voice_10 = 2131558405;
    public static int voice_2 = 2131558406;
    public static int voice_3 = 2131558407;
    public static int voice_4 = 2131558408;
    public static int voice_5 = 2131558409;
    public static int voice_6 = 2131558410;
    public static int voice_7 = 2131558411;
    public static int voice_8 = 2131558412;
    public static int voice_9 = 2131558413;
    public static int voice_classic_0 = 2131558414;
    public static int voice_classic_1 = 2131558415;
    public static int voice_classic_10 = 2131558416;
    public static int voice_classic_2 = 2131558417;
    public static int voice_classic_3 = 2131558418;
    public static int voice_classic_4 = 2131558419;
    public static int voice_classic_5 = 2131558420;
    public static int voice_classic_6 = 2131558421;
    public static int voice_classic_7 = 2131558422;
    public static int voice_classic_8 = 2131558423;
    public static int voice_classic_9 = 2131558424;
  }
  public static final class string {
    private string() {}
    public static int app_name = 2131623964;
    public static int custom_url_scheme = 2131623990;
    public static int package_name = 2131623992;
    public static int title_activity_main = 2131623995;
  }
  public static final class style {
    private style() {}
    public static int AppTheme = 2131689477;
    public static int AppTheme_NoActionBar = 2131689478;
    public static int AppTheme_NoActionBarLaunch = 2131689479;
  }
  public static final class xml {
    private xml() {}
    public static int config = 2131820545;
    public static int file_paths = 2131820546;
  }
}

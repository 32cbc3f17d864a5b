package com.pelraro.aisocial;

public final class R {
  private R() {
  }

  public static final class mipmap {
    private mipmap() {
    }
    public static int veya_launcher = 2131230720;
    public static int veya_launcher_foreground = 2131230721;
  }

  public static final class color {
    private color() {
    }
    public static int veya_launcher_background = 2130837512;
  }

  public static final class string {
    private string() {
    }
    public static int app_name = 2131296260;
  }

  public static final class style {
    private style() {
    }
    public static int Theme_AiSocial = 2131361802;
  }
}

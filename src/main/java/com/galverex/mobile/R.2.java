package com.galverex.mobile;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 2131165298;
  }

  public static final class raw {
    private raw() {}

    public static int ca_roots = 2131492864;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131558428;
  }

  public static final class style {
    private style() {}

    public static int Theme_GalveRexMobile = 2131624207;
  }

  public static final class xml {
    private xml() {}

    public static int network_security_config = 2131755008;
  }
}

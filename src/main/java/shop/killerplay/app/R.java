package shop.killerplay.app;

public final class R {
  private R() {}

  public static final class drawable {
    public static int kp_logo=0x7f0801b2;

    private drawable() {}
  }

  public static final class raw {
    public static int kp_login=0x7f0f0000;

    private raw() {}
  }

  public static final class string {
    public static int app_name=0x7f10001c;

    private string() {}
  }
}

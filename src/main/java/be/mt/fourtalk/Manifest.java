package be.mt.fourtalk;

/**
 * Permission name for receiving C2DM messages under this application's package.
 */
public final class Manifest {
  public static final class permission {
    /**
     * Permission required to receive C2DM messages.
     */
    public static final String C2D_MESSAGE = "be.mt.fourtalk.permission.C2D_MESSAGE";
  }
}

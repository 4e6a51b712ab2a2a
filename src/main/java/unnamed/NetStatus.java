package unnamed;

public final class NetStatus
{
  static int pending;

  /**
   * Packets handed to Connection.send and not yet written.
   */
  public static int pendingRequests()
  {
    return pending;
  }
}

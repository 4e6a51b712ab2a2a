package unnamed;

/**
 * Receives the packets and the failures of the connection while a game is open.
 */
public interface NetworkListener
{
  public boolean dispatchMessage(int type, Packet packet);

  public void showMessage(int type, String message);

  public void onDisconnected();

  public void onNetworkTimeout(int type, long time);
}

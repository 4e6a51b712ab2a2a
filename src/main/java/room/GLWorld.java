package room;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.AppContext;
import unnamed.GameClient;

/**
 * The MIDlet the runtime starts: it sets up the display and the client, which shows the hall.
 */
public class GLWorld extends MIDlet
{
  public Display display;
  private GameClient client;

  protected void startApp()
  {
    this.display = Display.getDisplay(this);
    AppContext.world = this;
    this.client = new GameClient(this);
  }

  protected void pauseApp()
  {
  }

  public void destroyApp(boolean unconditional)
  {
    if (this.client.connection != null)
      this.client.connection.close();
  }
}

package unnamed;

import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * The table's chat room: the lines said at the table, a field and a send command.
 */
public class ChatRoom extends Form implements CommandListener
{
  private ReversiCanvas canvas;
  private Display display;
  private GameClient client;
  private TextField field = new TextField("发言", "", 60, TextField.ANY);
  private Command sendCommand = new Command("发送", Command.OK, 1);
  private Command backCommand = new Command("返回", Command.BACK, 2);

  public ChatRoom(ReversiCanvas canvas, Display display, GameClient client)
  {
    super("聊天室");
    this.canvas = canvas;
    this.display = display;
    this.client = client;
    append(this.field);
    addCommand(this.sendCommand);
    addCommand(this.backCommand);
    setCommandListener(this);
  }

  /**
   * Shows the chat room, or with false the game screen again.
   */
  public final void show(boolean visible)
  {
    this.display.setCurrent(visible ? (Displayable)this : this.canvas);
  }

  /**
   * A line said at the table; while the chat room is closed the canvas's icon blinks.
   */
  final void addLine(String name, String text)
  {
    append(name + "：" + text + "\n");
    if (!isShown())
      this.canvas.requestFlash(0);
  }

  public final void commandAction(Command command, Displayable displayable)
  {
    if (command == this.backCommand)
    {
      this.canvas.setChatOpen(false);
      show(false);
      return;
    }
    String text = this.field.getString();
    if ((command != this.sendCommand) || (text.length() == 0))
      return;
    byte[] bytes;
    try
    {
      bytes = text.getBytes("UTF-8");
    }
    catch (UnsupportedEncodingException exception)
    {
      bytes = text.getBytes();
    }
    Packet packet = new Packet(9 + bytes.length);
    packet.writeInt(0, 529);
    packet.writeInt(4, 1 + bytes.length);
    packet.writeBytes(8, bytes, bytes.length);
    this.client.connection.send(packet, -1);
    this.field.setString("");
  }
}

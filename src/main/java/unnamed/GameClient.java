package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import room.GLWorld;

/**
 * The hall, the connection to the server, the table and the ticker. Table packets make the game
 * screen, chat lines go to the chat room, and every other packet goes to the open game.
 */
public final class GameClient implements CommandListener, NetworkListener, Runnable
{
  public Connection connection;
  public boolean inChatRoom;
  public Packet tableInfo;
  public User[] users;
  public ReversiCanvas gameView;
  private GLWorld world;
  private ReversiCanvas canvas;
  private Form hall = new Form("游戏大厅");
  private Command joinCommand = new Command("加入", Command.SCREEN, 1);
  private Command exitCommand = new Command("退出", Command.EXIT, 2);
  private Command backCommand = new Command("返回", Command.BACK, 1);

  public GameClient(GLWorld world)
  {
    this.world = world;
    this.hall.append("黑白棋：选择“加入”进入一张游戏桌。");
    this.hall.addCommand(this.joinCommand);
    this.hall.addCommand(this.exitCommand);
    this.hall.setCommandListener(this);
    returnToHall();
    new Thread(this).start();
  }

  /**
   * The ticker: drives the open game's clock a few times a second.
   */
  public final void run()
  {
    while (true)
    {
      try
      {
        Thread.sleep(250L);
      }
      catch (InterruptedException ignored)
      {
      }
      ReversiCanvas view = this.gameView;
      if (view != null)
        view.tickTimer(System.currentTimeMillis());
    }
  }

  public final void commandAction(Command command, Displayable displayable)
  {
    if (command == this.joinCommand)
    {
      join();
    }
    else if (command == this.exitCommand)
    {
      this.world.destroyApp(true);
      this.world.notifyDestroyed();
    }
    else if (command == this.backCommand)
    {
      this.world.display.setCurrent(this.gameView);
    }
  }

  /**
   * Connects to the Server-URL application property when not connected, or when the connection
   * was closed, then asks for a seat.
   */
  private final void join()
  {
    if ((this.connection == null) || (this.connection.closed))
    {
      String url = this.world.getAppProperty("Server-URL");
      try
      {
        this.connection = new Connection(url == null ? "socket://localhost:7070" : url, this);
      }
      catch (IOException exception)
      {
        showMessage(513, "无法连接服务器：" + exception.toString());
        return;
      }
    }
    this.hall.setTitle("等待其他玩家…");
    Packet packet = new Packet(8);
    packet.writeInt(0, 513);
    this.connection.send(packet, -1);
  }

  /**
   * Table packets and chat-room answers are the client's own; chat lines go to the chat room;
   * every other packet, keep-alive answers among them, goes to the open game, which ignores what
   * it does not know.
   */
  public final boolean dispatchMessage(int type, Packet packet)
  {
    ReversiCanvas view = this.gameView;
    switch (type)
    {
    case 516:
      onTable(packet);
      break;
    case 528:
      this.inChatRoom = packet.readInt(8) == 1;
      break;
    case 529:
      if ((view != null) && (view.chatWindow != null))
        view.chatWindow.addLine(packet.readText(8, 20), packet.readString(28));
      break;
    default:
      if (view != null)
        view.dispatchMessage(type, packet);
      break;
    }
    return true;
  }

  /**
   * Table layout: seat at 8, mode at 12, user count at 16, rules text at 24, then 28 bytes a user
   * from 56: seat, avatar and a 20-byte name.
   */
  private final void onTable(Packet packet)
  {
    this.tableInfo = packet;
    GameInfo info = new GameInfo();
    info.seat = packet.readInt(8);
    info.mode = packet.readInt(12);
    this.users = new User[packet.readInt(16)];
    for (int n = 0; n < this.users.length; n++)
    {
      int offset = 56 + n * 28;
      this.users[n] = new User();
      this.users[n].seat = packet.readInt(offset);
      this.users[n].avatar = packet.readInt(offset + 4);
      this.users[n].name = packet.readText(offset + 8, 20);
    }
    this.connection.mayLeave = info.mode != 1;
    if (this.canvas == null)
      this.canvas = new ReversiCanvas(this.world, this);
    if (!this.canvas.enterGame(info))
      return;
    if (AppContext.options.chatEnabled)
      setChat(true);
    if (AppContext.options.autoReady)
      this.canvas.commandAction(this.canvas.startCommand, this.canvas);
  }

  /**
   * Asks the server to put the player into the table's chat room, or take it out; inChatRoom
   * follows the answer.
   */
  public final void setChat(boolean enter)
  {
    Packet packet = new Packet(12);
    packet.writeInt(0, 528);
    packet.writeInt(4, 4);
    packet.writeInt(8, enter ? 1 : 0);
    this.connection.send(packet, -1);
  }

  /**
   * A screen listing the table's users, whose back command returns to the game. The canvas
   * passes false, and nothing else calls it.
   */
  public final void showUserInfo(boolean unused)
  {
    Form form = new Form("用户信息");
    for (int n = 0; n < this.users.length; n++)
      form.append((this.users[n].seat > 1 ? "旁观 " : "座位 " + this.users[n].seat + " ") + this.users[n].name + "\n");
    form.addCommand(this.backCommand);
    form.setCommandListener(this);
    this.world.display.setCurrent(form);
  }

  /**
   * The hall again; a later join starts a new game on the same canvas.
   */
  public final void returnToHall()
  {
    this.gameView = null;
    this.inChatRoom = false;
    this.hall.setTitle("游戏大厅");
    this.world.display.setCurrent(this.hall);
  }

  public final void showMessage(int type, String message)
  {
    if (this.gameView != null)
    {
      this.gameView.showMessage(type, message);
      return;
    }
    this.world.display.setCurrent(new Alert("提示", message, null, AlertType.ERROR), this.hall);
  }

  public final void onDisconnected()
  {
    if (this.gameView != null)
      this.gameView.onDisconnected();
    else
      returnToHall();
  }

  public final void onNetworkTimeout(int type, long time)
  {
    if (this.gameView != null)
      this.gameView.onNetworkTimeout(type, time);
  }
}

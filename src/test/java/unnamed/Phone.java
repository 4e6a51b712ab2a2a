package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.Enumeration;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;

/**
 * Test helper: the MIDlet, run once per JVM in MicroEmulator, driven by keys and commands, and
 * the server stand-in, started anew for each test on the port the MIDlet's Server-URL names.
 */
public abstract class Phone
{
  static int port;
  static Process server;
  static OutputStream console;
  static java.io.BufferedReader log;

  static ReversiCanvas canvas;

  /** Starts the stand-in with serverArgs, joins the phone and an opponent, and waits for the board. */
  static Opponent seat(String... serverArgs) throws Exception
  {
    start(serverArgs);
    command("加入");
    logs("joins seat 0");
    Opponent opponent = new Opponent();
    waitFor(() -> (current() instanceof ReversiCanvas) && (client().gameView != null));
    canvas = (ReversiCanvas)current();
    return opponent;
  }

  /** Both seats ready: the phone by key 0, the opponent by its packet. */
  static void startGame(Opponent opponent, int opponentSeat) throws Exception
  {
    keys(48);
    opponent.send(114689, opponentSeat);
    waitFor(() -> !canvas.waitingMessage && (canvas.keyRouter.getActive() == canvas.cursorMenu));
  }

  /** Presses main button n of the menu row that the left soft key shows. */
  static void press(int button) throws Exception
  {
    keys(-6);
    if (!canvas.mainButtons[0].visible)
      keys(-6);
    for (int n = 0; n < button; n++)
      keys(Focusable.KEY_RIGHT);
    keys(-5);
  }

  /** Moves the board cursor to (col, row) with the arrows and presses fire. */
  static void play(int col, int row) throws Exception
  {
    java.lang.reflect.Field myTurn = ReversiCanvas.class.getDeclaredField("myTurn");
    myTurn.setAccessible(true);
    waitFor(() -> myTurn.getBoolean(canvas));
    int right = (col - canvas.cursorCol + 8) % 8;
    int down = (row - canvas.cursorRow + 8) % 8;
    for (int n = 0; n < (right + down == 0 ? 8 : right); n++)
      keys(Focusable.KEY_RIGHT);
    for (int n = 0; n < down; n++)
      keys(Focusable.KEY_DOWN);
    keys(-5);
  }

  /** Waits until the board shows the colour at (col, row). */
  static void expect(int col, int row, int colour) throws Exception
  {
    waitFor(() -> canvas.board[col][row] == colour);
  }

  /** The colour at (x, y) of the canvas painted now. */
  static int pixel(int x, int y)
  {
    javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(128, 160);
    canvas.paint(image.getGraphics());
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 0xFFFFFF;
  }

  static void start(String... serverArgs) throws Exception
  {
    if (port == 0)
    {
      ServerSocket free = new ServerSocket(0);
      port = free.getLocalPort();
      free.close();
      File jad = File.createTempFile("reversi", ".jad");
      FileWriter writer = new FileWriter(jad);
      writer.write("Server-URL: socket://localhost:" + port + "\n");
      writer.close();
      org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
          "room.GLWorld", "--propertiesjad", jad.getPath() });
    }
    String[] command = new String[3 + serverArgs.length];
    command[0] = "java";
    command[1] = "stubs/ReversiServer.java";
    command[2] = Integer.toString(port);
    System.arraycopy(serverArgs, 0, command, 3, serverArgs.length);
    server = new ProcessBuilder(command).redirectErrorStream(true).start();
    console = server.getOutputStream();
    log = new java.io.BufferedReader(new java.io.InputStreamReader(server.getInputStream()));
    logs("listening");
    waitFor(() -> hall());
  }

  /** Ends the stand-in; the MIDlet loses its connection and is brought back to the hall. */
  @org.junit.After
  public void stop() throws Exception
  {
    server.destroyForcibly().waitFor();
    waitFor(() -> client().connection.closed);
    Thread.sleep(300);
    for (int n = 0; n < 100 && !hall(); n++)
    {
      if ((current() instanceof Alert) || (current() instanceof Dialog))
        command(null);
      Thread.sleep(100);
    }
    Settings.soundEnabled = true;
    AppContext.options = new Options();
  }

  /** Waits for a line of the stand-in's output that holds the text. */
  static void logs(String text) throws Exception
  {
    for (String line = log.readLine(); !line.contains(text); line = log.readLine())
    {
    }
  }

  static void say(String line) throws Exception
  {
    console.write((line + "\n").getBytes("UTF-8"));
    console.flush();
  }

  static GameClient client() throws Exception
  {
    java.lang.reflect.Field field = room.GLWorld.class.getDeclaredField("client");
    field.setAccessible(true);
    return (GameClient)field.get(AppContext.world);
  }

  /** Replaces the connection's socket output by what wrap makes of it. */
  static void wrapOutput(java.util.function.UnaryOperator<OutputStream> wrap) throws Exception
  {
    java.lang.reflect.Field out = Connection.class.getDeclaredField("out");
    out.setAccessible(true);
    out.set(client().connection, wrap.apply((OutputStream)out.get(client().connection)));
  }

  static boolean hall()
  {
    return (current() instanceof Form) && "游戏大厅".equals(current().getTitle());
  }

  static Displayable current()
  {
    return AppContext.world == null ? null : AppContext.world.display.getCurrent();
  }

  static DisplayAccess access()
  {
    return MIDletBridge.getMIDletAccess(AppContext.world).getDisplayAccess();
  }

  /** Presses and releases each key, then waits until the MIDlet has handled them. */
  static void keys(int... codes) throws Exception
  {
    for (int n = 0; n < codes.length; n++)
    {
      access().keyPressed(codes[n]);
      access().keyReleased(codes[n]);
      settle();
    }
  }

  /** Waits until the events queued now, and those they queue, are handled. */
  static void settle() throws Exception
  {
    for (int n = 0; n < 2; n++)
    {
      CountDownLatch done = new CountDownLatch(1);
      Display.getDisplay(AppContext.world).callSerially(done::countDown);
      done.await();
    }
  }

  /** Takes the current screen's command with that label, or its first command for null. */
  static void command(String label) throws Exception
  {
    Displayable screen = current();
    Enumeration commands = access().getCurrentUI().getCommandsUI().elements();
    while (commands.hasMoreElements())
    {
      Command command = ((CommandUI)commands.nextElement()).getCommand();
      if ((label == null) || label.equals(command.getLabel()))
      {
        Display.getDisplay(AppContext.world).callSerially(() -> access().commandAction(command, screen));
        settle();
        return;
      }
    }
    throw new AssertionError("no command " + label + " on " + text());
  }

  /** The title and texts of the current screen. */
  static String text()
  {
    Displayable screen = current();
    StringBuffer text = new StringBuffer(String.valueOf(screen == null ? null : screen.getTitle()));
    if (screen instanceof Alert)
      text.append(' ').append(((Alert)screen).getString());
    for (int n = 0; (screen instanceof Form) && (n < ((Form)screen).size()); n++)
    {
      if (((Form)screen).get(n) instanceof StringItem)
        text.append(' ').append(((StringItem)((Form)screen).get(n)).getText());
    }
    return text.toString();
  }

  /** Waits until the current screen shows the text. */
  static void shows(String part) throws Exception
  {
    waitFor(() -> text().contains(part));
  }

  static void waitFor(Callable<Boolean> condition) throws Exception
  {
    for (int n = 0; n < 150; n++)
    {
      if (Boolean.TRUE.equals(condition.call()))
        return;
      Thread.sleep(100);
    }
    throw new AssertionError("timed out; the screen shows " + text() + " " + current());
  }
}

package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * A question, notice or text over the current screen. An answer first puts back the screen the
 * dialog covered, then reports the button and the dialog's id to the listener.
 */
public class Dialog extends Form implements CommandListener
{
  public static final int OK = 31;
  public static final int CANCEL = 32;
  private Command cancelCommand;
  private GameListener listener;
  private int dialogId;
  private Displayable covered;
  private boolean answered;
  // what the last alert returns to: a dialog over an alert puts this back, not the alert
  private static Displayable underAlert;

  public Dialog()
  {
    super("");
  }

  /**
   * An alert over the current screen, which comes back when it is dismissed.
   */
  public final void showAlert(String title, String text)
  {
    showInfo(title, text, shown());
  }

  /**
   * An alert that returns to next. It goes up after the screen changes already asked for, which
   * the display makes later.
   */
  public final void showInfo(String title, String text, final Displayable next)
  {
    final Alert alert = new Alert(title, text, null, AlertType.INFO);
    alert.setTimeout(Alert.FOREVER);
    underAlert = next;
    AppContext.world.display.callSerially(new Runnable()
    {
      public void run()
      {
        AppContext.world.display.setCurrent(alert, next);
      }
    });
  }

  public final void showNotice(String title, String text, GameListener listener, int dialogId)
  {
    showText(title, text, listener, dialogId, "确定", Command.OK);
  }

  public final void showQuestion(String title, String text, GameListener listener, int dialogId)
  {
    this.cancelCommand = new Command("取消", Command.CANCEL, 1);
    addCommand(this.cancelCommand);
    showNotice(title, text, listener, dialogId);
  }

  /**
   * A scrolling text with one command made from label and commandType, which reports OK.
   */
  public final void showText(String title, String text, GameListener listener, int dialogId, String label, int commandType)
  {
    setTitle(title);
    append(text);
    addCommand(new Command(label, commandType, 1));
    setCommandListener(this);
    this.listener = listener;
    this.dialogId = dialogId;
    this.covered = shown();
    AppContext.world.display.setCurrent(this);
  }

  /**
   * The screen that the player sees, or will see once the display has caught up: an alert gives
   * way to what it returns to, and an answered dialog to the screen it covered.
   */
  private static Displayable shown()
  {
    Displayable current = AppContext.world.display.getCurrent();
    if (current instanceof Alert)
      return underAlert;
    if ((current instanceof Dialog) && (((Dialog)current).answered))
      return ((Dialog)current).covered;
    return current;
  }

  public final void commandAction(Command command, Displayable displayable)
  {
    this.answered = true;
    AppContext.world.display.setCurrent(this.covered);
    this.listener.onDialogResult(command == this.cancelCommand ? CANCEL : OK, this.dialogId);
  }
}

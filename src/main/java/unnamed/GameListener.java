package unnamed;

/**
 * Receives what the widgets and dialogs report: menu buttons, focus changes and dialog answers.
 */
public interface GameListener
{
  public void onButtonEvent(Object source, int event);

  public void onFocusChanged(Object source, boolean focused);

  public void onDialogResult(int button, int dialogId);
}

package unnamed;

/**
 * The common base of the widgets that take keys: the router, its menus and their items.
 */
public abstract class Focusable
{
  // the codes the default device sends for its arrows; fire is -5, the soft keys -6 and -7
  public static final int KEY_UP = -1;
  public static final int KEY_DOWN = -2;
  public static final int KEY_LEFT = -3;
  public static final int KEY_RIGHT = -4;
  public boolean visible = true;
  public int fireKeyCode = -5;
}

package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A row of items moved through with left and right, or with style 131072 a column moved through
 * with up and down. A hidden menu still takes keys but paints nothing.
 */
public class Menu extends Focusable
{
  public static final int STYLE_COLUMN = 131072;
  public boolean hidden;
  InputRouter router;
  MenuItem focusedItem;
  private Vector items = new Vector();
  private GameListener listener;
  private int style;

  public Menu(Rect rect)
  {
  }

  public final void setListener(GameListener listener)
  {
    this.listener = listener;
  }

  public final void setStyle(int style)
  {
    this.style = style;
  }

  public final void add(MenuItem item)
  {
    item.menu = this;
    this.items.addElement(item);
  }

  /**
   * Makes this the menu that the router hands its keys to.
   */
  public final void activate()
  {
    this.router.active = this;
  }

  public final void select(MenuItem item)
  {
    this.focusedItem = item;
  }

  /**
   * An arrow along the menu's axis moves the focus to the next visible, enabled item and reports
   * the menu; fire or '5' reports the focused item when it can be pressed.
   */
  final void handleKey(int key)
  {
    int back = this.style == STYLE_COLUMN ? KEY_UP : KEY_LEFT;
    int ahead = this.style == STYLE_COLUMN ? KEY_DOWN : KEY_RIGHT;
    if ((key == back) || (key == ahead))
    {
      moveFocus(key == ahead ? 1 : -1);
      if (this.listener != null)
        this.listener.onButtonEvent(this, key);
    }
    else if ((key == this.fireKeyCode) || (key == Canvas.KEY_NUM5))
    {
      MenuItem item = this.focusedItem;
      if ((item != null) && (item.visible) && (item.enabled) && (this.listener != null))
        this.listener.onButtonEvent(item, key);
    }
  }

  private final void moveFocus(int step)
  {
    int count = this.items.size();
    int index = this.items.indexOf(this.focusedItem);
    for (int n = 1; n <= count; n++)
    {
      MenuItem item = (MenuItem)this.items.elementAt(((index + step * n) % count + count) % count);
      if ((item.visible) && (item.enabled))
      {
        this.focusedItem = item;
        return;
      }
    }
  }

  final void paint(Graphics graphics)
  {
    for (int n = 0; n < this.items.size(); n++)
    {
      MenuItem item = (MenuItem)this.items.elementAt(n);
      if (item.visible)
        item.paint(graphics);
    }
  }
}

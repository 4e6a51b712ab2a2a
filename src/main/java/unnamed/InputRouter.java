package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Hands the canvas's keys to the active menu and paints the menus that are not hidden.
 */
public class InputRouter extends Focusable
{
  Menu active;
  private Canvas canvas;
  private Vector menus = new Vector();

  public InputRouter(Canvas canvas)
  {
    this.canvas = canvas;
  }

  /**
   * The first menu added is active until another is activated.
   */
  public final void add(Menu menu)
  {
    menu.router = this;
    this.menus.addElement(menu);
    if (this.active == null)
      this.active = menu;
  }

  public final Menu getActive()
  {
    return this.active;
  }

  public final void handleKey(int key)
  {
    if (this.active != null)
      this.active.handleKey(key);
    this.canvas.repaint();
  }

  public final void paint(Graphics graphics)
  {
    for (int n = 0; n < this.menus.size(); n++)
    {
      Menu menu = (Menu)this.menus.elementAt(n);
      if (!menu.hidden)
        menu.paint(graphics);
    }
  }

  /**
   * Activates the item's menu and focuses the item.
   */
  public final void select(MenuItem item)
  {
    item.menu.activate();
    item.menu.select(item);
  }
}

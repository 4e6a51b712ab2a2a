package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuItem extends Focusable
{
  public boolean enabled = true;
  Menu menu;
  private Rect area;
  private Image normalImage;
  private Image focusedImage;
  private Image disabledImage;

  /**
   * The rect's values are copied, so the caller may reuse it.
   */
  public MenuItem(Rect rect)
  {
    this.area = new Rect(rect.x, rect.y, rect.width, rect.height);
  }

  /**
   * The pressed image is taken for the call's sake; an item is drawn pressed no longer than a
   * key event lasts, so it is never painted.
   */
  public final void setImages(Image normal, Image focused, Image pressed, Image disabled)
  {
    this.normalImage = normal;
    this.focusedImage = focused;
    this.disabledImage = disabled;
  }

  /**
   * Focused in its menu while that menu is the router's active one.
   */
  public final boolean isFocused()
  {
    return (this.menu != null) && (this.menu.focusedItem == this) && (this.menu.router != null)
        && (this.menu.router.getActive() == this.menu);
  }

  public final boolean isShown()
  {
    return (this.visible) && (this.menu != null) && (!this.menu.hidden);
  }

  final void paint(Graphics graphics)
  {
    Image image = this.normalImage;
    if ((!this.enabled) && (this.disabledImage != null))
      image = this.disabledImage;
    else if ((this.enabled) && (isFocused()) && (this.focusedImage != null))
      image = this.focusedImage;
    if (image != null)
      graphics.drawImage(image, this.area.x, this.area.y, Graphics.TOP | Graphics.LEFT);
  }
}

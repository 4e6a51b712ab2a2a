package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

/**
 * The font of the texts drawn on the canvas and its measures.
 */
public final class FontHolder
{
  public static Font font = Font.getDefaultFont();
  public static int lineHeight = font.getHeight() + 2;
  public static int charSize = font.charWidth('中');

  /**
   * Picks the small system font where small is set, else the medium one, and measures it.
   */
  public static void init(Canvas canvas, boolean small)
  {
    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, small ? Font.SIZE_SMALL : Font.SIZE_MEDIUM);
    lineHeight = font.getHeight() + 2;
    charSize = font.charWidth('中');
  }
}

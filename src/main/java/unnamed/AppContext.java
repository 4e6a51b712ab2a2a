package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;

import room.GLWorld;

/**
 * What the screens share: the running MIDlet, the options, the image pack, sound, keys and the
 * drawing of the settings screen (128 x 160).
 */
public final class AppContext
{
  public static GLWorld world;
  public static Options options = new Options();

  /**
   * The pack is an int count, then for each image an int byte length and its PNG bytes.
   */
  public static Image[] loadImagePack(InputStream stream) throws IOException
  {
    DataInputStream in = new DataInputStream(stream);
    Image[] images = new Image[in.readInt()];
    for (int n = 0; n < images.length; n++)
    {
      byte[] bytes = new byte[in.readInt()];
      in.readFully(bytes);
      images[n] = Image.createImage(bytes, 0, bytes.length);
    }
    in.close();
    return images;
  }

  /**
   * Frame i is the w x h cell at (i * w, y).
   */
  public static Image[] splitRow(Image image, int w, int h, int count, int y)
  {
    Image[] frames = new Image[count];
    for (int n = 0; n < count; n++)
      frames[n] = Image.createImage(image, n * w, y, w, h, Sprite.TRANS_NONE);
    return frames;
  }

  /**
   * Frame [c][r] is the w x h cell at (c * w, r * h).
   */
  public static Image[][] splitGrid(Image image, int w, int h, int cols, int rows)
  {
    Image[][] frames = new Image[cols][];
    for (int c = 0; c < cols; c++)
    {
      frames[c] = new Image[rows];
      for (int r = 0; r < rows; r++)
        frames[c][r] = Image.createImage(image, c * w, r * h, w, h, Sprite.TRANS_NONE);
    }
    return frames;
  }

  /**
   * A short tone, pitched by the sound's number, while sound is on.
   */
  public static void playSound(int sound)
  {
    if (!Settings.soundEnabled)
      return;
    try
    {
      Manager.playTone(72 + sound, 60, 80);
    }
    catch (Exception ignored)
    {
    }
  }

  /**
   * The device already sends the codes the canvas compares with (see Focusable).
   */
  public static int mapKey(int keyCode)
  {
    return keyCode;
  }

  public static void showConfirm(String title, String text, GameListener listener, int dialogId)
  {
    new Dialog().showQuestion(title, text, listener, dialogId);
  }

  public static void drawBackground(Graphics graphics)
  {
    graphics.setColor(ReversiCanvas.bgColor);
    graphics.fillRect(0, 0, 128, 160);
  }

  public static void drawTitle(Graphics graphics, String text)
  {
    graphics.setFont(FontHolder.font);
    graphics.drawString(text, 64, 4, Graphics.TOP | Graphics.HCENTER);
  }

  /**
   * A check box at (x, y), ticked when checked, and the label beside it.
   */
  public static void drawOption(Graphics graphics, String label, boolean checked, int x, int y, int style)
  {
    int box = FontHolder.lineHeight - 6;
    graphics.setColor(0);
    graphics.drawRect(x, y + 2, box, box);
    if (checked)
      graphics.fillRect(x + 2, y + 4, box - 3, box - 3);
    graphics.drawString(label, x + box + 4, y, Graphics.TOP | Graphics.LEFT);
  }

  public static void drawHighlight(Graphics graphics, int x, int y, int w, int h)
  {
    graphics.setColor(3368601);
    graphics.drawRect(x, y, w, h);
    graphics.setColor(0);
  }

  public static void drawButton(Graphics graphics, String label, int x, int y, int w, int h)
  {
    graphics.setColor(0);
    graphics.drawRect(x, y, w, h);
    graphics.drawString(label, x + w / 2, y + 1, Graphics.TOP | Graphics.HCENTER);
  }

  /**
   * "current/pages" at the bottom centre when there is more than one page.
   */
  public static void drawPageIndicator(Graphics graphics, int pages, int current)
  {
    if (pages > 1)
      graphics.drawString(current + "/" + pages, 64, 160 - FontHolder.lineHeight, Graphics.TOP | Graphics.HCENTER);
  }
}

/*
 * A mutable rectangle of position and size; the two-argument constructor makes a zero-sized one,
 * and set overwrites all four fields.
 */
package unnamed;

public class Rect
{
  public int x;
  public int y;
  public int width;
  public int height;

  public Rect(int x, int y)
  {
    this(x, y, 0, 0);
  }

  public Rect(int x, int y, int width, int height)
  {
    set(x, y, width, height);
  }

  public final void set(int x, int y, int width, int height)
  {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }
}

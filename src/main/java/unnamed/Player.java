package unnamed;

public final class Player
{
  public int seat;
  public String name;
  public User user;
  public int color;
  public int state;
  public int clock;

  /**
   * The minutes and seconds of ms as {m / 10, m % 10, separator, s / 10, s % 10}; the separator
   * is frame 10 of the digit images.
   */
  public final int[] timeDigits(int ms)
  {
    int seconds = ms / 1000;
    int minutes = seconds / 60 % 100;
    seconds %= 60;
    return new int[] { minutes / 10, minutes % 10, 10, seconds / 10, seconds % 10 };
  }
}

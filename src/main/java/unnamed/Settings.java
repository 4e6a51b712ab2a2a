/*
 * Sound switch read by AppContext.playSound; when false, no tone plays.
 */
package unnamed;

public final class Settings
{
  public static boolean soundEnabled = true;
}

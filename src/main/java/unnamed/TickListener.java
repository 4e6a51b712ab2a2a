package unnamed;

/**
 * Driven a few times a second by the ticker of GameClient while a game is open.
 */
public interface TickListener
{
  public void tickTimer(long now);
}

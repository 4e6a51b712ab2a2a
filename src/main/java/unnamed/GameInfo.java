package unnamed;

public final class GameInfo
{
  public int seat;
  // 1 is match mode: input locked and sound muted until the roster, and leaving refused
  public int mode;
}

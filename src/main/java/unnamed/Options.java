package unnamed;

public final class Options
{
  public boolean chatEnabled = true;
  // "匹配后自动举手": press start by itself after entering a table
  public boolean autoReady = false;
}

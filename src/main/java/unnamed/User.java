/*
 * One table user from onTable; showUserInfo treats a seat above 1 as a spectator.
 */
package unnamed;

public final class User
{
  public int seat;
  public String name;
  public int avatar;
}

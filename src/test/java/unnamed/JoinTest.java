package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class JoinTest
{
  @Before
  public void setUp() throws Exception
  {
    Phone.start();
  }

  @After
  public void tearDown() throws Exception
  {
    Phone.stop();
  }

  @Test
  public void joinReachesTheBoardWithBothPlayersAndTheTableRules() throws Exception
  {
    Phone.command("加入");
    new Opponent();
    Phone.waitFor(() -> Phone.current() instanceof ReversiCanvas && Phone.client().gameView != null);
    ReversiCanvas canvas = (ReversiCanvas)Phone.current();
    assertEquals(0, canvas.gameInfo.seat);
    assertEquals("player1", canvas.blackPlayer.name);
    assertEquals("player2", canvas.whitePlayer.name);
    assertEquals(2, canvas.maxPasses);
    assertEquals(600000, canvas.turnTimeoutMs);
    assertEquals(1, canvas.board[3][4]);
    assertEquals(0, canvas.board[3][3]);
  }
}

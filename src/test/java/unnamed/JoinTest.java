/*
 * Checks that joining puts the phone at seat 0 with names player1 and player2, the rules parsed
 * from the table packet, and the starting board.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class JoinTest extends Phone
{
  @Test
  public void joinReachesTheBoardWithBothPlayersAndTheTableRules() throws Exception
  {
    seat();
    assertEquals(0, canvas.gameInfo.seat);
    assertEquals("player1", canvas.blackPlayer.name);
    assertEquals("player2", canvas.whitePlayer.name);
    assertEquals(2, canvas.maxPasses);
    // The 600 seconds in the rules string arrive as 600000 ms.
    assertEquals(600000, canvas.turnTimeoutMs);
    assertEquals(1, canvas.board[3][4]);
    assertEquals(0, canvas.board[3][3]);
  }
}

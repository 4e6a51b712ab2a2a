package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FilterOutputStream;
import java.io.IOException;

import org.junit.Test;

public class GameTest extends Phone
{
  // a game of nine moves, black (colour 1) first, after which neither side can move
  static final int[][] SHORT_GAME = { {5, 4}, {5, 5}, {3, 2}, {4, 2}, {5, 2}, {5, 3}, {5, 6}, {2, 4}, {1, 4} };
  // after these eight moves black cannot move and white moves again
  static final int[][] PASS = { {2, 3}, {2, 2}, {2, 1}, {1, 1}, {4, 5}, {2, 0}, {0, 0}, {0, 2} };

  // thirty moves without a pass, after which the board holds 34 pieces
  static final int[][] THIRTY = { {3, 2}, {4, 2}, {5, 5}, {2, 2}, {4, 1}, {6, 6}, {2, 4}, {5, 4}, {1, 2}, {2, 5},
      {2, 6}, {4, 0}, {7, 7}, {2, 1}, {3, 5}, {1, 5}, {3, 1}, {4, 5}, {6, 5}, {2, 7}, {2, 0}, {1, 3}, {1, 4},
      {0, 4}, {5, 0}, {6, 4}, {6, 3}, {0, 2}, {5, 2}, {7, 6} };

  /** Plays the moves in turn, the phone as black (colour 1) and the opponent as white. */
  static void playMoves(Opponent opponent, int[][] moves) throws Exception
  {
    // Even moves are the phone's, typed on the board; odd moves go to the server from seat 1 as
    // colour 0.
    for (int n = 0; n < moves.length; n++)
    {
      if (n % 2 == 0)
        play(moves[n][0], moves[n][1]);
      else
        opponent.move(1, 0, moves[n][0], moves[n][1]);
      // Each move must show on the phone's board before the next one, or the phone's next play
      // could start before its turn flag is set. The last move is not awaited, so the caller waits
      // instead on whatever that move leads to, such as a message or the end screen.
      if (n < moves.length - 1)
        expect(moves[n][0], moves[n][1], 1 - n % 2);
    }
  }

  @Test
  public void fireOnTheStartButtonSendsReadyAndTheStarterGetsColourOneAndTheCursor() throws Exception
  {
    Opponent opponent = seat();
    keys(-5);
    // The server relays a ready packet to the whole table with the sender's seat in the first body
    // int, so 0 means the phone's own ready came through.
    assertEquals(0, opponent.await(114689).readInt(8));
    assertEquals(0xFFFFFF, pixel(5, 62));
    // With both seats ready the server starts game 0, whose starter is games % 2 = seat 0, and
    // colour(0) gives 1, so the phone plays colour 1.
    opponent.send(114689, 1);
    waitFor(() -> !canvas.waitingMessage && (canvas.keyRouter.getActive() == canvas.cursorMenu));
    assertEquals(1, canvas.myColor);
  }

  @Test
  public void theSecondToPressStartKeepsTheBoardCursorAndItsClock() throws Exception
  {
    Opponent opponent = seat();
    opponent.send(114689, 1);
    waitFor(() -> canvas.whitePlayer.state == 2);
    // a slow phone: the write of the ready returns only once the turn start has been handled
    wrapOutput(out -> new FilterOutputStream(out)
    {
      public void flush() throws IOException
      {
        // The ready has to leave the socket first, otherwise the server never starts the turn and
        // the wait below times out.
        super.flush();
        try
        {
          waitFor(() -> canvas.blackPlayer.state == 1);
        }
        catch (Exception exception)
        {
          // flush may throw only IOException, so the timeout from waitFor is wrapped.
          throw new IOException(exception);
        }
      }
    });
    keys(48);
    assertEquals(canvas.cursorMenu, canvas.keyRouter.getActive());
    assertEquals(1, canvas.gameState);
  }

  @Test
  public void onlyLegalMovesAreSentAndBothBoardsApplyTheFlips() throws Exception
  {
    Opponent opponent = seat();
    startGame(opponent, 1);
    keys(Focusable.KEY_LEFT, Focusable.KEY_LEFT, Focusable.KEY_LEFT, Focusable.KEY_LEFT, Focusable.KEY_LEFT, -5);
    assertEquals(7, canvas.cursorCol);
    assertTrue(canvas.cursorVisible);
    play(5, 4);
    Packet move = opponent.await(114691);
    // The server reads the column and row as little-endian shorts at offsets 16 and 18.
    assertEquals(5, move.readShort(16));
    assertEquals(4, move.readShort(18));
    // Black at (5, 4) flips (4, 4): the line runs left across white (4, 4) and reaches black (3,
    // 4).
    expect(4, 4, 1);
    // White at (5, 5) flips (4, 4) back: the diagonal runs across the black piece now at (4, 4)
    // and reaches white (3, 3).
    opponent.move(1, 0, 5, 5);
    expect(4, 4, 0);
  }

  @Test
  public void aSideWithoutAMoveIsAnnounced() throws Exception
  {
    Opponent opponent = seat();
    startGame(opponent, 1);
    playMoves(opponent, PASS);
    shows("自己不能落子，对方连下");
  }

  @Test
  public void theSubmenuSwitchesTheHintsOnAndOff() throws Exception
  {
    Opponent opponent = seat();
    startGame(opponent, 1);
    assertEquals(canvas.boardColor, pixel(85, 62));
    keys(-7, -5);
    assertEquals(0, pixel(85, 62));
    keys(-7, -5);
    assertEquals(canvas.boardColor, pixel(85, 62));
  }

  @Test
  public void theLeftSoftKeyShowsTheMenuRowWhoseFocusMovesAndPresses() throws Exception
  {
    seat();
    keys(-6);
    assertTrue(canvas.mainButtons[5].visible);
    assertFalse(canvas.mainButtons[6].visible);
    keys(Focusable.KEY_RIGHT);
    assertTrue(canvas.mainButtons[1].isFocused());
    keys(Focusable.KEY_LEFT, -5);
    assertFalse(canvas.mainButtons[0].visible);
    assertTrue(canvas.mainButtons[6].visible);
  }

  @Test
  public void aTurnLeftToRunOutEndsTheGameForTheOtherSide() throws Exception
  {
    Opponent opponent = seat();
    startGame(opponent, 1);
    waitFor(() -> canvas.turnSeconds < 29);
    // The end packet carries the winner at offset 8, where 0 is black and 1 is white; seat 0 holds
    // colour 1 in this game, so the server declares white the winner.
    assertEquals(1, opponent.await(114694).readInt(8));
  }

  @Test
  public void theEndShowsCountsAndScoresAndTheNextGameSwapsColours() throws Exception
  {
    Opponent opponent = seat();
    startGame(opponent, 1);
    playMoves(opponent, SHORT_GAME);
    shows("游戏结束 ： 黑棋胜利 \n黑棋 ： 13 子 得分：2\n白棋 ： 0 子 得分：0");
    // Takes the first command of the end screen to dismiss it.
    command(null);
    // The server has counted one game, so its starter is now seat 1 and the colours swap.
    startGame(opponent, 1);
    assertEquals(0, canvas.myColor);
    assertEquals(0, canvas.blackPlayer.color);
  }

  @Test
  public void autoReadySendsReadyOnEnteringATable() throws Exception
  {
    // Phone.stop replaces AppContext.options after every test, so this setting holds only here.
    AppContext.options.autoReady = true;
    Opponent opponent = seat();
    assertEquals(0, opponent.await(114689).readInt(8));
  }
}

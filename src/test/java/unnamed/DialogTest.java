/*
 * Drives the game screen through key presses and packets from a scripted opponent, then checks the
 * resulting dialogs, settings and chat state. Most tests first seat the player, and tests that
 * resign or offer a draw either just start a game or play thirty moves, since both are refused
 * before fifteen moves.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DialogTest extends Phone
{
  /** Seats both, starts a game and plays thirty moves, so that resigning and draws are allowed. */
  static Opponent thirtyMoves() throws Exception
  {
    Opponent opponent = seat();
    startGame(opponent, 1);
    GameTest.playMoves(opponent, GameTest.THIRTY);
    Thread.sleep(500);
    settle();
    return opponent;
  }

  @Test
  public void helpIsRefusedBeforeAGameAndShownDuringOne() throws Exception
  {
    Opponent opponent = seat();
    keys(57);
    shows("对不起，现在您不能查看帮助");
    command("返回");
    // Answering a dialog puts back the screen it covered, here the board canvas.
    assertSame(canvas, current());
    startGame(opponent, 1);
    press(4);
    shows("下法规则");
    command("返回");
    assertSame(canvas, current());
  }

  @Test
  public void theSettingsScreenStoresOrLeavesTheOptions() throws Exception
  {
    seat();
    press(2);
    assertTrue(canvas.settingsOpen);
    // Pixel (5, 35) lies inside a ticked check box, which is filled with colour 0; once sound is
    // switched off it shows the background.
    assertEquals(0, pixel(5, 35));
    // Fire and the '5' key (code 53) both press the focused item.
    keys(-5, Focusable.KEY_DOWN, Focusable.KEY_DOWN, 53);
    assertEquals(ReversiCanvas.bgColor, pixel(5, 35));
    keys(-6);
    assertFalse(canvas.settingsOpen);
    assertFalse(Settings.soundEnabled);
    assertTrue(AppContext.options.autoReady);
    // The -7 soft key closes the screen without storing, so sound stays off.
    keys(-5, -5, -7);
    assertFalse(canvas.settingsOpen);
    assertFalse(Settings.soundEnabled);
  }

  @Test
  public void starAndHashSwitchSoundAndChat() throws Exception
  {
    seat();
    // With chat enabled by default, entering the table asks for the chat room, and inChatRoom
    // turns true only when the server answers.
    waitFor(() -> client().inChatRoom);
    // Codes 42 and 35 are the '*' and '#' keys.
    keys(42, 35);
    assertFalse(Settings.soundEnabled);
    assertFalse(AppContext.options.chatEnabled);
    waitFor(() -> !client().inChatRoom);
  }

  @Test
  public void resigningAndDrawsAreRefusedBeforeFifteenMoves() throws Exception
  {
    Opponent opponent = seat();
    startGame(opponent, 1);
    keys(-7, Focusable.KEY_DOWN, -5);
    shows("对不起，15手棋之前您不能认输！");
    command(null);
    keys(-7, Focusable.KEY_DOWN, Focusable.KEY_DOWN, -5);
    shows("对不起，15手棋之前您不能求和！");
  }

  @Test
  public void resigningEndsTheGameForTheOtherSide() throws Exception
  {
    Opponent opponent = thirtyMoves();
    keys(-7, Focusable.KEY_DOWN, -5);
    shows("你真的要认输吗?");
    command("确定");
    // Offset 8 is the first body int after the type and length header.
    assertEquals(1, opponent.await(114694).readInt(8));
  }

  @Test
  public void aRefusedDrawOfferIsShownAndPlayGoesOn() throws Exception
  {
    Opponent opponent = thirtyMoves();
    keys(-7, Focusable.KEY_DOWN, Focusable.KEY_DOWN, -5);
    shows("你真的要求和吗?");
    command("确定");
    assertEquals(1, opponent.await(114702).readInt(12));
    opponent.send(114702, 1, 0, 0);
    shows("对方拒绝和棋。");
    assertFalse(canvas.waitingMessage);
  }

  @Test
  public void anAgreedDrawOfferEndsTheGameDrawn() throws Exception
  {
    Opponent opponent = seat();
    startGame(opponent, 1);
    opponent.send(114702, 1, 1, 0);
    shows("对方要求和棋。你同意吗？");
    command("确定");
    assertEquals(2, opponent.await(114694).readInt(8));
    shows("双方和棋");
  }

  @Test
  public void userInfoListsTheTableAndReturnsToTheBoard() throws Exception
  {
    seat();
    press(3);
    shows("player2");
    command("返回");
    assertSame(canvas, current());
  }
}

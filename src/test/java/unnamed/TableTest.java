package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class TableTest extends Phone
{
  @Test
  public void chatLinesReachTheTableAndBlinkWhileTheChatIsClosed() throws Exception
  {
    Opponent opponent = seat();
    // The server relays chat lines only to clients that have entered the chat room, so the
    // opponent enters first.
    opponent.send(528, 1);
    waitFor(() -> client().inChatRoom);
    // Key 51 is the 3 key.
    keys(51);
    shows("聊天室");
    ((TextField)((Form)current()).get(0)).setString("你好");
    command("发送");
    Packet line = opponent.await(529);
    // The server writes the sender's name at offset 8 and puts the line text after it at offset
    // 28.
    assertEquals("player1", line.readText(8, 20));
    assertEquals("你好", line.readString(28));
    command("返回");
    assertSame(canvas, current());
    opponent.say("hello");
    waitFor(() -> canvas.flashRequested);
    // Menu button 1 opens the chat, and opening it clears the blink.
    press(1);
    shows("player2：hello");
    assertFalse(canvas.flashRequested);
  }

  @Test
  public void chatIsRefusedWhenSwitchedOffAndAskedForWhenNotYetIn() throws Exception
  {
    AppContext.options.chatEnabled = false;
    seat();
    keys(51);
    shows("聊天功能已被屏蔽，请在游戏设置中开启聊天功能。");
    command(null);
    AppContext.options.chatEnabled = true;
    keys(51);
    // Chat is enabled now, but the phone has not entered the room yet, so this refusal comes
    // first.
    shows("没有进入聊天室，聊天功能无效，请稍候再试。");
    waitFor(() -> client().inChatRoom);
  }

  @Test
  public void leavingAsksThenShowsTheHallAndTellsTheOpponent() throws Exception
  {
    Opponent opponent = seat();
    press(5);
    shows("你确认要退出游戏吗？");
    command("取消");
    assertSame(canvas, current());
    startGame(opponent, 1);
    press(5);
    shows("游戏没有结束，你现在退出要加倍扣分，还是要退出吗？");
    // a name with more bytes than characters goes out whole
    canvas.currentPlayer().name = "黑白棋手";
    // FilterOutputStream sends array writes through write(int) one byte at a time, so this records
    // every byte the phone writes.
    ByteArrayOutputStream sent = new ByteArrayOutputStream();
    wrapOutput(out -> new FilterOutputStream(out)
    {
      public void write(int b) throws IOException
      {
        sent.write(b);
        super.write(b);
      }
    });
    command("确定");
    waitFor(() -> hall());
    // Packet -1 shows that the server has taken the leave, so every byte of it has been written by
    // now.
    opponent.await(-1);
    Packet leave = new Packet(0);
    leave.data = sent.toByteArray();
    // The leave is the first packet written after wrapping, so it starts at offset 0.
    assertEquals(515, leave.readInt(0));
    assertEquals(new String("黑白棋手".getBytes()), leave.readText(8, 20));
  }

  @Test
  public void anOpponentWhoQuitsEndsTheGame() throws Exception
  {
    Opponent opponent = seat();
    // When a seated player leaves, the server sends -1 to everyone else at the table.
    opponent.send(514);
    shows("由于对方已经退出，游戏结束！");
    command("确定");
    waitFor(() -> hall());
  }

  @Test
  public void leavingIsRefusedInMatchMode() throws Exception
  {
    Opponent opponent = seat("1");
    press(5);
    command("确定");
    shows("您还没有玩够比赛的盘数，现在不能退出。");
    command(null);
    assertSame(canvas, current());
    // A chat line that still reaches the phone shows that it stays at the table.
    opponent.say("still seated");
    waitFor(() -> canvas.flashRequested);
  }

  @Test
  public void aWatcherFollowsTheGameButCannotPlayAndMayLeave() throws Exception
  {
    start();
    Opponent black = new Opponent();
    // Waiting for each log line keeps the seat order fixed: black gets 0, white gets 1, and the
    // phone, joining last with both seats taken, gets 2.
    logs("joins seat 0");
    Opponent white = new Opponent();
    logs("joins seat 1");
    command("加入");
    waitFor(() -> (current() instanceof ReversiCanvas) && (client().gameView != null));
    canvas = (ReversiCanvas)current();
    assertEquals(2, canvas.gameInfo.seat);
    black.send(114689, 0);
    white.send(114689, 1);
    black.await(114690);
    // Game 0 starts with seat 0, which therefore plays colour 1.
    black.move(0, 1, 5, 4);
    expect(4, 4, 1);
    keys(Focusable.KEY_LEFT, -5);
    assertFalse(canvas.cursorVisible);
    assertFalse(canvas.moveButtons[0].visible);
    press(5);
    shows("您真的要退出旁观吗?");
    command("取消");
    assertSame(canvas, current());
    press(5);
    command("确定");
    waitFor(() -> hall());
  }

  @Test
  public void joiningAgainFromTheHallShowsAFreshBoard() throws Exception
  {
    Opponent opponent = seat();
    startGame(opponent, 1);
    play(5, 4);
    expect(4, 4, 1);
    press(5);
    command("确定");
    // After the leave the server has emptied the table, so the opponent has to send a join again.
    opponent.await(-1);
    waitFor(() -> hall());
    command("加入");
    logs("joins seat 0");
    opponent.send(513);
    waitFor(() -> (client().gameView == canvas) && (current() == canvas));
    // 2 marks an empty square, so the phone's earlier move at (5, 4) is gone and (4, 4) is back to
    // white.
    assertEquals(2, canvas.board[5][4]);
    assertEquals(0, canvas.board[4][4]);
  }
}

package unnamed;

import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ServerTest extends Phone
{
  @Test
  public void noticesAreShownAndAFatalOneLeadsToTheHall() throws Exception
  {
    seat();
    say("notice 今晚维护");
    shows("注意 今晚维护");
    // A notice does not take the phone off the board, so dismissing it must return to the same
    // canvas.
    command(null);
    assertSame(canvas, current());
    say("fatal 服务器关闭");
    shows("服务器关闭");
    command("确定");
    waitFor(() -> hall());
  }

  @Test
  public void anErrorIsShown() throws Exception
  {
    seat();
    say("error");
    shows("发生错误。");
  }

  @Test
  public void theEndOfAMatchShowsItsTextOrTheDefaultAndLeadsToTheHall() throws Exception
  {
    Opponent opponent = seat();
    say("over 比赛已满五盘");
    shows("比赛已满五盘");
    command("确定");
    waitFor(() -> hall());
    // The over command cleared the server's table, so both phone and opponent must join again
    // before the next over reaches them.
    command("加入");
    logs("joins seat 0");
    opponent.send(513);
    // The joined table shows on the same canvas object as before.
    waitFor(() -> client().gameView == canvas);
    say("over");
    shows("本局比赛结束，请退出游戏。");
    command("确定");
    waitFor(() -> hall());
  }

  @Test
  public void theFinalTurnShowsThePromptsThatMatchModeHides() throws Exception
  {
    // Mode 1 is passed to the server as its mode argument and reaches the phone in the table
    // packet.
    seat("1");
    say("error");
    // Nothing marks an error that is not shown, so a fixed pause has to stand in before checking
    // that the board is still current.
    Thread.sleep(500);
    assertSame(canvas, current());
    say("final");
    say("error");
    shows("发生错误。");
  }

  @Test
  public void awayAndBackSetThePlayersState() throws Exception
  {
    seat();
    say("away player2");
    // player2 sits at seat 1, the white player.
    waitFor(() -> canvas.whitePlayer.state == 4);
    say("back player2");
    waitFor(() -> canvas.whitePlayer.state == 0);
  }

  @Test
  public void aRosterRestoresTheSoundThatMatchModeMuted() throws Exception
  {
    seat("1");
    waitFor(() -> Settings.soundEnabled && !canvas.inputLocked);
    keys(42);
    say("roster");
    waitFor(() -> Settings.soundEnabled);
  }

  @Test
  public void anUnansweredKeepAliveWarnsAfterThirtySeconds() throws Exception
  {
    seat();
    waitFor(() -> client().inChatRoom);
    // A stopped process keeps its sockets open but answers nothing; destroyForcibly in Phone.stop
    // still ends it.
    new ProcessBuilder("kill", "-STOP", Long.toString(server.pid())).start().waitFor();
    // the ticker's call a minute on, when the next keep-alive is due
    canvas.tickTimer(System.currentTimeMillis() + 60000);
    Thread.sleep(Connection.ANSWER_TIMEOUT_MS);
    shows("您手机与服务器联系超时，可能网络已中断，建议您退出游戏重新进入。");
  }

  @Test
  public void aDroppedConnectionLeadsToTheHallAndAJoinConnectsAnew() throws Exception
  {
    Opponent opponent = seat();
    say("drop");
    shows("网络连接已经断开，请点击确定进入大厅。");
    command("确定");
    waitFor(() -> hall());
    command("加入");
    // The server names connections in the order it accepts them: player1 was the phone and player2
    // the opponent, so the phone's new connection becomes player3.
    logs("player3 joins seat 0");
  }

  @Test
  public void aFailedSendShowsItsReason() throws Exception
  {
    seat();
    say("drop");
    shows("网络连接已经断开");
    // The send fails on the closed socket, and the reason the phone shows comes from that failure.
    canvas.tickTimer(System.currentTimeMillis() + 60000);
    shows("Socket closed");
  }
}

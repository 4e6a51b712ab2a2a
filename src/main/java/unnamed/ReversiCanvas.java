/*
 * Runs the table screen of a networked two-seat Reversi game on a 128 x 160 canvas. Server packets
 * enter through dispatchMessage, which hands each type to a handler that updates the board, the
 * two Player objects and the clocks and then repaints. Key presses go through keyPressed and
 * keyReleased, either to the InputRouter's four menus or to onCursorKey, which sends moves.
 * Commands, menu items and dialog results all meet in commandAction, which reads pendingDialogId
 * to learn what an OK or cancel means. tickTimer, given the time in milliseconds, drives the turn
 * countdown, the keep-alive and the blinking. enterGame must run before packets arrive, because
 * the handlers read gameInfo and the players.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import room.GLWorld;

/**
 * The public handlers are entered from the network client, the dialogs, the menus and the timer,
 * and all of them share the fields below. Only the clock fields are guarded, and only by
 * timerLock.
 */
public final class ReversiCanvas extends Canvas
  implements CommandListener, GameListener, NetworkListener, TickListener
{
  /**
   * Filled by loadImages from the /gameres.png pack. The indexes used there decide which slot
   * holds the pieces, avatars, buttons, icons, digits and arrows.
   */
  public static Image[] gameImages;
  public boolean soundOn;
  public boolean chatDisabled;
  /**
   * Background colour for the whole screen, the status row and each digit tile, so redrawn digits
   * cover the old ones without gaps.
   */
  public static int bgColor = 15590046;
  public boolean autoReadyOn;
  /**
   * Number of settings pages. initLayout sets it to 1 and raises it for each option pushed off the
   * screen. currentPage starts at 1 and follows the selected option.
   */
  private byte pageCount;
  private byte currentPage;
  public Image avatarIcon;
  public Image avatarIcon2;
  /**
   * Extra pixels added to the grid side for the outer frame. Half of it offsets every grid line,
   * piece and marker. loadImages sets 2 on both screen kinds.
   */
  public static int boardSize = 0;
  public static int boardX = 0;
  public static int boardY = 0;
  public static int blackLabelX = 0;
  public static int whiteLabelX = 0;
  public static int avatarWidth = 0;
  public static int avatarHeight = 0;
  private int pieceSize;
  public static int whitePieceW = 0;
  /**
   * Size of the chat indicator. It is used both to place the indicator at the right edge and to
   * repaint only its rectangle.
   */
  public static int flashWidth = 0;
  public static int flashHeight = 0;
  public static int panelX = 0;
  public static int panelY = 0;
  /**
   * Side of the whole 8-cell grid. loadImages sets it to borderWidth * 8, for example 13 * 8 =
   * 104.
   */
  public static int cellSize = 0;
  public static int iconFrameW = 0;
  public static int iconFrameH = 0;
  public static int subButtonX = 0;
  public static int subButtonY = 0;
  public static int mainButtonH = 0;
  public static int mainButtonW = 0;
  public static int buttonOriginX = 0;
  public static int buttonOriginY = 0;
  public static int buttonW = 0;
  public static int buttonH = 0;
  /**
   * The constructor clears this flag. The true branches in loadImages and paintPlayer use fixed
   * positions for a larger layout.
   */
  public static boolean largeScreen = false;
  /**
   * Pitch of one board cell in pixels: 13 here, or 12 when largeScreen is set. Grid lines, pieces,
   * the cursor and hint crosses are all placed at multiples of it.
   */
  public static int borderWidth = 0;
  public static int okButtonX = 0;
  public static int okButtonY = 0;
  /**
   * Side of each digit tile, equal to the height of the digit strip. paintPlayer advances by it
   * between digits.
   */
  public static int digitSize = 0;
  public static int arrowW = 0;
  public static int arrowH = 0;
  public int boardColor = 8947848;
  /**
   * Holds the four menus in the order menuList, secondMenu, cursorMenu, moveMenu. keyPressed sends
   * keys to whichever one it reports as active.
   */
  public InputRouter keyRouter;
  public Menu menuList;
  public Menu secondMenu;
  /**
   * Has no items and zero size. Activating it only marks that keys go to onCursorKey for the board
   * cursor.
   */
  public Menu cursorMenu;
  public Menu moveMenu;
  /**
   * Indexes 0 to 5 form the hidden bar, handled in onButtonEvent as hide, chat, settings, user
   * info, help and back. Indexes 6 and 7 are the corner arrows, shown while the bar is hidden.
   */
  public MenuItem[] mainButtons;
  /**
   * Sub menu items: 0 toggles hints, 1 resigns, 2 offers a draw.
   */
  public MenuItem[] submenuButtons;
  /**
   * A single item: the OK button, which sends the ready request through the start command.
   */
  public MenuItem[] moveButtons;
  public Image[][] mainButtonFrames;
  public Image[][] iconFrames;
  public Image flashIcon;
  public Image lastMoveMarker;
  public Command optionsCommand;
  public Command returnCommand;
  public Command okCommand;
  public Command agreeCommand;
  public Command cancelCommand;
  public Command disagreeCommand;
  public Command backCommand = new Command("返回", Command.SCREEN, 2);
  public Command settingsCommand = new Command("设置", Command.SCREEN, 2);
  public Command helpCommand = new Command("帮助", Command.SCREEN, 2);
  public Command startCommand = new Command("开始", Command.SCREEN, 2);
  public Command resignCommand = new Command("认输", Command.SCREEN, 2);
  public Command drawCommand = new Command("和棋", Command.SCREEN, 2);
  public Command chatRoomCommand = new Command("聊天室", Command.SCREEN, 2);
  public Command userInfoCommand = new Command("用户信息", Command.SCREEN, 2);
  public Image blackPieceIcon;
  public Image whitePieceIcon;
  /**
   * Eleven pre-rendered tiles, the digits 0 to 9 and a separator at 10, built in loadImages on the
   * background colour.
   */
  public Image[] digitIcons = new Image[11];
  /**
   * Set once loadPlayers has run. Enabling chat calls client.setChat(true) only when this flag is
   * set; before that, enabling chat just sets the flag.
   */
  public boolean boardLoaded;
  /**
   * Together with chatAllowed this gates prompts and repaints: onInfoPrompt shows its dialog, and
   * onMove repaints, when (not watching and not chatAllowed) or chatPrompted holds.
   */
  public boolean chatPrompted;
  public boolean chatAllowed;
  public GLWorld gameWorld;
  public MIDlet midlet;
  /**
   * Screen to restore when chat closes. setChatOpen shows it once and then clears it; resetState
   * clears it too.
   */
  public Displayable returnDisplay;
  public ChatRoom chatWindow;
  public boolean chatOpen;
  /**
   * Set by requestFlash while chat is closed. tickSecond then advances blinkTick each second, and
   * paintFlash draws the indicator on even counts.
   */
  public boolean flashRequested;
  /**
   * Sound setting saved by resetState before it mutes for mode 1 or watching. onRoster writes it
   * back.
   */
  public boolean savedSoundFlag;
  public int blinkTick;
  public Image[] playerAvatars = new Image[2];
  /**
   * Set with the muting in resetState for mode 1 or watching. tryPass and beginTurn do nothing
   * while it is set, and onRoster clears it.
   */
  public boolean inputLocked;
  /**
   * 1 for normal play, 2 after this side sent a ready, draw or resign request. While
   * waitingMessage is set, paintWaiting draws its box whenever this is not 1 or a reply is
   * awaited.
   */
  public int gameState = 1;
  /**
   * While set, paint calls paintWaiting instead of hiding the OK button and the clock stops.
   * Cursor keys, the sub menu, help, resign and draw are also refused.
   */
  public boolean waitingMessage = true;
  public boolean inputBusy;
  public boolean settingsOpen;
  /**
   * How many times beginTurn may send ready after passes. loadPlayers reads it from the table
   * rules as the fourth number.
   */
  public int maxPasses = 2;
  public ChoiceGroup optionGroup;
  /**
   * For each option, the value passed to drawOption before the y position. Minus 2, it is the
   * highlight's x.
   */
  public int[] optionValues;
  /**
   * The y of each option, plus page * 1000 for options moved to a later page. Positions below 1000
   * belong to page 1.
   */
  public int[] optionPositions;
  public int optionStartX;
  public int lineHeight;
  public int selectedOption;
  public int optionCount;
  public GameClient client;
  /**
   * Id of the last dialog opened. commandAction switches on it when the OK or cancel command comes
   * back, so opening a new dialog replaces the pending meaning.
   */
  public int pendingDialogId;
  /**
   * 0 before a game starts, 1 while playing (setWaiting sets it), 2 for watching. The back and
   * start commands first force 2 for watchers.
   */
  public int turnPhase;
  /**
   * Counts passes through tryPass. beginTurn compares it with maxPasses, and paintWaiting hides
   * the OK button while it is 1.
   */
  public int passCount;
  public int cursorCol;
  public int cursorRow;
  public boolean cursorVisible;
  public int cursorX;
  public int cursorY;
  /**
   * Set for seat 1. repaintRegion then swaps regions 1 and 2.
   */
  public boolean flipped;
  /**
   * Cell values are 0 for white, 1 for black and 2 for empty. drawPieces draws the first index
   * along x and the second along y.
   */
  public int[][] board = new int[8][8];
  /**
   * loadPlayers puts here the player whose seat has the same parity as the local seat, drawn at
   * the left label. Its color field carries the piece colour, which changes between games;
   * whitePlayer holds the other seat.
   */
  public Player blackPlayer;
  public Player whitePlayer;
  public GameInfo gameInfo;
  public boolean drawOffered = false;
  public boolean restartPending = false;
  public boolean hadDisconnect;
  /**
   * Maps each user name to its Player. loadPlayers rebuilds it, and onSeatState and onRoster look
   * names up in it. A repeated name keeps only the last player.
   */
  public Hashtable playersByKey;
  public boolean awaitingReply;
  private Image[] playerStateIcons;
  private Image[] pageButtonFrames;
  private Image[] pageButtonFrames2;
  /**
   * Piece colour of the local side: 1 for black, 0 for white, 2 when watching.
   */
  public int myColor = 1;
  private int whiteCount;
  private int blackCount;
  private int lastRow;
  private int lastCol;
  /**
   * Set by sendMove until the server's move arrives in onMove. While it is set, drawPieces marks
   * the sent cell, the clock does not advance and the cursor cannot send again.
   */
  private boolean pendingMove;
  private int pendingCol;
  private int pendingRow;
  private boolean myTurn;
  /**
   * Clock values in milliseconds, each set from the server in onMove. The start copy marks where
   * the 30-second cap in tickTimer is measured from.
   */
  private int myTimeMs;
  private int oppTimeMs;
  private int myStartMs;
  private int oppStartMs;
  /**
   * Two rectangles next to the player labels, rebuilt in resetState from the font size.
   */
  public Rect[] hitAreas;
  /**
   * Default of 600000 ms until loadPlayers reads the table rules. timeLimitA starts from it
   * because field initialisers run in order.
   */
  public int turnTimeoutMs = 600000;
  public int timeLimitA = turnTimeoutMs;
  public int timeLimitB = 0;
  public int timeLeftB = timeLimitB;
  /**
   * Seconds left in the current turn. resetTimer sets 30 and tickTimer subtracts whole seconds;
   * the value can go below zero.
   */
  public int turnSeconds;
  /**
   * 0 means no baseline: the next tickTimer call takes its time as the start and counts nothing.
   * tickRemainder carries the part of a second not yet counted.
   */
  private long lastTickMs = 0L;
  private long tickRemainder = 0L;
  /**
   * Guards lastTickMs, tickRemainder and turnSeconds so that a reset and a tick cannot interleave.
   */
  private Object timerLock;
  private String resultText;
  /**
   * Time of the last keep-alive. setupGame starts it from System.currentTimeMillis, and tickTimer
   * pings once more than 59 s have passed.
   */
  private long lastPingMs;
  /**
   * True for seats above 1. Such a viewer sends no moves, ready requests or timeouts, and gets the
   * menu bar focus.
   */
  private boolean watching;
  /**
   * Toggled by sub button 0. While it is set, drawPieces crosses legal cells during the local
   * turn. initGame clears it for watchers.
   */
  private boolean showHints;

  public ReversiCanvas(MIDlet midlet, GameClient client)
  {
    largeScreen = false;
    // The MIDlet must also be a GLWorld, or this cast throws ClassCastException. onDialogResult
    // uses it to bring the canvas back.
    this.gameWorld = (GLWorld)midlet;
    this.midlet = midlet;
    this.client = client;
    this.watching = false;
    this.boardColor = 8636141;
    this.playersByKey = new Hashtable();
    this.chatPrompted = false;
    this.okCommand = new Command("确定", Command.SCREEN, 2);
    this.agreeCommand = new Command("同意", Command.SCREEN, 2);
    this.cancelCommand = new Command("取消", Command.SCREEN, 2);
    this.disagreeCommand = new Command("不同意", Command.SCREEN, 2);
    // Order matters: buildControls places items using the sizes and frames that loadImages sets,
    // and initGame touches mainButtons and submenuButtons, which buildControls creates.
    loadImages();
    buildControls();
    initGame();
    // Created only after initGame. A tickTimer or resetTimer call before this point would lock on
    // null and throw NullPointerException.
    this.timerLock = new Object();
    this.hitAreas = new Rect[2];
    this.showHints = false;
    Display.getDisplay(this.midlet).setCurrent(this);
  }

  /**
   * Counts one pass for a seated player whose input is unlocked. Both paths return false, so only
   * the counter changes.
   */
  public final boolean tryPass()
  {
    if ((!this.watching) && (!this.inputLocked))
    {
      this.passCount += 1;
      return false;
    }
    return false;
  }

  /**
   * Sends ready and shows the waiting state while passes stay under maxPasses. With maxPasses 2,
   * the first pass (passCount 1) sends ready, and the second (passCount 2) returns false without
   * sending.
   */
  public final boolean beginTurn()
  {
    if ((!this.watching) && (!this.inputLocked))
    {
      if (this.passCount < this.maxPasses)
      {
        sendReady();
        this.gameState = 2;
        repaint();
        return true;
      }
      return false;
    }
    return false;
  }

  /**
   * Reads a roster of count records (the int at offset 8) starting at offset 12. A status of 0 or
   * 1 resets the waiting flags. Afterwards it restores sound, unlocks input and shows the canvas,
   * ending the muted, locked start set by resetState.
   */
  public final void onRoster(Packet packet)
  {
    try
    {
      // Blocks the calling thread for one second before reading; an interrupt is ignored.
      Thread.sleep(1000L);
    }
    catch (Exception ignored)
    {
    }
    int offset = 12;
    byte[] nameBytes = new byte[20];
    int count = packet.readInt(8);
    for (int n = 0; n < count; n++)
    {
      packet.readBytes(offset, nameBytes, nameBytes.length);
      // Each record is 22 bytes: 20 for the name, then a short status. So the first status sits at
      // offset 32.
      offset += 20;
      switch (packet.readShort(offset))
      {
      case 0:
      case 1:
        this.gameState = 1;
        this.awaitingReply = false;
        break;
      case 4:
        this.playersByKey.get(bytesToString(nameBytes));
        break;
      default:
        break;
      }
      offset += 2;
    }
    Settings.soundEnabled = this.savedSoundFlag;
    this.inputLocked = false;
    Display.getDisplay(this.midlet).setCurrent(this);
    // A draw offer noted while input was locked is asked now, as dialog 13.
    if (this.drawOffered)
    {
      showDialog(13, "对方要求和棋。你同意吗？");
      this.drawOffered = false;
    }
    repaint();
  }

  /**
   * Dialog 23 is a notice; accepting it runs resetBoard and leaves for the hall.
   */
  public final void onOpponentQuit(Packet packet)
  {
    showDialog(23, "由于对方已经退出，游戏结束！");
  }

  /**
   * Offset 4 holds the body length, as in the send methods (a 12-byte packet writes 4). A body
   * longer than 4 bytes carries a text at offset 16; otherwise a fixed end-of-match text is shown.
   * Dialog 27 leads to the hall.
   */
  public final void onMatchOver(Packet packet)
  {
    showDialog(27, packet.readInt(4) > 4 ? packet.readString(16)
        : "本局比赛结束，请退出游戏。");
  }

  /**
   * Only type 0 is handled. A positive int at offset 28 turns it into a notice that returns to the
   * hall; otherwise it is a plain alert. The text sits at offset 36.
   */
  public final void onNotice(Packet packet)
  {
    int type = packet.readInt(8);
    boolean fatal = packet.readInt(28) > 0;
    if (type == 0)
    {
      if (fatal)
      {
        showDialog(27, packet.readString(36));
        return;
      }
      new Dialog().showAlert("注意", packet.readString(36));
    }
  }

  /**
   * Offset 12 set to 1 marks a request, which asks the player as dialog 13. Offsets 12 and 16 both
   * 0 mark a refusal, shown as prompt 15, which also clears the waiting state set when dialog 14
   * sent our offer. Other combinations are ignored.
   */
  public final void onDrawOffer(Packet packet)
  {
    if (packet.readInt(12) == 1)
    {
      showDialog(13, "对方要求和棋。你同意吗？");
      return;
    }
    if ((packet.readInt(12) == 0) && (packet.readInt(16) == 0))
      onInfoPrompt(15, "对方拒绝和棋。");
  }

  /**
   * Prompt 33 clears waitingMessage and sets gameState back to 1.
   */
  public final void onError(Packet packet)
  {
    onInfoPrompt(33, "发生错误。");
  }

  /**
   * The seat at offset 8 is compared by parity with the local seat, which picks blackPlayer, the
   * local side. That side gets the ready icon (state 2), loses the OK button and moves to
   * gameState 2; otherwise the other side only gets the icon.
   */
  public final void onPlayerReady(Packet packet)
  {
    if (packet.readInt(8) == this.gameInfo.seat % 2)
    {
      setMoveButtons(false);
      this.blackPlayer.state = 2;
      this.gameState = 2;
    }
    else
    {
      this.whitePlayer.state = 2;
    }
    repaint();
  }

  /**
   * The side at offset 8 plays black and moves first. Both states go back to 1, removing the ready
   * icons, and setWaiting(false) puts the game into play (turnPhase 1). Players get the board
   * cursor and the sub menu arrow, and then the 30-second countdown restarts.
   */
  public final void onTurnStart(Packet packet)
  {
    if (packet.readInt(8) == this.gameInfo.seat % 2)
    {
      this.myColor = 1;
      this.blackPlayer.color = 1;
      this.whitePlayer.color = 0;
      this.myTurn = true;
    }
    else
    {
      this.blackPlayer.color = 0;
      this.whitePlayer.color = 1;
      this.myColor = 0;
    }
    this.blackPlayer.state = 1;
    this.whitePlayer.state = 1;
    setWaiting(false);
    this.gameState = 1;
    repaint();
    if (!this.watching)
    {
      this.cursorMenu.activate();
      this.mainButtons[7].enabled = true;
    }
    resetTimer();
    setMoveButtons(false);
  }

  /**
   * Packet layout: a seat short at 8, a colour int at 12, row and column shorts at 16 and 18, the
   * pass flag at 20, the time at 24 and the clock at 28. inputBusy and gameState are reset before
   * the range check, so an out-of-range move still clears them.
   */
  public final void onMove(Packet packet)
  {
    this.inputBusy = false;
    this.gameState = 1;
    short seat = packet.readShort(8);
    short row = packet.readShort(16);
    short col = packet.readShort(18);
    if ((row < 0) || (row >= this.board.length) || (col < 0) || (col >= this.board[row].length))
      return;
    int passFlag = packet.readInt(20);
    this.lastRow = row;
    this.lastCol = col;
    int color = packet.readInt(12);
    // A colour of 2 is stored as 0 (white); storing 2 would leave the cell empty.
    if (color == 2)
      color = 0;
    this.board[row][col] = color;
    // Places the piece, flips the captured runs and plays the move sound before the clock is
    // updated.
    flipDirections(row, col, color);
    refreshBoard();
    applyPosition(packet.readInt(24), packet.readInt(28), color);
    // The confirmed move ends the pending one, so the sent-cell marker disappears and tickTimer
    // resumes counting.
    this.pendingMove = false;
    // offset 20 tells whether the mover plays again because the other side has no move
    if (((seat == this.gameInfo.seat % 2) && (packet.readInt(20) == 1)) || ((seat != this.gameInfo.seat % 2) && (packet.readInt(20) == 0)))
      this.myTurn = true;
    else
      this.myTurn = false;
    // The received time becomes both the current and the start value for that side, so the
    // 30-second cap in tickTimer is measured from here.
    if (seat == this.gameInfo.seat % 2)
    {
      this.myTimeMs = packet.readInt(24);
      this.myStartMs = this.myTimeMs;
    }
    else
    {
      this.oppTimeMs = packet.readInt(24);
      this.oppStartMs = this.oppTimeMs;
    }
    // The pass flag is reported only to players, and myTurn tells which side plays twice.
    if ((passFlag == 1) && (!this.watching))
    {
      if (this.myTurn)
        onInfoPrompt(16, "对方不能落子，自己连下");
      else
        onInfoPrompt(16, "自己不能落子，对方连下");
    }
    // Each move restarts the countdown at 30 seconds.
    resetTimer();
    if (((!this.watching) && (!this.chatAllowed)) || (this.chatPrompted))
      repaint();
  }

  /**
   * After this call onInfoPrompt shows its dialog and onMove repaints in every case, because
   * chatPrompted alone makes their condition true.
   */
  public final void onFinalTurn(Packet packet)
  {
    repaint();
    this.chatPrompted = true;
    this.chatAllowed = false;
  }

  /**
   * The winner sits at offset 8 (0 black, 1 white, 2 drawn) and the scores at 24 and 28; the piece
   * counts come from the local board. Any other winner value keeps the previous resultText.
   * Colours then swap for the next game, and prompt 22 calls resetState, which sets myColor again
   * from the seat but keeps the swapped player colours.
   */
  public final void onGameEnd(Packet packet)
  {
    countPieces();
    int blackScore = packet.readInt(24);
    int whiteScore = packet.readInt(28);
    int winner = packet.readInt(8);
    if (winner == 0)
    {
      StringBuffer text = new StringBuffer();
      text.append("游戏结束 ： 黑棋胜利 \n黑棋 ： ");
      text.append(Integer.toString(this.blackCount));
      text.append(" 子 得分：");
      text.append(Integer.toString(blackScore));
      text.append("\n");
      text.append("白棋 ： ");
      text.append(Integer.toString(this.whiteCount));
      text.append(" 子 得分：");
      text.append(Integer.toString(whiteScore));
      this.resultText = text.toString();
    }
    else if (winner == 1)
    {
      StringBuffer text = new StringBuffer();
      text.append("游戏结束 ： 白棋胜利 \n黑棋 ： ");
      text.append(Integer.toString(this.blackCount));
      text.append(" 子 得分：");
      text.append(Integer.toString(blackScore));
      text.append("\n");
      text.append("白棋 ： ");
      text.append(Integer.toString(this.whiteCount));
      text.append(" 子 得分：");
      text.append(Integer.toString(whiteScore));
      this.resultText = text.toString();
    }
    else if (winner == 2)
    {
      StringBuffer text = new StringBuffer();
      text.append("游戏结束 ： 双方和棋 \n黑棋 ： ");
      text.append(Integer.toString(this.blackCount));
      text.append(" 子 得分：");
      text.append(Integer.toString(blackScore));
      text.append("\n");
      text.append("白棋 ： ");
      text.append(Integer.toString(this.whiteCount));
      text.append(" 子 得分：");
      text.append(Integer.toString(whiteScore));
      this.resultText = text.toString();
    }
    toggleTurnColor();
    setSubButtons(false);
    onInfoPrompt(22, this.resultText);
  }

  /**
   * Watchers get true without sending. The 12-byte packet holds the type, a body length of 4 and
   * the seat, and onPlayerReady handles the same type when it comes back. resultText is cleared
   * for the next game.
   */
  public final boolean sendReady()
  {
    if (this.watching)
      return true;
    Packet packet = new Packet(12);
    packet.writeInt(0, 114689);
    packet.writeInt(4, 4);
    packet.writeInt(8, this.gameInfo.seat);
    this.resultText = null;
    return this.client.connection.send(packet, -1);
  }

  /**
   * Checks the cell with isLegalMove using color, but writes myColor into the packet. The 32-byte
   * packet holds the seat, the colour, the column, the row and the local clock. pendingMove then
   * blocks further sends and hides the cursor until onMove.
   */
  public final boolean sendMove(int col, int row, int color, int elapsed, int clock)
  {
    if (isLegalMove(col, row, color))
    {
      Packet packet = new Packet(32);
      packet.writeInt(0, 114691);
      packet.writeInt(4, 24);
      packet.writeInt(8, this.gameInfo.seat);
      packet.writeInt(12, this.myColor);
      packet.writeShort(16, (short)col);
      packet.writeShort(18, (short)row);
      packet.writeInt(24, this.myTimeMs);
      this.pendingMove = true;
      this.pendingCol = col;
      this.pendingRow = row;
      this.cursorVisible = false;
      return this.client.connection.send(packet, -1);
    }
    return false;
  }

  /**
   * Offset 12 is 1, marking a request; this is the value onDrawOffer tests on the receiving side.
   */
  public final boolean sendDrawOffer()
  {
    Packet packet = new Packet(20);
    packet.writeInt(0, 114702);
    packet.writeInt(4, 12);
    packet.writeInt(8, this.gameInfo.seat);
    packet.writeInt(12, 1);
    packet.writeInt(16, 1);
    return this.client.connection.send(packet, -1);
  }

  public final boolean sendResign()
  {
    Packet packet = new Packet(12);
    packet.writeInt(0, 114701);
    packet.writeInt(4, 4);
    packet.writeInt(8, this.gameInfo.seat);
    return this.client.connection.send(packet, -1);
  }

  /**
   * Sent by tickSecond when the countdown reaches zero on the local turn; offset 12 is 1.
   */
  public final boolean sendTimeout()
  {
    Packet packet = new Packet(16);
    packet.writeInt(0, 114693);
    packet.writeInt(4, 8);
    packet.writeInt(8, this.gameInfo.seat);
    packet.writeInt(12, 1);
    return this.client.connection.send(packet, -1);
  }

  /**
   * Uses the same type as sendDrawOffer. Offset 12 is 0 for an answer, where sendDrawOffer writes 1
   * for a request, and offset 16 carries the answer; onDrawOffer reads these fields the same way.
   */
  public final boolean sendDrawAnswer(int answer)
  {
    Packet packet = new Packet(20);
    packet.writeInt(0, 114702);
    packet.writeInt(4, 12);
    packet.writeInt(8, this.gameInfo.seat);
    packet.writeInt(12, 0);
    packet.writeInt(16, answer);
    return this.client.connection.send(packet, -1);
  }

  /**
   * Refused with an alert while the connection's mayLeave is false. The name is written from
   * String.getBytes, which uses the platform default encoding.
   */
  public final boolean sendLeave(String name, boolean notPlaying)
  {
    if (!this.client.connection.mayLeave)
    {
      new Dialog().showAlert("注意", "您还没有玩够比赛的盘数，现在不能退出。");
      return false;
    }
    Packet packet = new Packet(28);
    // the type is 514 when notPlaying and 515 otherwise
    packet.writeInt(0, 512 + (notPlaying ? 2 : 3));
    packet.writeInt(4, 20);
    byte[] nameBytes = name.getBytes();
    packet.writeBytes(8, nameBytes, nameBytes.length);
    return this.client.connection.send(packet, -1);
  }

  /**
   * Shows the canvas first, then the help text as dialog 814. onDialogResult brings the canvas
   * back for 814 when button 31 is pressed.
   */
  public final void showHelp()
  {
    Display.getDisplay(this.midlet).setCurrent(this);
    String text = "下法规则:\n\n"
        + "1、对局双方各执一色棋子，黑先、白后交替下子，每次只能下一子。\n"
        + "2、把自己颜色的棋子放在棋盘的空格上，而当自己放下的棋子在横、竖、斜八个方向內有一个自己的棋子，则被夹在中间的全部翻转会成为自己的棋子。并且，只有在可以翻转棋子的地方才可以下子。\n\n"
        + "下棋方法:\n\n"
        + "使用键盘的上、下、左、右按键选择要下棋的位置，选定位置后使用确定键进行下棋。\n"
        + "注:只有在本方下棋时下棋方法才有效，否则将不响应操作。\n\n"
        + "功能选项:\n\n"
        + "开始: 向对方请求开始游戏或者当前游戏重新开始。\n"
        + "和棋: 向对方请求和棋。\n"
        + "认输: 放弃该盘游戏。\n"
        + "返回：关闭系统菜单，返回游戏界面。\n"
        + "聊天室：可以同参与游戏的玩家聊天。\n"
        + "设置：游戏的功能设置。\n"
        + "用户: 查看用户信息。\n"
        + "帮助：游戏的使用方法。\n"
        + "退出：返回到游戏大厅，游戏将会退出。\n\n"
        + "星河客服电话：\n000-00000000。\n\n"
        + "星河客服信箱：\nservice@support.example。\n\n"
        + "星河手机游戏主页：\nhttp://games.example。\n\n"
        + "快捷键说明:\n\n"
        + "菜单开关: 快捷键：左功能键\n"
        + "指令开关: 快捷键：右功能键\n"
        + "开始游戏: 快捷键：0\n"
        + "确认: 快捷键：5\n"
        + "向上: 快捷键：2\n"
        + "向下: 快捷键：8\n"
        + "向左: 快捷键：4\n"
        + "向右: 快捷键：6\n"
        + "屏蔽聊天: 快捷键：#\n"
        + "进入聊天室: 快捷键：3\n"
        + "声音开关: 快捷键：*\n"
        + "查看帮助: 快捷键：9 ";
    new Dialog().showText("帮助", text, this, 814, "返回", 1);
  }

  public final void showUserInfo()
  {
    this.client.showUserInfo(false);
  }

  /**
   * Lays out three settings rows from y 30, one line height apart, pages them if they do not fit,
   * and copies the current sound, chat and auto-ready settings into local flags. Setting
   * settingsOpen switches paint and keyPressed to the settings screen.
   */
  public final void initLayout()
  {
    this.optionCount = 3;
    this.selectedOption = 0;
    this.settingsOpen = false;
    this.optionValues = new int[this.optionCount];
    this.optionPositions = new int[this.optionCount];
    this.lineHeight = FontHolder.lineHeight;
    this.optionStartX = 30;
    this.optionPositions[0] = this.optionStartX;
    this.optionValues[0] = 2;
    for (int n = 1; n < this.optionCount; n++)
    {
      this.optionValues[n] = 2;
      this.optionPositions[n] = (this.optionPositions[(n - 1)] + FontHolder.lineHeight);
    }
    this.pageCount = 1;
    this.currentPage = 1;
    // options that do not fit move to further pages, encoded as page * 1000 + y
    if (this.optionPositions[(this.optionCount - 1)] + FontHolder.lineHeight > 160 - this.lineHeight)
    {
      // Example with lineHeight 50: rows at 30, 80 and 130 end at 180, which is over 110. Row 1 at
      // 80 is over 60, so it becomes page 2 (2030) and row 2 follows at 2080. Row 2 then reads 80,
      // over 60, and becomes page 3 (3030). With lineHeight 20 the rows end at 90 and all stay on
      // page 1.
      for (int n = 1; n < this.optionCount; n++)
      {
        int y = this.optionPositions[n];
        // Rows already moved carry page * 1000, so the remainder recovers their on-screen y.
        if (y > 1000)
          y %= 1000;
        if (y > 160 - FontHolder.lineHeight - FontHolder.lineHeight)
        {
          this.pageCount++;
          this.optionPositions[n] = (this.optionPositions[0] + this.pageCount * 1000);
          if (n < this.optionCount)
          {
            for (int next = n + 1; next < this.optionCount; next++)
              this.optionPositions[next] = (this.optionPositions[(next - 1)] + FontHolder.lineHeight);
          }
        }
      }
    }
    this.settingsOpen = true;
    this.soundOn = Settings.soundEnabled;
    this.chatDisabled = (!AppContext.options.chatEnabled);
    this.autoReadyOn = AppContext.options.autoReady;
    repaint();
  }

  /**
   * Cuts the image pack into frames and derives every layout position from their sizes on a 128 x
   * 160 screen. Any exception is swallowed, which leaves the remaining sizes and images unset.
   */
  public final void loadImages()
  {
    try
    {
      gameImages = AppContext.loadImagePack(getClass().getResourceAsStream("/gameres.png"));
      this.blackPieceIcon = gameImages[0];
      this.pieceSize = this.blackPieceIcon.getWidth();
      this.whitePieceIcon = gameImages[11];
      whitePieceW = this.whitePieceIcon.getWidth();
      this.lastMoveMarker = gameImages[12];
      Image avatarStrip = gameImages[9];
      // The avatar strip is five frames wide, but only the first two frames are cut.
      avatarWidth = avatarStrip.getWidth() / 5;
      avatarHeight = avatarStrip.getHeight();
      this.playerAvatars = AppContext.splitRow(avatarStrip, avatarWidth, avatarHeight, 2, 0);
      Image stateStrip = gameImages[10];
      this.playerStateIcons = AppContext.splitRow(stateStrip, stateStrip.getWidth() / 4, stateStrip.getHeight(), 4, 0);
      this.flashIcon = gameImages[2];
      flashWidth = this.flashIcon.getWidth();
      flashHeight = this.flashIcon.getHeight();
      Image buttonSheet = gameImages[5];
      mainButtonW = buttonSheet.getWidth() / 6;
      mainButtonH = buttonSheet.getHeight() / 2;
      this.mainButtonFrames = AppContext.splitGrid(buttonSheet, mainButtonW, mainButtonH, 6, 2);
      Image iconSheet = gameImages[7];
      iconFrameW = iconSheet.getWidth() / 4;
      iconFrameH = iconSheet.getHeight() / 2;
      this.iconFrames = AppContext.splitGrid(iconSheet, iconFrameW, iconFrameH, 4, 2);
      Image digitStrip = gameImages[8];
      int height = digitStrip.getHeight();
      int boxWidth = height;
      int boxHeight = height;
      digitSize = height;
      // frames 0-9 hold the digits, frame 10 holds the separator
      for (int n = 0; n < 11; n++)
      {
        // Each tile is filled with the background first, so transparent parts of the strip show
        // that colour.
        this.digitIcons[n] = Image.createImage(boxWidth, boxHeight);
        Graphics graphics = this.digitIcons[n].getGraphics();
        graphics.setColor(bgColor);
        graphics.fillRect(0, 0, boxWidth, boxHeight);
        // Tile n shows strip cell n + 1, and tile 10 shows cell 0. For n = 3 the strip is drawn at
        // x = -4 * height, so its fifth cell lands in the box.
        graphics.drawImage(digitStrip, -(n == 10 ? 0 : n + 1) * boxWidth, 0, 20);
      }
      Image arrowStrip = gameImages[3];
      arrowW = arrowStrip.getWidth() / 2;
      arrowH = arrowStrip.getHeight();
      this.pageButtonFrames = AppContext.splitRow(arrowStrip, arrowW, arrowH, 2, 0);
      this.pageButtonFrames2 = AppContext.splitRow(gameImages[4], arrowW, arrowH, 3, 0);
      this.avatarIcon = gameImages[6];
      this.avatarIcon2 = gameImages[13];
      if (largeScreen)
      {
        borderWidth = 12;
        boardSize = 2;
      }
      else
      {
        borderWidth = 13;
        boardSize = 2;
      }
      // With a pitch of 13, cellSize is 104 and boardX = (128 - 106) / 2 = 11.
      cellSize = borderWidth * 8;
      boardX = (128 - (cellSize + boardSize)) / 2;
      if (boardX < 2)
        boardX = 0;
      boardY = (160 - (cellSize + boardSize + this.avatarIcon.getHeight() + this.digitIcons[0].getHeight() + 4)) / 2 + 7;
      if (boardY < 2)
        boardY = 0;
      // The board sits at y 1, replacing the centred value computed above.
      boardY = 1;
      if (largeScreen)
      {
        blackLabelX = 10;
        whiteLabelX = 50;
      }
      else
      {
        blackLabelX = 4;
        whiteLabelX = 56;
      }
      if (largeScreen)
      {
        panelX = 128 - flashWidth;
        panelY = 2;
      }
      else
      {
        panelX = 128 - flashWidth;
        // Just under the board: 1 + 104 + 2 + 2 = 109 with a pitch of 13.
        panelY = boardY + cellSize + boardSize + 2;
      }
      subButtonX = boardX + (borderWidth * 14 + boardSize - iconFrameW) / 2;
      subButtonY = boardY + (borderWidth * 14 + boardSize - iconFrameH * 3) / 2;
      buttonOriginX = 0;
      // The button bar sits on the bottom edge of the 160-pixel screen.
      buttonOriginY = 160 - mainButtonH;
      buttonW = iconFrameW;
      buttonH = iconFrameH;
      // Centres the single OK button over the board square.
      okButtonX = boardX + (cellSize + boardSize - buttonW) / 2;
      okButtonY = boardY + (cellSize + boardSize - buttonH * 1) / 2;
    }
    catch (Exception ignored)
    {
    }
  }

  /**
   * Creates the menus and their items, placed with the sizes from loadImages: the bottom bar with
   * six hidden buttons and two corner arrows, the three-item sub menu, the OK button and the empty
   * cursor menu. All four menus are registered with keyRouter.
   */
  public final void buildControls()
  {
    this.keyRouter = new InputRouter(this);
    this.keyRouter.fireKeyCode = getKeyCode(FIRE);
    Rect area = new Rect(0, 0);
    area.set(buttonOriginX, buttonOriginY, 128, mainButtonH);
    this.menuList = new Menu(area);
    this.menuList.hidden = false;
    this.menuList.setListener(this);
    this.menuList.fireKeyCode = getKeyCode(FIRE);
    this.mainButtons = new MenuItem[8];
    for (int n = 0; n < 6; n++)
    {
      area.x = n * mainButtonW;
      area.y = buttonOriginY;
      area.width = mainButtonW;
      area.height = mainButtonH;
      this.mainButtons[n] = new MenuItem(area);
      this.mainButtons[n].setImages(this.mainButtonFrames[n][0], this.mainButtonFrames[n][1], null, null);
      this.mainButtons[n].visible = false;
      this.menuList.add(this.mainButtons[n]);
    }
    area.set(2, 160 - arrowH + 2, arrowW, arrowH);
    this.mainButtons[6] = new MenuItem(area);
    // The left arrow opens the bar through onButtonEvent; the right one opens the sub menu through
    // keyPressed(-7).
    this.mainButtons[6].setImages(this.pageButtonFrames[1], this.pageButtonFrames[0], this.pageButtonFrames[1], this.pageButtonFrames[1]);
    this.mainButtons[6].visible = true;
    this.menuList.add(this.mainButtons[6]);
    area.set(128 - arrowW - 2, 160 - arrowH + 2, arrowW, arrowH);
    this.mainButtons[7] = new MenuItem(area);
    this.mainButtons[7].setImages(this.pageButtonFrames2[1], this.pageButtonFrames2[0], this.pageButtonFrames2[1], this.pageButtonFrames2[2]);
    this.mainButtons[7].visible = true;
    if (this.watching)
      this.mainButtons[7].enabled = false;
    this.menuList.add(this.mainButtons[7]);
    // The sub menu column is three icon frames tall. Item n uses icon frame n + 1, because frame 0
    // is the OK button.
    area.set(subButtonX, subButtonY, iconFrameW, iconFrameH * 3);
    this.secondMenu = new Menu(area);
    this.secondMenu.hidden = false;
    this.secondMenu.setStyle(Menu.STYLE_COLUMN);
    this.secondMenu.setListener(this);
    this.secondMenu.fireKeyCode = getKeyCode(FIRE);
    this.submenuButtons = new MenuItem[3];
    for (int n = 0; n < this.submenuButtons.length; n++)
    {
      area.x = subButtonX;
      area.y = subButtonY + n * iconFrameH;
      area.width = iconFrameW;
      area.height = iconFrameH;
      this.submenuButtons[n] = new MenuItem(area);
      this.submenuButtons[n].setImages(this.iconFrames[n + 1][0], this.iconFrames[n + 1][1], null, null);
      this.submenuButtons[n].visible = false;
      this.submenuButtons[n].enabled = true;
      this.secondMenu.add(this.submenuButtons[n]);
    }
    area.set(okButtonX, okButtonY, buttonW, 2 * buttonH);
    this.moveMenu = new Menu(area);
    this.moveMenu.hidden = false;
    this.moveMenu.setStyle(Menu.STYLE_COLUMN);
    this.moveMenu.setListener(this);
    this.moveMenu.fireKeyCode = getKeyCode(FIRE);
    this.moveButtons = new MenuItem[1];
    for (int n = 0; n < this.moveButtons.length; n++)
    {
      area.x = okButtonX;
      area.y = okButtonY + n * buttonH * 2;
      area.width = buttonW;
      area.height = buttonH;
      this.moveButtons[n] = new MenuItem(area);
      if (n == 0)
        this.moveButtons[n].setImages(this.iconFrames[0][0], this.iconFrames[0][1], null, null);
      this.moveButtons[n].visible = false;
      this.moveButtons[n].enabled = true;
      this.moveMenu.add(this.moveButtons[n]);
    }
    area.set(0, 0, 0, 0);
    this.cursorMenu = new Menu(area);
    // Hidden and of zero size, it only takes focus, so that keyPressed passes keys to onCursorKey.
    this.cursorMenu.hidden = true;
    this.cursorMenu.setListener(this);
    this.keyRouter.add(this.menuList);
    this.keyRouter.add(this.secondMenu);
    this.keyRouter.add(this.cursorMenu);
    this.keyRouter.add(this.moveMenu);
  }

  /**
   * Clears the status row and draws both players. During play the side to move shows the countdown
   * (turnSeconds 12 passes 12000 ms) and the other side shows a full 30000. Outside play both
   * sides show 30000.
   */
  public final void paintStatus(Graphics graphics)
  {
    graphics.setColor(bgColor);
    graphics.fillRect(0, boardY + cellSize + 23, 128, 16);
    int labelY = boardY + cellSize + boardSize + 2;
    if (this.turnPhase != 1)
    {
      paintPlayer(graphics, boardX + blackLabelX, labelY, this.blackPlayer, true, 30000);
      paintPlayer(graphics, boardX + whiteLabelX, labelY, this.whitePlayer, false, 30000);
    }
    else if (this.myTurn)
    {
      paintPlayer(graphics, boardX + blackLabelX, labelY, this.blackPlayer, true, this.turnSeconds * 1000);
      paintPlayer(graphics, boardX + whiteLabelX, labelY, this.whitePlayer, false, 30000);
    }
    else
    {
      paintPlayer(graphics, boardX + blackLabelX, labelY, this.blackPlayer, true, 30000);
      paintPlayer(graphics, boardX + whiteLabelX, labelY, this.whitePlayer, false, this.turnSeconds * 1000);
    }
    paintFlash(graphics, panelX, panelY, this.flashRequested);
  }

  /**
   * Drawn only on even blinkTick values, so the indicator alternates each second while
   * flashRequested is set.
   */
  public final void paintFlash(Graphics graphics, int x, int y, boolean show)
  {
    if ((show) && (this.blinkTick % 2 == 0))
      graphics.drawImage(this.flashIcon, x, y, 20);
  }

  public final void repaintFlash()
  {
    repaint(panelX, panelY, flashWidth, flashHeight);
  }

  /**
   * Refuses with an alert when chat is disabled in the settings. While the client is outside the
   * chat room it refuses with an info dialog and asks client.setChat(true) to join. Otherwise the
   * window is created on first use and shown, and the new-message indicator is cleared.
   */
  public final boolean openChat()
  {
    if (!AppContext.options.chatEnabled)
    {
      new Dialog().showAlert("聊天提示", "聊天功能已被屏蔽，请在游戏设置中开启聊天功能。");
      return false;
    }
    if (!this.client.inChatRoom)
    {
      new Dialog().showInfo("聊天提示", "没有进入聊天室，聊天功能无效，请稍候再试。", this);
      this.client.setChat(true);
      return false;
    }
    this.chatOpen = true;
    this.flashRequested = false;
    if (null == this.chatWindow)
      this.chatWindow = new ChatRoom(this, AppContext.world.display, this.client);
    this.chatWindow.show(true);
    repaintFlash();
    return true;
  }

  /**
   * Draws one player's avatar, state icon, piece and clock at (x, y). The clock comes from
   * player.timeDigits as tile indexes: positions 0 and 1, the separator tile, then positions 3 and
   * 4, each a digitSize step apart, with 4 pixels after the separator. Any exception, such as an
   * index outside digitIcons, stops the drawing silently.
   */
  public final void paintPlayer(Graphics graphics, int x, int y, Player player, boolean isBlack, int timeMs)
  {
    try
    {
      // A negative time, which occurs once the countdown passes zero, is drawn as zero.
      if (timeMs < 0)
        timeMs = 0;
      if (largeScreen)
      {
        int[] digits = player.timeDigits(timeMs);
        int step = digitSize;
        int pieceX;
        if (isBlack)
        {
          graphics.drawImage(this.avatarIcon, 1, 80, 20);
          pieceX = 3;
        }
        else
        {
          int avatarX = 128 - this.avatarIcon2.getWidth() - 1;
          graphics.drawImage(this.avatarIcon2, avatarX, 80, 20);
          pieceX = 125 - whitePieceW;
        }
        int pieceY = 80 - whitePieceW - 5;
        switch (player.color)
        {
        case 0:
          graphics.drawImage(this.whitePieceIcon, pieceX, pieceY, 20);
          break;
        case 1:
          graphics.drawImage(this.blackPieceIcon, pieceX, pieceY, 20);
          break;
        default:
          break;
        }
        int textY = y + 2;
        int color = graphics.getColor();
        graphics.setColor(bgColor);
        int textX = x + whitePieceW;
        graphics.fillRect(textX, textY, 38, 10);
        graphics.setColor(color);
        graphics.drawImage(this.digitIcons[digits[0]], textX, textY, 20);
        textX += step;
        graphics.drawImage(this.digitIcons[digits[1]], textX, textY, 20);
        textX += step;
        graphics.drawImage(this.digitIcons[10], textX, textY, 20);
        textX += 4;
        graphics.drawImage(this.digitIcons[digits[3]], textX, textY, 20);
        graphics.drawImage(this.digitIcons[digits[4]], textX + step, textY, 20);
        graphics.setColor(0);
        switch (player.color)
        {
        case 0:
          graphics.drawImage(this.whitePieceIcon, x, y + 2, 20);
          break;
        case 1:
          graphics.drawImage(this.blackPieceIcon, x, y + 2, 20);
          break;
        default:
          break;
        }
      }
      else
      {
        // the avatar of the player to move blinks on odd seconds
        if (((!this.myTurn) || (this.turnSeconds % 2 != 1) || (x != boardX + blackLabelX) || (this.turnPhase != 1)) && ((this.myTurn) || (this.turnSeconds % 2 != 1) || (x != boardX + whiteLabelX) || (this.turnPhase != 1)))
          graphics.drawImage(this.playerAvatars[player.user.avatar % 2], x - boardX, y + 3, 20);
        // State 2 shows the ready icon and state 4 the away icon, both at the foot of the avatar.
        if (player.state == 2)
          graphics.drawImage(this.playerStateIcons[0], x, y + 3 + avatarHeight - 6, 20);
        if (player.state == 4)
          graphics.drawImage(this.playerStateIcons[1], x, y + 3 + avatarHeight - 6, 20);
        int textX = x + avatarHeight - boardX;
        int[] digits = player.timeDigits(timeMs);
        int step = digitSize;
        // Shifts the piece icon by one pixel when the white piece is not 11 pixels wide.
        int adjust = whitePieceW == 11 ? 0 : -1;
        int textY = y + 2;
        if (isBlack)
          graphics.drawImage(this.avatarIcon, textX, textY + 10, 20);
        else
          graphics.drawImage(this.avatarIcon2, textX + 1, textY + 10, 20);
        graphics.setColor(0);
        switch (player.color)
        {
        case 0:
          graphics.drawImage(this.whitePieceIcon, textX + 26 + adjust, textY + 10 + 2 + adjust, 20);
          break;
        case 1:
          graphics.drawImage(this.blackPieceIcon, textX + 26 + adjust, textY + 10 + 2 + adjust, 20);
          break;
        default:
          break;
        }
        int color = graphics.getColor();
        graphics.setColor(bgColor);
        // Clears a 38 x 10 box before drawing the digits, so a shorter value leaves no old pixels
        // behind.
        graphics.fillRect(textX, textY, 38, 10);
        graphics.setColor(color);
        graphics.drawImage(this.digitIcons[digits[0]], textX, textY, 20);
        int digitX = textX + step;
        graphics.drawImage(this.digitIcons[digits[1]], digitX, textY, 20);
        digitX += step;
        graphics.drawImage(this.digitIcons[10], digitX, textY, 20);
        digitX += 4;
        graphics.drawImage(this.digitIcons[digits[3]], digitX, textY, 20);
        graphics.drawImage(this.digitIcons[digits[4]], digitX + step, textY, 20);
      }
    }
    catch (Exception ignored)
    {
    }
  }

  /**
   * Repaints region 1 (the left player label), region 2 (the right label) or region 3 (the whole
   * status row), and nothing while chat is open. For seat 1, regions 1 and 2 swap, so a request
   * for 1 repaints the right label.
   */
  public final void repaintRegion(int region)
  {
    if (this.chatOpen)
      return;
    if (this.flipped)
      region = 1 == region ? 2 : 1;
    switch (region)
    {
    case 1:
      repaint(boardX + blackLabelX, boardY + cellSize + boardSize + 2, 105, 16);
      return;
    case 2:
      repaint(boardX + whiteLabelX, boardY + cellSize + boardSize + 2, 105, 16);
      return;
    case 3:
      repaint(0, boardY + cellSize + boardSize + 2, 128, 16);
      break;
    default:
      break;
    }
  }

  /**
   * Reads the 20-byte name at offset 8. An unknown name is ignored. A known player gets state 4
   * (away) or 0 (back), and its label is repainted, followed by a full repaint.
   */
  public final void onSeatState(Packet packet, boolean away)
  {
    String key = packet.readText(8, 20);
    Player player = (Player)this.playersByKey.get(key);
    if (null == player)
      return;
    if (player == this.blackPlayer)
    {
      if (away)
        this.blackPlayer.state = 4;
      else
        this.blackPlayer.state = 0;
      repaintRegion(1);
    }
    else if (player == this.whitePlayer)
    {
      if (away)
        this.whitePlayer.state = 4;
      else
        this.whitePlayer.state = 0;
      repaintRegion(2);
    }
    repaint();
  }

  /**
   * Converts the bytes up to the first zero using the platform default encoding. The array must
   * contain a zero, or the scan runs off the end and throws ArrayIndexOutOfBoundsException.
   */
  public final String bytesToString(byte[] bytes)
  {
    int length;
    for (length = 0; bytes[length] != 0; length++)
    {
    }
    return new String(bytes, 0, length);
  }

  /**
   * Returns how many bytes lie between start and the first matching value at or after it: for "12
   * 3" from 0 looking for a space, 2. It returns 0 when bytes[start] already matches. The value
   * must occur, or the index runs past the end.
   */
  public final int indexOfByte(byte[] bytes, int start, byte value)
  {
    int count = 0;
    int index = start;
    while (bytes[index] != value)
    {
      index++;
      count++;
    }
    return count;
  }

  /**
   * Puts a player back into the before-start phase with the waiting flag set, and focuses the OK
   * button so the next ready can be sent. The sub menu is hidden.
   */
  public final void onResumeTurn()
  {
    if (this.watching)
      return;
    this.turnPhase = 0;
    this.gameState = 1;
    this.waitingMessage = true;
    if (!this.watching)
    {
      this.moveMenu.activate();
      this.moveMenu.select(this.moveButtons[0]);
    }
    setSubButtons(false);
  }

  /**
   * Routes each packet to its handler by type and drops unknown types. It returns true for every
   * type.
   */
  public final boolean dispatchMessage(int type, Packet packet)
  {
    switch (type)
    {
    case -2147483111:
      onMatchOver(packet);
      break;
    case -1:
      onOpponentQuit(packet);
      break;
    case 524:
      onError(packet);
      break;
    case 549:
      onNotice(packet);
      break;
    case 553:
      onSeatState(packet, true);
      break;
    case 554:
      onSeatState(packet, false);
      break;
    case 61455:
      onRoster(packet);
      break;
    case 114689:
      onPlayerReady(packet);
      break;
    case 114690:
      onTurnStart(packet);
      break;
    case 114691:
      onMove(packet);
      break;
    case 114694:
      onGameEnd(packet);
      break;
    case 114696:
      onFinalTurn(packet);
      break;
    case 114702:
      onDrawOffer(packet);
      break;
    default:
      break;
    }
    return true;
  }

  /**
   * Ignores type: every message becomes notice 27, which leads back to the hall.
   */
  public final void showMessage(int type, String message)
  {
    showDialog(27, message);
  }

  /**
   * Notice 32 returns to the hall once it is accepted.
   */
  public final void onDisconnected()
  {
    showDialog(32, "网络连接已经断开，请点击确定进入大厅。");
  }

  /**
   * With requests still pending, the network is reported as blocked; otherwise the connection is
   * reported as timed out.
   */
  public final void onNetworkTimeout(int type, long time)
  {
    if (NetStatus.pendingRequests() > 0)
    {
      new Dialog().showInfo("提示消息", "您手机网络已阻塞，请稍候或者退出游戏重新进入。", this);
      return;
    }
    new Dialog().showInfo("提示消息", "您手机与服务器联系超时，可能网络已中断，建议您退出游戏重新进入。", this);
  }

  /**
   * Sends a keep-alive once more than 59 s have passed, then converts wall time into whole
   * seconds, carrying the remainder. Ticks at 400, 700 and 1300 ms after the baseline give elapsed
   * values of 400, 700 and then 1300 ms: one second is counted and 300 ms carried.
   */
  public final void tickTimer(long now)
  {
    if (now - this.lastPingMs > 59000L)
    {
      if (this.client.connection != null)
        this.client.connection.keepAlive();
      this.lastPingMs = now;
    }
    synchronized (this.timerLock)
    {
      if (0L == this.lastTickMs)
        this.lastTickMs = now;
      long elapsed = now - this.lastTickMs + this.tickRemainder;
      this.lastTickMs = now;
      if (elapsed < 1000L)
      {
        this.tickRemainder = elapsed;
        return;
      }
      int seconds = (int)(elapsed / 1000L);
      this.tickRemainder = (elapsed % 1000L);
      // While waiting, outside gameState 1 or with a move pending, the whole seconds are dropped
      // rather than kept, so the clock does not catch up later.
      if ((!this.waitingMessage) && (this.gameState == 1) && (!this.pendingMove))
      {
        // a player's clock may run at most 30 seconds past the last server value
        if (this.myTurn)
        {
          this.myTimeMs += seconds * 1000;
          if (this.myTimeMs > this.myStartMs + 30000)
            this.myTimeMs = (this.myStartMs + 30000);
        }
        else
        {
          this.oppTimeMs += seconds * 1000;
          if (this.oppTimeMs > this.oppStartMs + 30000)
            this.oppTimeMs = (this.oppStartMs + 30000);
        }
        this.turnSeconds -= seconds;
        // tickSecond runs once per counted second, so a late tick of 3 s sends at most one timeout
        // and advances the indicator three steps.
        for (int n = 0; n < seconds; n++)
          tickSecond();
      }
    }
  }

  /**
   * Clearing lastTickMs makes the next tick a new baseline, so time spent before the reset is not
   * charged to the new 30-second turn.
   */
  public final void resetTimer()
  {
    synchronized (this.timerLock)
    {
      this.lastTickMs = 0L;
      this.tickRemainder = 0L;
      this.turnSeconds = 30;
    }
  }

  /**
   * On the local turn, with the countdown at zero or below, it sends one timeout and clears myTurn
   * so that the timeout is not repeated. It also advances the blinking indicator and repaints for
   * the blinking pieces and the countdown.
   */
  private final void tickSecond()
  {
    if ((this.turnSeconds <= 0) && (this.myTurn) && (!this.watching))
    {
      sendTimeout();
      this.myTurn = false;
    }
    if (this.flashRequested)
    {
      this.blinkTick += 1;
      repaintFlash();
    }
    repaint();
  }

  /**
   * Stores the game, loads its players and resets the table; on success the client's gameView
   * points here. A missing table packet returns false before any reset happens.
   */
  public final boolean enterGame(GameInfo info)
  {
    this.gameInfo = info;
    if (!setupGame(this.gameInfo))
      return false;
    resetState();
    this.client.gameView = this;
    return true;
  }

  /**
   * Seats 0 and 1 play, and higher seats watch. A mode above 0 sets chatAllowed. The players come
   * from client.tableInfo; without it the method returns false.
   */
  public final boolean setupGame(GameInfo info)
  {
    this.restartPending = false;
    this.drawOffered = false;
    if (info.seat > 1)
      this.watching = true;
    else
      this.watching = false;
    this.lastPingMs = System.currentTimeMillis();
    Packet tablePacket = this.client.tableInfo;
    if (info.mode > 0)
      this.chatAllowed = true;
    if (tablePacket == null)
      return false;
    loadPlayers(tablePacket);
    return true;
  }

  /**
   * Returns the table to the before-start state for the seat: seat 0 plays black, seat 1 plays
   * white with the labels swapped, and other seats watch. Mode 1 and watching start muted, with
   * input locked until onRoster. Focus goes to the OK button for players and to the bar for
   * watchers.
   */
  public final void resetState()
  {
    this.flashRequested = false;
    this.chatOpen = false;
    this.passCount = 0;
    this.turnPhase = 0;
    this.gameState = 1;
    this.awaitingReply = false;
    this.waitingMessage = true;
    this.flipped = false;
    this.returnDisplay = null;
    initGame();
    this.cursorVisible = false;
    this.hadDisconnect = false;
    if (this.gameInfo.seat == 0)
    {
      this.myColor = 1;
      this.turnPhase = 0;
    }
    else if (this.gameInfo.seat == 1)
    {
      this.myColor = 0;
      this.flipped = true;
      this.turnPhase = 0;
    }
    else
    {
      this.myColor = 2;
      this.turnPhase = 2;
      // setWaiting also sets turnPhase to 1, so a watcher ends with turnPhase 1 and the waiting
      // flag set.
      setWaiting(true);
    }
    this.inputLocked = false;
    this.savedSoundFlag = Settings.soundEnabled;
    if ((this.gameInfo.mode == 1) || (this.watching))
    {
      Settings.soundEnabled = false;
      this.inputLocked = true;
    }
    if (this.watching)
      this.mainButtons[7].enabled = false;
    else
      this.mainButtons[7].enabled = true;
    for (int n = 0; n < 6; n++)
      this.mainButtons[n].visible = false;
    this.mainButtons[6].visible = true;
    this.mainButtons[7].visible = true;
    // The sub menu arrow ends disabled whatever the seat; onTurnStart enables it for players.
    this.mainButtons[7].enabled = false;
    if (!this.watching)
    {
      this.moveMenu.activate();
      this.moveMenu.select(this.moveButtons[0]);
    }
    else
    {
      this.menuList.activate();
      this.menuList.select(this.mainButtons[6]);
    }
    // The font metrics must be known before the label rectangles below are sized from charSize.
    FontHolder.init(this, true);
    this.hitAreas[0] = new Rect(boardX + blackLabelX + 1, boardY + cellSize + boardSize + 2 + FontHolder.charSize, FontHolder.charSize, FontHolder.charSize + 2);
    this.hitAreas[1] = new Rect(boardX + whiteLabelX + 1, boardY + cellSize + boardSize + 2 + FontHolder.charSize, FontHolder.charSize, FontHolder.charSize + 2);
  }

  /**
   * Draws either the settings screen or the table. On a settings screen with several pages, page 1
   * shows the rows below 1000 and page p shows the rows whose thousands equal p, each shifted up
   * by currentPage * 1000.
   */
  public final void paint(Graphics graphics)
  {
    if (this.settingsOpen)
    {
      AppContext.drawBackground(graphics);
      graphics.setColor(0);
      AppContext.drawTitle(graphics, "游戏设置");
      if (this.pageCount > 1)
      {
        byte page = this.currentPage;
        // Rows left on the first page have no thousands, so page 1 is compared as 0.
        if (page == 1)
          page = 0;
        if (this.optionPositions[0] / 1000 == page)
          AppContext.drawOption(graphics, "声音提示开", this.soundOn, this.optionValues[0],
              this.optionPositions[0] - (this.optionPositions[0] > 1000 ? this.currentPage * 1000 : 0), 1);
        if (this.optionPositions[1] / 1000 == page)
          AppContext.drawOption(graphics, "禁用聊天室", this.chatDisabled, this.optionValues[1],
              this.optionPositions[1] - (this.optionPositions[1] > 1000 ? this.currentPage * 1000 : 0), 1);
        if (this.optionPositions[2] / 1000 == page)
          AppContext.drawOption(graphics, "匹配后自动举手", this.autoReadyOn, this.optionValues[2],
              this.optionPositions[2] - (this.optionPositions[2] > 1000 ? this.currentPage * 1000 : 0), 1);
      }
      else
      {
        AppContext.drawOption(graphics, "声音提示开", this.soundOn, this.optionValues[0], this.optionPositions[0], 1);
        AppContext.drawOption(graphics, "禁用聊天室", this.chatDisabled, this.optionValues[1], this.optionPositions[1], 1);
        AppContext.drawOption(graphics, "匹配后自动举手", this.autoReadyOn, this.optionValues[2], this.optionPositions[2], 1);
      }
      AppContext.drawHighlight(graphics, this.optionValues[this.selectedOption] - 2,
          this.optionPositions[this.selectedOption] - (this.optionPositions[this.selectedOption] > 1000 ? this.currentPage * 1000 : 0) - 2,
          126, FontHolder.lineHeight - 1);
      // These two buttons mirror keys in keyPressed: -6 or 1 saves, and -7 or 3 leaves.
      AppContext.drawButton(graphics, "确定", 2, 160 - this.lineHeight, 42, this.lineHeight - 1);
      AppContext.drawButton(graphics, "返回", 84, 160 - this.lineHeight, 42, this.lineHeight - 1);
      AppContext.drawPageIndicator(graphics, this.pageCount, this.currentPage);
      return;
    }
    int color = graphics.getColor();
    graphics.setColor(bgColor);
    graphics.fillRect(0, 0, 128, 160);
    graphics.setColor(color);
    // Order matters: the board first, then the grid, pieces and status, then the waiting box, the
    // cursor and the menus on top.
    paintBackground(graphics);
    paintGrid(graphics);
    drawPieces(graphics);
    paintStatus(graphics);
    if (this.waitingMessage)
      paintWaiting(this.gameState, graphics);
    else
      setMoveButtons(false);
    paintCursor(graphics);
    if (this.keyRouter != null)
      this.keyRouter.paint(graphics);
  }

  /**
   * Draws a double frame and nine lines each way at the cell pitch, offset by half of boardSize.
   * With boardX 11 and a pitch of 13, the vertical lines fall at x 12, 25 and so on up to 116.
   */
  public final void paintGrid(Graphics graphics)
  {
    graphics.drawRect(boardX + 1, boardY + 1, cellSize + boardSize - 2, cellSize + boardSize - 2);
    graphics.drawRect(boardX, boardY, cellSize + boardSize, cellSize + boardSize);
    int half = boardSize / 2;
    for (int n = 0; n < 9; n++)
    {
      graphics.drawLine(boardX + half, boardY + borderWidth * n + half, boardX + cellSize + half, boardY + borderWidth * n + half);
      graphics.drawLine(boardX + borderWidth * n + half, boardY + half, boardX + borderWidth * n + half, boardY + cellSize + half);
    }
  }

  /**
   * Handles the canvas commands, including the OK and cancel results of dialogs, which arrive as
   * okCommand or cancelCommand and act on pendingDialogId.
   */
  public final void commandAction(Command command, Displayable displayable)
  {
    if ((command != this.okCommand) && (command != this.agreeCommand))
    {
      if ((command != this.cancelCommand) && (command != this.disagreeCommand))
      {
        if (command == this.returnCommand)
        {
          returnToGame();
          return;
        }
        if (command == this.optionsCommand)
        {
          boolean[] flags = new boolean[2];
          this.optionGroup.getSelectedFlags(flags);
          Settings.soundEnabled = flags[0];
          // flags[1] set means chat is blocked. Enabling chat calls client.setChat only once the
          // players have been loaded; before that it marks boardLoaded instead.
          if (!flags[1])
          {
            if (!AppContext.options.chatEnabled)
            {
              AppContext.options.chatEnabled = true;
              if (this.boardLoaded)
                this.client.setChat(true);
              else
                this.boardLoaded = true;
            }
          }
          else if (AppContext.options.chatEnabled)
          {
            this.flashRequested = false;
            AppContext.options.chatEnabled = false;
            this.client.setChat(false);
          }
          Display.getDisplay(this.midlet).setCurrent(this);
          return;
        }
        if (command == this.backCommand)
        {
          if (this.watching)
            this.turnPhase = 2;
          // Watchers always get the leave-watching confirmation. Phase 0 asks plainly, while phase
          // 1 warns that quitting an unfinished game costs double points; both use dialog 26.
          switch (this.turnPhase)
          {
          case 0:
            showDialog(26, "你确认要退出游戏吗？");
            return;
          case 1:
            showDialog(26, this.turnPhase == 1
                ? "游戏没有结束，你现在退出要加倍扣分，还是要退出吗？"
                : "你确认要退出游戏吗？");
            return;
          case 2:
            // Confirmation 620 is handled in onDialogResult rather than here; its OK runs
            // resetBoard.
            AppContext.showConfirm("提示", "您真的要退出旁观吗?", this, 620);
            return;
          default:
            return;
          }
        }
        if (command == this.settingsCommand)
        {
          initLayout();
          return;
        }
        if (command == this.helpCommand)
        {
          if (this.waitingMessage)
          {
            new Dialog().showText("提示", "对不起，现在您不能查看帮助", this, 814, "返回", 1);
            return;
          }
          showHelp();
          return;
        }
        if (command == this.startCommand)
        {
          if (this.watching)
            this.turnPhase = 2;
          // Only phase 0 may send ready, and only while no reply is awaited.
          switch (this.turnPhase)
          {
          case 0:
            if (this.awaitingReply)
            {
              onInfoPrompt(34, "对不起，您现在不能开始游戏！");
              return;
            }
            this.gameState = 2;
            sendReady();
            repaint();
            return;
          default:
            return;
          }
        }
        if (command == this.resignCommand)
        {
          if (this.waitingMessage)
          {
            onInfoPrompt(34, "对不起，正在等待消息！");
            return;
          }
          if (this.turnPhase == 1)
          {
            // 34 pieces means 30 placed after the four starting ones, 15 for each side if no one
            // passed, since each move adds exactly one piece and flips keep the total.
            if (this.blackCount + this.whiteCount < 34)
            {
              onInfoPrompt(34, "对不起，15手棋之前您不能认输！");
              return;
            }
            showDialog(31, "你真的要认输吗?");
            return;
          }
          new Dialog().showInfo("注意", "对不起,游戏还没有开始,您不能认输", this);
          return;
        }
        if (command == this.drawCommand)
        {
          if (this.waitingMessage)
          {
            onInfoPrompt(34, "对不起，正在等待消息 ！");
            return;
          }
          if (this.turnPhase == 1)
          {
            if (this.blackCount + this.whiteCount < 34)
            {
              onInfoPrompt(34, "对不起，15手棋之前您不能求和！");
              return;
            }
            showDialog(14, "你真的要求和吗?");
            return;
          }
          new Dialog().showInfo("注意", "对不起，游戏还没有开始，您不能求和", this);
          return;
        }
        if (command == this.chatRoomCommand)
        {
          openChat();
          return;
        }
        if (command == this.userInfoCommand)
          showUserInfo();
        return;
      }
      // Cancel or disagree: refusing an offered draw (13) sends answer 0, and the other dialogs
      // just bring the canvas back.
      switch (this.pendingDialogId)
      {
      case 13:
        returnToGame();
        sendDrawAnswer(0);
        break;
      case 14:
      case 26:
        returnToGame();
        break;
      case 31:
        returnToGame();
        break;
      default:
        break;
      }
      return;
    }
    // Accepting: 13 agrees to an offered draw and 14 sends our draw request. 31 resigns through
    // sendResign, and 26 leaves through sendLeave and, when that sent the leave, goes back to the
    // hall. 23, 27 and 32 go back to the hall.
    switch (this.pendingDialogId)
    {
    case 13:
      this.waitingMessage = true;
      returnToGame();
      sendDrawAnswer(1);
      break;
    case 14:
      this.waitingMessage = true;
      this.gameState = 2;
      sendDrawOffer();
      returnToGame();
      break;
    case 23:
      resetBoard();
      break;
    case 26:
      if (sendLeave(currentPlayer().name, this.turnPhase != 1))
        resetBoard();
      break;
    case 27:
    case 32:
      resetBoard();
      break;
    case 31:
      sendResign();
      this.waitingMessage = true;
      this.gameState = 2;
      returnToGame();
      break;
    default:
      break;
    }
  }

  /**
   * Handles the number-key shortcuts and moves focus with up and down. The soft keys -6 and -7 are
   * left to keyPressed, and nothing runs on the settings screen.
   */
  public final void keyReleased(int keyCode)
  {
    int key = AppContext.mapKey(keyCode);
    if (this.settingsOpen)
      return;
    // these keys are the shortcuts listed in the help
    if (key == KEY_NUM9)
    {
      commandAction(this.helpCommand, this);
      return;
    }
    // A watcher pressing 0 falls through without any action.
    if (key == KEY_NUM0)
    {
      if (!this.watching)
      {
        resumeFromDialog();
        commandAction(this.startCommand, this);
        return;
      }
    }
    else
    {
      if (key == KEY_NUM3)
      {
        commandAction(this.chatRoomCommand, this);
        return;
      }
      if (key == KEY_STAR)
      {
        toggleSound();
        return;
      }
      if (key == KEY_POUND)
      {
        toggleChat();
        return;
      }
      if (key == -6)
        return;
      if (key == -7)
        return;
      // Left or right inside the open sub menu closes it through keyPressed(-7).
      if ((key != Focusable.KEY_UP) && (key != Focusable.KEY_DOWN))
      {
        if (((key == Focusable.KEY_LEFT) || (key == Focusable.KEY_RIGHT)) && (this.keyRouter.getActive().equals(this.secondMenu)) && (this.submenuButtons[0].visible))
          keyPressed(-7);
      }
      else
      {
        // Up or down steps focus. From the OK button it moves to the bar. From the bar it moves
        // back to the OK button when that is shown, otherwise to the board cursor when not
        // waiting, otherwise it stays on the bar's left arrow.
        if ((this.keyRouter.getActive().equals(this.moveMenu)) && (!this.watching))
        {
          this.menuList.activate();
          this.menuList.select(this.mainButtons[6]);
        }
        else if ((this.keyRouter.getActive().equals(this.menuList)) && (!this.watching))
        {
          if (this.moveButtons[0].visible)
          {
            if (!this.moveButtons[0].isFocused())
            {
              this.moveMenu.activate();
              this.moveMenu.select(this.moveButtons[0]);
            }
          }
          else if ((!this.waitingMessage) && (!this.watching))
          {
            this.cursorMenu.activate();
          }
          else
          {
            this.menuList.activate();
            this.menuList.select(this.mainButtons[6]);
          }
        }
        // An open bar is closed afterwards.
        if (this.mainButtons[0].visible)
        {
          setButtonsEnabled(false);
          return;
        }
      }
    }
  }

  /**
   * Shows the six bar buttons and hides the two arrows, or the reverse.
   */
  public final void setButtonsEnabled(boolean shown)
  {
    for (int n = 0; n < 6; n++)
      this.mainButtons[n].visible = shown;
    this.mainButtons[6].visible = !shown;
    this.mainButtons[7].visible = !shown;
    repaint();
  }

  public final void pointerReleased(int x, int y)
  {
  }

  /**
   * Flips the selected setting in the local copy only; keyPressed saves it on -6 or 1.
   */
  public final void toggleOption()
  {
    if (!this.settingsOpen)
      return;
    switch (this.selectedOption)
    {
    case 0:
      this.soundOn = !this.soundOn;
      repaint();
      return;
    case 1:
      this.chatDisabled = !this.chatDisabled;
      repaint();
      return;
    case 2:
      this.autoReadyOn = !this.autoReadyOn;
      repaint();
      break;
    default:
      break;
    }
  }

  /**
   * On the settings screen, keys select, flip, save or discard. Otherwise -6 opens or closes the
   * bar, -7 opens or closes the sub menu, and other keys go to the active menu or, for the cursor
   * menu, to onCursorKey.
   */
  public final void keyPressed(int keyCode)
  {
    int key = AppContext.mapKey(keyCode);
    if (this.settingsOpen)
    {
      if ((key == -5) || (key == KEY_NUM5))
      {
        toggleOption();
      }
      else if ((key == Focusable.KEY_RIGHT) || (key == KEY_NUM6) || (key == Focusable.KEY_DOWN) || (key == KEY_NUM8))
      {
        // The selection wraps, so the first option follows the last.
        if (this.selectedOption >= this.optionCount - 1)
          this.selectedOption = 0;
        else
          this.selectedOption++;
        if (this.pageCount > 1)
        {
          // The page follows the thousands of the selected row, so position 3030 gives page 3; 0
          // means page 1.
          this.currentPage = ((byte)(this.optionPositions[this.selectedOption] / 1000));
          if (this.currentPage == 0)
            this.currentPage++;
        }
        repaint();
      }
      else if ((key == Focusable.KEY_LEFT) || (key == KEY_NUM4) || (key == Focusable.KEY_UP) || (key == KEY_NUM2))
      {
        if (this.selectedOption <= 0)
          this.selectedOption = this.optionCount - 1;
        else
          this.selectedOption--;
        if (this.pageCount > 1)
        {
          this.currentPage = ((byte)(this.optionPositions[this.selectedOption] / 1000));
          if (this.currentPage == 0)
            this.currentPage++;
        }
        repaint();
      }
      else if ((key == -6) || (key == KEY_NUM1))
      {
        Settings.soundEnabled = this.soundOn;
        boolean chatOn = !this.chatDisabled;
        // client.setChat is called only when chat is being turned off.
        if (AppContext.options.chatEnabled != chatOn)
        {
          AppContext.options.chatEnabled = chatOn;
          if (!chatOn)
            this.client.setChat(chatOn);
        }
        AppContext.options.autoReady = this.autoReadyOn;
        this.settingsOpen = false;
        if (this.mainButtons[2].isShown())
          this.keyRouter.select(this.mainButtons[2]);
        repaint();
      }
      else if ((key == -7) || (key == KEY_NUM3))
      {
        this.settingsOpen = false;
        if (this.mainButtons[2].isShown())
          this.keyRouter.select(this.mainButtons[2]);
        repaint();
      }
      return;
    }
    if (key == -6)
    {
      setMenuEnabled(!this.mainButtons[0].visible);
      setSubButtons(false);
      return;
    }
    if (key == -7)
    {
      if (!this.watching)
        toggleMenuMode();
      return;
    }
    if (key == -8)
      return;
    if (this.keyRouter.getActive().equals(this.secondMenu))
    {
      this.keyRouter.handleKey(key);
      return;
    }
    if (this.keyRouter.getActive().equals(this.moveMenu))
    {
      this.keyRouter.handleKey(key);
      return;
    }
    if (this.keyRouter.getActive().equals(this.menuList))
    {
      this.keyRouter.handleKey(key);
      return;
    }
    if (this.keyRouter.getActive().equals(this.cursorMenu))
      onCursorKey(key);
  }

  /**
   * Draws a bracket-shaped outline around the cursor cell, as two nested outlines with open
   * corners: black on a white piece, white otherwise.
   */
  public final void paintCursor(Graphics graphics)
  {
    if (!this.cursorVisible)
      return;
    graphics.setColor(cellAt(this.cursorCol, this.cursorRow) == 0 ? 0 : 16777215);
    // Centres the outline on the cell: half the pitch in, less half the piece width.
    int offset = boardSize / 2 - whitePieceW / 2 - 1;
    this.cursorX = (boardX + offset + borderWidth * this.cursorCol + borderWidth / 2);
    this.cursorY = (boardY + offset + borderWidth * this.cursorRow + borderWidth / 2);
    int size = whitePieceW - 1;
    graphics.drawLine(this.cursorX + 3, this.cursorY + 1, this.cursorX + size - 1, this.cursorY + 1);
    graphics.drawLine(this.cursorX + 3, this.cursorY + 1 + size, this.cursorX + size - 1, this.cursorY + 1 + size);
    graphics.drawLine(this.cursorX + 1, this.cursorY + 3, this.cursorX + 1, this.cursorY + size - 1);
    graphics.drawLine(this.cursorX + 1 + size, this.cursorY + 3, this.cursorX + 1 + size, this.cursorY + size - 1);
    graphics.drawLine(this.cursorX + 3 + 1, this.cursorY + 1 + 1, this.cursorX + size - 1 - 1, this.cursorY + 1 + 1);
    graphics.drawLine(this.cursorX + 3 + 1, this.cursorY + 1 + size - 1, this.cursorX + size - 1 - 1, this.cursorY + 1 + size - 1);
    graphics.drawLine(this.cursorX + 1 + 1, this.cursorY + 3 + 1, this.cursorX + 1 + 1, this.cursorY + size - 1 - 1);
    graphics.drawLine(this.cursorX + 1 + size - 1, this.cursorY + 3 + 1, this.cursorX + 1 + size - 1, this.cursorY + size - 1 - 1);
  }

  /**
   * Fills the board with empty cells and sets the four starting pieces: white at [3][3] and
   * [4][4], black at [3][4] and [4][3]. The clocks, the last move and the pending move are
   * cleared, and the cursor starts at 4, 4.
   */
  public final void initGame()
  {
    for (int i = 0; i < 8; i++)
      for (int j = 0; j < 8; j++)
        this.board[i][j] = 2;
    this.board[3][3] = 0;
    this.board[4][4] = 0;
    this.board[3][4] = 1;
    this.board[4][3] = 1;
    // -1 matches no cell, so no piece blinks until the first move.
    this.lastRow = -1;
    this.lastCol = -1;
    this.myTurn = false;
    this.pendingMove = false;
    this.myTimeMs = 0;
    this.oppTimeMs = 0;
    this.myStartMs = 0;
    this.oppStartMs = 0;
    setSubButtons(false);
    this.restartPending = false;
    this.mainButtons[7].enabled = false;
    this.cursorCol = 4;
    this.cursorRow = 4;
    if (this.watching)
      this.showHints = false;
  }

  public final void paintBackground(Graphics graphics)
  {
    int color = graphics.getColor();
    graphics.setColor(this.boardColor);
    graphics.fillRect(boardX, boardY, cellSize + boardSize, cellSize + boardSize);
    graphics.setColor(color);
  }

  /**
   * Reads board[col][row], the same index order that paint uses.
   */
  public final int cellAt(int col, int row)
  {
    return this.board[col][row];
  }

  /**
   * Stores clock on the player whose colour matches, then repaints that player's label. Colour 10
   * instead sets both limits from time and clock, applies them to both colours and repaints the
   * whole row. Any other colour is ignored.
   */
  public final void applyPosition(int time, int clock, int color)
  {
    if (color == this.blackPlayer.color)
    {
      this.blackPlayer.clock = clock;
      repaintRegion(1);
      return;
    }
    if (color == this.whitePlayer.color)
    {
      this.whitePlayer.clock = clock;
      repaintRegion(2);
      return;
    }
    if (color == 10)
    {
      this.timeLimitA = time;
      this.timeLeftB = clock;
      applyPosition(this.timeLimitA, this.timeLeftB, 0);
      applyPosition(this.timeLimitA, this.timeLeftB, 1);
      repaintRegion(3);
    }
  }

  /**
   * Rebuilds the player table from client.users and reads the table rules from the packet. It then
   * sets focus and may show the canvas.
   */
  public final boolean loadPlayers(Packet packet)
  {
    this.playersByKey.clear();
    int count = this.client.users.length;
    for (int n = 0; n < count; n++)
    {
      Player player = new Player();
      player.seat = this.client.users[n].seat;
      // From an even seat, seat 0 is blackPlayer (black) and seat 1 is whitePlayer; from an odd
      // seat the two swap and blackPlayer gets colour 0. Either way blackPlayer is the local
      // seat's side, at the left label.
      if (this.gameInfo.seat % 2 == 0)
      {
        if (player.seat == 0)
        {
          this.blackPlayer = player;
          this.blackPlayer.color = 1;
        }
        else if (player.seat == 1)
        {
          this.whitePlayer = player;
          this.whitePlayer.color = 0;
        }
      }
      else if (player.seat == 1)
      {
        this.blackPlayer = player;
        this.blackPlayer.color = 0;
      }
      else if (player.seat == 0)
      {
        this.whitePlayer = player;
        this.whitePlayer.color = 1;
      }
      player.name = this.client.users[n].name;
      this.playersByKey.put(player.name, player);
      player.user = this.client.users[n];
    }
    // the table rules follow at offset 24 as space separated numbers
    int length = indexOfByte(packet.data, 24, (byte)0);
    if (length != 0)
    {
      // The copy includes the terminator, which is then replaced by a space, and a second space is
      // appended; two spaces in a row end the scan.
      byte[] text = new byte[length + 2];
      System.arraycopy(packet.data, 24, text, 0, length + 1);
      text[length] = 32;
      text[(length + 1)] = 32;
      boolean parsing = true;
      int pos = 0;
      int spaces = 0;
      int[] values = new int[7];
      int index = -1;
      // Example "0 0 0 2 30 5 1": the tokens fill values 0 to 6, giving maxPasses 2, a 30000 ms
      // limit and 5000 ms for timeLimitB. An eighth token is not stored.
      while (parsing)
      {
        int tokenLength = indexOfByte(text, pos, (byte)32);
        // A space is counted and stepped over; a token that follows a single space resets the
        // count.
        if (0 == tokenLength)
        {
          pos++;
          if (2 == ++spaces)
            parsing = false;
          continue;
        }
        if (1 == spaces)
          spaces = 0;
        if (++index != 7)
          values[index] = Integer.parseInt(new String(text, pos, tokenLength).trim());
        pos += tokenLength;
      }
      this.turnTimeoutMs = this.timeLimitA = values[4] * 1000;
      this.timeLimitB = this.timeLeftB = values[5] * 1000;
      this.maxPasses = values[3];
    }
    this.boardLoaded = true;
    if ((AppContext.options.chatEnabled) && (this.chatWindow == null))
      this.chatWindow = new ChatRoom(this, AppContext.world.display, this.client);
    // Watchers focus the bar; players focus the OK button unless this load follows a disconnect.
    if (this.watching)
    {
      selectMenuDefault();
    }
    else if (!this.hadDisconnect)
    {
      this.moveMenu.activate();
      this.moveMenu.select(this.moveButtons[0]);
    }
    setMoveButtons(false);
    if ((!this.watching) && (this.gameInfo.mode != 1))
      Display.getDisplay(this.midlet).setCurrent(this);
    return true;
  }

  /**
   * Returns the player with the local colour, or null until both players exist. With myColor 2, as
   * for watchers, nothing matches and whitePlayer is returned.
   */
  public final Player currentPlayer()
  {
    if ((this.blackPlayer != null) && (this.whitePlayer != null))
    {
      if (this.blackPlayer.color == this.myColor)
        return this.blackPlayer;
      return this.whitePlayer;
    }
    return null;
  }

  /**
   * With state 1 and no reply awaited there is no box, and players get the OK button unless
   * exactly one pass is counted. Otherwise a framed box says 'waiting for the opponent's reply'
   * during play, or 'waiting for the opponent to start' before it.
   */
  public final void paintWaiting(int state, Graphics graphics)
  {
    if ((state == 1) && (!this.awaitingReply))
    {
      if ((!this.watching) && (this.passCount != 1))
        setMoveButtons(true);
      return;
    }
    int color = graphics.getColor();
    graphics.setColor(3368601);
    graphics.fillRoundRect(0, 57, 128, 36, 5, 5);
    graphics.setColor(16777215);
    graphics.fillRect(3, 60, 122, 30);
    graphics.setColor(color);
    if (this.turnPhase == 1)
    {
      graphics.drawString("等待对方应答", 64, 63, 17);
      return;
    }
    graphics.drawString("等待对方开始", 64, 63, 17);
  }

  /**
   * Sets the waiting flag and marks the game as in play (turnPhase 1) on every call.
   */
  public final void setWaiting(boolean waiting)
  {
    this.waitingMessage = waiting;
    this.turnPhase = 1;
    repaint(0, 174, 127, 23);
  }

  /**
   * Dialogs 23, 27 and 32 are notices with one button; all others are questions. The id is kept
   * for commandAction.
   */
  public final void showDialog(int dialogId, String message)
  {
    this.pendingDialogId = dialogId;
    if ((dialogId != 23) && (dialogId != 27) && (dialogId != 32))
    {
      new Dialog().showQuestion("询问", message, this, dialogId);
      return;
    }
    new Dialog().showNotice("提示", message, this, dialogId);
  }

  /**
   * Turns a dialog button into okCommand or cancelCommand so that commandAction handles it by
   * pendingDialogId. Notices count as OK whatever the button. 620 is handled here: OK leaves
   * through resetBoard, anything else shows the canvas.
   */
  public final void onDialogResult(int button, int dialogId)
  {
    this.pendingDialogId = dialogId;
    if ((dialogId != 23) && (dialogId != 27) && (dialogId != 32))
    {
      if (button == Dialog.OK)
      {
        if (dialogId == 620)
          resetBoard();
        else
          commandAction(this.okCommand, this);
      }
      else if (dialogId == 620)
      {
        AppContext.world.display.setCurrent(this);
      }
      else
      {
        commandAction(this.cancelCommand, this);
      }
    }
    else
    {
      commandAction(this.okCommand, this);
    }
    if ((dialogId == 814) && (button == 31))
      this.gameWorld.display.setCurrent(this);
  }

  /**
   * Shows the message under the same condition onMove uses to repaint, then acts on the id: 12,
   * 15, 28 and 33 end waiting, 21 runs the pass sequence, and 22 resets after a game. Other ids,
   * such as 16 and 34, only show the text.
   */
  public final void onInfoPrompt(int promptId, String message)
  {
    if (((!this.watching) && (!this.chatAllowed)) || (this.chatPrompted))
      new Dialog().showInfo("信息", message, this);
    switch (promptId)
    {
    case 12:
    case 15:
    case 28:
    case 33:
      this.gameState = 1;
      this.waitingMessage = false;
      break;
    case 21:
      // Pass sequence: count the pass, return to the before-start phase, clear the board, swap
      // colours, and send ready while under maxPasses.
      tryPass();
      onResumeTurn();
      initGame();
      toggleTurnColor();
      beginTurn();
      return;
    case 22:
      // Mode 1 becomes 0 first, so resetState does not mute and lock input again.
      if (this.gameInfo.mode == 1)
        this.gameInfo.mode = 0;
      resetState();
      return;
    default:
      break;
    }
  }

  /**
   * Swaps myColor between 0 and 1, leaving 2 for watchers, and swaps the two players' colours. If
   * blackPlayer has neither 0 nor 1, the players stay as they are.
   */
  public final void toggleTurnColor()
  {
    switch (this.myColor)
    {
    case 0:
      this.myColor = 1;
      break;
    case 1:
      this.myColor = 0;
      break;
    default:
      break;
    }
    if (this.blackPlayer.color == 0)
    {
      this.blackPlayer.color = 1;
      this.whitePlayer.color = 0;
      return;
    }
    if (this.blackPlayer.color == 1)
    {
      this.blackPlayer.color = 0;
      this.whitePlayer.color = 1;
    }
  }

  /**
   * Clears both player states and the chat permission, asks the client to return to the hall, and
   * resets the board to the starting position. Exceptions are printed and otherwise ignored.
   */
  public final void resetBoard()
  {
    try
    {
      this.blackPlayer.state = 0;
      this.whitePlayer.state = 0;
      this.chatAllowed = false;
      this.client.returnToHall();
      for (int i = 0; i < 8; i++)
        for (int j = 0; j < 8; j++)
          this.board[i][j] = 2;
      this.board[3][3] = 0;
      this.board[4][4] = 0;
      this.board[3][4] = 1;
      this.board[4][3] = 1;
      System.gc();
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
    }
  }

  /**
   * Maps menu item events to commands and view changes, ignoring event 1002. Events from the three
   * item menus also play the move sound for players.
   */
  public final void onButtonEvent(Object source, int event)
  {
    if (1002 == event)
      return;
    if ((source instanceof MenuItem))
    {
      if (source == this.mainButtons[0])
        setMenuEnabled(false);
      else if (source == this.mainButtons[1])
        commandAction(this.chatRoomCommand, this);
      else if (source == this.mainButtons[2])
        commandAction(this.settingsCommand, this);
      else if (source == this.mainButtons[3])
        commandAction(this.userInfoCommand, this);
      else if (source == this.mainButtons[4])
        commandAction(this.helpCommand, this);
      else if (source == this.mainButtons[5])
        commandAction(this.backCommand, this);
      else if (source == this.mainButtons[6])
      {
        setMenuEnabled(true);
        setSubButtons(false);
      }
      else if (source == this.mainButtons[7])
      {
        keyPressed(-7);
      }
      else if (source == this.submenuButtons[0])
      {
        // The hint toggle then closes the sub menu through keyPressed(-7).
        this.showHints = !this.showHints;
        keyPressed(-7);
      }
      else if (source == this.submenuButtons[1])
      {
        commandAction(this.resignCommand, this);
        // After resign or draw, the sub menu closes and keys return to the board cursor.
        endCursorMove();
      }
      else if (source == this.submenuButtons[2])
      {
        commandAction(this.drawCommand, this);
        endCursorMove();
      }
      else if (source == this.moveButtons[0])
      {
        // The OK button hides itself, focuses the bar and sends ready through the start command.
        resumeFromDialog();
        commandAction(this.startCommand, this);
      }
    }
    if ((source == this.menuList) || (source == this.secondMenu) || (source == this.moveMenu))
      refreshBoard();
  }

  public final void onFocusChanged(Object source, boolean focused)
  {
  }

  /**
   * For a player who is not waiting, closes the bar and switches between the sub menu and the
   * board cursor, depending on whether sub button 0 is visible.
   */
  public final void toggleMenuMode()
  {
    if ((!this.watching) && (!this.waitingMessage))
    {
      setButtonsEnabled(false);
      if (this.submenuButtons[0].visible)
      {
        this.cursorMenu.activate();
        setSubButtons(false);
        return;
      }
      this.secondMenu.activate();
      this.secondMenu.select(this.submenuButtons[0]);
      setSubButtons(true);
    }
  }

  public final void toggleSound()
  {
    Settings.soundEnabled = !Settings.soundEnabled;
  }

  /**
   * Flips the chat setting the same way the options command does; serviceRepaints paints the
   * change before returning.
   */
  public final void toggleChat()
  {
    if (!AppContext.options.chatEnabled)
    {
      AppContext.options.chatEnabled = true;
      if (this.boardLoaded)
        this.client.setChat(true);
      else
        this.boardLoaded = true;
    }
    else
    {
      this.flashRequested = false;
      AppContext.options.chatEnabled = false;
      this.client.setChat(false);
    }
    repaint();
    serviceRepaints();
  }

  public final void setSubButtons(boolean shown)
  {
    for (int n = 0; n < this.submenuButtons.length; n++)
      this.submenuButtons[n].visible = shown;
  }

  public final void setMoveButtons(boolean shown)
  {
    for (int n = 0; n < this.moveButtons.length; n++)
      this.moveButtons[n].visible = shown;
  }

  /**
   * Moves the cursor or places a piece, but only for a player in play who is not waiting and not
   * busy. Moves wrap at the edges, so up from row 0 goes to row 7.
   */
  public final void onCursorKey(int key)
  {
    if (this.watching)
      return;
    if (this.turnPhase != 1)
      return;
    if (this.waitingMessage)
      return;
    if (this.inputBusy)
      return;
    if ((key == -5) || (key == KEY_NUM5))
    {
      // Fire needs a visible cursor on an empty cell. sendMove is called only on the local turn
      // with no pending move, and it still checks legality.
      if (!this.cursorVisible)
        return;
      if (this.board[this.cursorCol][this.cursorRow] != 2)
        return;
      if ((this.myTurn) && (!this.pendingMove) && (!this.watching))
        sendMove(this.cursorCol, this.cursorRow, this.myColor, 30 - this.turnSeconds, currentPlayer().clock);
      setSubButtons(false);
    }
    else if ((key == Focusable.KEY_UP) || (key == KEY_NUM2))
    {
      this.cursorRow -= 1;
      if (this.cursorRow < 0)
        this.cursorRow = 7;
      this.cursorVisible = true;
      repaint();
    }
    else if ((key == Focusable.KEY_DOWN) || (key == KEY_NUM8))
    {
      this.cursorRow += 1;
      if (this.cursorRow > 7)
        this.cursorRow = 0;
      this.cursorVisible = true;
      repaint();
    }
    else if ((key == Focusable.KEY_LEFT) || (key == KEY_NUM4))
    {
      this.cursorCol -= 1;
      if (this.cursorCol < 0)
        this.cursorCol = 7;
      this.cursorVisible = true;
      repaint();
    }
    else if ((key == Focusable.KEY_RIGHT) || (key == KEY_NUM6))
    {
      this.cursorCol += 1;
      if (this.cursorCol > 7)
        this.cursorCol = 0;
      this.cursorVisible = true;
      repaint();
    }
  }

  /**
   * Used after resign or draw: hides the sub menu and hands keys back to the board cursor.
   */
  public final void endCursorMove()
  {
    setSubButtons(false);
    this.cursorMenu.activate();
  }

  /**
   * Hides the OK button and focuses the bar, on its first button if open, otherwise on the left
   * arrow.
   */
  public final void resumeFromDialog()
  {
    setMoveButtons(false);
    selectMenuDefault();
  }

  public final void returnToGame()
  {
    Display.getDisplay(this.midlet).setCurrent(this);
  }

  /**
   * Called when chat opens or closes. Opening clears the indicator, and any saved returnDisplay is
   * shown once and then cleared.
   */
  public final void setChatOpen(boolean open)
  {
    this.chatOpen = open;
    if (open)
      this.flashRequested = false;
    if (null != this.returnDisplay)
      Display.getDisplay(this.midlet).setCurrent(this.returnDisplay);
    this.returnDisplay = null;
  }

  /**
   * Raises the indicator only while chat is closed, but repaints its area either way.
   */
  public final void requestFlash(int reason)
  {
    if (!this.chatOpen)
      this.flashRequested = true;
    repaintFlash();
  }

  /**
   * Plays sound 0 for players and draws nothing; onMove and menu events call it.
   */
  public final void refreshBoard()
  {
    if (!this.watching)
      AppContext.playSound(0);
  }

  /**
   * Shows or hides the bar and swaps the arrows. It focuses the bar's first button when shown, or
   * the left arrow when hidden.
   */
  public final void setMenuEnabled(boolean shown)
  {
    if (this.mainButtons[0].visible != shown)
    {
      for (int n = 0; n < 6; n++)
        this.mainButtons[n].visible = shown;
    }
    this.mainButtons[6].visible = !shown;
    this.mainButtons[7].visible = !shown;
    this.menuList.activate();
    if (shown)
      this.menuList.select(this.mainButtons[0]);
    else
      this.menuList.select(this.mainButtons[6]);
    repaint();
  }

  /**
   * Focuses the bar, on its first button when the bar is open, otherwise on the left arrow.
   */
  private final void selectMenuDefault()
  {
    this.menuList.activate();
    if (this.mainButtons[0].visible)
    {
      this.menuList.select(this.mainButtons[0]);
      return;
    }
    this.menuList.select(this.mainButtons[6]);
  }

  /**
   * Draws a small cross with 4-pixel arms at the piece's centre: white when blackPlayer has colour
   * 0, black for 1, and nothing for other colours. The cell origin matches a piece's, a quarter
   * pitch in.
   */
  private final void drawMarker(Graphics graphics, int col, int row)
  {
    switch (this.blackPlayer.color)
    {
    case 0:
      graphics.setColor(16777215);
      break;
    case 1:
      graphics.setColor(0);
      break;
    default:
      return;
    }
    int from = this.pieceSize / 2 - 2;
    int to = this.pieceSize / 2 + 2;
    int x = boardX + boardSize / 2 + col * borderWidth + borderWidth / 4;
    int y = boardY + boardSize / 2 + row * borderWidth + borderWidth / 4;
    graphics.drawLine(x + this.pieceSize / 2, y + from, x + this.pieceSize / 2, y + to);
    graphics.drawLine(x + from, y + this.pieceSize / 2, x + to, y + this.pieceSize / 2);
    // Resets the colour to black for the drawing that follows.
    graphics.setColor(0);
  }

  /**
   * The last moved piece is matched with its first index in lastRow. With showHints set during the
   * local turn, cells legal for blackPlayer's colour get a cross.
   */
  private final void drawPieces(Graphics graphics)
  {
    countPieces();
    int half = boardSize / 2;
    for (int col = 0; col < 8; col++)
    {
      for (int row = 0; row < 8; row++)
      {
        // the last placed piece blinks on odd seconds
        if (this.board[col][row] == 0)
        {
          if ((col != this.lastRow) || (row != this.lastCol) || (this.turnSeconds % 2 == 0))
            graphics.drawImage(this.whitePieceIcon, boardX + half + col * borderWidth + borderWidth / 4, boardY + half + borderWidth * row + borderWidth / 4, 20);
        }
        if (this.board[col][row] == 1)
        {
          if ((col != this.lastRow) || (row != this.lastCol) || (this.turnSeconds % 2 == 0))
            graphics.drawImage(this.blackPieceIcon, boardX + half + col * borderWidth + borderWidth / 4, boardY + half + borderWidth * row + borderWidth / 4, 20);
        }
        if ((this.showHints) && (this.myTurn) && (isLegalMove(col, row, this.blackPlayer.color)))
          drawMarker(graphics, col, row);
      }
    }
    // The cell just sent shows the marker image until onMove confirms the move.
    if (this.pendingMove)
      graphics.drawImage(this.lastMoveMarker, boardX + half + this.pendingCol * borderWidth + borderWidth / 4, boardY + half + borderWidth * this.pendingRow + borderWidth / 4, 20);
  }

  /**
   * Counts the pieces of each colour: each paint does, and so does an end, which arrives before the
   * last move is painted. The paint runs on the display thread and the end on the reader thread, so
   * the totals are counted locally and stored once, and neither sees the other's partial sums.
   */
  private final void countPieces()
  {
    int white = 0;
    int black = 0;
    for (int col = 0; col < 8; col++)
    {
      for (int row = 0; row < 8; row++)
      {
        if (this.board[col][row] == 0)
          white += 1;
        if (this.board[col][row] == 1)
          black += 1;
      }
    }
    this.whiteCount = white;
    this.blackCount = black;
  }

  /**
   * Flips the opponent runs around a newly placed piece in all eight directions. Each walk stops
   * at an empty cell or the edge without flipping; reaching a piece of color flips every cell in
   * between. Example from the start: placing 1 at (2,3) walks right over the 0 at (3,3) to the 1
   * at (4,3) and turns (3,3) into 1.
   */
  private final void flipDirections(int col, int row, int color)
  {
    for (int i = 1; i + col < 8 && this.board[col + i][row] != 2; i++)
    {
      if (this.board[col + i][row] == color)
      {
        for (int k = 1; k < i; k++)
          this.board[col + k][row] = color;
        break;
      }
    }
    for (int i = 1; i <= col && this.board[col - i][row] != 2; i++)
    {
      if (this.board[col - i][row] == color)
      {
        for (int k = 1; k < i; k++)
          this.board[col - k][row] = color;
        break;
      }
    }
    for (int i = 1; i + row < 8 && this.board[col][row + i] != 2; i++)
    {
      if (this.board[col][row + i] == color)
      {
        for (int k = 1; k < i; k++)
          this.board[col][row + k] = color;
        break;
      }
    }
    for (int i = 1; i <= row && this.board[col][row - i] != 2; i++)
    {
      if (this.board[col][row - i] == color)
      {
        for (int k = 1; k < i; k++)
          this.board[col][row - k] = color;
        break;
      }
    }
    int dy = 1;
    for (int dx = 1; dx + col < 8 && dy <= row && this.board[col + dx][row - dy] != 2; dx++, dy++)
    {
      if (this.board[col + dx][row - dy] == color)
      {
        for (int k = 1; k < dx; k++)
          this.board[col + k][row - k] = color;
        break;
      }
    }
    dy = 1;
    for (int dx = 1; dx + col < 8 && dy + row < 8 && this.board[col + dx][row + dy] != 2; dx++, dy++)
    {
      if (this.board[col + dx][row + dy] == color)
      {
        for (int k = 1; k < dx; k++)
          this.board[col + k][row + k] = color;
        break;
      }
    }
    dy = 1;
    for (int dx = 1; dx <= col && dy <= row && this.board[col - dx][row - dy] != 2; dx++, dy++)
    {
      if (this.board[col - dx][row - dy] == color)
      {
        for (int k = 1; k < dx; k++)
          this.board[col - k][row - k] = color;
        break;
      }
    }
    dy = 1;
    // This last direction returns instead of breaking, since no direction follows it.
    for (int dx = 1; dx <= col && dy + row < 8; dx++, dy++)
    {
      if (this.board[col - dx][row + dy] == 2)
        return;
      if (this.board[col - dx][row + dy] == color)
      {
        for (int k = 1; k < dx; k++)
          this.board[col - k][row + k] = color;
        return;
      }
    }
  }

  /**
   * A cell is legal when it is empty and, in some direction, a run of at least one opponent piece
   * ends at a piece of color. An own piece right next to the cell ends that direction. Example
   * from the start: (2,3) for colour 1 passes the 0 at (3,3) and finds 1 at (4,3), so the method
   * returns true.
   */
  private final boolean isLegalMove(int col, int row, int color)
  {
    if (this.board[col][row] != 2)
      return false;
    int i = 1;
    while (i + col < 8 && this.board[col + i][row] != 2)
    {
      // Inside the loop, any non-empty cell that is not color is an opponent piece, so the walk
      // continues.
      if (this.board[col + i][row] != color)
      {
        i++;
        continue;
      }
      if (i != 1)
        return true;
      break;
    }
    i = 1;
    while (i <= col && this.board[col - i][row] != 2)
    {
      if (this.board[col - i][row] != color)
      {
        i++;
        continue;
      }
      if (i != 1)
        return true;
      break;
    }
    i = 1;
    while (i <= row && this.board[col][row - i] != 2)
    {
      if (this.board[col][row - i] != color)
      {
        i++;
        continue;
      }
      if (i != 1)
        return true;
      break;
    }
    i = 1;
    while (i + row < 8 && this.board[col][row + i] != 2)
    {
      if (this.board[col][row + i] != color)
      {
        i++;
        continue;
      }
      if (i != 1)
        return true;
      break;
    }
    int dx = 1;
    int dy = 1;
    while (dx + col < 8 && dy <= row && this.board[col + dx][row - dy] != 2)
    {
      if (this.board[col + dx][row - dy] != color)
      {
        dx++;
        dy++;
        continue;
      }
      if (dx != 1)
        return true;
      break;
    }
    dx = 1;
    dy = 1;
    while (dx + col < 8 && dy + row < 8 && this.board[col + dx][row + dy] != 2)
    {
      if (this.board[col + dx][row + dy] != color)
      {
        dx++;
        dy++;
        continue;
      }
      if (dx != 1)
        return true;
      break;
    }
    dx = 1;
    dy = 1;
    while (dx <= col && dy <= row && this.board[col - dx][row - dy] != 2)
    {
      if (this.board[col - dx][row - dy] != color)
      {
        dx++;
        dy++;
        continue;
      }
      if (dx != 1)
        return true;
      break;
    }
    dy = 1;
    for (dx = 1; dx <= col && dy + row < 8 && this.board[col - dx][row + dy] != 2; dx++, dy++)
    {
      if (this.board[col - dx][row + dy] == color)
      {
        if (dx != 1)
          return true;
        return false;
      }
    }
    return false;
  }
}

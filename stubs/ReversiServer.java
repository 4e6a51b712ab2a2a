// A plain stand-in for the game server, for running and testing the MIDlet on this machine.
// One table on loopback: seats 0 and 1, then watchers; the rules are in shared/protocol.md.
// Run: java stubs/ReversiServer.java [port [mode [rules]]]; console lines on standard input.

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;

/**
 * Serves one Reversi table over a little-endian framed protocol, where each packet starts with an
 * int type and an int payload length. Each accepted socket gets its own reader thread, which
 * passes whole packets to handle while holding the ReversiServer class lock. The console thread
 * takes the same lock, so the static table, board, ready flags and clocks change only under it.
 * Joining fills seats 0 and 1 before any watcher, and both seats sending ready starts a game.
 * Moves are checked with flips and canMove; the turn passes unless only the mover can still play,
 * and the game ends when neither can. Leaving from a seat, or the console commands fatal and over,
 * clears the table.
 */
public class ReversiServer {
  static final int[][] DIRS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}};
  static int mode = 0;
  static String rules = "0 0 0 2 600 30";
  static int connections = 0;
  static final List<Client> table = new ArrayList<>();
  static final List<Client> everyone = new ArrayList<>();
  static int[][] board = new int[8][8];
  static boolean playing;
  static int games, toMove, starter;
  static boolean[] ready = new boolean[2];
  static long[] clock = new long[2];
  static long turnStart;

  static class Client {
    Socket socket;
    DataOutputStream out;
    String name;
    int seat = -1, avatar;
    boolean inChat;

    synchronized void send(byte[] packet) {
      try {
        out.write(packet);
        out.flush();
      } catch (IOException e) {
        close();
      }
    }

    void close() {
      try {
        socket.close();
      } catch (IOException ignored) {
      }
    }
  }

  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 7070;
    if (args.length > 1) mode = Integer.parseInt(args[1]);
    if (args.length > 2) rules = args[2];
    ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    Thread console = new Thread(ReversiServer::console);
    console.setDaemon(true);
    console.start();
    System.out.println("listening on " + port);
    while (true) {
      Client c = new Client();
      c.socket = server.accept();
      c.out = new DataOutputStream(new BufferedOutputStream(c.socket.getOutputStream()));
      synchronized (ReversiServer.class) {
        c.name = "player" + ++connections;
        c.avatar = connections % 2;
        everyone.add(c);
      }
      new Thread(() -> read(c)).start();
    }
  }

  static byte[] packet(int type, int size) {
    byte[] p = new byte[size];
    putInt(p, 0, type);
    putInt(p, 4, size - 8);
    return p;
  }

  static void putInt(byte[] p, int at, int v) {
    for (int i = 0; i < 4; i++) p[at + i] = (byte) (v >> (8 * i));
  }

  static int getInt(byte[] p, int at) {
    return (p[at] & 255) | (p[at + 1] & 255) << 8 | (p[at + 2] & 255) << 16 | p[at + 3] << 24;
  }

  static short getShort(byte[] p, int at) {
    return (short) ((p[at] & 255) | p[at + 1] << 8);
  }

  static void putText(byte[] p, int at, String text) {
    byte[] b = text.getBytes(StandardCharsets.UTF_8);
    System.arraycopy(b, 0, p, at, b.length);
  }

  static String text(byte[] p, int at) {
    int end = at;
    while (end < p.length && p[end] != 0) end++;
    return new String(p, at, end - at, StandardCharsets.UTF_8);
  }

  static Client seat(int s) {
    for (Client c : table) if (c.seat == s) return c;
    return null;
  }

  static void toTable(byte[] p) {
    for (Client c : new ArrayList<>(table)) c.send(p);
  }

  static void read(Client c) {
    try {
      DataInputStream in = new DataInputStream(new BufferedInputStream(c.socket.getInputStream()));
      while (true) {
        byte[] head = new byte[8];
        in.readFully(head);
        byte[] p = new byte[8 + getInt(head, 4)];
        System.arraycopy(head, 0, p, 0, 8);
        in.readFully(p, 8, p.length - 8);
        synchronized (ReversiServer.class) {
          handle(c, getInt(p, 0), p);
        }
      }
    } catch (IOException e) {
      synchronized (ReversiServer.class) {
        everyone.remove(c);
        leave(c);
      }
    }
  }

  static void handle(Client c, int type, byte[] p) {
    int seat = c.seat;
    boolean player = seat == 0 || seat == 1;
    switch (type) {
      case 1 -> c.send(packet(1, 8));
      case 513 -> join(c);
      case 514, 515 -> leave(c);
      case 528 -> {
        c.inChat = getInt(p, 8) == 1;
        byte[] answer = packet(528, 12);
        putInt(answer, 8, c.inChat ? 1 : 0);
        c.send(answer);
      }
      case 529 -> {
        byte[] line = packet(529, 29 + p.length - 8);
        putText(line, 8, c.name);
        System.arraycopy(p, 8, line, 28, p.length - 8);
        for (Client t : table) if (t.inChat) t.send(line);
      }
      case 114689 -> {
        if (!player || playing) return;
        ready[seat] = true;
        byte[] r = packet(114689, 12);
        putInt(r, 8, seat);
        toTable(r);
        if (ready[0] && ready[1]) start();
      }
      case 114691 -> move(c, p);
      case 114693, 114701 -> {
        if (player && playing) end(colour(1 - seat) == 1 ? 0 : 1);
      }
      case 114702 -> {
        if (!player || !playing) return;
        Client other = seat(1 - seat);
        if (getInt(p, 12) == 1) {
          byte[] offer = packet(114702, 20);
          putInt(offer, 8, seat);
          putInt(offer, 12, 1);
          if (other != null) other.send(offer);
        } else if (getInt(p, 16) == 1) {
          end(2);
        } else if (other != null) {
          other.send(packet(114702, 20));
        }
      }
      default -> {
      }
    }
  }

  static void join(Client c) {
    leave(c);
    int seat = seat(0) == null ? 0 : seat(1) == null ? 1 : 2;
    while (seat(seat) != null) seat++;
    c.seat = seat;
    table.add(c);
    System.out.println(c.name + " joins seat " + seat);
    if (seat == 1 || (seat > 1 && seat(0) != null && seat(1) != null)) {
      for (Client t : seat == 1 ? table : List.of(c)) {
        t.send(tablePacket(t));
        t.send(roster());
      }
    }
  }

  static byte[] tablePacket(Client to) {
    byte[] p = packet(516, 56 + 28 * table.size());
    putInt(p, 8, to.seat);
    putInt(p, 12, mode);
    putInt(p, 16, table.size());
    putText(p, 24, rules);
    for (int i = 0; i < table.size(); i++) {
      Client u = table.get(i);
      putInt(p, 56 + 28 * i, u.seat);
      putInt(p, 60 + 28 * i, u.avatar);
      putText(p, 64 + 28 * i, u.name);
    }
    return p;
  }

  static byte[] roster() {
    byte[] p = packet(61455, 12 + 22 * table.size());
    putInt(p, 8, table.size());
    for (int i = 0; i < table.size(); i++) putText(p, 12 + 22 * i, table.get(i).name);
    return p;
  }

  /** A seat that leaves empties the table; a watcher just leaves. */
  static void leave(Client c) {
    if (!table.remove(c)) return;
    int seat = c.seat;
    c.seat = -1;
    c.inChat = false;
    if (seat <= 1) {
      for (Client t : table) t.send(packet(-1, 8));
      emptyTable();
    }
  }

  static void emptyTable() {
    for (Client t : table) {
      t.seat = -1;
      t.inChat = false;
    }
    table.clear();
    playing = false;
    ready = new boolean[2];
    games = 0;
  }

  static int colour(int seat) {
    return seat == starter ? 1 : 0;
  }

  static void start() {
    for (int[] col : board) Arrays.fill(col, 2);
    board[3][3] = 0;
    board[4][4] = 0;
    board[3][4] = 1;
    board[4][3] = 1;
    starter = games % 2;
    toMove = starter;
    playing = true;
    ready = new boolean[2];
    clock = new long[2];
    turnStart = System.currentTimeMillis();
    byte[] p = packet(114690, 12);
    putInt(p, 8, starter);
    toTable(p);
  }

  /** The pieces that a piece of colour at (col, row) would flip; empty when the move is illegal. */
  static List<int[]> flips(int col, int row, int colour) {
    List<int[]> all = new ArrayList<>();
    if (board[col][row] != 2) return all;
    for (int[] d : DIRS) {
      List<int[]> line = new ArrayList<>();
      int c = col + d[0], r = row + d[1];
      while (c >= 0 && c < 8 && r >= 0 && r < 8 && board[c][r] == 1 - colour) {
        line.add(new int[] {c, r});
        c += d[0];
        r += d[1];
      }
      if (c >= 0 && c < 8 && r >= 0 && r < 8 && board[c][r] == colour) all.addAll(line);
    }
    return all;
  }

  static boolean canMove(int colour) {
    for (int c = 0; c < 8; c++) for (int r = 0; r < 8; r++) if (!flips(c, r, colour).isEmpty()) return true;
    return false;
  }

  static void move(Client c, byte[] p) {
    int seat = c.seat;
    short col = getShort(p, 16), row = getShort(p, 18);
    List<int[]> flips = playing && seat == toMove && col >= 0 && col < 8 && row >= 0 && row < 8
        ? flips(col, row, colour(seat)) : List.of();
    if (flips.isEmpty()) {
      c.send(packet(524, 8));
      return;
    }
    int colour = colour(seat);
    board[col][row] = colour;
    for (int[] f : flips) board[f[0]][f[1]] = colour;
    long now = System.currentTimeMillis();
    clock[seat] += now - turnStart;
    turnStart = now;
    boolean otherCan = canMove(1 - colour), selfCan = canMove(colour);
    int again = !otherCan && selfCan ? 1 : 0;
    if (again == 0) toMove = 1 - seat;
    byte[] m = packet(114691, 32);
    putInt(m, 8, seat);
    putInt(m, 12, colour);
    System.arraycopy(p, 16, m, 16, 4);
    putInt(m, 20, again);
    putInt(m, 24, getInt(p, 24));
    putInt(m, 28, (int) clock[seat]);
    toTable(m);
    if (!otherCan && !selfCan) {
      int black = 0, white = 0;
      for (int[] column : board) for (int v : column) {
        if (v == 1) black++;
        if (v == 0) white++;
      }
      end(black > white ? 0 : white > black ? 1 : 2);
    }
  }

  /** winner: 0 black (colour 1), 1 white, 2 draw. */
  static void end(int winner) {
    playing = false;
    games++;
    byte[] p = packet(114694, 32);
    putInt(p, 8, winner);
    putInt(p, 24, winner == 0 ? 2 : winner == 2 ? 1 : 0);
    putInt(p, 28, winner == 1 ? 2 : winner == 2 ? 1 : 0);
    toTable(p);
  }

  static void console() {
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    try {
      for (String line; (line = in.readLine()) != null; ) {
        if (line.isBlank()) continue;
        String[] words = line.trim().split(" ", 2);
        String arg = words.length > 1 ? words[1] : "";
        synchronized (ReversiServer.class) {
          command(words[0], arg);
        }
      }
    } catch (IOException ignored) {
    }
  }

  static void command(String word, String arg) {
    byte[] p;
    switch (word) {
      case "notice", "fatal" -> {
        p = packet(549, 37 + arg.getBytes(StandardCharsets.UTF_8).length);
        putInt(p, 28, word.equals("fatal") ? 1 : 0);
        putText(p, 36, arg);
        toTable(p);
        if (word.equals("fatal")) emptyTable();
      }
      case "error" -> toTable(packet(524, 8));
      case "over" -> {
        p = packet(-2147483111, arg.isEmpty() ? 12 : 17 + arg.getBytes(StandardCharsets.UTF_8).length);
        if (!arg.isEmpty()) putText(p, 16, arg);
        toTable(p);
        emptyTable();
      }
      case "final" -> toTable(packet(114696, 8));
      case "away", "back" -> {
        p = packet(word.equals("away") ? 553 : 554, 28);
        putText(p, 8, arg);
        toTable(p);
      }
      case "roster" -> toTable(roster());
      case "drop" -> {
        for (Client c : new ArrayList<>(everyone)) c.close();
      }
      default -> System.out.println("unknown: " + word);
    }
  }
}

package unnamed;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: another player at the table, speaking the wire format through its own socket.
 */
final class Opponent
{
  final Socket socket;
  final BlockingQueue<Packet> received = new LinkedBlockingQueue<>();

  Opponent() throws Exception
  {
    socket = new Socket("localhost", Phone.port);
    DataInputStream in = new DataInputStream(socket.getInputStream());
    Thread reader = new Thread(() -> {
      try
      {
        while (true)
        {
          Packet head = new Packet(8);
          in.readFully(head.data);
          Packet packet = new Packet(8 + head.readInt(4));
          System.arraycopy(head.data, 0, packet.data, 0, 8);
          in.readFully(packet.data, 8, packet.data.length - 8);
          received.add(packet);
        }
      }
      catch (Exception closed)
      {
      }
    });
    reader.setDaemon(true);
    reader.start();
    send(513);
  }

  /** Sends a packet of the type whose body is the ints given. */
  void send(int type, int... body) throws Exception
  {
    Packet packet = new Packet(8 + 4 * body.length);
    for (int n = 0; n < body.length; n++)
      packet.writeInt(8 + 4 * n, body[n]);
    send(type, packet);
  }

  /** Sends a line to the table's chat room. */
  void say(String text) throws Exception
  {
    byte[] bytes = text.getBytes("UTF-8");
    Packet packet = new Packet(9 + bytes.length);
    packet.writeBytes(8, bytes, bytes.length);
    send(529, packet);
  }

  void send(int type, Packet packet) throws Exception
  {
    packet.writeInt(0, type);
    packet.writeInt(4, packet.data.length - 8);
    OutputStream out = socket.getOutputStream();
    out.write(packet.data);
    out.flush();
  }

  /** Sends a move: seat, colour, col, row. */
  void move(int seat, int colour, int col, int row) throws Exception
  {
    send(114691, seat, colour, col | row << 16, 0, 0, 0);
  }

  /** The next packet of that type, skipping others. */
  Packet await(int type) throws Exception
  {
    while (true)
    {
      Packet packet = received.poll(40, TimeUnit.SECONDS);
      if (packet == null)
        throw new AssertionError("no packet " + type);
      if (packet.readInt(0) == type)
        return packet;
    }
  }
}

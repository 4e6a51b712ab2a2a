package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The socket to the game server. A reader thread hands every packet to the listener; a closed
 * socket calls onDisconnected and a failed send showMessage.
 */
public final class Connection implements Runnable
{
  // how long an awaited answer may take
  public static final long ANSWER_TIMEOUT_MS = 30000L;
  public boolean mayLeave = true;
  private StreamConnection socket;
  private DataInputStream in;
  private OutputStream out;
  private NetworkListener listener;
  private Timer timer = new Timer();
  private int awaitedType = -1;
  private int awaitCount;
  boolean closed;

  public Connection(String url, NetworkListener listener) throws IOException
  {
    this.listener = listener;
    this.socket = (StreamConnection)Connector.open(url);
    this.in = this.socket.openDataInputStream();
    this.out = this.socket.openOutputStream();
    new Thread(this).start();
  }

  /**
   * Writes the packet and returns whether it was written. Unless replyType is -1, a packet of
   * that type must arrive within 30 s, or the listener hears onNetworkTimeout.
   */
  public final boolean send(Packet packet, final int replyType)
  {
    if ((replyType != -1) && (!this.closed))
    {
      final int count;
      synchronized (this)
      {
        this.awaitedType = replyType;
        count = ++this.awaitCount;
      }
      this.timer.schedule(new TimerTask()
      {
        public void run()
        {
          if (answerMissing(replyType, count))
            Connection.this.listener.onNetworkTimeout(replyType, ANSWER_TIMEOUT_MS);
        }
      }, ANSWER_TIMEOUT_MS);
    }
    synchronized (NetStatus.class)
    {
      NetStatus.pending++;
    }
    try
    {
      synchronized (this.out)
      {
        this.out.write(packet.data);
        this.out.flush();
      }
      return true;
    }
    catch (IOException exception)
    {
      this.listener.showMessage(packet.readInt(0), exception.toString());
      return false;
    }
    finally
    {
      synchronized (NetStatus.class)
      {
        NetStatus.pending--;
      }
    }
  }

  private final synchronized boolean answerMissing(int replyType, int count)
  {
    if ((this.closed) || (this.awaitedType != replyType) || (this.awaitCount != count))
      return false;
    this.awaitedType = -1;
    return true;
  }

  /**
   * Sends the keep-alive, which the server answers with the same type.
   */
  public final void keepAlive()
  {
    Packet packet = new Packet(8);
    packet.writeInt(0, 1);
    send(packet, 1);
  }

  public final void close()
  {
    this.closed = true;
    this.timer.cancel();
    try
    {
      this.socket.close();
      this.in.close();
      this.out.close();
    }
    catch (IOException ignored)
    {
    }
  }

  public final void run()
  {
    try
    {
      while (true)
      {
        Packet header = new Packet(8);
        this.in.readFully(header.data);
        Packet packet = new Packet(8 + header.readInt(4));
        System.arraycopy(header.data, 0, packet.data, 0, 8);
        this.in.readFully(packet.data, 8, packet.data.length - 8);
        int type = packet.readInt(0);
        synchronized (this)
        {
          if (type == this.awaitedType)
            this.awaitedType = -1;
        }
        this.listener.dispatchMessage(type, packet);
      }
    }
    catch (IOException exception)
    {
      if (!this.closed)
      {
        close();
        this.listener.onDisconnected();
      }
    }
  }
}

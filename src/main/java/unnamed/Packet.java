package unnamed;

/**
 * One packet of the wire format: int type at 0, int body length at 4, then the body. Numbers are
 * little-endian, texts UTF-8.
 */
public final class Packet
{
  public byte[] data;

  public Packet(int size)
  {
    this.data = new byte[size];
  }

  public final void writeInt(int offset, int value)
  {
    writeShort(offset, (short)value);
    writeShort(offset + 2, (short)(value >> 16));
  }

  public final int readInt(int offset)
  {
    return (readShort(offset) & 0xFFFF) | (readShort(offset + 2) << 16);
  }

  public final void writeShort(int offset, short value)
  {
    this.data[offset] = (byte)value;
    this.data[(offset + 1)] = (byte)(value >> 8);
  }

  public final short readShort(int offset)
  {
    return (short)((this.data[offset] & 0xFF) | (this.data[(offset + 1)] << 8));
  }

  public final void writeBytes(int offset, byte[] bytes, int length)
  {
    System.arraycopy(bytes, 0, this.data, offset, length);
  }

  public final void readBytes(int offset, byte[] dest, int length)
  {
    System.arraycopy(this.data, offset, dest, 0, length);
  }

  /**
   * The zero-terminated text at offset, or up to the end of the packet.
   */
  public final String readString(int offset)
  {
    return readText(offset, this.data.length - offset);
  }

  /**
   * The text at offset, ending at a zero byte or after maxLength bytes.
   */
  public final String readText(int offset, int maxLength)
  {
    int length = 0;
    while ((length < maxLength) && (offset + length < this.data.length) && (this.data[(offset + length)] != 0))
      length++;
    try
    {
      return new String(this.data, offset, length, "UTF-8");
    }
    catch (java.io.UnsupportedEncodingException exception)
    {
      return new String(this.data, offset, length);
    }
  }
}

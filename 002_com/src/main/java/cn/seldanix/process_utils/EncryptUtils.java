/*
 * Converts between bytes and uppercase hex and applies an 8-byte block XOR transform to text.
 * encrypt takes the UTF-8 bytes, zero-pads them into a block array and runs xorBlocks with xorKey.
 * toHex and toByte map bytes to and from two-character hex pairs, and fromHex decodes the bytes
 * with the platform charset.
 */
package cn.seldanix.process_utils;

public class EncryptUtils
{
  public static String keyPrefix = "jm";
  // Placeholder key; supply the real 8-byte key
  public static byte[] xorKey = { 0, 0, 0, 0, 0, 0, 0, 0 };

  public static void appendHexByte(StringBuffer buffer, byte value)
  {
    // High nibble first; masking after the shift drops sign extension, so (byte)0xA5 gives "A5".
    buffer.append("0123456789ABCDEF".charAt(0xF & value >> 4));
    buffer.append("0123456789ABCDEF".charAt(value & 0xF));
  }

  public static String asciiToString(String text)
  {
    StringBuilder builder = new StringBuilder();
    if (text.length() <= 0)
      return builder.toString();
    if ((text.charAt(0) <= '2') && (text.length() - 3 >= 0))
      builder.append((char)Integer.parseInt(text.substring(0, 3)));
    builder.append((char)Integer.parseInt(text.substring(3, 5)));
    return builder.toString();
  }

  public static String encrypt(String text)
  {
    byte[] bytes = getByte(text);
    if (bytes == null)
      return null;
    // Pads to a multiple of 8 but never below 16: 5 bytes gives 16, and 20 bytes gives 24.
    byte[] block = new byte[Math.max(16, (bytes.length + 7) / 8 * 8)];
    for (int i = 0; i < bytes.length; i++)
      block[i] = bytes[i];
    return new String(xorBlocks(block, xorKey));
  }

  public static String fromHex(String hex)
  {
    return new String(toByte(hex));
  }

  public static byte[] getByte(String text)
  {
    try
    {
      return text.getBytes("utf-8");
    }
    catch (Exception e)
    {
      return null;
    }
  }

  public static byte[] toByte(String hex)
  {
    // With odd-length input the last character is ignored.
    byte[] result = new byte[hex.length() / 2];
    for (int i = 0; i < result.length; i++)
    {
      String pair = hex.substring(i * 2, i * 2 + 2);
      result[i] = Integer.valueOf(pair, 16).byteValue();
    }
    return result;
  }

  public static String toHex(String text)
  {
    return toHex(text.getBytes());
  }

  // Per 8-byte block: the last byte is XORed with a key byte, and the result is XORed into the other 7 bytes
  public static byte[] xorBlocks(byte[] data, byte[] key)
  {
    // Bytes past the last full block stay zero in the result.
    int blockCount = data.length / 8;
    byte[] result = new byte[data.length];
    for (int j = 0; j < blockCount; j++)
    {
      // The key byte cycles with the block index, so block 9 uses key[1].
      byte keyByte = key[(j % 8)];
      int k = 7 + j * 8;
      // Example: key byte 0x05 and last byte 0x03 give mask 0x06, which is stored as the new last
      // byte and XORed into the other seven.
      byte mask = (byte)(keyByte ^ data[k]);
      for (int m = 0; m < 7; m++)
        result[(m + j * 8)] = ((byte)(mask ^ data[(m + j * 8)]));
      result[k] = mask;
    }
    return result;
  }

  public static String toHex(byte[] bytes)
  {
    if (bytes == null)
      return "";
    StringBuffer buffer = new StringBuffer(2 * bytes.length);
    for (int i = 0; i < bytes.length; i++)
      appendHexByte(buffer, bytes[i]);
    return buffer.toString();
  }
}

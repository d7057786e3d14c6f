package fr.fenroren.sdk.payment.base64;

import java.util.Arrays;
import java.util.Base64;

/**
 * Base64 blocks for Base64OutputStream (standard alphabet), handed on to java.util.Base64.
 */
class Base64Codec
{
  private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

  /** Value of each ASCII character: 0..63 in the alphabet, -1 for '=', -5 for white space, -9 otherwise. */
  static byte[] getDecodeTable(int options)
  {
    byte[] table = new byte[128];
    Arrays.fill(table, (byte)-9);
    for (int i = 0; i < 64; i++)
      table[ALPHABET.charAt(i)] = (byte)i;
    table['='] = -1;
    table[' '] = table['\t'] = table['\n'] = table['\r'] = table['\f'] = -5;
    return table;
  }

  /** Encodes count (1 to 3) bytes of in into the 4 characters of out, padded with '='; returns out. */
  static byte[] encodeBlock(byte[] out, byte[] in, int count, int options)
  {
    // An exact-size copy makes the encoder pad: 1 byte gives 2 characters and "==", 2 bytes give 3
    // and "=".
    byte[] block = new byte[count];
    System.arraycopy(in, 0, block, 0, count);
    // One to three bytes always encode to exactly 4 characters, so this fills out.
    System.arraycopy(Base64.getEncoder().encode(block), 0, out, 0, 4);
    return out;
  }

  /**
   * Decodes the 4 characters at srcOffset into dest and returns the number of bytes written.
   * @throws IllegalArgumentException if the block is not valid Base64
   */
  static int decodeBlock(byte[] src, int srcOffset, byte[] dest, int destOffset, int options)
  {
    byte[] block = new byte[4];
    System.arraycopy(src, srcOffset, block, 0, 4);
    // Four characters give 3 bytes, or 2 with one '=', or 1 with two.
    byte[] bytes = Base64.getDecoder().decode(block);
    // dest needs room for up to 3 bytes at destOffset.
    System.arraycopy(bytes, 0, dest, destOffset, bytes.length);
    return bytes.length;
  }
}

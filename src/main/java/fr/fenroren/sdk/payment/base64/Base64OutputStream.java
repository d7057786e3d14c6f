/*
 * Passes written bytes through a Base64 encoder or decoder that works on fixed blocks: three input
 * bytes per encode step, or four characters per decode step. Bytes are collected in a buffer, and
 * each full block is converted with Base64Codec and written straight to the wrapped stream. While
 * suspended, bytes pass through unchanged. close writes any partial encode block and then closes
 * the wrapped stream.
 */
package fr.fenroren.sdk.payment.base64;

import fr.fenroren.sdk.payment.strings.StringDecoder;
import fr.fenroren.sdk.payment.text.TextDecoder;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Encodes or decodes Base64 data written to it, depending on the options,
 * and passes the result to the underlying OutputStream.
 */
public class Base64OutputStream extends FilterOutputStream
{
  private boolean breakLines;
  private boolean encoding;
  private int blockSize;
  private byte[] buffer;
  private int bufferLength;
  private int lineLength;
  private boolean suspended;
  private byte[] outBuffer;
  private int options;
  private byte[] alphabet;

  public Base64OutputStream(OutputStream out)
  {
    this(out, 1);
  }

  public Base64OutputStream(OutputStream out, int options)
  {
    super(out);
    // Option bit 0x8 turns on line breaking and bit 0x1 selects encoding; the one-argument
    // constructor passes 1, which means encoding without line breaks.
    this.breakLines = ((options & 0x8) != 0);
    this.encoding = ((options & 0x1) != 0);
    this.blockSize = (this.encoding ? 3 : 4);
    this.buffer = new byte[this.blockSize];
    this.bufferLength = 0;
    this.lineLength = 0;
    this.suspended = false;
    // Four bytes hold one encoded block, or the at most three bytes that one decoded block
    // produces.
    this.outBuffer = new byte[4];
    this.options = options;
    // The decode table is used to sort input characters into Base64 characters, whitespace and
    // invalid bytes.
    this.alphabet = Base64Codec.getDecodeTable(options);
  }

  public void flushBuffer()
    throws IOException
  {
    // A partial encode block is encoded with its real length. A partial decode block cannot be
    // completed, so it raises an IOException.
    if (this.bufferLength > 0)
    {
      if (this.encoding) {
        this.out.write(Base64Codec.encodeBlock(this.outBuffer, this.buffer, this.bufferLength, this.options));
        this.bufferLength = 0;
      }
      else {
        throw new IOException(StringDecoder.decode(new byte[]{}, 19803));
      }
    }
  }

  @Override
  public void close()
    throws IOException
  {
    // The finally block closes the wrapped stream even when flushing throws.
    try {
      flushBuffer();
    } finally {
      super.close();
    }

    this.buffer = null;

    this.out = null;
  }

  @Override
  public void write(int theByte)
    throws IOException
  {
    if (this.suspended)
    {
      this.out.write(theByte);
    }
    else if (this.encoding) {
      this.buffer[(this.bufferLength++)] = (byte)theByte;
      if (this.bufferLength >= this.blockSize) {
        this.out.write(Base64Codec.encodeBlock(this.outBuffer, this.buffer, this.blockSize, this.options));

        // Each block adds four characters, so with line breaking a newline (byte 10) follows every
        // 19 blocks: 19 × 4 = 76.
        this.lineLength += 4;
        if ((this.breakLines) && (this.lineLength >= 76)) {
          this.out.write(10);
          this.lineLength = 0;
        }

        this.bufferLength = 0;
      }
    } else {
      // Values above -5 are Base64 characters; -5 marks whitespace, which is skipped
      if (this.alphabet[(theByte & 0x7F)] > -5)
      {
        this.buffer[(this.bufferLength++)] = (byte)theByte;
        if (this.bufferLength >= this.blockSize) {
          // Only the len bytes that decodeBlock reports are written from outBuffer.
          int len = Base64Codec.decodeBlock(this.buffer, 0, this.outBuffer, 0, this.options);

          this.out.write(this.outBuffer, 0, len);
          this.bufferLength = 0;
        }

      }
      else if (this.alphabet[(theByte & 0x7F)] != -5) {
        throw new IOException(TextDecoder.decode(new byte[]{}, 25367));
      }
    }
  }

  @Override
  public void write(byte[] theBytes, int off, int len)
    throws IOException
  {
    // Without suspension, each byte goes through the single-byte write, so blocks and line breaks
    // are counted the same way for both write methods.
    if (this.suspended) {
      this.out.write(theBytes, off, len);
    }
    else
      for (int i = 0; i < len; i++)
        write(theBytes[(off + i)]);
  }
}

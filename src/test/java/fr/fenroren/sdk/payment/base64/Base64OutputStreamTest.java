/*
 * Writes whole arrays through Base64OutputStream into memory and checks the bytes that come out.
 * With option 1, encoding must match java.util.Base64, and adding option 8 inserts a line break.
 * Option 0 must decode text back, skip whitespace and refuse malformed input with an IOException.
 */
package fr.fenroren.sdk.payment.base64;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

import org.junit.Test;

/** Base64 stream: encoding with and without line breaks, decoding back, bad input refused. */
public class Base64OutputStreamTest {

	static byte[] run(int options, byte[] data) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Base64OutputStream stream = new Base64OutputStream(out, options);
		stream.write(data, 0, data.length);
		// The buffer is read only after close, so output or errors produced at close are part of
		// the result.
		stream.close();
		return out.toByteArray();
	}

	@Test
	public void encodesAndDecodesBack() throws IOException {
		byte[] data = new byte[100];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i * 7);
		String plain = Base64.getEncoder().encodeToString(data);
		assertEquals(plain, new String(run(1, data), "US-ASCII"));
		String broken = new String(run(1 | 8, data), "US-ASCII");
		// 100 bytes encode to 136 characters, so the break comes after the first 76, and the last
		// 60 follow with no trailing newline.
		assertEquals(plain.substring(0, 76) + "\n" + plain.substring(76), broken);
		assertArrayEquals(data, run(0, (" " + broken.replace("A", "A\t") + "\r\n").getBytes("US-ASCII")));
		assertArrayEquals("hi".getBytes("US-ASCII"), run(0, "aGk=".getBytes("US-ASCII")));
	}

	@Test
	public void refusesBadInput() throws IOException {
		for (String bad : new String[] { "aG*k", "aGk" }) {
			try {
				run(0, bad.getBytes("US-ASCII"));
				fail(bad);
			} catch (IOException expected) {
			}
		}
	}
}

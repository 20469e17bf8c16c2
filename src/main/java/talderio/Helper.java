/*
 * Static helpers: a length-prefixed string codec for ByteBuffers, a string hash, and a CRC-32 over
 * a byte range.
 */
package talderio;

import java.nio.ByteBuffer;
import java.util.zip.CRC32;

public final class Helper {
	private Helper(){
		throw new Error();
	}
	
	private static final int CHAR_XOR = 0x0a;
	
	public static String getFastUTF16(final ByteBuffer buffer){
		// The length is unsigned, 0 to 65535, and each char is XORed with CHAR_XOR, which undoes
		// putFastUTF16.
		final int length = buffer.getShort() & 0xffff;
		final char[] buff = new char[length];
		for(int i = 0;i < buff.length;i++){
			buff[i] = (char)(buffer.getChar() ^ CHAR_XOR);
		}
		return new String(buff);
	}
	public static void putFastUTF16(final ByteBuffer buffer, final String str){
		buffer.putShort((short)str.length());
		for(int i = 0;i < str.length();i++){
			buffer.putChar((char)(str.charAt(i) ^ CHAR_XOR));
		}
	}
	
	public static int hash(final String str){
		return str.hashCode();
	}
	
	private static final CRC32 CRC32 = new CRC32();
	public static int crc32(final byte[] data, final int offset, final int length){
		CRC32.reset();
		CRC32.update(data, offset, length);
		return (int)CRC32.getValue();
	}
}

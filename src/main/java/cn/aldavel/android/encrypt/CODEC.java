/*
 * XORs each byte with a repeating table, starting at key modulo the table length. Decode reuses
 * Code because applying the same XOR twice restores the input.
 */
package cn.aldavel.android.encrypt;

public class CODEC {
	// 异或表（占位值）
	private static byte[] xor_op = { (byte) 0x00 };
	private static int xor_op_count = xor_op.length;

	public static int Code(byte[] src, byte[] dest, int len, int key) {
		int j = 0;
		int i = 0;

		// 从 key 对应的位置开始，循环使用异或表
		j = key % CODEC.xor_op_count;

		for (i = 0; i < len; i++, j++) {
			if (j >= CODEC.xor_op_count)
				j = 0;

			// src and dest must each hold at least len bytes.
			dest[i] = (byte) (src[i] ^ CODEC.xor_op[j]);
		}
		return 0;
	}

	public static int Decode(byte[] src, byte[] dest, int len, int key) {
		return Code(src, dest, len, key);
	}
}

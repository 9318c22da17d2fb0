package cn.aldavel.android.page;

/**
 * 根据文件开头的字节判断章节文件的编码：UTF-8、UTF-16LE/BE（有无 BOM）、GBK（含 GB2312）
 */
public class BytesEncodingDetect {
	public static final int UTF8 = 0;
	public static final int UTF16LE = 1;
	public static final int UTF16BE = 2;
	public static final int GBK = 3;
	public static final int OTHER = 4;
	/** 与上面编号对应的 Java 字符集名，无法识别为 "OTHER" */
	public static String[] nicename = { "UTF-8", "UTF-16LE", "UTF-16BE", "GBK", "OTHER" };

	public int detectEncoding(byte[] bytes) {
		int len = bytes.length;
		while (len > 0 && bytes[len - 1] == 0) { // 文件不足时末尾补的 0 不算
			len--;
		}
		if (len >= 3 && (bytes[0] & 0xff) == 0xEF && (bytes[1] & 0xff) == 0xBB && (bytes[2] & 0xff) == 0xBF) {
			return UTF8;
		}
		if (len >= 2 && (bytes[0] & 0xff) == 0xFF && (bytes[1] & 0xff) == 0xFE) {
			return UTF16LE;
		}
		if (len >= 2 && (bytes[0] & 0xff) == 0xFE && (bytes[1] & 0xff) == 0xFF) {
			return UTF16BE;
		}
		// 文本中的 0 字节只会是 UTF-16 的高位字节：在奇数位是 LE，在偶数位是 BE
		int oddZeros = 0, evenZeros = 0;
		for (int i = 0; i < len; i++) {
			if (bytes[i] == 0) {
				if (i % 2 == 1) {
					oddZeros++;
				} else {
					evenZeros++;
				}
			}
		}
		if (oddZeros + evenZeros > 0) {
			return oddZeros >= evenZeros ? UTF16LE : UTF16BE;
		}
		if (isUtf8(bytes, len)) {
			return UTF8;
		}
		// 没有 ASCII 字符的 UTF-16 文本：看编码单元是否落在汉字和全角标点范围
		if (cjkShare(bytes, len, true) >= 0.9) {
			return UTF16LE;
		}
		if (cjkShare(bytes, len, false) >= 0.9) {
			return UTF16BE;
		}
		if (isGbk(bytes, len)) {
			return GBK;
		}
		return OTHER;
	}

	/** 合法的 UTF-8 序列（末尾被截断的序列也算合法） */
	private boolean isUtf8(byte[] bytes, int len) {
		int i = 0;
		while (i < len) {
			int b = bytes[i] & 0xff;
			int follow;
			if (b < 0x80) {
				follow = 0;
			} else if (b >= 0xC2 && b <= 0xDF) {
				follow = 1;
			} else if (b >= 0xE0 && b <= 0xEF) {
				follow = 2;
			} else if (b >= 0xF0 && b <= 0xF4) {
				follow = 3;
			} else {
				return false;
			}
			for (int j = 1; j <= follow && i + j < len; j++) {
				if ((bytes[i + j] & 0xC0) != 0x80) {
					return false;
				}
			}
			i += follow + 1;
		}
		return true;
	}

	/** 合法的 GBK 双字节序列（GB2312 是其子集） */
	private boolean isGbk(byte[] bytes, int len) {
		int i = 0;
		while (i < len) {
			int b = bytes[i] & 0xff;
			if (b < 0x80) {
				i++;
				continue;
			}
			if (b == 0x80 || b == 0xFF) {
				return false;
			}
			if (i + 1 < len) {
				int t = bytes[i + 1] & 0xff;
				if (t < 0x40 || t == 0x7F || t == 0xFF) {
					return false;
				}
			}
			i += 2;
		}
		return true;
	}

	private double cjkShare(byte[] bytes, int len, boolean littleEndian) {
		int units = len / 2;
		if (units == 0) {
			return 0;
		}
		int cjk = 0;
		for (int i = 0; i + 1 < len; i += 2) {
			int lo = bytes[littleEndian ? i : i + 1] & 0xff;
			int hi = bytes[littleEndian ? i + 1 : i] & 0xff;
			int c = hi << 8 | lo;
			if ((c >= 0x3000 && c <= 0x9FFF) || (c >= 0xFF00 && c <= 0xFFEF)) {
				cjk++;
			}
		}
		return cjk * 1.0 / units;
	}
}

package cn.aldavel.android.page;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 从文件开头读取字节，用于判断文件编码
 */
public class ReadFileRandom {
	private RandomAccessFile file;

	public ReadFileRandom(String path) throws IOException {
		file = new RandomAccessFile(path, "r");
	}

	/**
	 * 读满 bytes（文件较短时读到文件末尾为止）
	 * @return 实际读到的字节数
	 */
	public int readBytes(byte[] bytes) throws IOException {
		int count = 0;
		while (count < bytes.length) {
			int n = file.read(bytes, count, bytes.length - count);
			if (n < 0) {
				break;
			}
			count += n;
		}
		return count;
	}

	public void close() throws IOException {
		file.close();
	}
}

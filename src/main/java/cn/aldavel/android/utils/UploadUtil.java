package cn.aldavel.android.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.UUID;

/**
 * 上传文件（头像）：multipart/form-data 的 POST
 */
public class UploadUtil {
	private static final int TIME_OUT = 10 * 1000; // 超时时间
	private static final String LINE_END = "\r\n";
	private static final String PREFIX = "--";

	/**
	 * 上传文件到服务器
	 * 
	 * @return 服务器返回的内容；超时为 ""，其他失败为 null
	 */
	public static String uploadFile(File file, String requestURL, Context context) {
		// A random UUID is the multipart boundary, so it is unlikely to appear inside the file
		// bytes.
		String boundary = UUID.randomUUID().toString();
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(requestURL).openConnection();
			conn.setReadTimeout(TIME_OUT);
			conn.setConnectTimeout(TIME_OUT);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			// Part header: two dashes plus the boundary, then a disposition naming the form field
			// "img".
			dos.writeBytes(PREFIX + boundary + LINE_END);
			dos.writeBytes("Content-Disposition: form-data; name=\"img\"; filename=\"" + file.getName() + "\"" + LINE_END);
			// The empty line after the part headers separates them from the raw file bytes.
			dos.writeBytes("Content-Type: application/octet-stream" + LINE_END + LINE_END);
			InputStream is = new FileInputStream(file);
			byte[] bytes = new byte[4096];
			int len;
			try {
				while ((len = is.read(bytes)) != -1) {
					dos.write(bytes, 0, len);
				}
			} finally {
				is.close();
			}
			// The closing delimiter is the boundary with two trailing dashes, e.g. --<uuid>--.
			dos.writeBytes(LINE_END + PREFIX + boundary + PREFIX + LINE_END);
			dos.flush();

			// Reading the response completes the request. The upload buffer and len are reused
			// here.
			InputStream input = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			while ((len = input.read(bytes)) != -1) {
				body.write(bytes, 0, len);
			}
			conn.disconnect();
			return body.toString("UTF-8");
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			return "";
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}

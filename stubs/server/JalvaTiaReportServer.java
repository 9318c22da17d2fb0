/*
 * com.jalvatia 统计与下载服务器的替身（stand-in，不是真正的服务）：
 * 主机 service.sdkhost.example —— 统计上报（/core/report、/core/stats、/core/counter）、离线缓存上报（POST /core/cached）、应用列表（POST /core/applist）；
 * 主机 service.adnetwork.example —— 预下载列表（/core/url?adtype=7&evt=1，安装包地址带 #pkg=包名&dlappv=版本）、下载跟踪（/core/url 其余）、
 * 以及下载用的安装包 /apk/<包名>.apk（自己生成的最小 APK，支持 Range 分段请求）和预下载图片 /res/*。
 * 收到的每个请求都记下来（方法、地址、POST 内容），供之后的调用和测试查看。
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class JalvaTiaReportServer implements HttpHandler {

	static final String OK = "{\"err\":0,\"result\":true,\"ver\":1}";

	/** 预下载广告表：包名、广告 id */
	static final Object[][] PRE_DOWNLOADS = { { "com.example.jizhang", 201 } };

	/** 生成的纯色 PNG，颜色随路径而变，各张图分得开 */
	static byte[] png(String path, int width, int height) throws IOException {
		return BookServer.png((path.hashCode() & 0xffff) / 65536f, width, height);
	}

	/** 安装包里文件的时间固定，同一包名每次生成的字节都一样 */
	static final long APK_TIME = 1356969600000L;

	private static final List<String> received = new ArrayList<String>();

	public static void register(StubServer server) {
		server.register(new JalvaTiaReportServer(), "service.sdkhost.example", "service.adnetwork.example");
	}

	/** 目前为止收到的请求："GET http://…" 或 "POST http://… <内容>" */
	public static List<String> received() {
		synchronized (received) {
			return new ArrayList<String>(received);
		}
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String uri = exchange.getRequestURI().toString();
		String body = new String(readAll(exchange.getRequestBody()), "UTF-8");
		synchronized (received) {
			received.add(method + " " + uri + (body.length() > 0 ? " " + body : ""));
		}
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		if (path.startsWith("/apk/") && path.endsWith(".apk")) {
			sendRange(exchange, apk(path.substring(5, path.length() - 4)), "application/vnd.android.package-archive");
		} else if (path.startsWith("/res/")) {
			sendRange(exchange, png(path, 320, 50), "image/png"); // 预下载广告的横幅图
		} else if ("/core/url".equals(path) && query != null && query.contains("adtype=7") && query.contains("evt=1")) {
			StubServer.send(exchange, 200, preDownloadList());
		} else if (path.startsWith("/core/")) {
			StubServer.send(exchange, 200, OK);
		} else {
			StubServer.send(exchange, 404, "");
		}
	}

	static String preDownloadList() {
		StringBuilder list = new StringBuilder();
		long expire = System.currentTimeMillis() / 1000 + 24 * 3600;
		for (Object[] ad : PRE_DOWNLOADS) {
			list.append(list.length() == 0 ? "" : ",").append("{\"adinfo\":\"sid=1&adid=").append(ad[1])
					.append("&campid=1\",\"adtype\":2,\"apkurl\":\"http://service.adnetwork.example/apk/").append(ad[0])
					.append(".apk#pkg=").append(ad[0]).append("&dlappv=1\",\"image\":\"http://service.adnetwork.example/res/")
					.append(ad[0]).append(".png\",\"expire\":").append(expire).append("}");
		}
		return "{\"result\":true,\"err\":0,\"ver\":1,\"adlist\":[" + list + "]}";
	}

	/** 按 Range: bytes=a-b 回 206 和那一段，没有 Range 时回整个文件 */
	static void sendRange(HttpExchange exchange, byte[] data, String type) throws IOException {
		String range = exchange.getRequestHeaders().getFirst("Range");
		int from = 0;
		int to = data.length - 1;
		int code = 200;
		if (range != null && range.startsWith("bytes=")) {
			String[] parts = range.substring(6).split("-", -1);
			from = Integer.parseInt(parts[0]);
			if (parts[1].length() > 0) {
				to = Math.min(to, Integer.parseInt(parts[1]));
			}
			exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
			code = 206;
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
		exchange.sendResponseHeaders(code, to - from + 1);
		OutputStream out = exchange.getResponseBody();
		out.write(data, from, to - from + 1);
		out.close();
	}

	/** 最小的安装包：zip 里只有二进制 AndroidManifest.xml（包名 pkg，versionCode 1，versionName 1.0） */
	public static byte[] apk(String pkg) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		ZipEntry entry = new ZipEntry("AndroidManifest.xml");
		entry.setTime(APK_TIME);
		zip.putNextEntry(entry);
		zip.write(manifest(pkg));
		zip.closeEntry();
		zip.close();
		return bytes.toByteArray();
	}

	/** 二进制 XML：<manifest xmlns:android=… android:versionCode="1" android:versionName="1.0" package="pkg"/> */
	static byte[] manifest(String pkg) {
		String[] strings = { "versionCode", "versionName", "android", "http://schemas.android.com/apk/res/android", "manifest", "package", pkg, "1.0" };
		ByteBuffer pool = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
		int stringsStart = 28 + 4 * strings.length;
		pool.position(stringsStart);
		int[] offsets = new int[strings.length];
		for (int i = 0; i < strings.length; i++) {
			offsets[i] = pool.position() - stringsStart;
			pool.putShort((short) strings[i].length());
			for (char c : strings[i].toCharArray()) {
				pool.putChar(c);
			}
			pool.putShort((short) 0);
		}
		while (pool.position() % 4 != 0) {
			pool.put((byte) 0);
		}
		int poolSize = pool.position();
		pool.position(0);
		pool.putShort((short) 0x0001).putShort((short) 28).putInt(poolSize).putInt(strings.length).putInt(0).putInt(0).putInt(stringsStart).putInt(0);
		for (int offset : offsets) {
			pool.putInt(offset);
		}

		ByteBuffer xml = ByteBuffer.allocate(8192).order(ByteOrder.LITTLE_ENDIAN);
		xml.putShort((short) 0x0003).putShort((short) 8).putInt(0);
		xml.put(pool.array(), 0, poolSize);
		// 资源 id：android:versionCode、android:versionName
		xml.putShort((short) 0x0180).putShort((short) 8).putInt(16).putInt(0x0101021b).putInt(0x0101021c);
		xml.putShort((short) 0x0100).putShort((short) 16).putInt(24).putInt(1).putInt(-1).putInt(2).putInt(3);
		xml.putShort((short) 0x0102).putShort((short) 16).putInt(36 + 3 * 20).putInt(1).putInt(-1);
		xml.putInt(-1).putInt(4).putShort((short) 20).putShort((short) 20).putShort((short) 3).putShort((short) 0).putShort((short) 0).putShort((short) 0);
		xml.putInt(3).putInt(0).putInt(-1).putShort((short) 8).put((byte) 0).put((byte) 0x10).putInt(1);
		xml.putInt(3).putInt(1).putInt(7).putShort((short) 8).put((byte) 0).put((byte) 0x03).putInt(7);
		xml.putInt(-1).putInt(5).putInt(6).putShort((short) 8).put((byte) 0).put((byte) 0x03).putInt(6);
		xml.putShort((short) 0x0103).putShort((short) 16).putInt(24).putInt(1).putInt(-1).putInt(-1).putInt(4);
		xml.putShort((short) 0x0101).putShort((short) 16).putInt(24).putInt(1).putInt(-1).putInt(2).putInt(3);
		int size = xml.position();
		xml.putInt(4, size);
		byte[] out = new byte[size];
		System.arraycopy(xml.array(), 0, out, 0, size);
		return out;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		return out.toByteArray();
	}
}

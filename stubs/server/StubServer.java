/*
 * 本机替身服务的入口（stand-in，不是真正的服务器）：一个只听 127.0.0.1 的 HTTP 服务，
 * 通过 JVM 标准代理设置 http.proxyHost / http.proxyPort 接住 app 与两个广告 SDK 的所有 http 请求，
 * 按请求里的主机名交给对应的替身处理（书城服务器、广告服务器）。app 里的地址一律不改。
 */
package server;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class StubServer implements HttpHandler {

	private static StubServer instance;

	/** 主机名 → 处理它的替身 */
	private final Map<String, HttpHandler> hosts = new LinkedHashMap<String, HttpHandler>();
	private HttpServer server;

	/** 启动（一个进程只启动一次），并把代理设置指向它 */
	public static synchronized StubServer start() throws IOException {
		if (instance == null) {
			instance = new StubServer();
			instance.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.getInteger("stub.port", 0)), 0);
			instance.server.createContext("/", instance);
			BookServer.register(instance);
			DmOfferServer.register(instance);
			instance.server.start();
			JalvaTiaWallServer.register(instance);
			JalvaTiaAdServer.register(instance);
			JalvaTiaReportServer.register(instance);
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(instance.getPort()));
		System.setProperty("http.nonProxyHosts", "");
		return instance;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** 各替身在这里登记自己负责的主机 */
	public void register(HttpHandler handler, String... names) {
		for (String name : names) {
			hosts.put(name, handler);
		}
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String host = uri.getHost();
		if (host == null) {
			host = exchange.getRequestHeaders().getFirst("Host");
		}
		if (host != null && host.indexOf(':') > 0) {
			host = host.substring(0, host.indexOf(':'));
		}
		HttpHandler handler = host == null ? null : hosts.get(host);
		if (handler == null) {
			send(exchange, 404, "no stand-in for host " + host);
			return;
		}
		try {
			handler.handle(exchange);
		} catch (RuntimeException e) {
			send(exchange, 500, String.valueOf(e));
		}
	}

	/** 回一段 UTF-8 文本 */
	public static void send(HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		StubServer stub = start();
		System.out.println("stand-ins listening on 127.0.0.1:" + stub.getPort());
	}
}

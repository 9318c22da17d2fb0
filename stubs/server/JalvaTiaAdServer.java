/*
 * com.jalvatia 广告服务器的替身（stand-in，不是真正的广告服务）：主机 service.example。
 * 从自己的一小张广告表回答 SDK 的广告请求（积分墙页面、应用推荐页面及其“更多”、插屏页面、
 * 积分墙任务、积分墙列表和详情，/core/ad）、积分查询（/core/wall/query）和在线参数（/core/config，预下载开）。
 */
package server;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class JalvaTiaAdServer implements HttpHandler {

	/** 广告表：广告 id、应用名、包名、积分、任务状态（2 已完成，1 进行中） */
	static final Object[][] ADS = {
		{ 101, "书友阅读器", "com.example.shuyou", 50, 2 },
		{ 102, "天天消除", "com.example.xiaochu", 30, 2 },
		{ 103, "快乐答题", "com.example.dati", 20, 1 },
	};

	/** 在线参数（应用 key YOUR_CONFIG_APP_KEY） */
	static final String CONFIG = "{\"adconfig.banner_moregame\":\"1\",\"adconfig.button_moregame\":\"1\","
			+ "\"adconfig.innerAd\":\"1\",\"adconfig.predownload\":\"1\"}";

	public static void register(StubServer server) {
		server.register(new JalvaTiaAdServer(), "service.example");
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		Map<String, String> query = parse(uri.getRawQuery());
		String path = uri.getPath();
		if ("/core/ad".equals(path)) {
			StubServer.send(exchange, 200, ad(query));
		} else if ("/core/landing".equals(path)) {
			Object[] ad = find(query.get("adid"));
			StubServer.send(exchange, ad == null ? 404 : 200, ad == null ? "" : "<html><body><h3>" + ad[1]
					+ "</h3><a href=\"" + download(ad, query.get("pid")) + "\">下载安装</a></body></html>");
		} else if ("/core/wall/query".equals(path)) {
			StubServer.send(exchange, 200, wallQuery(query));
		} else if ("/core/config".equals(path)) {
			StubServer.send(exchange, 200, "YOUR_CONFIG_APP_KEY".equals(query.get("appkey")) ? CONFIG : "{}");
		} else {
			StubServer.send(exchange, 404, "");
		}
	}

	String ad(Map<String, String> query) throws UnsupportedEncodingException {
		String pid = query.get("pid");
		if (pid == null || pid.length() == 0) {
			return "{\"result\":false,\"err\":1001,\"ver\":1}";
		}
		String adType = query.get("adtype");
		boolean json = "json".equals(query.get("fmt"));
		StringBuilder out = new StringBuilder();
		if ("5".equals(adType) && json) { // 积分墙列表
			for (Object[] ad : ADS) {
				out.append(out.length() == 0 ? "" : ",").append("{\"type\":1,\"ad\":\"adid=").append(ad[0])
						.append("\",\"adtitle\":\"").append(ad[1]).append("\",\"wallicon\":\"\",\"adcontent\":\"下载并试用")
						.append(ad[1]).append("\",\"coins\":").append(ad[3]).append(",\"unit\":\"积分\"}");
			}
			return datas(out);
		}
		if ("6".equals(adType)) { // 积分墙任务：详情（json）或任务的点击地址
			Object[] ad = find(query.get("adid"));
			if (ad == null) {
				return "{\"result\":false,\"err\":1006,\"ver\":1}";
			}
			String landing = "http://service.example/core/landing?adid=" + ad[0] + "&pid=" + pid;
			if (!json) {
				return datas(out.append("{\"ad\":\"").append(landing).append("\"}"));
			}
			return datas(out.append("{\"taskstatus\":").append(ad[4]).append(",\"ad\":\"adid=").append(ad[0])
					.append("\",\"taskname\":\"安装").append(ad[1]).append("\",\"taskcontent\":\"下载安装并打开")
					.append(ad[1]).append("\",\"coins\":").append(ad[3]).append(",\"unit\":\"积分\",\"url\":\"")
					.append(landing).append("\"}"));
		}
		if ("3".equals(adType) && "9".equals(query.get("evt"))) { // 应用推荐的“更多”：sp..ep 之间的应用
			int start = Integer.parseInt(query.containsKey("sp") ? query.get("sp") : "0");
			int end = Math.min(ADS.length, Integer.parseInt(query.containsKey("ep") ? query.get("ep") : "" + ADS.length));
			for (int i = start; i < end; i++) {
				out.append(out.length() == 0 ? "" : ",").append("{\"name\":\"").append(ADS[i][1]).append("\",\"pkg\":\"")
						.append(ADS[i][2]).append("\",\"download\":\"").append(download(ADS[i], pid)).append("\"}");
			}
			return datas(out);
		}
		if ("5".equals(adType)) { // 积分墙页面
			out.append("<html><body><h3>做任务赚积分</h3>");
			for (Object[] ad : ADS) {
				out.append("<p>").append(ad[1]).append(" +").append(ad[3]).append("积分 <a href=\"jalvatia://task?params=")
						.append(URLEncoder.encode("adid=" + ad[0], "UTF-8")).append("&callback=onTask\">领取任务</a></p>");
			}
			out.append("<a href=\"jalvatia://close\">关闭</a><script>function onTask(r){document.title=decodeURIComponent(r);}</script>");
			return page(out.append("</body></html>"));
		}
		if ("3".equals(adType) || "2".equals(adType)) { // 应用推荐页面；插屏只放第一个应用
			out.append("<html><body>");
			StringBuilder packages = new StringBuilder();
			for (int i = 0; i < ("2".equals(adType) ? 1 : 2); i++) {
				packages.append(i == 0 ? "" : ",").append(ADS[i][2]);
				out.append("<p>").append(ADS[i][1]).append(" <a id=\"").append(ADS[i][2]).append("\" href=\"")
						.append(download(ADS[i], pid)).append("\">下载</a></p>");
			}
			out.append("<a href=\"jalvatia://more?start=2&end=3&callback=addApps\">更多</a> <a href=\"jalvatia://close\">关闭</a>")
					.append("<script>function setButton(s){var o=JSON.parse(decodeURIComponent(s));")
					.append("for(var k in o){o[k].split(',').forEach(function(p){var a=document.getElementById(p);if(a)a.innerHTML=k;});}}")
					.append("function addApps(s){JSON.parse(decodeURIComponent(s)).datas.forEach(function(a){document.body.insertAdjacentHTML(")
					.append("'beforeend','<p>'+a.name+' <a id=\\''+a.pkg+'\\' href=\\''+a.download+'\\'>下载</a></p>');});}")
					.append("location.href='jalvatia://apps?apps=").append(packages).append("&callback=setButton';</script>");
			return page(out.append("</body></html>"));
		}
		return "{\"result\":false,\"err\":1006,\"ver\":1}";
	}

	/** 积分查询：表里状态为 taskstat 的任务 */
	String wallQuery(Map<String, String> query) {
		StringBuilder tasks = new StringBuilder();
		for (Object[] ad : ADS) {
			if (String.valueOf(ad[4]).equals(query.get("taskstat"))) {
				tasks.append(tasks.length() == 0 ? "" : ",").append("{\"sid\":1,\"trackid\":").append(ad[0])
						.append(",\"status\":").append(ad[4]).append(",\"params\":{\"pid\":\"").append(query.get("pid"))
						.append("\",\"coins\":").append(ad[3]).append(",\"campaignid\":1,\"adid\":").append(ad[0])
						.append(",\"taskid\":").append(ad[0]).append(",\"taskname\":\"安装").append(ad[1]).append("\"}}");
			}
		}
		return "{\"result\":true,\"err\":0,\"ver\":1,\"tasks\":[" + tasks + "]}";
	}

	/** 下载链接：APK 地址#pkg=包名&dlappv=版本，报告参数为广告信息 */
	static String download(Object[] ad, String pid) throws UnsupportedEncodingException {
		String url = "http://service.adnetwork.example/apk/" + ad[2] + ".apk#pkg=" + ad[2] + "&dlappv=1";
		return "jalvatia://download?url=" + URLEncoder.encode(url, "UTF-8") + "&report="
				+ URLEncoder.encode("sid=1&adid=" + ad[0] + "&campid=1&pid=" + pid, "UTF-8");
	}

	static Object[] find(String adId) {
		for (Object[] ad : ADS) {
			if (String.valueOf(ad[0]).equals(adId)) {
				return ad;
			}
		}
		return null;
	}

	static String datas(StringBuilder items) {
		return "{\"result\":true,\"err\":0,\"ver\":1,\"datas\":[" + items + "]}";
	}

	static String page(StringBuilder html) {
		return "{\"result\":true,\"err\":0,\"ver\":1,\"domain\":\"http://service.example/\",\"plpd\":3600,"
				+ "\"datas\":[{\"type\":\"html\",\"body\":\"" + html.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"}]}";
	}

	static Map<String, String> parse(String rawQuery) throws UnsupportedEncodingException {
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return query;
	}
}

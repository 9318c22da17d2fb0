/*
 * 积分墙广告服务 api.offerwall.example 的替身（stand-in，不是真正的广告服务），供 cn.dm 积分墙 SDK 使用：
 * 回答 /a/aow/config、list、view、reopen、points、consume 与上报地址 /rp，并提供任务安装包 /apk/<id>.apk。
 * 任务来自自己的一小份列表；积分按 SDK 送来的用户ID（uid）分开记，从 0 起，某个任务上报装好（task_installed，tr 为任务 id）时
 * 给这个用户加一次该任务的积分；points 回答、consume 扣除这个用户的积分，reopen 列出这个用户装好的任务。状态只在本次运行内保存。
 */
package server;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class DmOfferServer implements HttpHandler {

	public static final String HOST = "api.offerwall.example";

	private static final int PAGE_SIZE = 2;

	/** id, 名称, 说明, 积分, 包名 */
	private static final String[][] OFFERS = {
			{ "101", "天气通", "看天气，装好后打开一次", "30", "com.example.weather" },
			{ "102", "记账本", "每天记一笔账", "50", "com.example.account" },
			{ "103", "小游戏合集", "打开玩 3 分钟", "80", "com.example.games" },
			{ "104", "手电筒", "装好后打开一次", "20", "com.example.torch" },
			{ "105", "听书", "听完一章", "60", "com.example.audiobook" } };

	private static DmOfferServer instance;

	/** 每个用户的积分 */
	private final Map<String, Integer> points = new HashMap<String, Integer>();

	private int pages;

	/** 每个用户装好了的任务（可以重新打开） */
	private final Map<String, Set<String>> installed = new HashMap<String, Set<String>>();

	/** 收到的上报："type tr" */
	private final List<String> reports = new ArrayList<String>();

	public static void register(StubServer stub) {
		instance = new DmOfferServer();
		stub.register(instance, HOST);
	}

	public static DmOfferServer get() {
		return instance;
	}

	public synchronized List<String> getReports() {
		return new ArrayList<String>(reports);
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> params = params(exchange);
		String uid = params.get("uid");
		int balance = points.getOrDefault(uid, 0);
		Set<String> tasks = installed.computeIfAbsent(uid, k -> new LinkedHashSet<String>());
		if (path.equals("/a/aow/config")) {
			StubServer.send(exchange, 200, "{\"page_size\":" + PAGE_SIZE + ",\"report_url\":\"http://" + HOST + "/rp\"}");
		} else if (path.equals("/a/aow/list")) {
			List<String> all = new ArrayList<String>();
			for (String[] offer : OFFERS) {
				all.add(offer[0]);
			}
			StubServer.send(exchange, 200, page(all, params.get("ids")));
		} else if (path.equals("/a/aow/reopen")) {
			StubServer.send(exchange, 200, page(new ArrayList<String>(tasks), params.get("ids")));
		} else if (path.equals("/a/aow/view")) {
			String[] offer = find(params.get("id"));
			StubServer.send(exchange, offer == null ? 404 : 200, offer == null ? "no offer" : json(offer));
		} else if (path.equals("/a/aow/points")) {
			StubServer.send(exchange, 200, "{\"point\":" + balance + "}");
		} else if (path.equals("/a/aow/consume")) {
			int cpt = Integer.parseInt(params.get("cpt"));
			if (cpt < 0 || cpt > balance) {
				// 积分不足：不带余额，SDK 判为消费失败
				StubServer.send(exchange, 200, "{\"error\":\"积分不足\"}");
			} else {
				points.put(uid, balance - cpt);
				StubServer.send(exchange, 200, "{\"point\":" + (balance - cpt) + "}");
			}
		} else if (path.equals("/rp")) {
			reports.add(params.get("type") + " " + params.get("tr"));
			String[] offer = find(params.get("tr"));
			// 任务完成（装好并打开）：每个用户每个任务只加一次积分
			if ("task_installed".equals(params.get("type")) && offer != null && tasks.add(offer[0])) {
				points.put(uid, balance + Integer.parseInt(offer[3]));
			}
			StubServer.send(exchange, 200, "ok");
		} else if (path.startsWith("/apk/") && find(path.substring(5).replace(".apk", "")) != null) {
			byte[] apk = new byte[4096];
			exchange.sendResponseHeaders(200, apk.length);
			OutputStream out = exchange.getResponseBody();
			out.write(apk);
			out.close();
		} else {
			StubServer.send(exchange, 404, "not found " + path);
		}
	}

	/** 列表的一页：ids 为空时是第一页，并带上全部 id */
	private String page(List<String> all, String ids) {
		List<String> wanted = ids == null || ids.length() == 0 ? all.subList(0, Math.min(PAGE_SIZE, all.size())) : Arrays.asList(ids.split(","));
		StringBuilder sb = new StringBuilder("{\"tr\":\"p" + (++pages) + "\",");
		if (ids == null || ids.length() == 0) {
			sb.append("\"ids\":[");
			for (int i = 0; i < all.size(); i++) {
				sb.append(i > 0 ? "," : "").append('"').append(all.get(i)).append('"');
			}
			sb.append("],");
		}
		sb.append("\"offers\":[");
		int n = 0;
		for (String id : wanted) {
			String[] offer = find(id);
			if (offer != null) {
				sb.append(n++ > 0 ? "," : "").append(json(offer));
			}
		}
		return sb.append("]}").toString();
	}

	private static String[] find(String id) {
		for (String[] offer : OFFERS) {
			if (offer[0].equals(id)) {
				return offer;
			}
		}
		return null;
	}

	private static String json(String[] offer) {
		return "{\"id\":" + offer[0] + ",\"name\":\"" + offer[1] + "\",\"text\":\"" + offer[2] + "\",\"point\":" + offer[3]
				+ ",\"pkg\":\"" + offer[4] + "\",\"url\":\"http://" + HOST + "/apk/" + offer[0] + ".apk\"}";
	}

	/** 查询串与表单里的参数 */
	private static Map<String, String> params(HttpExchange exchange) throws IOException {
		Map<String, String> map = JalvaTiaAdServer.parse(exchange.getRequestURI().getRawQuery());
		map.putAll(JalvaTiaAdServer.parse(new String(JalvaTiaReportServer.readAll(exchange.getRequestBody()), "UTF-8")));
		return map;
	}
}

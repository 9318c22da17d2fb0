/*
 * 替身（stand-in，不是真正的服务器）：com.jalvatia 广告 SDK 的应用墙服务器 m.appwall.example。
 * 一个普通的广告替身，自带一小份应用目录：首页菜单与栏目（/api/index/）、分类页与榜单分页（/api/cate/）、
 * 栏目“更多”分页（/api/more/）、应用详情（/api/detail/），以及图标和截图图片（/img/）。
 * 字段与 com.jalvatia.recommend.gsonobjects 里各类读取的 JSON 字段一致。
 */
package server;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class JalvaTiaWallServer implements HttpHandler {

	static final String HOST = "m.appwall.example";
	static final String BASE = "http://" + HOST;
	/** 榜单与“更多”每页的应用数 */
	static final int PAGE_SIZE = 5;

	/** 应用：appid, 名称, 包名, 大小(字节), 版本号, 版本名, 下载次数, 广告id(0 为非广告), 喜欢, 一般, 截图数, 简介 */
	static final Object[][] APPS = {
		{ 1, "天天记账", "com.example.wall.jizhang", 2345678, 12, "1.2", "10234", "501", 320, 12, 3, "每天一分钟，收支一目了然。" },
		{ 2, "口袋天气", "com.example.wall.tianqi", 1834567, 30, "3.0", "8840", "0", 210, 9, 2, "精准到小时的天气预报。" },
		{ 3, "快乐消消", "com.example.wall.xiaoxiao", 15234567, 7, "1.0.7", "50321", "502", 990, 40, 3, "轻松好玩的消除游戏。" },
		{ 4, "星际跑酷", "com.example.wall.paoku", 22345678, 5, "2.1", "30211", "503", 640, 31, 2, "穿越星海的跑酷冒险。" },
		{ 5, "简单笔记", "com.example.wall.biji", 987654, 21, "2.1.0", "7702", "0", 150, 4, 1, "随手记下每个想法。" },
		{ 6, "随手拍", "com.example.wall.paizhao", 5678901, 9, "1.9", "6630", "504", 88, 7, 2, "拍照、美化、分享。" },
		{ 7, "地铁通", "com.example.wall.ditie", 3456789, 14, "1.4", "4410", "0", 73, 2, 1, "全国地铁线路查询。" },
		{ 8, "象棋大师", "com.example.wall.xiangqi", 8765432, 3, "1.3", "12880", "505", 410, 15, 2, "与高手对弈，提升棋力。" },
	};

	/** 栏目：id, 名称, 首页显示的应用数, 应用 appid */
	static final Object[][] COLUMNS = {
		{ 11, "今日热门", 1, new int[] { 3 } },
		{ 12, "精品应用", 3, new int[] { 1, 2, 5, 7, 6, 4, 8 } },
		{ 21, "排行榜", 0, new int[] { 3, 4, 8, 1, 2, 6, 5, 7 } },
		{ 31, "休闲游戏", 3, new int[] { 3, 4, 8 } },
	};

	/** 菜单：id, 名称, 是否首页, 模板(2 为榜单), 栏目 id */
	static final Object[][] MENUS = {
		{ 1, "精选", 1, 1, new int[] { 11, 12 } },
		{ 2, "排行", 0, 2, new int[] { 21 } },
		{ 3, "游戏", 0, 1, new int[] { 31 } },
	};

	public static void register(StubServer server) {
		server.register(new JalvaTiaWallServer(), HOST);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = JalvaTiaAdServer.parse(exchange.getRequestURI().getRawQuery());
		try {
			if (path.startsWith("/img/")) {
				// 图标 80dp 见方，截图 102x162dp（xhdpi 的像素）
				boolean icon = path.startsWith("/img/icon/");
				JalvaTiaReportServer.sendRange(exchange, JalvaTiaReportServer.png(path, icon ? 160 : 204, icon ? 160 : 324), "image/png");
			} else if (path.equals("/api/index/")) {
				StubServer.send(exchange, 200, homePage().toString());
			} else if (path.equals("/api/cate/") && row(MENUS, intParam(query, "id")) != null) {
				StubServer.send(exchange, 200, menuPage(row(MENUS, intParam(query, "id")), intParam(query, "p")).toString());
			} else if (path.equals("/api/more/") && row(COLUMNS, intParam(query, "id")) != null) {
				int page = intParam(query, "p");
				JSONObject result = otherPage(page + 1);
				result.getJSONArray("cate").put(column(row(COLUMNS, intParam(query, "id")), page * PAGE_SIZE, PAGE_SIZE));
				StubServer.send(exchange, 200, result.toString());
			} else if (path.equals("/api/detail/") && row(APPS, intParam(query, "appid")) != null) {
				StubServer.send(exchange, 200, detail(row(APPS, intParam(query, "appid"))).toString());
			} else {
				StubServer.send(exchange, 404, "{\"error\":1}");
			}
		} catch (JSONException e) {
			StubServer.send(exchange, 500, String.valueOf(e));
		}
	}

	/** 首页：菜单，首页菜单的栏目，会话 sid */
	JSONObject homePage() throws JSONException {
		JSONObject page = new JSONObject();
		JSONArray menus = new JSONArray();
		JSONArray cate = new JSONArray();
		for (int i = 0; i < MENUS.length; i++) {
			Object[] menu = MENUS[i];
			JSONObject item = new JSONObject();
			item.put("id", menu[0]);
			item.put("catename", menu[1]);
			item.put("url", BASE + "/api/cate/?id=" + menu[0]);
			item.put("isindex", menu[2]);
			item.put("sortid", i + 1);
			item.put("tplid", menu[3]);
			menus.put(item);
			if ((Integer) menu[2] == 1) {
				for (int id : (int[]) menu[4]) {
					Object[] column = row(COLUMNS, id);
					cate.put(column(column, 0, (Integer) column[2]));
				}
			}
		}
		page.put("menu", menus);
		page.put("cate", cate);
		page.put("error", 0);
		page.put("sid", UUID.randomUUID().toString());
		return page;
	}

	/** 分类页：榜单按页给出它唯一栏目的应用，其他分类给出各栏目首页显示的应用 */
	JSONObject menuPage(Object[] menu, int page) throws JSONException {
		boolean board = (Integer) menu[3] == 2;
		JSONObject result = otherPage(board ? page + 1 : 1);
		for (int id : (int[]) menu[4]) {
			Object[] column = row(COLUMNS, id);
			result.getJSONArray("cate").put(board ? column(column, page * PAGE_SIZE, PAGE_SIZE) : column(column, 0, (Integer) column[2]));
		}
		return result;
	}

	JSONObject otherPage(int nextPage) throws JSONException {
		JSONObject result = new JSONObject();
		result.put("cate", new JSONArray());
		result.put("p", nextPage);
		result.put("time", String.valueOf(System.currentTimeMillis() / 1000));
		result.put("error", 0);
		return result;
	}

	/** 栏目，带从 from 起的至多 count 个应用 */
	JSONObject column(Object[] column, int from, int count) throws JSONException {
		int[] ids = (int[]) column[3];
		JSONArray apps = new JSONArray();
		for (int i = from; i < ids.length && i < from + count; i++) {
			Object[] app = row(APPS, ids[i]);
			JSONObject item = appFields(app);
			item.put("sortid", i + 1);
			item.put("url", BASE + "/api/detail/?appid=" + app[0]);
			apps.put(item);
		}
		JSONObject result = new JSONObject();
		result.put("url", BASE + "/api/more/?id=" + column[0]);
		result.put("num", apps.length());
		result.put("catename", column[1]);
		result.put("id", column[0]);
		result.put("tplid", 1);
		result.put("apps", apps);
		return result;
	}

	JSONObject detail(Object[] app) throws JSONException {
		JSONObject result = appFields(app);
		result.put("ver", app[5]);
		result.put("sortid", 1);
		result.put("praise", app[8]);
		result.put("unpraise", app[9]);
		JSONArray thumbs = new JSONArray();
		for (int i = 1; i <= (Integer) app[10]; i++) {
			thumbs.put(BASE + "/img/thumb/" + app[0] + "_" + i + ".png");
		}
		result.put("thumbs", thumbs);
		result.put("error", 0);
		return result;
	}

	/** 列表项与详情共有的字段 */
	JSONObject appFields(Object[] app) throws JSONException {
		boolean ad = !"0".equals(app[7]);
		JSONObject item = new JSONObject();
		item.put("appid", app[0]);
		item.put("name", app[1]);
		item.put("packname", app[2]);
		item.put("size", app[3]);
		item.put("version_code", app[4]);
		item.put("num", app[6]);
		item.put("stuffid", app[7]);
		item.put("campaignid", ad ? "3" + app[0] : "0");
		item.put("adgroupid", ad ? "7" + app[0] : "0");
		item.put("adowner", ad ? "2" : "0");
		item.put("trackid", UUID.nameUUIDFromBytes(String.valueOf(app[2]).getBytes()).toString());
		item.put("icon", BASE + "/img/icon/" + app[0] + ".png");
		item.put("intro", app[11]);
		item.put("downurl", "http://service.adnetwork.example/apk/" + app[2] + ".apk");
		return item;
	}

	static Object[] row(Object[][] table, int id) {
		for (Object[] row : table) {
			if ((Integer) row[0] == id) {
				return row;
			}
		}
		return null;
	}

	static int intParam(Map<String, String> query, String name) {
		try {
			return Integer.parseInt(query.get(name));
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}

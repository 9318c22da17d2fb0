/*
 * 书城服务器的替身（stand-in，不是真正的服务器）：代替 app 调用的书城后台，八个主机
 * api.bookapp.example、api.reader.example、api.novelhub.example、api.bookstore.example、
 * api.bookshop.example、api.bookhub.example、api.bookreader.example、api.aldavel.cn 都由它按路径回答
 * （经 StubServer 的代理设置接住，app 里的地址不改）。数据来自 stubs/server/books.json（从项目目录读），
 * 运行中的改动（注册、购买、充值订单、反馈、余额、资料）只留在内存里。
 *
 * 鉴权参数（下文写作 auth）：username=…&password=… 或 mark_addr=…&encry_mark=…，每个值都是
 * DES/ECB/PKCS5Padding（DESKeySpec 取密钥字符串的 UTF-8 字节）加密后 Base64、再 URL 编码；
 * 密钥是 app 里写的 CHANGEME、DES_KEY_PLACEHOLDER、YOUR_KEY 之一，逐个试。
 * username/password 对上用户的 mobile/password；mark_addr 是设备地址，encry_mark 须等于
 * MD5(MD5(地址) 的末 6 位)（十六进制），对上就找到（没有则新建）这台设备的用户。
 *
 * 路径不分大小写，末尾的 / 可有可无；数字都以字符串回答。JSON 接口：
 *   member/getUser/?mark_addr&encry_mark&channel      → {status,id,mobile,password}
 *   member/center/?auth[&logout=1|&time=]               → {status,user:{id,nickname,mobile,bind,balance,avatar,qq,birthday,gender},list:[书]}
 *   broadcast/bookrack                                  → {id,advertisement,type}（type 1 书籍 id，2 专题 id）
 *   push/newChapter/?query_string=bid:章数|…            → [{bid,chapters}]（现在章数更多的书）
 *   feedback/replyMsg/?auth                             → [{content,reply_content,created_time,reply_time}]（秒；无回复为 "" 与 "0"）
 *   feedback/add/?auth  POST content,contcats,created_time → {status,msg}
 *   bookstore/recIndex/                                 → {cache:{timestamp,lifetime}(毫秒),specials:[{id,title,intro}],list:[书]}
 *   category/indexPage/                                 → {cache,list:[{id,name,count}],specials:[…]}
 *   ranking/lst/[?type=1]                               → {cache,type,list:[书]}（type=1 新书按上架时间，否则按点击）
 *   bookstore/finishBook/?start=N                       → {cache,start,list:[完本书，每页 20]}
 *   version/queryLastVersion/?version=v                 → 有新版：{status:1,version,title,apk_size,description,file_name(完整 URL),compel_update}；否则 {status:0,msg}
 *   buybook/buychapterForFullBook/ 与 buyChapterForSerialBook/?bid&cid&autobuy&app_request=1&auth（一章）
 *   buybook/buyAllChaptersForFullBook/?bid&auth（全本：书价与未买各章合计取低者）、buySurplusChaptersForFullBook/?bid&auth（余下各章）
 *   buybook/buySurplusChaptersForSerialBook/?bid&cid&num&app_request=1&auth（从 cid 起 num 章）
 *       → 成功 {status:1,msg,uid,bid,cids(该用户在此书买过的全部章节 id，逗号分隔),autobuy,balance}；否则 {status:0,msg}（如余额不足）
 *   buybook/cancelAutoBuyChapter/?bids=1,2&app_request=1&auth → {status,msg,bids(# 分隔),uid}
 *   buybook/userBuy/?auth                               → [{uid,bid,cids,autobuy}]（用户的全部购买，给 ServiceUserBuy）
 *   pay/makeOrderNo/?id=商品&auth                       → {status:1,user_id,order_no,quantity,total_fee} 或 {status:0,msg}（订单未付，不加余额）
 *   member/face/?auth  POST multipart（图片）           → {status,msg}；GET member/avatar/?uid= 取回图片
 *   book/chapterList/?bid=N&json=1                      → [{id,volume_caption,caption,order,price,free}]（ActivityGuide 的格式）
 *   book/chapter/?bid=N&cid=M&auth                      → {status:1,bid,cid,order,caption,content}（纯文本正文）；
 *       付费章（free "0"）只回答买过它的用户，否则 {status:0,msg}
 * 书（列表与 giveBookData 同一格式）：{id,cate_id,cate_name,author_id,author_name,title,aldavel_cover,intro,full,push_time,size,from,chapters}
 * 网页（WebView，链接都在请求的同一主机上，见 BookPages）：book/detail/?id=、book/chapterList/?bid=[&auth]、
 * buybook/buychapterForFullBook|buyChapterForSerialBook/?bid&cid&pos&auth（不带 app_request 时是订购页）、
 * pay/payShow、pay/recharge、category/detail/?[type=&]id=、special/detail/?id=、book/search[/?word=]、member/setings、
 * member/basic、member/face、member/qq、member/nickname、account/{bind,newBindMobile,setPwd,updPwd,forgotPassword,loginSys,register}、
 * share/link、fortuneLog/{payDetail,awardDetail,expenseDetail}、buybook/cancelAutoBuyChapter；页面里的表单以同一路径加 app_request=1 提交。
 * 另有 cover/<id>.png（生成的纯色封面）与 version 的 file_name 指向的 apk（生成的 zip）。
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class BookServer implements HttpHandler {

	static final String[] HOSTS = { "api.bookapp.example", "api.reader.example", "api.novelhub.example", "api.bookstore.example",
			"api.bookshop.example", "api.bookhub.example", "api.bookreader.example", "api.aldavel.cn" };
	/** app 里写的三个 DES 密钥 */
	static final String[] KEYS = { "CHANGEME", "DES_KEY_PLACEHOLDER", "YOUR_KEY" };
	static final String[] BOOK_FIELDS = { "id", "cate_id", "cate_name", "author_id", "author_name", "title", "aldavel_cover", "intro",
			"full", "push_time", "size", "from", "chapters" };

	final JSONObject data;
	final Map<String, byte[]> avatars = new HashMap<String, byte[]>();
	private final BookPages pages = new BookPages(this);

	public static void register(StubServer stub) throws IOException {
		try {
			// 设了 stub.state 时，数据从这个文件接着用，每次请求后写回（启动命令靠它让两次运行认得同一个用户）
			String state = System.getProperty("stub.state");
			Path file = state != null && new File(state).exists() ? Paths.get(state)
					: Paths.get(System.getProperty("user.dir"), "stubs", "server", "books.json");
			stub.register(new BookServer(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)), HOSTS);
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	BookServer(String json) throws JSONException {
		data = new JSONObject(json);
		// 章数与字数由章节算出
		for (JSONObject book : list("books")) {
			JSONArray chapters = book.getJSONArray("chapter_list");
			int size = 0;
			for (int i = 0; i < chapters.length(); i++) {
				size += chapters.getJSONObject(i).getString("text").length();
			}
			book.put("chapters", String.valueOf(chapters.length()));
			book.put("size", String.valueOf(size));
		}
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		String host = exchange.getRequestURI().getHost();
		if (host == null) {
			host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":.*", "");
		}
		String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
		Map<String, String> p = new HashMap<String, String>();
		parse(exchange.getRequestURI().getRawQuery(), p);
		byte[] body = exchange.getRequestBody().readAllBytes();
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		byte[] file = null;
		if (type != null && type.startsWith("multipart/")) {
			file = multipart(body, type.replaceAll(".*boundary=\"?([^\";]+).*", "$1"), p);
		} else if (body.length > 0) {
			parse(new String(body, StandardCharsets.UTF_8), p);
		}
		Object answer;
		try {
			answer = answer(host, path.toLowerCase(), p, file);
		} catch (JSONException e) {
			answer = null;
		}
		if (answer instanceof byte[]) {
			byte[] bytes = (byte[]) answer;
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".apk") ? "application/vnd.android.package-archive"
					: path.endsWith(".png") ? "image/png" : "image/jpeg");
			exchange.sendResponseHeaders(200, bytes.length);
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
		} else if (answer != null) {
			StubServer.send(exchange, 200, answer.toString());
		} else {
			StubServer.send(exchange, 404, "no such page: " + path);
		}
		if (System.getProperty("stub.state") != null) {
			Files.write(Paths.get(System.getProperty("stub.state")), data.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private Object answer(String host, String path, Map<String, String> p, byte[] file) throws JSONException, IOException {
		boolean action = "1".equals(p.get("app_request"));
		JSONObject book = find("books", "id", p.containsKey("bid") ? p.get("bid") : p.get("id"));
		switch (path) {
		case "member/getuser":
			JSONObject device = user(p);
			if (device == null || !p.containsKey("mark_addr")) {
				return fail("无效的设备地址");
			}
			return new JSONObject().put("status", "1").put("id", device.getString("id")).put("mobile", device.getString("mobile"))
					.put("password", device.getString("password"));
		case "member/center":
			return center(user(p));
		case "broadcast/bookrack":
			return data.getJSONObject("broadcast");
		case "push/newchapter":
			return newChapter(p.get("query_string"));
		case "feedback/replymsg":
			return replyMsg(user(p));
		case "feedback/add":
			return addFeedback(user(p), p);
		case "bookstore/recindex":
			return cached().put("specials", specials()).put("list", books(list("books"), "clicks"));
		case "category/indexpage":
			return categories();
		case "ranking/lst":
			return cached().put("type", "1".equals(p.get("type")) ? "1" : "0")
					.put("list", books(list("books"), "1".equals(p.get("type")) ? "push_time" : "clicks"));
		case "bookstore/finishbook":
			return finishBook(p.get("start"));
		case "version/querylastversion":
			return lastVersion(host, p.get("version"));
		case "buybook/buychapterforfullbook":
		case "buybook/buychapterforserialbook":
			if (!action) {
				return pages.buy(host, path.endsWith("fullbook"), book, book == null ? null : find(book.getJSONArray("chapter_list"), "id",
						p.get("cid")), user(p), auth(p));
			}
			// app_request=1：买这一章
		case "buybook/buyallchaptersforfullbook":
		case "buybook/buysurpluschaptersforfullbook":
		case "buybook/buysurpluschaptersforserialbook":
			return buy(path.substring(8), user(p), book, p);
		case "buybook/cancelautobuychapter":
			return action ? cancelAutoBuy(user(p), p.get("bids")) : pages.cancelAutoBuy(user(p));
		case "buybook/userbuy":
			return userBuy(user(p));
		case "pay/makeorderno":
			return makeOrder(user(p), p.get("id"));
		case "pay/payshow":
		case "pay/recharge":
			return pages.recharge(user(p));
		case "member/face":
			return file != null ? upload(user(p), file) : pages.face(host, user(p));
		case "member/avatar":
			return avatars.get(p.get("uid"));
		case "book/chapterlist":
			if (book == null) {
				return null;
			}
			return "1".equals(p.get("json")) ? chapterList(book) : pages.chapterList(host, book, user(p), auth(p));
		case "book/chapter":
			return chapter(user(p), book, p.get("cid"));
		case "book/detail":
			if (book == null) {
				return null;
			}
			book.put("clicks", String.valueOf(book.getInt("clicks") + 1));
			return pages.detail(host, book);
		case "category/detail":
			JSONObject category = find("categories", "id", p.get("id"));
			return category == null ? null : pages.category(host, category, p.get("type"));
		case "special/detail":
			JSONObject special = find("specials", "id", p.get("id"));
			return special == null ? null : pages.special(host, special);
		case "book/search":
			return pages.search(host, p.get("word"));
		case "member/setings":
			return pages.settings(host, user(p), p.get("version"));
		case "member/basic":
		case "member/qq":
		case "member/nickname":
			return action ? updateMember(user(p), p) : pages.member(host, path, user(p), auth(p));
		case "account/bind":
		case "account/newbindmobile":
		case "account/setpwd":
		case "account/updpwd":
		case "account/forgotpassword":
		case "account/loginsys":
		case "account/register":
			return action ? account(path.substring(8), user(p), p) : pages.account(path, user(p), auth(p), p.containsKey("fillmobile"));
		case "share/link":
			return pages.share(user(p));
		case "fortunelog/paydetail":
		case "fortunelog/awarddetail":
		case "fortunelog/expensedetail":
			return pages.fortuneLog(host, path.substring(11), user(p));
		}
		if (path.matches("cover/\\d+\\.png")) {
			return cover(path.replaceAll("\\D", ""));
		}
		if (path.equals(apkPath())) {
			return apk();
		}
		return null;
	}

	// ---------- 数据 ----------

	List<JSONObject> list(String name) throws JSONException {
		return list(data.getJSONArray(name));
	}

	static List<JSONObject> list(JSONArray array) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; i < array.length(); i++) {
			list.add(array.getJSONObject(i));
		}
		return list;
	}

	JSONObject find(String name, String key, String value) throws JSONException {
		return find(data.getJSONArray(name), key, value);
	}

	static JSONObject find(JSONArray array, String key, String value) throws JSONException {
		for (JSONObject object : list(array)) {
			if (object.getString(key).equals(value)) {
				return object;
			}
		}
		return null;
	}

	/** 列表里的书（giveBookData 的格式），按字段从大到小排 */
	JSONArray books(List<JSONObject> books, final String order) throws JSONException {
		List<JSONObject> sorted = new ArrayList<JSONObject>(books);
		Collections.sort(sorted, (a, b) -> {
			String x = a.optString(order), y = b.optString(order);
			return x.matches("\\d+") && y.matches("\\d+") ? Long.compare(Long.parseLong(y), Long.parseLong(x)) : y.compareTo(x);
		});
		JSONArray array = new JSONArray();
		for (JSONObject book : sorted) {
			array.put(summary(book));
		}
		return array;
	}

	static JSONObject summary(JSONObject book) throws JSONException {
		JSONObject summary = new JSONObject();
		for (String field : BOOK_FIELDS) {
			summary.put(field, book.getString(field));
		}
		return summary;
	}

	JSONArray specials() throws JSONException {
		JSONArray array = new JSONArray();
		for (JSONObject special : list("specials")) {
			array.put(new JSONObject().put("id", special.getString("id")).put("title", special.getString("title")).put("intro",
					special.getString("intro")));
		}
		return array;
	}

	List<JSONObject> booksOf(String key, String value) throws JSONException {
		List<JSONObject> books = new ArrayList<JSONObject>();
		for (JSONObject book : list("books")) {
			if (book.getString(key).equals(value)) {
				books.add(book);
			}
		}
		return books;
	}

	/** 用户在这本书买过的章节 id */
	Set<String> bought(JSONObject user, String bid) throws JSONException {
		Set<String> ids = new LinkedHashSet<String>();
		if (user != null) {
			for (JSONObject expense : list("expenses")) {
				if (expense.getString("uid").equals(user.getString("id")) && expense.getString("bid").equals(bid)) {
					Collections.addAll(ids, expense.getString("cids").split(","));
				}
			}
		}
		return ids;
	}

	String autoBuy(JSONObject user, String bid) throws JSONException {
		for (JSONObject auto : list("autobuy")) {
			if (auto.getString("uid").equals(user.getString("id")) && auto.getString("bid").equals(bid)) {
				return auto.getString("autobuy");
			}
		}
		return "0";
	}

	private void setAutoBuy(JSONObject user, String bid, String value) throws JSONException {
		for (JSONObject auto : list("autobuy")) {
			if (auto.getString("uid").equals(user.getString("id")) && auto.getString("bid").equals(bid)) {
				auto.put("autobuy", value);
				return;
			}
		}
		data.getJSONArray("autobuy").put(new JSONObject().put("uid", user.getString("id")).put("bid", bid).put("autobuy", value));
	}

	static String now() {
		return String.valueOf(System.currentTimeMillis() / 1000);
	}

	static JSONObject fail(String msg) throws JSONException {
		return new JSONObject().put("status", "0").put("msg", msg);
	}

	/** 首页类数据的缓存时间（毫秒，app 拿它和 System.currentTimeMillis() 比） */
	static JSONObject cached() throws JSONException {
		return new JSONObject().put("cache", new JSONObject().put("timestamp", String.valueOf(System.currentTimeMillis())).put("lifetime",
				"600000"));
	}

	// ---------- 鉴权 ----------

	static String des(String key, String value) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes("UTF-8"))));
		return new String(cipher.doFinal(Base64.getDecoder().decode(value.replace(' ', '+'))), "UTF-8");
	}

	static String md5(String text) throws Exception {
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))));
	}

	/** 请求里的鉴权参数对应的用户；设备地址第一次来时建新用户 */
	JSONObject user(Map<String, String> p) throws JSONException {
		for (String key : KEYS) {
			try {
				if (p.containsKey("username")) {
					JSONObject user = find("users", "mobile", des(key, p.get("username")));
					if (user != null && user.getString("password").equals(des(key, p.get("password")))) {
						return user;
					}
				} else if (p.containsKey("mark_addr")) {
					String mark = des(key, p.get("mark_addr"));
					String check = des(key, p.get("encry_mark"));
					String tail = md5(mark).substring(26);
					if (!mark.isEmpty() && (check.equalsIgnoreCase(md5(tail)) || check.equalsIgnoreCase(md5(tail.toUpperCase())))) {
						JSONObject user = find("users", "mark", mark);
						return user != null ? user : newUser(mark, "yy", randomPassword(), "0", p.get("channel"));
					}
				}
			} catch (Exception e) {
				// 不是这把密钥
			}
		}
		return null;
	}

	private JSONObject newUser(String mark, String mobile, String password, String bind, String channel) throws JSONException {
		int id = 1000;
		for (JSONObject user : list("users")) {
			id = Math.max(id, user.getInt("id"));
		}
		String uid = String.valueOf(id + 1);
		String gift = data.getString("new_user_gift");
		JSONObject user = new JSONObject().put("id", uid).put("mark", mark).put("mobile", mobile.equals("yy") ? "yy" + uid : mobile)
				.put("password", password).put("bind", bind).put("nickname", "书友" + uid).put("balance", gift).put("qq", "")
				.put("birthday", "").put("gender", "1").put("channel", channel == null ? "" : channel);
		data.getJSONArray("users").put(user);
		data.getJSONArray("awards").put(new JSONObject().put("uid", uid).put("amount", gift).put("reason", "新用户注册奖励").put("time", now()));
		return user;
	}

	private static String randomPassword() {
		return String.format("%06d", new SecureRandom().nextInt(1000000));
	}

	/** 页面里的链接与表单原样带上的鉴权参数 */
	static String auth(Map<String, String> p) throws IOException {
		String[] names = p.containsKey("username") ? new String[] { "username", "password" } : new String[] { "mark_addr", "encry_mark" };
		if (!p.containsKey(names[0])) {
			return "";
		}
		return names[0] + "=" + URLEncoder.encode(p.get(names[0]), "UTF-8") + "&" + names[1] + "="
				+ URLEncoder.encode(String.valueOf(p.get(names[1])), "UTF-8");
	}

	// ---------- JSON 接口 ----------

	private JSONObject center(JSONObject user) throws JSONException {
		if (user == null) {
			return fail("用户验证失败");
		}
		JSONObject info = new JSONObject();
		for (String field : new String[] { "id", "nickname", "mobile", "bind", "balance", "qq", "birthday", "gender" }) {
			info.put(field, user.getString(field));
		}
		info.put("avatar", avatars.containsKey(user.getString("id")) ? "http://api.bookreader.example/member/avatar/?uid="
				+ user.getString("id") : "");
		// 猜你喜欢：还没买过的书
		List<JSONObject> guess = new ArrayList<JSONObject>();
		for (JSONObject book : list("books")) {
			if (bought(user, book.getString("id")).isEmpty()) {
				guess.add(book);
			}
		}
		return new JSONObject().put("status", "1").put("user", info).put("list", books(guess, "clicks"));
	}

	private JSONArray newChapter(String query) throws JSONException {
		JSONArray array = new JSONArray();
		for (String pair : String.valueOf(query).split("\\|")) {
			String[] parts = pair.split(":");
			JSONObject book = parts.length == 2 ? find("books", "id", parts[0]) : null;
			if (book != null && parts[1].matches("\\d+") && book.getInt("chapters") > Integer.parseInt(parts[1])) {
				array.put(new JSONObject().put("bid", parts[0]).put("chapters", book.getString("chapters")));
			}
		}
		return array;
	}

	private Object replyMsg(JSONObject user) throws JSONException {
		if (user == null) {
			return fail("用户验证失败");
		}
		JSONArray array = new JSONArray();
		for (JSONObject feedback : list("feedback")) {
			if (feedback.getString("uid").equals(user.getString("id"))) {
				array.put(new JSONObject().put("content", feedback.getString("content")).put("reply_content", feedback.getString("reply_content"))
						.put("created_time", feedback.getString("created_time")).put("reply_time", feedback.getString("reply_time")));
			}
		}
		return array;
	}

	private JSONObject addFeedback(JSONObject user, Map<String, String> p) throws JSONException {
		if (user == null) {
			return fail("用户验证失败");
		}
		if (p.get("content") == null || p.get("content").trim().isEmpty()) {
			return fail("反馈内容不能为空");
		}
		String time = p.get("created_time") != null && p.get("created_time").matches("\\d+") ? p.get("created_time") : now();
		data.getJSONArray("feedback").put(new JSONObject().put("uid", user.getString("id")).put("content", p.get("content"))
				.put("contcats", String.valueOf(p.get("contcats"))).put("created_time", time).put("reply_content", "").put("reply_time", "0"));
		return new JSONObject().put("status", "1").put("msg", "提交成功，感谢您的反馈");
	}

	private JSONObject categories() throws JSONException {
		JSONArray array = new JSONArray();
		for (JSONObject category : list("categories")) {
			array.put(new JSONObject().put("id", category.getString("id")).put("name", category.getString("name")).put("count",
					String.valueOf(booksOf("cate_id", category.getString("id")).size())));
		}
		return cached().put("list", array).put("specials", specials());
	}

	private JSONObject finishBook(String startText) throws JSONException {
		int start = startText != null && startText.matches("\\d+") ? Integer.parseInt(startText) : 0;
		JSONArray all = books(booksOf("full", "1"), "push_time");
		JSONArray page = new JSONArray();
		for (int i = start; i < all.length() && i < start + 20; i++) {
			page.put(all.get(i));
		}
		return cached().put("start", String.valueOf(start)).put("list", page);
	}

	private String apkPath() throws JSONException {
		return "apk/aldavel_" + data.getJSONObject("version").getString("version") + ".apk";
	}

	private JSONObject lastVersion(String host, String current) throws JSONException, IOException {
		JSONObject version = data.getJSONObject("version");
		if (!newer(version.getString("version"), String.valueOf(current))) {
			return fail("当前已是最新版本");
		}
		return new JSONObject().put("status", "1").put("version", version.getString("version")).put("title", version.getString("title"))
				.put("apk_size", String.format("%.1fKB", apk().length / 1024.0)).put("description", version.getString("description"))
				.put("file_name", "http://" + host + "/" + apkPath()).put("compel_update", version.getString("compel_update"));
	}

	private static boolean newer(String latest, String current) {
		String[] a = latest.split("\\."), b = current.split("\\.");
		for (int i = 0; i < a.length; i++) {
			int x = Integer.parseInt(a[i]);
			int y = i < b.length && b[i].matches("\\d+") ? Integer.parseInt(b[i]) : 0;
			if (x != y) {
				return x > y;
			}
		}
		return false;
	}

	/** 新版本安装包：生成的 zip，里面记着版本说明 */
	private byte[] apk() throws JSONException, IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry("version.txt"));
		zip.write(data.getJSONObject("version").toString().getBytes(StandardCharsets.UTF_8));
		zip.close();
		return bytes.toByteArray();
	}

	/** 五个购买接口：查余额与价格，记下购买，扣钱 */
	private JSONObject buy(String kind, JSONObject user, JSONObject book, Map<String, String> p) throws JSONException {
		if (user == null) {
			return fail("用户验证失败，请重新登录");
		}
		if (book == null) {
			return fail("书籍不存在");
		}
		Set<String> bought = bought(user, book.getString("id"));
		List<JSONObject> chapters = list(book.getJSONArray("chapter_list"));
		JSONObject from = find(book.getJSONArray("chapter_list"), "id", String.valueOf(p.get("cid")));
		boolean single = kind.startsWith("buychapter");
		if ((single || kind.endsWith("serialbook")) && from == null) {
			return fail("章节不存在");
		}
		if (single && from.getString("free").equals("1")) {
			return fail("本章免费，无需购买");
		}
		int num = p.get("num") != null && p.get("num").matches("\\d+") ? Integer.parseInt(p.get("num")) : Integer.MAX_VALUE;
		List<JSONObject> chosen = new ArrayList<JSONObject>();
		int cost = 0;
		for (JSONObject chapter : chapters) {
			boolean wanted = single ? chapter == from
					: !kind.endsWith("serialbook") || chapter.getInt("order") >= from.getInt("order") && chosen.size() < num;
			if (wanted && chapter.getString("free").equals("0") && !bought.contains(chapter.getString("id"))) {
				chosen.add(chapter);
				cost += chapter.getInt("price");
			}
		}
		if (kind.equals("buyallchaptersforfullbook") && book.getInt("price") > 0) {
			cost = Math.min(cost, book.getInt("price"));
		}
		if (chosen.isEmpty() && !single) {
			return fail("没有需要购买的章节");
		}
		if (cost > user.getInt("balance")) {
			return fail("余额不足，请先充值");
		}
		String bid = book.getString("id");
		if (!chosen.isEmpty()) {
			StringBuilder cids = new StringBuilder();
			for (JSONObject chapter : chosen) {
				cids.append(cids.length() == 0 ? "" : ",").append(chapter.getString("id"));
			}
			user.put("balance", String.valueOf(user.getInt("balance") - cost));
			data.getJSONArray("expenses").put(new JSONObject().put("uid", user.getString("id")).put("bid", bid).put("cids", cids.toString())
					.put("cost", String.valueOf(cost)).put("time", now()));
		}
		if (single && p.get("autobuy") != null && p.get("autobuy").matches("-?\\d+")) {
			setAutoBuy(user, bid, p.get("autobuy"));
		}
		return new JSONObject().put("status", "1").put("msg", chosen.isEmpty() ? "本章已购买" : "购买成功，扣除" + cost + "书币")
				.put("uid", user.getString("id")).put("bid", bid).put("cids", String.join(",", bought(user, bid)))
				.put("autobuy", autoBuy(user, bid)).put("balance", user.getString("balance"));
	}

	private JSONObject cancelAutoBuy(JSONObject user, String bids) throws JSONException {
		if (user == null) {
			return fail("用户验证失败，请重新登录");
		}
		List<String> cancelled = new ArrayList<String>();
		for (String bid : String.valueOf(bids).split("[,#|]")) {
			if (autoBuy(user, bid).equals("1")) {
				setAutoBuy(user, bid, "-1");
				cancelled.add(bid);
			}
		}
		if (cancelled.isEmpty()) {
			return fail("请选择要取消自动购买的书籍");
		}
		return new JSONObject().put("status", "1").put("msg", "已取消自动购买").put("bids", String.join("#", cancelled)).put("uid",
				user.getString("id"));
	}

	private Object userBuy(JSONObject user) throws JSONException {
		if (user == null) {
			return fail("用户验证失败");
		}
		JSONArray array = new JSONArray();
		for (JSONObject book : list("books")) {
			String bid = book.getString("id");
			Set<String> bought = bought(user, bid);
			if (!bought.isEmpty() || !autoBuy(user, bid).equals("0")) {
				array.put(new JSONObject().put("uid", user.getString("id")).put("bid", bid).put("cids", String.join(",", bought))
						.put("autobuy", autoBuy(user, bid)));
			}
		}
		return array;
	}

	private JSONObject makeOrder(JSONObject user, String productId) throws JSONException {
		if (user == null) {
			return fail("用户验证失败，请重新登录");
		}
		JSONObject product = find("products", "id", String.valueOf(productId));
		if (product == null) {
			return fail("没有这个充值项目");
		}
		String orderNo = "YY" + System.currentTimeMillis() + data.getJSONArray("orders").length();
		data.getJSONArray("orders").put(new JSONObject().put("order_no", orderNo).put("uid", user.getString("id"))
				.put("product", productId).put("paid", "0").put("time", now()));
		return new JSONObject().put("status", "1").put("user_id", user.getString("id")).put("order_no", orderNo)
				.put("quantity", product.getString("coins")).put("total_fee", product.getString("total_fee"));
	}

	private JSONObject upload(JSONObject user, byte[] file) throws JSONException {
		if (user == null) {
			return fail("用户验证失败");
		}
		if (file.length == 0) {
			return fail("没有收到图片");
		}
		avatars.put(user.getString("id"), file);
		return new JSONObject().put("status", "1").put("msg", "头像上传成功");
	}

	private static JSONArray chapterList(JSONObject book) throws JSONException {
		JSONArray array = new JSONArray();
		for (JSONObject chapter : list(book.getJSONArray("chapter_list"))) {
			JSONObject item = new JSONObject();
			for (String field : new String[] { "id", "volume_caption", "caption", "order", "price", "free" }) {
				item.put(field, chapter.getString(field));
			}
			array.put(item);
		}
		return array;
	}

	private JSONObject chapter(JSONObject user, JSONObject book, String cid) throws JSONException {
		JSONObject chapter = book == null ? null : find(book.getJSONArray("chapter_list"), "id", String.valueOf(cid));
		if (chapter == null) {
			return fail("章节不存在");
		}
		if (chapter.getString("free").equals("0")) {
			if (user == null) {
				return fail("用户验证失败，请重新登录");
			}
			if (!bought(user, book.getString("id")).contains(cid)) {
				return fail("本章需要购买").put("price", chapter.getString("price"));
			}
		}
		return new JSONObject().put("status", "1").put("bid", book.getString("id")).put("cid", cid).put("order", chapter.getString("order"))
				.put("caption", chapter.getString("caption")).put("content", chapter.getString("text"));
	}

	/** 资料页的修改：昵称、QQ、生日、性别 */
	private JSONObject updateMember(JSONObject user, Map<String, String> p) throws JSONException {
		if (user == null) {
			return fail("用户验证失败");
		}
		boolean changed = false;
		for (String field : new String[] { "nickname", "qq", "birthday", "gender" }) {
			if (p.get(field) != null) {
				if (p.get(field).trim().isEmpty() && field.equals("nickname")) {
					return fail("昵称不能为空");
				}
				user.put(field, p.get(field).trim());
				changed = true;
			}
		}
		return changed ? new JSONObject().put("status", "1").put("msg", "修改成功") : fail("没有要修改的内容");
	}

	/** 账号页的提交：绑定、换绑、设密码、改密码、找回密码、登录、注册 */
	private JSONObject account(String kind, JSONObject user, Map<String, String> p) throws JSONException {
		String mobile = p.get("mobile") == null ? null : p.get("mobile").trim();
		String pwd = p.get("pwd");
		if (mobile != null && !mobile.matches("1\\d{10}")) {
			return fail("请输入正确的手机号");
		}
		if (pwd != null && pwd.length() < 6) {
			return fail("密码至少 6 位");
		}
		JSONObject owner = mobile == null ? null : find("users", "mobile", mobile);
		String msg;
		if (kind.equals("loginsys")) {
			if (owner == null || !owner.getString("password").equals(pwd)) {
				return fail("手机号或密码错误");
			}
			user = owner;
			msg = "登录成功";
		} else if (kind.equals("register")) {
			if (mobile == null || pwd == null) {
				return fail("请填写手机号和密码");
			}
			if (owner != null) {
				return fail("该手机号已注册");
			}
			user = newUser("", mobile, pwd, "1", p.get("channel"));
			msg = "注册成功";
		} else if (user == null) {
			return fail("用户验证失败，请重新登录");
		} else if (kind.equals("bind") || kind.equals("newbindmobile")) {
			if (mobile == null || kind.equals("bind") && pwd == null) {
				return fail("请填写手机号和密码");
			}
			if (owner != null && owner != user) {
				return fail("该手机号已被绑定");
			}
			user.put("mobile", mobile).put("bind", "1");
			if (pwd != null) {
				user.put("password", pwd);
			}
			msg = "绑定成功";
		} else {
			if (pwd == null) {
				return fail("请填写新密码");
			}
			if (kind.equals("updpwd") && !user.getString("password").equals(p.get("oldpwd"))) {
				return fail("原密码错误");
			}
			if (kind.equals("forgotpassword") && (mobile == null || !mobile.equals(user.getString("mobile")))) {
				return fail("手机号与本账号不符");
			}
			user.put("password", pwd);
			msg = "密码已修改";
		}
		return new JSONObject().put("status", "1").put("msg", msg).put("uid", user.getString("id")).put("username", user.getString("mobile"))
				.put("password", user.getString("password"));
	}

	/** 生成的纯色封面 */
	private static byte[] cover(String id) throws IOException {
		return png((Integer.parseInt(id) * 37 % 360) / 360f, 90, 120);
	}

	/** 生成的纯色 PNG（色相 hue 为 0..1） */
	static byte[] png(float hue, int width, int height) throws IOException {
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
		int rgb = java.awt.Color.HSBtoRGB(hue, 0.4f, 0.8f);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(image, "png", bytes);
		return bytes.toByteArray();
	}

	// ---------- 请求解析 ----------

	private static void parse(String query, Map<String, String> p) throws IOException {
		if (query == null) {
			return;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && !p.containsKey(URLDecoder.decode(pair.substring(0, eq), "UTF-8"))) {
				p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
	}

	/** multipart/form-data：文字字段放进 p，回答文件部分的字节 */
	private static byte[] multipart(byte[] body, String boundary, Map<String, String> p) {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		byte[] file = new byte[0];
		for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
			int split = part.indexOf("\r\n\r\n");
			if (split < 0) {
				continue;
			}
			String head = part.substring(0, split);
			String value = part.substring(split + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
			String name = head.replaceAll("(?s).*name=\"([^\"]*)\".*", "$1");
			if (head.contains("filename=")) {
				file = value.getBytes(StandardCharsets.ISO_8859_1);
			} else {
				p.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
		}
		return file;
	}
}

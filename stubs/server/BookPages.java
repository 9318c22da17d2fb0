/*
 * 书城服务器替身（BookServer）的网页部分：app 的 WebView 从书城服务器载入的页面，由 books.json 的数据生成的最朴素 HTML。
 * 链接都指向请求的同一主机，形式是 app 拦截或续载的那些；页面经 window.bridge 调用 app 注入的桥接方法，
 * 并定义 app 调用的 JS 函数（showBookToShelf、hideBookToShelf、change_state、getMorelist、searchByWord、goBack、
 * setBirthday、setGender、saveData、saveAutoBuy）。表单用 XMLHttpRequest 以同一路径加 app_request=1 提交。
 */
package server;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class BookPages {

	private final BookServer server;

	BookPages(BookServer server) {
		this.server = server;
	}

	// ---------- 书 ----------

	String detail(String host, JSONObject book) throws JSONException {
		String bid = book.getString("id");
		return page(book.getString("title"), "<h3>" + esc(book.getString("title")) + "</h3><p>作者：" + esc(book.getString("author_name"))
				+ " 分类：" + esc(book.getString("cate_name")) + " " + (book.getString("full").equals("1") ? "完本" : "连载") + " "
				+ book.getString("size") + "字 " + book.getString("chapters") + "章</p><p>" + esc(book.getString("intro")) + "</p><p>"
				+ link("javascript:window.bridge.startReading('" + bid + "')", "开始阅读") + " <span id=\"shelf\">"
				+ link("javascript:window.bridge.addBookToShelf('" + bid + "')", "加入书架") + "</span> "
				+ link("http://" + host + "/book/chapterList/?bid=" + bid, "目录") + "</p>",
				"function showBookToShelf(x){if(x==1||x==true||x=='true')document.getElementById('shelf').innerHTML='已在书架';}"
						+ "function hideBookToShelf(){document.getElementById('shelf').style.display='none';}"
						+ "window.bridge.giveBookData(JSON.stringify(" + new JSONObject().put("book", BookServer.summary(book)) + "));");
	}

	String chapterList(String host, JSONObject book, JSONObject user, String auth) throws JSONException {
		String bid = book.getString("id");
		Set<String> bought = server.bought(user, bid);
		StringBuilder items = new StringBuilder("<h3>" + esc(book.getString("title")) + " 目录</h3><ul>");
		for (JSONObject chapter : BookServer.list(book.getJSONArray("chapter_list"))) {
			String order = chapter.getString("order");
			String caption = chapter.getString("volume_caption") + " " + chapter.getString("caption");
			items.append("<li id=\"c").append(order).append("\">");
			if (chapter.getString("free").equals("1") || bought.contains(chapter.getString("id"))) {
				items.append(link("javascript:window.bridge.readFromChapter('" + bid + "','" + order + "')", caption));
			} else {
				items.append(link("http://" + host + "/buybook/" + (book.getString("full").equals("1") ? "buychapterForFullBook"
						: "buyChapterForSerialBook") + "/?bid=" + bid + "&cid=" + chapter.getString("id") + "&pos=" + order
						+ "&autobuy=0" + (auth.isEmpty() ? "" : "&" + auth), caption + "（VIP " + chapter.getString("price") + "书币）"));
			}
			items.append("</li>");
		}
		return page("章节目录", items + "</ul>", "function change_state(a,b){var l=document.getElementsByTagName('li');"
				+ "for(var i=0;i<l.length;i++)l[i].style.fontWeight=(l[i].id=='c'+a||l[i].id=='c'+b)?'bold':'normal';}");
	}

	/** 单章订购页（ActivityPayChapter 与详情页的目录进入） */
	String buy(String host, boolean full, JSONObject book, JSONObject chapter, JSONObject user, String auth) throws JSONException {
		if (user == null) {
			return page("订购", "<p>请先登录</p>", "");
		}
		if (chapter == null) {
			return page("订购", "<p>章节不存在</p>", "");
		}
		String bid = "'" + book.getString("id") + "'", cid = "'" + chapter.getString("id") + "'", pos = "'" + chapter.getString("order") + "'";
		StringBuilder body = new StringBuilder("<h3>订购：" + esc(book.getString("title") + " " + chapter.getString("caption")) + "</h3>"
				+ "<p>本章价格：" + chapter.getString("price") + "书币 余额：" + user.getString("balance") + "书币</p>");
		if (server.bought(user, book.getString("id")).contains(chapter.getString("id"))) {
			body.append("<p>本章已购买 ").append(link("javascript:window.bridge.readFromChapter(" + bid + "," + pos + ")", "阅读")).append("</p>");
		} else {
			body.append("<p><label><input type=\"checkbox\" id=\"auto\">自动购买后续章节</label></p><p>")
					.append(link("javascript:buyOne()", "购买本章")).append("</p><p>");
			if (full) {
				body.append(link("javascript:window.bridge.buyFullAll(" + bid + ")", "购买全本（" + book.getString("price") + "书币）"))
						.append(" ").append(link("javascript:window.bridge.buyFullSurplus(" + bid + ")", "购买余下全部章节"));
			} else {
				body.append(link("javascript:window.bridge.buySerialNum(" + bid + "," + cid + ",'10'," + pos + ")", "购买本章起 10 章"));
			}
			body.append("</p>");
		}
		body.append("<p>").append(link("http://" + host + "/pay/recharge/?" + auth, "余额不足？去充值")).append(" ")
				.append(link("javascript:window.bridge.backFront()", "返回")).append("</p>");
		return page("订购", body.toString(), "function buyOne(){window.bridge." + (full ? "buyFullChapter" : "buySerialChapter") + "(" + bid
				+ "," + cid + ",document.getElementById('auto').checked?'1':'0'," + pos + ");}");
	}

	/** 充值页：选一个充值项目生成订单（getOrder → pay/makeOrderNo → mobilePay） */
	String recharge(JSONObject user) throws JSONException {
		if (user == null) {
			return page("充值", "<p>请先登录</p>", "");
		}
		StringBuilder body = new StringBuilder("<h3>充值</h3><p>余额：" + user.getString("balance") + "书币</p><ul>");
		for (JSONObject product : server.list("products")) {
			body.append("<li>").append(link("javascript:window.bridge.getOrder('" + product.getString("id") + "')",
					product.getString("total_fee") + "元 = " + product.getString("coins") + "书币")).append("</li>");
		}
		return page("充值", body + "</ul><p>" + link("javascript:window.bridge.backHome()", "返回") + "</p>", "");
	}

	String category(String host, JSONObject category, String type) throws JSONException {
		String order = "1".equals(type) ? "push_time" : "2".equals(type) ? "size" : "clicks";
		return page(category.getString("name"), "<h3>" + esc(category.getString("name")) + "</h3>"
				+ bookLinks(host, server.books(server.booksOf("cate_id", category.getString("id")), order)),
				"window.bridge.fillTitle(" + JSONObject.quote(category.getString("name")) + ");"
						+ "function getMorelist(){window.bridge.popupMessage('没有更多了');}");
	}

	String special(String host, JSONObject special) throws JSONException {
		JSONArray ids = special.getJSONArray("books");
		JSONArray books = new JSONArray();
		for (int i = 0; i < ids.length(); i++) {
			books.put(BookServer.summary(server.find("books", "id", ids.getString(i))));
		}
		return page(special.getString("title"), "<h3>" + esc(special.getString("title")) + "</h3><p>" + esc(special.getString("intro"))
				+ "</p>" + bookLinks(host, books), "window.bridge.fillTitle(" + JSONObject.quote(special.getString("title")) + ");");
	}

	String search(String host, String word) throws JSONException {
		StringBuilder body = new StringBuilder("<p>热门搜索：");
		JSONArray words = server.data.getJSONArray("hot_words");
		for (int i = 0; i < words.length(); i++) {
			body.append(link("javascript:hot(" + JSONObject.quote(words.getString(i)) + ")", words.getString(i))).append(" ");
		}
		body.append("</p>");
		if (word != null && !word.trim().isEmpty()) {
			JSONArray found = new JSONArray();
			for (JSONObject book : server.list("books")) {
				if (book.getString("title").contains(word.trim()) || book.getString("author_name").contains(word.trim())) {
					found.put(BookServer.summary(book));
				}
			}
			body.append("<p>“").append(esc(word)).append("”的搜索结果：</p>")
					.append(found.length() == 0 ? "<p>没有找到相关书籍</p>" : bookLinks(host, found));
		}
		return page("搜索", body.toString(), "function searchByWord(w){location.href='/book/search/?word='+encodeURIComponent(w);}"
				+ "function goBack(){history.back();}function hot(w){window.bridge.fillWord(w);searchByWord(w);}");
	}

	// ---------- 我的 ----------

	String settings(String host, JSONObject user, String version) throws JSONException {
		if (user == null) {
			return page("设置", "<p>请先登录</p>", "");
		}
		String base = "http://" + host + "/";
		return page("设置", "<p>账号：" + esc(user.getString("mobile")) + "</p><ul><li>"
				+ (user.getString("bind").equals("1") ? link(base + "account/newBindMobile", "更换绑定手机") : link(base + "account/bind", "绑定手机号"))
				+ "</li><li>" + link(base + "account/loginSys", "切换账号") + "</li><li>" + link(base + "account/register", "注册新账号")
				+ "</li><li>" + link(base + "account/forgotPassword", "忘记密码") + "</li><li>" + link(base + "buybook/cancelAutoBuyChapter", "取消自动购买")
				+ "</li><li>" + link("javascript:window.bridge.cleanCache()", "清除缓存") + "</li><li>"
				+ link("javascript:window.bridge.updateVersion()", "检查新版本（当前 " + version + "）") + "</li><li>"
				+ link("javascript:window.bridge.toFeedBack()", "意见反馈") + "</li><li>" + link("javascript:window.bridge.openAbout()", "关于")
				+ "</li></ul>", "");
	}

	/** member/basic（资料）、member/qq、member/nickname */
	String member(String host, String path, JSONObject user, String auth) throws JSONException {
		if (user == null) {
			return page("编辑资料", "<p>请先登录</p>", "");
		}
		if (!path.equals("member/basic")) {
			String field = path.substring(7);
			return form(field.equals("qq") ? "QQ修改" : "昵称修改", new String[] { field }, user.getString(field), path,
					"changeBaseUpdate(r.status,r.msg)", auth);
		}
		String base = "http://" + host + "/";
		boolean bound = user.getString("bind").equals("1");
		return page("编辑资料", "<p>" + avatar(host, user, 60) + link(base + "member/face", "修改头像")
				+ "</p><p>昵称：" + esc(user.getString("nickname")) + " " + link(base + "member/nickname", "修改") + "</p><p>QQ："
				+ esc(user.getString("qq")) + " " + link(base + "member/qq", "修改") + "</p><p>生日：<span id=\"birthday\">"
				+ esc(user.getString("birthday")) + "</span> " + link("javascript:window.bridge.setBirthday()", "修改") + "</p><p>性别：<span id=\"gender\">"
				+ (user.getString("gender").equals("2") ? "女" : "男") + "</span> "
				+ link("javascript:window.bridge.setUserSex('" + user.getString("gender") + "')", "修改") + "</p><p>手机："
				+ (bound ? esc(user.getString("mobile")) + " " + link(base + "account/newBindMobile", "更换") : link(base + "account/bind", "绑定手机号"))
				+ "</p><p>" + (bound ? link(base + "account/updPwd", "修改密码") : link(base + "account/setPwd", "设置密码")) + "</p>",
				act(auth) + "function setBirthday(d){act('/member/basic','&birthday='+encodeURIComponent(d),function(r){"
						+ "document.getElementById('birthday').innerHTML=d;window.bridge.changeBaseUpdate(r.status,r.msg);});}"
						+ "function setGender(g){act('/member/basic','&gender='+g,function(r){"
						+ "document.getElementById('gender').innerHTML=g=='2'?'女':'男';window.bridge.changeBaseUpdate(r.status,r.msg);});}");
	}

	String face(String host, JSONObject user) throws JSONException {
		if (user == null) {
			return page("头像修改", "<p>请先登录</p>", "");
		}
		return page("头像修改", "<p>" + avatar(host, user, 130) + "</p><p>"
				+ link("javascript:window.bridge.takePhoto()", "拍照") + " " + link("javascript:window.bridge.selectImage()", "从相册选择") + "</p>", "");
	}

	/** account/*：填表后以 changeBase（设置里的登录、注册用 changeUser）交回 app */
	String account(String path, JSONObject user, String auth, boolean fillMobile) throws JSONException {
		String kind = path.substring(8);
		String bridge = "changeBase(r.status,r.uid||'',r.username||'',r.password||'',r.msg)";
		switch (kind) {
		case "bind":
			return form("绑定手机号", new String[] { "mobile", "pwd" }, "", path, bridge, auth);
		case "newbindmobile":
			return form("更换绑定手机", new String[] { "mobile" }, "", path, bridge, auth);
		case "setpwd":
			return form("设置密码", new String[] { "pwd" }, "", path, bridge, auth);
		case "updpwd":
			return form("修改密码", new String[] { "oldpwd", "pwd" }, "", path, bridge, auth);
		case "forgotpassword":
			return form("忘记密码", new String[] { "mobile", "pwd" }, fillMobile && user != null ? user.getString("mobile") : "", path, bridge, auth);
		default:
			return form(kind.equals("loginsys") ? "切换账号" : "注册", new String[] { "mobile", "pwd" }, "", path,
					"changeUser(r.status,r.uid||'',r.username||'',r.password||'',r.msg)", auth);
		}
	}

	String share(JSONObject user) throws JSONException {
		String text = "我在鱼阅看书，好书免费读！下载鱼阅，注册时填写邀请码 " + (user == null ? "" : user.getString("id"));
		return page("分享", "<p>" + esc(text) + "</p><p>" + link("javascript:window.bridge.share(" + JSONObject.quote(text) + ")", "分享给好友")
				+ "</p>", "");
	}

	/** fortuneLog/payDetail（充值）、awardDetail（奖励）、expenseDetail（消费） */
	String fortuneLog(String host, String kind, JSONObject user) throws JSONException {
		if (user == null) {
			return page("账户", "<p>请先登录</p>", "");
		}
		String uid = user.getString("id");
		StringBuilder rows = new StringBuilder("<ul>");
		String list = kind.equals("paydetail") ? "orders" : kind.equals("awarddetail") ? "awards" : "expenses";
		for (JSONObject row : server.list(list)) {
			if (!row.getString("uid").equals(uid)) {
				continue;
			}
			rows.append("<li>").append(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(row.getLong("time") * 1000))).append(" ");
			if (list.equals("orders")) {
				JSONObject product = server.find("products", "id", row.getString("product"));
				rows.append(product.getString("total_fee")).append("元 ").append(product.getString("coins")).append("书币 ")
						.append(row.getString("paid").equals("1") ? "已到账" : "未支付");
			} else if (list.equals("awards")) {
				rows.append(esc(row.getString("reason"))).append(" +").append(row.getString("amount")).append("书币");
			} else {
				rows.append("《").append(esc(server.find("books", "id", row.getString("bid")).getString("title"))).append("》")
						.append(row.getString("cids").split(",").length).append("章 -").append(row.getString("cost")).append("书币");
			}
			rows.append("</li>");
		}
		rows.append("</ul>");
		if (list.equals("awards")) {
			rows.append("<p>").append(link("javascript:window.bridge.openShowOffers()", "做任务赚书币")).append(" ")
					.append(link("http://" + host + "/share/link", "邀请好友")).append("</p>");
		}
		return page("账户", rows.toString(), "window.bridge.fillTitle(" + JSONObject.quote("余额：" + user.getString("balance") + "书币") + ");");
	}

	String cancelAutoBuy(JSONObject user) throws JSONException {
		if (user == null) {
			return page("取消自动购买", "<p>请先登录</p>", "");
		}
		StringBuilder body = new StringBuilder("<p>以下书籍已开启自动购买后续章节：</p><ul>");
		int count = 0;
		for (JSONObject book : server.list("books")) {
			if (server.autoBuy(user, book.getString("id")).equals("1")) {
				body.append("<li><label><input type=\"checkbox\" name=\"bid\" value=\"").append(book.getString("id")).append("\">")
						.append(esc(book.getString("title"))).append("</label></li>");
				count++;
			}
		}
		return page("取消自动购买", body + "</ul>" + (count == 0 ? "<p>没有开启自动购买的书籍</p>" : ""),
				"window.bridge.isButtonShow('" + (count == 0 ? 0 : 1) + "');function saveAutoBuy(){var b=[],l=document.getElementsByName('bid');"
						+ "for(var i=0;i<l.length;i++)if(l[i].checked)b.push(l[i].value);"
						+ "if(b.length==0){window.bridge.alertMsg('请选择书籍');return;}window.bridge.autoBuyCancle(b.join(','));}");
	}

	// ---------- 小工具 ----------

	private static final String[][] LABELS = { { "mobile", "手机号" }, { "pwd", "密码" }, { "oldpwd", "原密码" }, { "qq", "QQ号" },
			{ "nickname", "昵称" } };

	/** 表单页：saveData() 以 app_request=1 提交到同一路径，结果交给 bridge */
	private static String form(String title, String[] fields, String value, String path, String bridge, String auth) {
		StringBuilder body = new StringBuilder("<h3>" + esc(title) + "</h3>");
		StringBuilder data = new StringBuilder("''");
		for (String field : fields) {
			String label = field;
			for (String[] pair : LABELS) {
				label = pair[0].equals(field) ? pair[1] : label;
			}
			body.append("<p>").append(label).append(" <input id=\"").append(field).append("\"")
					.append(field.endsWith("pwd") ? " type=\"password\"" : " value=\"" + esc(value) + "\"").append("></p>");
			data.append("+'&").append(field).append("='+v('").append(field).append("')");
		}
		return page(title, body + "<p>" + link("javascript:saveData()", "提交") + "</p>", act(auth) + "function saveData(){act('/" + path
				+ "'," + data + ",function(r){window.bridge." + bridge + ";});}");
	}

	private static String act(String auth) {
		return "var AUTH=" + JSONObject.quote(auth) + ";function v(id){return encodeURIComponent(document.getElementById(id).value);}"
				+ "function act(path,data,done){var x=new XMLHttpRequest();x.open('GET',path+'/?app_request=1&'+AUTH+data);"
				+ "x.onload=function(){done(JSON.parse(x.responseText));};x.send();}";
	}

	private String avatar(String host, JSONObject user, int width) throws JSONException {
		return server.avatars.containsKey(user.getString("id")) ? "<img src=\"http://" + host + "/member/avatar/?uid=" + user.getString("id")
				+ "\" width=\"" + width + "\" alt=\"头像\"> " : "";
	}

	private static String bookLinks(String host, JSONArray books) throws JSONException {
		StringBuilder list = new StringBuilder("<ul>");
		for (int i = 0; i < books.length(); i++) {
			JSONObject book = books.getJSONObject(i);
			list.append("<li>").append(link("http://" + host + "/book/detail/?id=" + book.getString("id"), book.getString("title")))
					.append(" ").append(esc(book.getString("author_name"))).append("</li>");
		}
		return list + "</ul>";
	}

	private static String link(String href, String text) {
		return "<a href=\"" + esc(href) + "\">" + esc(text) + "</a>";
	}

	private static String page(String title, String body, String script) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>" + esc(title)
				+ "</title></head><body>" + body + (script.isEmpty() ? "" : "<script>" + script + "</script>") + "</body></html>";
	}

	static String esc(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}
}

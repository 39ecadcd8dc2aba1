// Stand-in backend for the app's server: the /api/<name> endpoints (names = the values of the
// app's api_function_* strings, plus getUserInfobyPhoneNumber and clearAllMsg). Each works on the
// stored records; replies are {"data":{...}}, refusals {"data":{"status":"error","error":"..."}}.
package melvolio.backend;

import static melvolio.backend.BackendServer.ARTICLE;
import static melvolio.backend.BackendServer.MARKET_GROUP;
import static melvolio.backend.BackendServer.PLANT;
import static melvolio.backend.BackendServer.fmt;
import static melvolio.backend.BackendServer.now;
import static melvolio.backend.Req.need;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import melvolio.backend.Model.Comment;
import melvolio.backend.Model.Follow;
import melvolio.backend.Model.Group;
import melvolio.backend.Model.Image;
import melvolio.backend.Model.Like;
import melvolio.backend.Model.Log;
import melvolio.backend.Model.Message;
import melvolio.backend.Model.Notice;
import melvolio.backend.Model.Plant;
import melvolio.backend.Model.Post;
import melvolio.backend.Model.Shop;
import melvolio.backend.Model.User;

final class Api {
	interface Endpoint {
		JSONObject run(Req r) throws Exception;
	}

	private static final int PAGE = 20;
	private final BackendServer s;
	private final Views v;
	private final Map<String, Endpoint> routes = new HashMap<>();

	Api(BackendServer s) {
		this.s = s;
		this.v = new Views(s);
		// accounts
		routes.put("user_Login", this::login);
		routes.put("getUserInfobyPhoneNumber", this::userByPhone);
		routes.put("check_if_phone_number_used", r -> ok("used", s.userByPhone(phone(r)) != null ? "yes" : "no"));
		routes.put("save_user_phone_number", this::savePhone);
		routes.put("update_user_icon", this::icon);
		routes.put("user_info", this::userInfo);
		routes.put("user_save_setting", this::saveSetting);
		routes.put("about_get_web_pass", this::webPass);
		routes.put("all_get_badge_info", this::badge);
		routes.put("user_nearby", this::nearby);
		// forum
		routes.put("forum_groups", this::groups);
		routes.put("forum_main", this::forum);
		routes.put("article_data", this::article);
		routes.put("article_more_comment", this::moreComments);
		routes.put("like", this::like);
		routes.put("vote_article", this::vote);
		routes.put("delete_article", this::deletePost);
		routes.put("set_post_plus", this::setPlus);
		routes.put("set_post_top", this::setTop);
		routes.put("check_if_can_add_post", this::canAddPost);
		routes.put("check_if_can_modify_post", this::canModify);
		routes.put("get_post_available_function", this::editable);
		routes.put("send_post_add_single_img", this::singleImage);
		routes.put("send_post_article_content", this::postContent);
		routes.put("send_article", this::sendArticle);
		routes.put("active_article", this::activate);
		routes.put("update_img_from_webview", this::webImage);
		routes.put("search", this::search);
		routes.put("get_rank_page_data", this::rank);
		routes.put("one_pic_each_day", this::picture);
		routes.put("share_log", r -> {
			s.shareLogs.add(log(r, r.num("shareID"), r.str("shareType")));
			return ok();
		});
		routes.put("open_ad", r -> s.openAd == null ? new JSONObject() : s.openAd);
		routes.put("ad_click_log", r -> {
			s.adClicks.add(log(r, r.num("adId"), ""));
			return ok();
		});
		// comments, messages, notices, fans
		routes.put("send_msg", this::sendMsg);
		routes.put("delete_comment", this::deleteComment);
		routes.put("user_get_comment_detail", this::myComments);
		routes.put("user_get_message_box", this::messageBox);
		routes.put("user_get_message_Detail", this::conversation);
		routes.put("user_set_all_message_readed", this::allRead);
		routes.put("delete_message", this::deleteMessage);
		routes.put("clearAllMsg", this::clearMessages);
		routes.put("get_notice", this::notices);
		routes.put("fan_action", this::fan);
		routes.put("fan_list", r -> fans(r, true));
		routes.put("he_fan_list", r -> fans(r, false));
		// wiki and shops
		routes.put("wiki_top_100", this::top100);
		routes.put("wiki_user_like", this::userPlants);
		routes.put("like_info_of_id", this::plantLikes);
		routes.put("wiki_visit_plant", this::visitPlant);
		routes.put("wiki_fetch_updated_data", this::newPlants);
		routes.put("wiki_add_more_info", this::plantInfo);
		routes.put("wiki_add_more_img", this::plantImage);
		routes.put("wiki_get_item_info_temp", this::plantIds);
		routes.put("wiki_set_item_info_temp", r -> {
			s.itemInfoSets.add(log(r, plant(r.num("id")).id, ""));
			return ok("id", r.num("id"));
		});
		routes.put("product_intro_by_keywords", this::products);
		routes.put("get_shop_nearby", this::shops);
	}

	/** The reply to /api/<name>, or null for an unknown name. */
	JSONObject call(String name, Req r) {
		Endpoint endpoint = routes.get(name);
		if (endpoint == null) return null;
		User u = s.user(r.str("userID").matches("\\d+") ? Integer.parseInt(r.str("userID")) : 0);
		r.me = u != null && !u.uid.isEmpty() && u.uid.equals(r.str("userUID")) ? u : null;
		try {
			return o("data", endpoint.run(r));
		} catch (Req.Fail f) {
			return error(f.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			return error("服务器出错了，请稍后重试");
		}
	}

	/** The refusal the app shows (error also at the top level, read by update_img_from_webview). */
	static JSONObject error(String message) {
		return o("data", o("status", "error", "error", message), "error", message);
	}

	/** A JSON object from key/value pairs; null values are left out. */
	static JSONObject o(Object... kv) {
		JSONObject j = new JSONObject();
		try {
			for (int i = 0; i < kv.length; i += 2) {
				if (kv[i + 1] != null) j.put((String) kv[i], kv[i + 1]);
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return j;
	}

	/** {status:"done", ...}. */
	static JSONObject ok(Object... kv) {
		JSONObject j = o(kv);
		try {
			return j.put("status", "done");
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** The configured in-page ad, or the "no ad" AD. */
	static JSONObject ad(JSONObject inPageAd) {
		return inPageAd != null ? inPageAd : o("ifShowAd", 0, "adType", "none", "adPosition", "none");
	}

	private static <T> JSONArray arr(Stream<T> items) {
		JSONArray a = new JSONArray();
		items.forEach(a::put);
		return a;
	}

	private Log log(Req r, int itemId, String value) {
		Log l = new Log();
		l.userId = r.me == null ? 0 : r.me.id;
		l.itemId = itemId;
		l.value = value;
		l.time = now();
		return l;
	}

	private static String phone(Req r) {
		String p = r.str("phoneNumber").trim();
		need(!p.isEmpty(), "手机号不能为空");
		return p;
	}

	static void setToken(User u, String token, boolean on) {
		List<String> tokens = new ArrayList<>();
		for (String t : u.notifySet.split(",")) {
			if (!t.isEmpty() && !t.equals(token)) tokens.add(t);
		}
		if (on) tokens.add(token);
		u.notifySet = String.join(",", tokens);
	}

	// ---- accounts ----

	private JSONObject login(Req r) {
		String uid = r.str("uid").trim();
		need(!uid.isEmpty(), "登录信息不完整，请重试");
		int type = r.num("socialType", 0);
		User u = s.users.values().stream().filter(x -> x.uid.equals(uid) && x.type == type).findFirst().orElse(null);
		if (u == null) {
			u = s.newUser(r.str("nickname"), uid);
			u.type = type;
			u.icon = r.str("icon");
		}
		u.loginType = r.str("loginType");
		setToken(u, "social", "yes".equals(r.str("ifSync")));
		return ok("user", v.login(u));
	}

	private JSONObject userByPhone(Req r) {
		User u = s.userByPhone(phone(r));
		return u == null ? ok("userExist", "no") : ok("userExist", "yes", "user", v.login(u));
	}

	private JSONObject savePhone(Req r) {
		User me = r.login();
		String phone = phone(r);
		User owner = s.userByPhone(phone);
		need(owner == null || owner == me, "本手机号已被绑定过，请换一个手机号");
		me.phone = phone;
		return ok();
	}

	private JSONObject icon(Req r) {
		User me = r.login();
		need(r.files.containsKey("file"), "没有收到图片");
		me.icon = s.url(s.store(me.id, r.files.get("file"), 0).path);
		return ok("icon", me.icon);
	}

	private JSONObject userInfo(Req r) {
		User u = s.user(r.num("accountID"));
		need(u != null, "用户不存在");
		return o("account", v.account(u, r.me));
	}

	private JSONObject saveSetting(Req r) {
		User me = r.login();
		String token = r.str("settingString");
		need(List.of("message", "comment", "social", "showlocation").contains(token), "没有这个设置");
		setToken(me, token, "yes".equals(r.str("settingValue")));
		return ok("notifySet", me.notifySet);
	}

	private JSONObject webPass(Req r) {
		User me = r.login();
		if (me.webPassword.isEmpty()) me.webPassword = String.format("%06d", new Random().nextInt(1000000));
		return ok("password", me.webPassword, "msg", "网站登录的用户名是你的用户ID " + me.id);
	}

	private JSONObject badge(Req r) throws JSONException {
		JSONObject j = o("appVersion", s.appVersion, "wikiNewestId", s.plants.isEmpty() ? 0
				: ((TreeMap<Integer, Plant>) s.plants).lastKey());
		User me = r.me;
		if (me == null) return j;
		return j.put("commentUnread", s.unreadComments(me)).put("messageUnread", s.unreadMessages(me))
				.put("newFanUnread", s.newFans(me)).put("noticeUnread", s.unreadNotices(me));
	}

	private JSONObject nearby(Req r) {
		User me = r.login();
		double lat = r.dbl("latitude"), lng = r.dbl("longitude");
		need(lat != 0 || lng != 0, "定位失败，请稍后重试");
		me.lat = lat;
		me.lng = lng;
		Map<User, Integer> found = new LinkedHashMap<>();
		for (User u : s.users.values()) {
			if (u == me || u.lat == null || !u.hasToken("showlocation")) continue;
			double d = distance(lat, lng, u.lat, u.lng);
			if (d <= 50000) found.put(u, (int) Math.round(d));
		}
		return ok("users", arr(found.entrySet().stream().sorted(Map.Entry.comparingByValue()).map(e -> o("userDetail",
				o("wk_user_id", e.getKey().id, "wk_icon", e.getKey().icon, "wk_nickname", e.getKey().nickname),
				"distance", e.getValue()))));
	}

	/** Metres between two positions (haversine). */
	static double distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}

	// ---- forum ----

	private Stream<Post> visiblePosts() {
		return s.posts.values().stream().filter(Post::visible).sorted(Comparator.comparingInt((Post p) -> p.id).reversed());
	}

	/** A post the viewer may see (its author and administrators also see it before it is published). */
	private Post post(int id, User viewer) {
		Post p = s.posts.get(id);
		need(p != null && !p.deleted && (p.active || (viewer != null && canEdit(viewer, p))), "帖子不存在或已被删除");
		return p;
	}

	private static boolean canEdit(User u, Post p) {
		return u.admin || u.id == p.authorId;
	}

	private JSONObject groups(Req r) {
		return ok("groups", arr(s.groups.stream().map(g -> o("wk_id", g.id, "wk_name_cn", g.name, "wk_show_level", g.showLevel))));
	}

	private JSONObject forum(Req r) throws JSONException {
		int gid = r.num("postGenusId", 0), last = r.num("lastPostID", -1);
		boolean fresh = !"old".equals(r.str("refreshType"));
		User me = r.me;
		JSONArray blocks = new JSONArray();
		Predicate<Post> which;
		if (gid == -3) {
			User u = r.login();
			which = p -> s.liked(u, ARTICLE, p.id);
		} else if (gid == -4) {
			User u = s.user(r.num("showAccountID"));
			need(u != null, "用户不存在");
			which = p -> p.authorId == u.id;
			if (fresh && s.inPageAd != null) blocks.put(o("type", "inPageAd", "data", s.inPageAd));
		} else if (gid == 0) {
			which = p -> true;
			if (fresh) home(blocks, me);
		} else {
			need(s.group(gid) != null, "版块不存在");
			which = p -> p.groupId == gid;
			if (fresh && me != null) me.groupSeen.put(gid, visiblePosts().filter(which).mapToInt(p -> p.id).max().orElse(0));
		}
		visiblePosts().filter(which).filter(p -> fresh || last <= 0 || p.id < last).limit(PAGE)
				.forEach(p -> blocks.put(v.row(p, me)));
		return o("listBlock", blocks);
	}

	/** The forum home's extra rows: pinned posts and the ranking, ads, the groups, the in-page ad. */
	private void home(JSONArray blocks, User me) throws JSONException {
		JSONArray plus = arr(visiblePosts().filter(p -> p.top).map(p -> o("plusID", p.id, "plusArticleType", p.articleType,
				"plusTitle", p.title, "plusHighlight", p.plus ? 1 : 0)));
		plus.put(o("plusID", -100, "plusArticleType", 0, "plusTitle", "肉友排行榜", "plusHighlight", 1));
		blocks.put(o("type", "plusInfo", "data", plus));
		if (!s.homeAds.isEmpty()) {
			blocks.put(o("type", "adInfo", "data", arr(s.homeAds.stream().map(a -> o("adId", a.id, "addType", a.type,
					"addImage", a.image, "addText", a.text, "addUrl", a.url)))));
		}
		JSONArray categories = new JSONArray();
		JSONArray items = null;
		for (Group g : s.groups) {
			if (g.showLevel == 2 || items == null) {
				items = new JSONArray();
				categories.put(o("leyuanListCategoryName", g.showLevel == 2 ? g.name : "", "items", items));
				if (g.showLevel == 2) continue;
			}
			Integer seen = me == null ? null : me.groupSeen.get(g.id);
			long count = seen == null ? -1 : visiblePosts().filter(p -> p.groupId == g.id && p.id > seen).count();
			items.put(o("leyuanListItemId", g.id, "leyuanListItemName", g.name, "leyuanListItemVisitSignCount", count,
					"leyuanListClickGotoFunction", g.function, "leyuanListItemIconUrl", g.icon));
		}
		blocks.put(o("type", "leyuan", "data", categories));
		if (s.inPageAd != null) blocks.put(o("type", "inPageAd", "data", s.inPageAd));
	}

	private JSONObject article(Req r) throws JSONException {
		Post p = s.posts.get(r.num("postID"));
		User me = r.me;
		if (p == null || p.deleted || (!p.active && (me == null || !canEdit(me, p)))) return new JSONObject();
		if (me != null) p.visits.put(me.id, now());
		return v.article(p, me);
	}

	private JSONObject moreComments(Req r) throws JSONException {
		Post p = post(r.num("postID"), r.me);
		int after = r.num("commentID", 0);
		JSONArray a = new JSONArray();
		for (Comment c : s.commentsOf(p)) {
			if (c.id > after && a.length() < 10) a.put(v.comment(c));
		}
		return o("comment", a);
	}

	private JSONObject like(Req r) {
		User me = r.login();
		int category = r.num("likeCategory"), id = r.num("likeID");
		if (category == ARTICLE) post(id, me);
		else plant(id);
		need(category == ARTICLE || category == PLANT, "参数错误：likeCategory");
		boolean has = s.liked(me, category, id);
		if ("1".equals(r.str("likeType"))) {
			need(!has, "你已经收藏过了");
			Like l = new Like();
			l.userId = me.id;
			l.category = category;
			l.itemId = id;
			l.time = now();
			s.likes.add(l);
		} else {
			need(has, "你还没有收藏");
			s.likes.removeIf(l -> l.userId == me.id && l.category == category && l.itemId == id);
		}
		return ok("like_count", s.likesOf(category, id).size());
	}

	private JSONObject vote(Req r) {
		User me = r.login();
		Post p = post(r.num("voteID"), me);
		need(!p.votes.containsKey(me.id), "你已经表过态了");
		p.votes.put(me.id, "1".equals(r.str("voteType")) ? 1 : 0);
		return ok("vote_good_count", s.votes(p, 1), "vote_bad_count", s.votes(p, 0));
	}

	private JSONObject deletePost(Req r) {
		User me = r.login();
		Post p = post(r.num("postId"), me);
		need(canEdit(me, p), "只有作者或管理员可以删除帖子");
		p.deleted = true;
		return ok();
	}

	private JSONObject setPlus(Req r) {
		User me = r.login();
		Post p = post(r.num("postId"), me);
		need(me.admin, "只有管理员可以加精");
		p.plus = true;
		return ok();
	}

	private JSONObject setTop(Req r) {
		User me = r.login();
		Post p = post(r.num("postId"), me);
		need(me.admin, "只有管理员可以置顶");
		p.top = "yes".equals(r.str("ifSetPostTop"));
		return ok();
	}

	/** Why u may not post in g, or null. */
	private String postRefusal(User u, Group g) {
		if (g == null || g.showLevel != 1) return "这个版块不能发帖";
		long since = now() - 2 * 86400;
		if (g.id == MARKET_GROUP && u.accountType == 0 && !u.admin && s.posts.values().stream()
				.anyMatch(p -> p.authorId == u.id && p.groupId == g.id && !p.deleted && p.time > since)) {
			return "发帖失败！普通用户两天内在集市限发一贴。";
		}
		return null;
	}

	private JSONObject canAddPost(Req r) {
		User me = r.login();
		Group g = s.group(r.num("genusId"));
		need(g != null, "版块不存在");
		String why = postRefusal(me, g);
		return ok("ifICanPost", why == null ? "yes" : "no", "canNotPostReason", why == null ? "" : why,
				"ifShowPostAlertBeforePost", g.alert.isEmpty() ? "no" : "yes", "theShowPostAlertBeforePost", g.alert,
				"ifShowPostAlertBeforePostAskToAgree", g.askToAgree ? "yes" : "no", "theDefaultContent", g.defaultContent);
	}

	private JSONObject canModify(Req r) {
		User me = r.login();
		need(canEdit(me, post(r.num("postId"), me)), "只有作者可以修改帖子");
		return ok();
	}

	private JSONObject editable(Req r) {
		User me = r.me;
		int id = r.num("articleId", 0);
		if (me == null) return new JSONObject();
		JSONObject article = new JSONObject();
		if (id > 0) {
			Post p = s.posts.get(id);
			if (p == null || p.deleted || !canEdit(me, p)) return new JSONObject();
			article = o("title", p.title, "content", arr(p.content.stream()
					.filter(c -> List.of("paragraph", "link", "image").contains(c.optString("type")))));
		}
		return o("ifCanAddLink", seller(me), "ifShowAddLink", true, "article", article);
	}

	private static boolean seller(User u) {
		return u.accountType != 0 || u.admin;
	}

	private JSONObject imageItem(Image i) {
		return o("type", "image", "id", i.id, "url", s.url(i.path), "width", i.width, "height", i.height, "title", "");
	}

	/** Stores the given file parts that were sent. */
	private List<Image> uploads(Req r, int ownerId, String... names) {
		List<Image> out = new ArrayList<>();
		for (String n : names) {
			if (r.files.containsKey(n)) out.add(s.store(ownerId, r.files.get(n), 0));
		}
		return out;
	}

	private JSONObject singleImage(Req r) {
		User me = r.login();
		need(r.files.containsKey("imageFileUploaded"), "没有收到图片");
		Image i = uploads(r, me.id, "imageFileUploaded").get(0);
		return ok("imgResult", o("url", s.url(i.path), "id", i.id, "width", i.width, "height", i.height));
	}

	/** The full editor's markup: "\n<text>", "\n{#image:#}<id>", "\n{#link:<url>#}<text>" lines. */
	private List<JSONObject> parseMarkup(User me, String markup) {
		List<JSONObject> out = new ArrayList<>();
		for (String line : markup.split("\n")) {
			if (line.startsWith("{#image:#}")) {
				String id = line.substring(10).trim();
				Image i = id.matches("\\d+") ? s.images.get(Integer.parseInt(id)) : null;
				need(i != null, "图片不存在，请重新上传");
				out.add(imageItem(i));
			} else if (line.startsWith("{#link:") && line.contains("#}")) {
				need(seller(me), "只有认证商家才能添加链接");
				int end = line.indexOf("#}");
				out.add(o("type", "link", "linkurl", line.substring(7, end), "linkstring", line.substring(end + 2)));
			} else if (!line.trim().isEmpty()) {
				out.add(o("type", "paragraph", "content", line));
			}
		}
		return out;
	}

	private Post newPostIn(User me, Req r, String title) {
		Group g = s.group(r.num("postCategory"));
		need(g != null, "版块不存在");
		String why = postRefusal(me, g);
		need(why == null, why);
		return s.newPost(me, g.id, title);
	}

	private JSONObject postContent(Req r) {
		User me = r.login();
		String title = r.str("postTitle").trim();
		need(!title.isEmpty(), "标题不能为空");
		List<JSONObject> content = parseMarkup(me, r.str("postContent"));
		need(!content.isEmpty(), "内容不能为空");
		Post p;
		if ("old".equals(r.str("postType"))) {
			p = post(r.num("postId"), me);
			need(canEdit(me, p), "只有作者可以修改帖子");
			p.content.clear();
			p.updated = now();
		} else {
			p = newPostIn(me, r, title);
		}
		p.title = title;
		p.content.addAll(content);
		return ok("postID", p.id);
	}

	private JSONObject sendArticle(Req r) {
		User me = r.login();
		String text = r.str("postContent").trim();
		String[] parts = { "imageFileUploaded1", "imageFileUploaded2" };
		need(!text.isEmpty() || r.files.containsKey(parts[0]) || r.files.containsKey(parts[1]), "内容不能为空");
		Post p;
		if ("add".equals(r.str("postType"))) {
			p = post(r.num("postId"), me);
			need(canEdit(me, p), "只有作者可以增添内容");
			p.updated = now();
		} else {
			String title = r.str("postTitle").trim();
			need(!title.isEmpty(), "标题不能为空");
			p = newPostIn(me, r, title);
			p.active = false;
		}
		if (!text.isEmpty()) p.content.add(o("type", "paragraph", "content", text));
		for (Image i : uploads(r, me.id, parts)) p.content.add(imageItem(i));
		return ok("postID", p.id);
	}

	private JSONObject activate(Req r) {
		User me = r.login();
		Post p = post(r.num("postId"), me);
		need(p.authorId == me.id, "只有作者可以发布帖子");
		if (!p.active) {
			p.active = true;
			p.time = p.updated = now();
		}
		return ok();
	}

	private JSONObject webImage(Req r) {
		User me = r.login();
		need(r.files.containsKey("file"), "没有收到图片");
		Image i = s.store(me.id, r.files.get("file"), r.num("itemID", 0));
		return ok("iconUrl", s.url(i.path), "picUrl", s.url(i.path), "imgId", i.id);
	}

	private JSONObject search(Req r) {
		String w = r.str("word").trim().toLowerCase();
		Predicate<String> hit = t -> !w.isEmpty() && t.toLowerCase().contains(w);
		JSONArray wiki = arr(s.plants.values().stream().filter(p -> hit.test(p.data.optString("name_cn") + " "
				+ p.data.optString("name_en") + " " + p.data.optString("other_names"))).limit(PAGE)
				.map(p -> o("wk_id", p.id, "wk_name_cn", p.data.optString("name_cn"), "iconInfo",
						o("wk_name", p.data.optString("icon")))));
		JSONArray users = arr(s.users.values().stream().filter(u -> hit.test(u.nickname)).limit(PAGE)
				.map(u -> o("wk_user_id", u.id, "wk_nickname", u.nickname, "wk_icon", u.icon)));
		JSONArray articles = arr(visiblePosts().filter(p -> hit.test(p.title)).limit(PAGE)
				.map(p -> o("wk_id", p.id, "wk_name_cn", p.title)));
		return o("searchResult", o("wiki", wiki, "user", users, "article", articles));
	}

	private JSONObject rank(Req r) {
		long week = now() - 7 * 86400;
		JSONArray hot = arr(visiblePosts().sorted(Comparator.comparingInt(s::heat).reversed()).limit(10)
				.map(p -> o("basic", v.basic(p), "image", v.covers(p))));
		return ok("hotPost", hot, "newHotUser", rankUsers(week), "allHotUser", rankUsers(0));
	}

	private JSONArray rankUsers(long since) {
		Map<User, Integer> scores = new HashMap<>();
		for (User u : s.users.values()) scores.put(u, s.score(u, since));
		return arr(scores.entrySet().stream().filter(e -> e.getValue() > 0)
				.sorted(Map.Entry.<User, Integer>comparingByValue().reversed().thenComparing(e -> e.getKey().id))
				.limit(10).map(e -> v.rankUser(e.getKey())));
	}

	private JSONObject picture(Req r) {
		int id = r.num("postID");
		JSONObject pic = s.pictures.stream().filter(p -> p.optInt("postId") == id).findFirst().orElse(null);
		need(pic != null, "图片不存在");
		return o("thePic", pic);
	}

	// ---- comments, messages, notices, fans ----

	private JSONObject sendMsg(Req r) {
		String text = r.str("comment").trim();
		String[] parts = { "imageFileUploaded1", "imageFileUploaded2" };
		boolean empty = text.isEmpty() && !r.files.containsKey(parts[0]) && !r.files.containsKey(parts[1]);
		if ("articleComment".equals(r.str("commentType"))) {
			User me = r.login();
			Post p = post(r.num("articleID"), me);
			int on = r.num("replyCommentID", 0), to = p.authorId;
			if (on > 0) {
				Comment c = s.comments.get(on);
				need(c != null && !c.deleted && c.postId == p.id, "回复的评论不存在");
				to = c.fromId;
			}
			need(!empty, "内容不能为空");
			return ok("commentId", s.comment(me, p, to, on, text, uploads(r, me.id, parts)).id);
		}
		need("personalMessage".equals(r.str("commentType")), "参数错误：commentType");
		User to = s.user(r.num("replyUserID"));
		need(to != null, "用户不存在");
		need(r.me != null || to.admin, "请先登录");
		need(r.me != to, "不能给自己发私信");
		need(!empty, "内容不能为空");
		int from = r.me == null ? 0 : r.me.id;
		return ok("msgId", s.message(from, to.id, text, uploads(r, from, parts)).id);
	}

	private JSONObject deleteComment(Req r) {
		User me = r.login();
		Comment c = s.comments.get(r.num("commentId"));
		need(c != null && !c.deleted, "评论不存在");
		need(c.fromId == me.id, "只能删除自己的评论");
		c.deleted = true;
		return ok();
	}

	private JSONObject myComments(Req r) throws JSONException {
		User me = r.login();
		int before = r.num("commentID", 0);
		boolean old = "old".equals(r.str("getType"));
		JSONArray a = new JSONArray();
		for (Comment c : s.comments.values().stream().filter(c -> !c.deleted && (c.toId == me.id || c.fromId == me.id)
				&& (!old || before <= 0 || c.id < before)).sorted(Comparator.comparingInt((Comment c) -> c.id).reversed())
				.limit(PAGE).collect(Collectors.toList())) {
			a.put(v.comment(c));
		}
		s.comments.values().stream().filter(c -> c.toId == me.id).forEach(c -> c.read = true);
		return o("comments", a);
	}

	private Stream<Message> messagesOf(User me) {
		return s.messages.values().stream().filter(m -> m.visibleTo(me.id))
				.sorted(Comparator.comparingInt((Message m) -> m.id).reversed());
	}

	private JSONObject messageBox(Req r) {
		User me = r.login();
		Map<Integer, List<Message>> byPartner = new LinkedHashMap<>();
		messagesOf(me).forEach(m -> byPartner.computeIfAbsent(m.fromId == me.id ? m.toId : m.fromId, k -> new ArrayList<>()).add(m));
		int offset = "old".equals(r.str("getType")) ? r.num("boxOffset", 0) : 0;
		return o("messageBox", arr(byPartner.entrySet().stream().skip(offset).limit(PAGE).map(e -> {
			User u = s.user(e.getKey());
			Message last = e.getValue().get(0);
			return o("thatUserID", e.getKey(), "thatUserName", u == null ? "游客" : u.nickname, "thatUserIcon",
					u == null ? "" : u.icon, "thatUserLevel", u == null ? 0 : s.level(u), "unreadMessageCount",
					e.getValue().stream().filter(m -> m.toId == me.id && !m.read).count(), "wk_message",
					last.text.isEmpty() ? "[图片]" : last.text, "wk_c_time", fmt(last.time));
		})));
	}

	private JSONObject conversation(Req r) throws JSONException {
		User me = r.login();
		int that = r.num("thatUserID"), before = r.num("messageID", 0);
		User u = s.user(that);
		need(u != null || that == 0, "用户不存在");
		boolean old = "old".equals(r.str("getType"));
		JSONArray a = new JSONArray();
		for (Message m : messagesOf(me).filter(m -> (m.fromId == me.id ? m.toId : m.fromId) == that
				&& (!old || before <= 0 || m.id < before)).limit(PAGE).collect(Collectors.toList())) {
			a.put(v.message(m));
		}
		s.messages.values().stream().filter(m -> m.fromId == that && m.toId == me.id).forEach(m -> m.read = true);
		return o("messages", a, "user", o("wk_user_id", that, "wk_icon", u == null ? "" : u.icon));
	}

	private JSONObject allRead(Req r) {
		User me = r.login();
		s.messages.values().stream().filter(m -> m.toId == me.id).forEach(m -> m.read = true);
		return ok();
	}

	private JSONObject deleteMessage(Req r) {
		User me = r.login();
		Message m = s.messages.get(r.num("msgId"));
		need(m != null && m.visibleTo(me.id), "私信不存在");
		if (m.fromId == me.id) m.deletedByFrom = true;
		if (m.toId == me.id) m.deletedByTo = true;
		return ok();
	}

	private JSONObject clearMessages(Req r) {
		User me = r.login();
		need(r.num("myId") == me.id, "请先登录");
		int its = r.num("itsId"), latest = r.num("latestMsgId");
		for (Message m : s.messages.values()) {
			if (m.id > latest) continue;
			if (m.fromId == me.id && m.toId == its) m.deletedByFrom = true;
			if (m.toId == me.id && m.fromId == its) m.deletedByTo = true;
		}
		return ok();
	}

	private JSONObject notices(Req r) {
		User me = r.me;
		int before = r.num("noticeID", 0);
		boolean old = "old".equals(r.str("getType"));
		List<Notice> mine = s.noticesOf(me);
		JSONArray a = arr(mine.stream().filter(n -> !old || before <= 0 || n.id < before)
				.sorted(Comparator.comparingInt((Notice n) -> n.id).reversed()).limit(PAGE)
				.map(n -> o("wk_id", n.id, "wk_if_read", me != null && n.readBy.contains(me.id) ? 1 : 0, "wk_info", n.info,
						"wk_type", n.type, "wk_value", n.value.matches("\\d+") && !"web".equals(n.type)
								? Integer.valueOf(n.value) : n.value, "wk_time", fmt(n.time))));
		if (me != null) mine.forEach(n -> n.readBy.add(me.id));
		return ok("notice", a);
	}

	private JSONObject fan(Req r) {
		User me = r.login();
		User u = s.user(r.num("thaUserId"));
		need(u != null, "用户不存在");
		need(u != me, "不能关注自己");
		boolean has = s.follows(me.id, u.id);
		if ("fan".equals(r.str("fanAction"))) {
			need(!has, "你已经关注ta了");
			s.follow(me, u);
		} else {
			need("cancelFan".equals(r.str("fanAction")), "参数错误：fanAction");
			need(has, "你还没有关注ta");
			s.follows.removeIf(f -> f.fromId == me.id && f.toId == u.id);
		}
		return ok("relation", s.relation(me, u));
	}

	/** fan_list (his fans) or he_fan_list (the users he follows), newest first. */
	private JSONObject fans(Req r, boolean hisFans) {
		User u = s.user(r.num("thaUserId"));
		need(u != null, "用户不存在");
		List<Follow> list = s.follows.stream().filter(f -> (hisFans ? f.toId : f.fromId) == u.id).collect(Collectors.toList());
		JSONArray a = new JSONArray();
		for (int i = list.size() - 1 - r.num("offset", 0), n = 0; i >= 0 && n < PAGE; i--, n++) {
			User x = s.user(hisFans ? list.get(i).fromId : list.get(i).toId);
			a.put(o("userDetail", v.userDetail(x), "relation", s.relation(r.me, x)));
		}
		if (hisFans && r.me == u) list.forEach(f -> f.seen = true);
		return ok("fans", a);
	}

	// ---- wiki and shops ----

	private Plant plant(int id) {
		Plant p = s.plants.get(id);
		need(p != null, "植物不存在");
		return p;
	}

	private JSONObject top100(Req r) {
		return o("top100", arr(s.plants.values().stream()
				.sorted(Comparator.comparingInt((Plant p) -> -s.likesOf(PLANT, p.id).size()).thenComparingInt(p -> p.id))
				.limit(100).map(p -> o("wk_id", p.id, "wk_like_count", s.likesOf(PLANT, p.id).size(), "wk_name_cn",
						p.data.optString("name_cn")))));
	}

	private JSONObject userPlants(Req r) {
		User u = s.user(r.num("accountID"));
		need(u != null, "用户不存在");
		List<Like> ls = s.likes.stream().filter(l -> l.userId == u.id && l.category == PLANT).collect(Collectors.toList());
		JSONArray a = new JSONArray();
		for (int i = ls.size() - 1; i >= 0; i--) {
			Plant p = s.plants.get(ls.get(i).itemId);
			if (p != null) a.put(o("id", p.id, "name", p.data.optString("name_cn")));
		}
		return o("likeWiki", a);
	}

	private JSONObject plantLikes(Req r) {
		List<Like> ls = s.likesOf(PLANT, plant(r.num("likeID")).id);
		JSONArray a = new JSONArray();
		for (int i = ls.size() - 1; i >= 0; i--) {
			User u = s.user(ls.get(i).userId);
			a.put(o("id", u.id, "icon", u.icon, "level", s.level(u)));
		}
		return o("like_count", ls.size(), "who_like", a);
	}

	private JSONObject visitPlant(Req r) throws JSONException {
		Plant p = plant(r.num("plantId"));
		p.visits++;
		s.plantVisits.add(log(r, p.id, ""));
		return o("inPageAdInfo", ad(s.inPageAd), "i_like", s.liked(r.me, PLANT, p.id) ? 1 : 0, "plant", v.plantPage(p));
	}

	private JSONObject newPlants(Req r) throws JSONException {
		JSONArray a = new JSONArray();
		for (Plant p : s.plants.values()) {
			if (p.id > r.num("wikiLastId", 0)) a.put(v.plant(p));
		}
		return o("item", a);
	}

	private JSONObject plantInfo(Req r) {
		Plant p = plant(r.num("itemId"));
		String text = r.str("itemIntro").trim();
		need(!text.isEmpty(), "请输入内容");
		s.plantInfos.add(log(r, p.id, text));
		return ok();
	}

	private JSONObject plantImage(Req r) {
		User me = r.login();
		Plant p = plant(r.num("itemId"));
		need(r.files.containsKey("img"), "没有收到图片");
		p.images.add(s.store(me.id, r.files.get("img"), p.id));
		return ok();
	}

	private JSONObject plantIds(Req r) {
		return o("plant", arr(s.plants.keySet().stream().map(id -> o("id", id))));
	}

	/** Plants matching any keyword, as products of the shop. */
	private JSONObject products(Req r) {
		List<String> words = List.of(r.str("productKeywords").trim().split("\\s+"));
		return o("product", arr(s.plants.values().stream().filter(p -> words.stream().anyMatch(w -> !w.isEmpty()
				&& (p.data.optString("name_cn") + " " + p.data.optString("other_names")).contains(w)))
				.map(p -> o("id", p.id, "title", p.data.optString("name_cn"), "price", p.data.optLong("price"),
						"icon", s.url(p.data.optString("icon"))))));
	}

	private JSONObject shops(Req r) {
		double lat = r.dbl("latitude"), lng = r.dbl("longitude");
		double halfLat = Math.abs(r.dbl("spanLatitude")) / 2, halfLng = Math.abs(r.dbl("spanLongitude")) / 2;
		return o("shop", arr(s.shops.stream().filter(x -> Math.abs(x.lat - lat) <= halfLat && Math.abs(x.lng - lng) <= halfLng)
				.map((Shop x) -> o("wk_id", x.id, "wk_latitude", x.lat, "wk_longitude", x.lng, "wk_shop_type", x.type,
						"wk_shop_name", x.name, "wk_shop_icon", x.icon, "wk_shop_intro", x.intro, "wk_address", x.address,
						"wk_shop_owner_id", x.ownerId))));
	}
}

// Stand-in backend for the app's server: everything under api_url (/api/<name>), the image base
// (/img/<path>) and the web pages (/web/..., /site/..., /shop/...). Plain JDK HTTP server, data kept
// in memory, starting data from stubs/backend/data.json. Run: BackendServer [port] (default 8765).
package melvolio.backend;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import melvolio.backend.Model.Ad;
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

public final class BackendServer {
	public static final int MARKET_GROUP = 126, ARTICLE = 14, PLANT = 10;

	public final int port;
	/** The oss_image_base_url role: http://127.0.0.1:<port>/img (no trailing slash). */
	public final String imgBase;
	public final Map<Integer, User> users = new TreeMap<>();
	public final Map<Integer, Post> posts = new TreeMap<>();
	public final Map<Integer, Comment> comments = new TreeMap<>();
	public final Map<Integer, Message> messages = new TreeMap<>();
	public final Map<Integer, Notice> notices = new TreeMap<>();
	public final Map<Integer, Image> images = new TreeMap<>();
	public final Map<Integer, Plant> plants = new TreeMap<>();
	public final List<Like> likes = new ArrayList<>();
	public final List<Follow> follows = new ArrayList<>();
	/** Forum groups in display order. */
	public final List<Group> groups = new ArrayList<>();
	public final List<Shop> shops = new ArrayList<>();
	/** The forum home's ad rows. */
	public final List<Ad> homeAds = new ArrayList<>();
	/** Pictures of the day: {postId, title, image:{url, width, height}}. */
	public final List<JSONObject> pictures = new ArrayList<>();
	public final List<Log> shareLogs = new ArrayList<>(), adClicks = new ArrayList<>();
	public final List<Log> plantInfos = new ArrayList<>(), plantVisits = new ArrayList<>();
	/** The plant ids the app's item sync (wiki_set_item_info_temp) has handed in, in order. */
	public final List<Log> itemInfoSets = new ArrayList<>();
	/** The opening ad {imgUrl, adType, adValue}; null = no opening ad. */
	public JSONObject openAd;
	/** The in-page ad of article, plant and forum pages ({ifShowAd, adType, adPosition, ...}); null = none. */
	public JSONObject inPageAd;
	/** The newest app version (digits and dots), sent with all_get_badge_info. */
	public String appVersion = "1.0.0";

	private final Set<String> seedImages = new HashSet<>();
	private final Api api = new Api(this);
	private byte[] placeholder;
	private HttpServer http;
	private ExecutorService pool;

	private BackendServer(int port) {
		this.port = port;
		this.imgBase = "http://127.0.0.1:" + port + "/img";
	}

	public static BackendServer start(int port) {
		BackendServer s = new BackendServer(port);
		try {
			s.load();
			s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (JSONException e) {
			throw new IllegalStateException("stubs/backend/data.json: " + e.getMessage(), e);
		}
		s.pool = Executors.newCachedThreadPool();
		s.http.setExecutor(s.pool);
		s.http.createContext("/", s::serve);
		s.http.start();
		return s;
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args) {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		start(port);
		System.out.println("Backend stand-in on http://127.0.0.1:" + port + "/api/");
	}

	// ---- starting data ----

	private void load() throws IOException, JSONException {
		String text = new String(resource("data.json"), StandardCharsets.UTF_8);
		Matcher m = Pattern.compile("\\{img\\}/([^\"]+)").matcher(text);
		while (m.find()) seedImages.add(m.group(1));
		JSONObject d = new JSONObject(text.replace("{img}", imgBase).replace("{web}", "http://127.0.0.1:" + port));
		placeholder = resource("placeholder.png");
		appVersion = d.optString("appVersion", appVersion);
		openAd = d.optJSONObject("openAd");
		inPageAd = d.optJSONObject("inPageAd");
		for (JSONObject j : list(d, "plants")) {
			Plant p = new Plant();
			p.id = j.getInt("id");
			p.data = j;
			plants.put(p.id, p);
			seedImages.add(j.getString("icon"));
			seedImages.add(j.getString("cover"));
			for (String g : j.getString("gallery").split("[,|]")) seedImages.add(g);
		}
		for (JSONObject j : list(d, "groups")) {
			Group g = new Group();
			g.id = j.getInt("wk_id");
			g.name = j.getString("wk_name_cn");
			g.showLevel = j.getInt("wk_show_level");
			g.icon = j.optString("icon");
			g.function = j.optString("function");
			g.alert = j.optString("alert");
			g.askToAgree = j.optBoolean("askToAgree");
			g.defaultContent = j.optString("defaultContent");
			groups.add(g);
		}
		for (JSONObject j : list(d, "shops")) {
			Shop s = new Shop();
			s.id = j.getInt("id");
			s.lat = j.getDouble("lat");
			s.lng = j.getDouble("lng");
			s.type = j.getString("type");
			s.name = j.getString("name");
			s.icon = j.optString("icon");
			s.intro = j.optString("intro");
			s.address = j.optString("address");
			s.ownerId = j.optInt("ownerId");
			shops.add(s);
		}
		for (JSONObject j : list(d, "homeAds")) {
			Ad a = new Ad();
			a.id = j.getInt("id");
			a.type = j.getString("type");
			a.image = j.getString("image");
			a.text = j.optString("text");
			a.url = j.getString("url");
			homeAds.add(a);
		}
		pictures.addAll(list(d, "pictures"));
		for (JSONObject j : list(d, "users")) {
			User u = new User();
			u.id = j.getInt("id");
			u.nickname = j.getString("nickname");
			u.uid = j.getString("uid");
			u.icon = j.optString("icon");
			u.desc = j.optString("desc");
			u.location = j.optString("location");
			u.notifySet = j.optString("notifySet", u.notifySet);
			u.admin = j.optBoolean("admin");
			u.score = j.optInt("score");
			u.accountType = j.optInt("accountType");
			u.bizEndTime = j.optString("bizEndTime");
			u.password = UUID.randomUUID().toString().replace("-", "");
			if (j.has("lat")) {
				u.lat = j.getDouble("lat");
				u.lng = j.getDouble("lng");
			}
			u.created = now();
			users.put(u.id, u);
		}
		for (JSONObject j : list(d, "posts")) {
			Post p = new Post();
			p.id = j.getInt("id");
			p.groupId = j.getInt("groupId");
			p.authorId = j.getInt("authorId");
			p.title = j.getString("title");
			p.time = p.updated = parseTime(j.getString("time"));
			p.articleType = j.optInt("articleType");
			p.top = j.optBoolean("top");
			p.plus = j.optBoolean("plus");
			p.topSign = j.optString("topSign", null);
			for (Object s : iter(j.optJSONArray("topInfo"))) p.topInfo.add((String) s);
			for (Object c : iter(j.optJSONArray("content"))) p.content.add((JSONObject) c);
			p.visits.put(p.authorId, p.time);
			posts.put(p.id, p);
		}
	}

	private static List<JSONObject> list(JSONObject d, String key) {
		return iter(d.optJSONArray(key)).stream().map(o -> (JSONObject) o).collect(Collectors.toList());
	}

	private static List<Object> iter(JSONArray a) {
		List<Object> out = new ArrayList<>();
		for (int i = 0; a != null && i < a.length(); i++) out.add(a.opt(i));
		return out;
	}

	/** stubs/backend/<name> from the working directory, else from the class path next to this class. */
	private static byte[] resource(String name) throws IOException {
		Path f = Paths.get("stubs", "backend", name);
		if (Files.exists(f)) return Files.readAllBytes(f);
		InputStream in = BackendServer.class.getResourceAsStream(name);
		if (in == null) in = BackendServer.class.getResourceAsStream("/" + name);
		if (in == null) throw new FileNotFoundException(f.toString());
		try (InputStream s = in) {
			return s.readAllBytes();
		}
	}

	// ---- HTTP ----

	private void serve(HttpExchange ex) throws IOException {
		try {
			Req r = Req.parse(ex);
			if (r.path.startsWith("/api/")) {
				JSONObject reply;
				synchronized (this) {
					reply = api.call(r.path.substring(5), r);
				}
				send(ex, reply == null ? 404 : 200, "application/json; charset=utf-8", (reply == null
						? Api.error("没有这个接口") : reply).toString().getBytes(StandardCharsets.UTF_8));
			} else if (r.path.startsWith("/img/")) {
				String path = r.path.substring(5);
				Image img;
				synchronized (this) {
					img = images.values().stream().filter(i -> i.path.equals(path)).findFirst().orElse(null);
				}
				if (img != null) send(ex, 200, img.contentType, img.bytes);
				else if (seedImages.contains(path) || path.startsWith("avatar/")) send(ex, 200, "image/png", placeholder);
				else send(ex, 404, "text/plain; charset=utf-8", "no such image".getBytes(StandardCharsets.UTF_8));
			} else {
				String page;
				synchronized (this) {
					page = Web.page(this, r);
				}
				send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
	}

	// ---- look-ups and plain actions (also for tests) ----

	public static long now() {
		return System.currentTimeMillis() / 1000;
	}

	/** "yyyy-MM-dd HH:mm:ss" in the local time zone. */
	public static String fmt(long seconds) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(seconds * 1000));
	}

	static long parseTime(String s) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s).getTime() / 1000;
		} catch (ParseException e) {
			throw new IllegalArgumentException(s, e);
		}
	}

	/** A full image URL for a stored path; a value already starting with http is kept. */
	public String url(String path) {
		return path == null || path.isEmpty() || path.startsWith("http") ? path : imgBase + "/" + path;
	}

	private static <T> int next(Map<Integer, T> map) {
		return map.isEmpty() ? 1 : ((TreeMap<Integer, T>) map).lastKey() + 1;
	}

	public User user(int id) {
		return users.get(id);
	}

	public User user(String nickname) {
		return users.values().stream().filter(u -> u.nickname.equals(nickname)).findFirst().orElse(null);
	}

	public User userByUid(String uid) {
		return users.values().stream().filter(u -> u.uid.equals(uid)).findFirst().orElse(null);
	}

	public User userByPhone(String phone) {
		return users.values().stream().filter(u -> !u.phone.isEmpty() && u.phone.equals(phone)).findFirst().orElse(null);
	}

	/** A new user with a generated uid (its login identity: userID = id, userUID = uid). */
	public User addUser(String nickname) {
		return newUser(nickname, null);
	}

	User newUser(String nickname, String uid) {
		User u = new User();
		u.id = next(users);
		u.uid = uid == null ? "local-" + UUID.randomUUID().toString().substring(0, 8) : uid;
		u.nickname = nickname == null || nickname.trim().isEmpty() ? "肉友" + u.id : nickname.trim();
		u.password = UUID.randomUUID().toString().replace("-", "");
		u.created = now();
		users.put(u.id, u);
		return u;
	}

	public Group group(int id) {
		return groups.stream().filter(g -> g.id == id).findFirst().orElse(null);
	}

	/** The newest post with this title, or null. */
	public Post post(String title) {
		return posts.values().stream().filter(p -> p.title.equals(title)).reduce((a, b) -> b).orElse(null);
	}

	/** A published post holding one paragraph. */
	public Post addPost(User author, int groupId, String title, String text) {
		Post p = newPost(author, groupId, title);
		p.content.add(Api.o("type", "paragraph", "content", text));
		return p;
	}

	Post newPost(User author, int groupId, String title) {
		Post p = new Post();
		p.id = next(posts);
		p.authorId = author.id;
		p.groupId = groupId;
		p.title = title;
		p.time = p.updated = now();
		p.visits.put(author.id, p.time);
		posts.put(p.id, p);
		return p;
	}

	/** A comment on the post, to its author. */
	public Comment addComment(User from, Post post, String text) {
		return comment(from, post, post.authorId, 0, text, List.of());
	}

	/** Stores a comment and the notices it makes (a comment on your post, a reply to your comment). */
	Comment comment(User from, Post post, int toId, int onCommentId, String text, List<Image> imgs) {
		Comment c = new Comment();
		c.id = next(comments);
		c.postId = post.id;
		c.fromId = from.id;
		c.toId = toId;
		c.onCommentId = onCommentId;
		c.text = text;
		c.images.addAll(imgs);
		c.time = now();
		c.read = toId == from.id;
		comments.put(c.id, c);
		Comment on = comments.get(onCommentId);
		if (on != null && on.fromId != from.id) {
			notify(on.fromId, from.nickname + " 回复了你的评论：" + text, "article", post.id);
		}
		if (post.authorId != from.id && (on == null || on.fromId != post.authorId)) {
			notify(post.authorId, from.nickname + " 评论了你的帖子《" + post.title + "》", "article", post.id);
		}
		return c;
	}

	public Message addMessage(User from, User to, String text) {
		return message(from == null ? 0 : from.id, to.id, text, List.of());
	}

	Message message(int fromId, int toId, String text, List<Image> imgs) {
		Message m = new Message();
		m.id = next(messages);
		m.fromId = fromId;
		m.toId = toId;
		m.text = text;
		m.images.addAll(imgs);
		m.time = now();
		messages.put(m.id, m);
		return m;
	}

	/** from starts following to (a new fan: a notice for to). */
	public Follow follow(User from, User to) {
		Follow f = new Follow();
		f.fromId = from.id;
		f.toId = to.id;
		f.time = now();
		follows.add(f);
		notify(to.id, from.nickname + " 关注了你", "user", from.id);
		return f;
	}

	public boolean follows(int fromId, int toId) {
		return follows.stream().anyMatch(f -> f.fromId == fromId && f.toId == toId);
	}

	/** A notice for one user (userId 0 = everyone); type user|article|web, value a user id, article id or URL. */
	public Notice notify(int userId, String info, String type, Object value) {
		Notice n = new Notice();
		n.id = next(notices);
		n.userId = userId;
		n.info = info;
		n.type = type;
		n.value = String.valueOf(value);
		n.time = now();
		notices.put(n.id, n);
		return n;
	}

	public List<Notice> noticesOf(User u) {
		return notices.values().stream().filter(n -> n.userId == 0 || (u != null && n.userId == u.id))
				.collect(Collectors.toList());
	}

	Image store(int ownerId, Req.Upload up, int itemId) {
		Image img = new Image();
		img.id = next(images);
		img.ownerId = ownerId;
		img.itemId = itemId;
		img.bytes = up.bytes;
		byte[] b = up.bytes;
		img.contentType = b.length > 1 && (b[0] & 0xff) == 0x89 ? "image/png" : b.length > 1 && b[0] == 'G' ? "image/gif" : "image/jpeg";
		img.path = "upload/" + img.id + "." + img.contentType.substring(6).replace("jpeg", "jpg");
		int[] size = Req.imageSize(b);
		img.width = size[0];
		img.height = size[1];
		img.time = now();
		images.put(img.id, img);
		return img;
	}

	public List<Like> likesOf(int category, int itemId) {
		return likes.stream().filter(l -> l.category == category && l.itemId == itemId).collect(Collectors.toList());
	}

	public boolean liked(User u, int category, int itemId) {
		return u != null && likes.stream().anyMatch(l -> l.userId == u.id && l.category == category && l.itemId == itemId);
	}

	/** The post's comments that are not deleted, oldest first. */
	public List<Comment> commentsOf(Post p) {
		return comments.values().stream().filter(c -> c.postId == p.id && !c.deleted).collect(Collectors.toList());
	}

	public int votes(Post p, int type) {
		return (int) p.votes.values().stream().filter(v -> v == type).count();
	}

	/** viewer -> that user: 0 none, 1 I follow, 2 follows me, 3 mutual. */
	public int relation(User viewer, User that) {
		if (viewer == null || that == null || viewer.id == that.id) return 0;
		return (follows(viewer.id, that.id) ? 1 : 0) + (follows(that.id, viewer.id) ? 2 : 0);
	}

	/** Score from stored activity since a time (0 = all time, plus the user's base score). */
	public int score(User u, long since) {
		int s = since == 0 ? u.score : 0;
		for (Post p : posts.values()) {
			if (p.authorId != u.id || !p.visible()) continue;
			if (p.time >= since) s += 10;
			s += 5 * likesOf(ARTICLE, p.id).stream().filter(l -> l.time >= since).count();
			if (p.time >= since) s += 3 * votes(p, 1);
		}
		s += 2 * comments.values().stream().filter(c -> c.fromId == u.id && !c.deleted && c.time >= since).count();
		s += 2 * follows.stream().filter(f -> f.toId == u.id && f.time >= since).count();
		return s;
	}

	public int level(User u) {
		int s = score(u, 0);
		return s <= 0 ? 0 : Math.min(10, 1 + s / 100);
	}

	/** How much a post is talked about: likes, comments and good votes. */
	public int heat(Post p) {
		return 3 * likesOf(ARTICLE, p.id).size() + 2 * commentsOf(p).size() + 2 * votes(p, 1);
	}

	public int unreadComments(User u) {
		return (int) comments.values().stream().filter(c -> c.toId == u.id && !c.read && !c.deleted).count();
	}

	public int unreadMessages(User u) {
		return (int) messages.values().stream().filter(m -> m.toId == u.id && !m.read && !m.deletedByTo).count();
	}

	public int newFans(User u) {
		return (int) follows.stream().filter(f -> f.toId == u.id && !f.seen).count();
	}

	public int unreadNotices(User u) {
		return (int) noticesOf(u).stream().filter(n -> !n.readBy.contains(u.id)).count();
	}
}

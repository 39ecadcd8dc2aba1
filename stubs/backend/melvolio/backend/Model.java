// Stand-in backend for the app's server: the records it keeps in memory (users, posts, comments,
// messages, likes, ...). Plain public fields, so tests can read and seed them.
package melvolio.backend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public final class Model {
	private Model() {
	}

	public static class User {
		public int id;
		/** wk_type: the social platform id of the login (0 = phone user). */
		public int type, accountType, score;
		public String nickname = "", icon = "", desc = "", url = "", uid = "", password = "", phone = "";
		public String location = "", notifySet = "message,comment", loginType = "", webPassword = "", bizEndTime = "";
		public boolean admin;
		/** Last position sent with user_nearby (null until then). */
		public Double lat, lng;
		public long created;
		/** group id -> newest post id of that group when the user last opened it. */
		public final Map<Integer, Integer> groupSeen = new HashMap<>();

		public boolean hasToken(String token) {
			return ("," + notifySet + ",").contains("," + token + ",");
		}
	}

	public static class Post {
		public int id, groupId, authorId, articleType;
		public String title = "", flagImg = "", clickToGo = "", topSign;
		/** Epoch seconds: creation and last change of title or content. */
		public long time, updated;
		/** active: published (send_article posts wait for active_article). */
		public boolean active = true, deleted, top, plus;
		public final List<String> topInfo = new ArrayList<>();
		/** Content items exactly as article_data sends them ({type:"paragraph",content}, {type:"image",...}, ...). */
		public final List<JSONObject> content = new ArrayList<>();
		/** user id -> 1 (good) or 0 (bad). */
		public final Map<Integer, Integer> votes = new LinkedHashMap<>();
		/** user id -> epoch seconds of the last visit. */
		public final Map<Integer, Long> visits = new HashMap<>();

		public boolean visible() {
			return active && !deleted;
		}
	}

	public static class Comment {
		public int id, postId, fromId, toId, onCommentId;
		public String text = "";
		public final List<Image> images = new ArrayList<>();
		public long time;
		public boolean read, deleted;
	}

	public static class Message {
		/** fromId 0 = a guest (feedback to an administrator). */
		public int id, fromId, toId;
		public String text = "";
		public final List<Image> images = new ArrayList<>();
		public long time;
		public boolean read, deletedByFrom, deletedByTo;

		public boolean visibleTo(int userId) {
			return (fromId == userId && !deletedByFrom) || (toId == userId && !deletedByTo);
		}
	}

	/** category 14 = article, 10 = plant. */
	public static class Like {
		public int userId, category, itemId;
		public long time;
	}

	public static class Follow {
		public int fromId, toId;
		public long time;
		/** Seen by toId in its fan list. */
		public boolean seen;
	}

	public static class Notice {
		/** userId 0 = for everyone. */
		public int id, userId;
		public String info = "", type = "", value = "";
		public long time;
		public final Set<Integer> readBy = new HashSet<>();
	}

	public static class Image {
		/** itemId: the web-page item of update_img_from_webview, or the plant of wiki_add_more_img. */
		public int id, ownerId, itemId, width, height;
		public String path = "", contentType = "image/jpeg";
		public byte[] bytes;
		public long time;
	}

	public static class Plant {
		public int id;
		/** The plant record in the wiki_seed.json format (id, genus_id, name_cn, ..., icon, gallery, cover). */
		public JSONObject data;
		public int visits;
		public final List<Image> images = new ArrayList<>();
	}

	public static class Group {
		/** showLevel 2 = a header row, 1 = a group one can post in. */
		public int id, showLevel;
		public String name = "", icon = "", function = "", alert = "", defaultContent = "";
		public boolean askToAgree;
	}

	public static class Shop {
		public int id, ownerId;
		public double lat, lng;
		public String type = "", name = "", icon = "", intro = "", address = "";
	}

	/** A forum home ad row: type article|web|map, url = article id or address. */
	public static class Ad {
		public int id;
		public String type = "", image = "", text = "", url = "";
	}

	/** One logged event: a share (itemId = shareID, value = shareType), an ad click (itemId = adId),
	 * submitted plant info (itemId = plant id, value = the text) or a plant visit. */
	public static class Log {
		public int userId, itemId;
		public String value = "";
		public long time;
	}
}

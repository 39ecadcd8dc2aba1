// Stand-in backend for the app's server: the JSON shapes the app reads (users, article rows,
// articles, comments, messages, plants), built from the stored records.
package melvolio.backend;

import static melvolio.backend.Api.o;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import melvolio.backend.Model.Comment;
import melvolio.backend.Model.Group;
import melvolio.backend.Model.Image;
import melvolio.backend.Model.Message;
import melvolio.backend.Model.Plant;
import melvolio.backend.Model.Post;
import melvolio.backend.Model.User;

final class Views {
	private final BackendServer s;

	Views(BackendServer s) {
		this.s = s;
	}

	/** The user of a login reply: {userid, userpassword, userDetails}. */
	JSONObject login(User u) {
		return o("userid", u.id, "userpassword", u.password, "userDetails", o("wk_notify_set", u.notifySet,
				"wk_nickname", u.nickname, "wk_type", u.type, "wk_icon", u.icon, "wk_uid", u.uid));
	}

	/** user_info's account, seen by viewer. */
	JSONObject account(User u, User viewer) {
		return o("id", u.id, "name", u.nickname, "icon", u.icon, "desc", u.desc, "url", u.url, "score", s.score(u, 0),
				"level", s.level(u), "heFanCount", s.follows.stream().filter(f -> f.fromId == u.id).count(),
				"fanHeCount", s.follows.stream().filter(f -> f.toId == u.id).count(), "relation", s.relation(viewer, u),
				"location", u.location, "notifySet", u.notifySet, "accountType", u.accountType,
				"accountBizEndTime", u.bizEndTime);
	}

	/** An article's author: {id, nickname, icon, url, desc, type, level, location, notifySet}. */
	JSONObject author(User u) {
		return o("id", u.id, "nickname", u.nickname, "icon", u.icon, "url", u.url, "desc", u.desc, "type", u.accountType,
				"level", s.level(u), "location", u.location, "notifySet", u.notifySet);
	}

	/** A ranking user: {id, nickname, icon, level, location, notifySet}. */
	JSONObject rankUser(User u) {
		return o("id", u.id, "nickname", u.nickname, "icon", u.icon, "level", s.level(u), "location", u.location,
				"notifySet", u.notifySet);
	}

	/** A fan-list / nearby userDetail. */
	JSONObject userDetail(User u) {
		return o("wk_user_id", u.id, "wk_nickname", u.nickname, "wk_icon", u.icon, "wk_location", u.location,
				"wk_notify_set", u.notifySet);
	}

	JSONArray imgs(List<Image> list) {
		JSONArray a = new JSONArray();
		for (Image i : list) a.put(o("icon", s.url(i.path), "real", s.url(i.path)));
		return a;
	}

	/** Up to three cover images [{url}] from the post's image items. */
	JSONArray covers(Post p) {
		JSONArray a = new JSONArray();
		for (JSONObject item : p.content) {
			if ("image".equals(item.optString("type")) && a.length() < 3) a.put(o("url", item.optString("url")));
		}
		return a;
	}

	JSONObject basic(Post p) {
		return o("wk_id", p.id, "wk_plus", p.plus ? 1 : 0, "wk_avalible_time", BackendServer.fmt(p.time),
				"wk_name_cn", p.title, "wk_vote_good_count", s.votes(p, 1), "wk_vote_bad_count", s.votes(p, 0),
				"wk_like_count", s.likesOf(BackendServer.ARTICLE, p.id).size(), "wk_article_type", p.articleType,
				"wk_flag_img", p.flagImg, "wk_click_to_go", p.clickToGo);
	}

	/** A forum_main row {type:"article", data:{basic, author, image, i_visit_status, belong, hot, comment}}. */
	JSONObject row(Post p, User viewer) {
		User a = s.user(p.authorId);
		Group g = s.group(p.groupId);
		Integer status = null;
		if (viewer != null) {
			Long seen = p.visits.get(viewer.id);
			status = seen == null ? 1 : seen < p.updated ? 3 : 2;
		}
		return o("type", "article", "data", o("basic", basic(p), "author", o("nickname", a == null ? "" : a.nickname),
				"image", covers(p), "i_visit_status", status, "belong", g == null ? "" : g.name, "hot",
				s.heat(p) >= 20 ? 1 : 0, "comment", s.commentsOf(p).size()));
	}

	/** A comment as article_data sends it, plus the article name and wk_click_to_go of the comment list. */
	JSONObject comment(Comment c) throws JSONException {
		User from = s.user(c.fromId);
		Post p = s.posts.get(c.postId);
		JSONObject j = o("wk_id", c.id, "wk_from_id", c.fromId, "wk_to_id", c.toId, "wk_on_comment_id", c.onCommentId,
				"wk_article_id", c.postId, "wk_c_time", c.time, "wk_comment", c.text, "wk_from_id_icon", from.icon,
				"wk_from_id_name", from.nickname, "wk_from_id_level", s.level(from), "wk_from_id_location", from.location,
				"wk_from_id_notify_set", from.notifySet, "wk_article_name", p.title, "wk_click_to_go", "article");
		if (!c.images.isEmpty()) j.put("wk_from_image_detail", imgs(c.images));
		Comment on = s.comments.get(c.onCommentId);
		if (on != null) {
			User onUser = s.user(on.fromId);
			j.put("wk_on_command_user_id", on.fromId);
			j.put("wk_on_command_user_name", onUser.nickname);
			j.put("wk_on_command_command", on.deleted ? "该评论已删除" : on.text);
			if (!on.images.isEmpty() && !on.deleted) j.put("wk_on_command_image_detail", imgs(on.images));
		}
		return j;
	}

	JSONObject message(Message m) throws JSONException {
		JSONObject j = o("wk_id", m.id, "wk_from_id", m.fromId, "wk_to_id", m.toId, "wk_c_time", m.time,
				"wk_message", m.text);
		if (!m.images.isEmpty()) j.put("wk_image_detail", imgs(m.images));
		return j;
	}

	/** The whole article of article_data, seen by viewer. */
	JSONObject article(Post p, User viewer) throws JSONException {
		User a = s.user(p.authorId);
		List<Comment> cs = s.commentsOf(p);
		JSONArray first = new JSONArray();
		for (Comment c : cs.subList(0, Math.min(10, cs.size()))) first.put(comment(c));
		JSONObject j = o("id", p.id, "genusId", p.groupId, "inPageAdInfo", Api.ad(s.inPageAd),
				"i_like", s.liked(viewer, BackendServer.ARTICLE, p.id) ? 1 : 0, "title", p.title,
				"author", a == null ? new JSONObject() : author(a), "groupInfo", o("wk_id", p.groupId),
				"time", BackendServer.fmt(p.time), "ifImAdmin", viewer != null && viewer.admin ? "yes" : "no",
				"ifTop", p.top ? "yes" : "no", "ifPlus", p.plus ? "yes" : "no", "content", new JSONArray(p.content),
				"vote_good_count", s.votes(p, 1), "vote_bad_count", s.votes(p, 0), "comment", o("comments", first),
				"topSign", p.topSign);
		if (!p.topInfo.isEmpty()) j.put("topInfo", new JSONArray(p.topInfo));
		return j;
	}

	/** wiki_fetch_updated_data item: the plant record with its like count. */
	JSONObject plant(Plant p) throws JSONException {
		return new JSONObject(p.data.toString()).put("wk_like_count", s.likesOf(BackendServer.PLANT, p.id).size());
	}

	/** wiki_visit_plant plant: the record plus the small/large image variants (same paths here). */
	JSONObject plantPage(Plant p) throws JSONException {
		JSONObject j = plant(p);
		j.put("icon_small", j.getString("icon"));
		j.put("cover_small", j.getString("cover"));
		j.put("cover_large", j.getString("cover"));
		j.put("gallery_small", j.getString("gallery"));
		j.put("gallery_large", j.getString("gallery"));
		return j;
	}
}

// Stand-in backend for the app's server: its web pages. /web/login is the login page the app's web
// view drives through android.jsCall; /web/register_phone registers a new phone user; every other
// page of the web app (/web/..., /site/..., /shop/...) is a tiny page naming itself.
package melvolio.backend;

import java.util.UUID;

import org.json.JSONObject;

import melvolio.backend.Model.User;

final class Web {
	private Web() {
	}

	static String page(BackendServer s, Req r) {
		if (r.path.equals("/web/login")) return login(r.str("extraValue"));
		if (r.path.equals("/web/register_phone")) return register(s, r);
		String name = r.path.replaceAll("^/+|/+$", "");
		String extra = r.str("extraValue");
		return html(name.isEmpty() ? "home" : name, extra.isEmpty() ? "" : "<p>" + esc(extra) + "</p>");
	}

	private static String login(String toDoAfterLogin) {
		return html("登录", "<script>\n"
				+ "function login(t){android.jsCall(JSON.stringify({task:\"loginAction\",type:t,toDoAfterLogin:"
				+ JSONObject.quote(toDoAfterLogin) + ",ifSync:document.getElementById(\"sync\").checked?\"yes\":\"no\"}));}\n"
				+ "function showNewUserFillFormForPhoneNumber(p){document.getElementById(\"phone\").value=p;"
				+ "document.getElementById(\"reg\").style.display=\"block\";}\n</script>\n"
				+ "<button id=\"Weibo\" onclick=\"login('Weibo')\">微博登录</button>\n"
				+ "<button id=\"QQ\" onclick=\"login('QQ')\">QQ登录</button>\n"
				+ "<button id=\"Phone\" onclick=\"login('Phone')\">手机号登录</button>\n"
				+ "<p><label><input type=\"checkbox\" id=\"sync\">同步我的动态到社交网络</label></p>\n"
				+ "<form id=\"reg\" method=\"post\" action=\"register_phone\" style=\"display:none\">新用户请填写昵称：\n"
				+ "<input id=\"phone\" name=\"phoneNumber\" readonly><input name=\"nickname\" placeholder=\"昵称\">"
				+ "<button type=\"submit\">注册</button></form>");
	}

	/** Creates the phone user, then hands the phone number back to the app (registSuccess). */
	private static String register(BackendServer s, Req r) {
		String phone = r.str("phoneNumber").trim(), nickname = r.str("nickname").trim();
		String error = phone.isEmpty() ? "手机号不能为空" : nickname.isEmpty() ? "昵称不能为空"
				: s.userByPhone(phone) != null ? "这个手机号已经注册过了" : s.user(nickname) != null ? "这个昵称已经有人用了" : null;
		if (error != null) return html("注册失败", "<p>" + esc(error) + "</p><p><a href=\"login\">返回</a></p>");
		User u = s.newUser(nickname, "phone-" + UUID.randomUUID().toString().substring(0, 8));
		u.phone = phone;
		return html("注册成功", "<script>android.jsCall(JSON.stringify({task:\"registSuccess\",phoneNumber:"
				+ JSONObject.quote(phone) + "}));</script>");
	}

	private static String html(String title, String body) {
		return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
				+ "<title>" + esc(title) + "</title></head>\n<body><h1>" + esc(title) + "</h1>\n" + body + "\n</body></html>\n";
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}

// Stand-in backend for the app's server: one request with its form fields (query string,
// form-urlencoded or multipart/form-data body, UTF-8) and uploaded files.
package melvolio.backend;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;

import melvolio.backend.Model.User;

final class Req {
	/** A refused request: the Chinese text is shown by the app. */
	static final class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;

		Fail(String message) {
			super(message);
		}
	}

	static final class Upload {
		final String filename, contentType;
		final byte[] bytes;

		Upload(String filename, String contentType, byte[] bytes) {
			this.filename = filename;
			this.contentType = contentType;
			this.bytes = bytes;
		}
	}

	final String path;
	final Map<String, String> fields = new HashMap<>();
	final Map<String, Upload> files = new HashMap<>();
	/** The current user (userID with the matching userUID), or null. */
	User me;

	Req(String path) {
		this.path = path;
	}

	static Req parse(HttpExchange ex) throws IOException {
		Req r = new Req(ex.getRequestURI().getPath());
		r.form(ex.getRequestURI().getRawQuery());
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
		if (type != null && type.toLowerCase().startsWith("multipart/form-data") && m.find()) {
			r.multipart(body, m.group(1));
		} else if (body.length > 0) {
			r.form(new String(body, StandardCharsets.UTF_8));
		}
		return r;
	}

	private void form(String s) {
		if (s == null || s.isEmpty()) return;
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
			fields.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	private void multipart(byte[] b, String boundary) {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(b, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 >= b.length || (b[start] == '-' && b[start + 1] == '-')) break;
			start += 2;
			int next = indexOf(b, delim, start), head = indexOf(b, blank, start);
			if (next < 0 || head < 0 || head > next) break;
			String headers = new String(b, start, head - start, StandardCharsets.UTF_8);
			byte[] content = Arrays.copyOfRange(b, head + 4, Math.max(head + 4, next - 2));
			String name = attr(headers, "name"), filename = attr(headers, "filename");
			if (name != null && filename == null) {
				fields.put(name, new String(content, StandardCharsets.UTF_8));
			} else if (name != null && content.length > 0) {
				Matcher t = Pattern.compile("(?i)content-type:\\s*([^\\r\\n;]+)").matcher(headers);
				files.put(name, new Upload(filename, t.find() ? t.group(1).trim() : "", content));
			}
			pos = next;
		}
	}

	private static String attr(String headers, String key) {
		Matcher m = Pattern.compile("[;\\s]" + key + "=\"([^\"]*)\"").matcher(headers);
		return m.find() ? m.group(1) : null;
	}

	private static int indexOf(byte[] b, byte[] what, int from) {
		outer: for (int i = from; i <= b.length - what.length; i++) {
			for (int j = 0; j < what.length; j++) {
				if (b[i + j] != what[j]) continue outer;
			}
			return i;
		}
		return -1;
	}

	/** A text field, "" when missing. */
	String str(String key) {
		String v = fields.get(key);
		return v == null ? "" : v;
	}

	/** An integer field; a missing or bad number is refused. */
	int num(String key) {
		try {
			return Integer.parseInt(str(key).trim());
		} catch (NumberFormatException e) {
			throw new Fail("参数错误：" + key);
		}
	}

	int num(String key, int dflt) {
		return str(key).trim().isEmpty() ? dflt : num(key);
	}

	double dbl(String key) {
		try {
			return Double.parseDouble(str(key).trim());
		} catch (NumberFormatException e) {
			throw new Fail("参数错误：" + key);
		}
	}

	/** The current user, or a refusal when not logged in. */
	User login() {
		if (me == null) throw new Fail("请先登录");
		return me;
	}

	static void need(boolean ok, String error) {
		if (!ok) throw new Fail(error);
	}

	/** {width, height} read from a PNG, GIF or JPEG header; {0, 0} when unknown. */
	static int[] imageSize(byte[] b) {
		if (b.length > 24 && (b[0] & 0xff) == 0x89 && b[1] == 'P') return new int[] { be(b, 16, 4), be(b, 20, 4) };
		if (b.length > 10 && b[0] == 'G' && b[1] == 'I') {
			return new int[] { (b[6] & 0xff) | (b[7] & 0xff) << 8, (b[8] & 0xff) | (b[9] & 0xff) << 8 };
		}
		if (b.length > 4 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) {
			int i = 2;
			while (i + 9 < b.length) {
				int marker = b[i + 1] & 0xff;
				if ((b[i] & 0xff) != 0xff || marker == 0xff) {
					i++;
				} else if (marker >= 0xc0 && marker <= 0xcf && marker != 0xc4 && marker != 0xc8 && marker != 0xcc) {
					return new int[] { be(b, i + 7, 2), be(b, i + 5, 2) };
				} else if (marker == 0x01 || (marker >= 0xd0 && marker <= 0xd8)) {
					i += 2;
				} else {
					i += 2 + be(b, i + 2, 2);
				}
			}
		}
		return new int[] { 0, 0 };
	}

	private static int be(byte[] b, int at, int n) {
		int v = 0;
		for (int i = 0; i < n; i++) v = v << 8 | (b[at + i] & 0xff);
		return v;
	}
}

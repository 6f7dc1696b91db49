/*
 * Working replacement of the app's backend (the Getpacdata API, its images and the image-upload
 * host up.tietuku.com), which can't be had. JDK only: `java stubs/server/backend/Backend.java`
 * serves it on 127.0.0.1:80; the tests start it in their own JVM. Its state (users, collections,
 * likes, seen marks, comments, share counts, uploaded images) lives in memory, seeded from
 * stubs/seed.txt; every answer is computed from that state, unless a test has set a call to fail with
 * reply(). ../shared/backend-api.md lists the calls.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

/**
 * api, reply, replying and nextReply all lock this object, so a reply() set by a test does not
 * interleave with an API call's reads and writes.
 */
public class Backend {
	static final int PAGE = 4;
	/**
	 * Base of every generated picture link; handle draws any /img/ path with png.
	 */
	static final String IMG = "http://api.comics.example/img/";

	/**
	 * One seeded comic; likes holds account names, so liking twice counts once.
	 */
	static class Comic {
		String id, title, authorId, date;
		int height, pages;
		final Set<String> likes = new HashSet<>();
		int shares;
		final List<String[]> comments = new ArrayList<>(); // newest first: account, date, text
	}

	/**
	 * An account made on first use by user(); pwd stays null for accounts known only through
	 * sign-in or collections, and register treats those as free.
	 */
	static class User {
		String pwd, nickname, avatar;
		final List<String> collected = new ArrayList<>(); // newest first
		final Set<String> seen = new HashSet<>();
	}

	/**
	 * Insertion order follows the seed file, and authorlist pages authors in that order.
	 */
	final Map<String, Comic> comics = new LinkedHashMap<>();
	final Map<String, String[]> authors = new LinkedHashMap<>(); // id -> name, introduction, created
	final Map<String, User> users = new HashMap<>();
	final Map<String, byte[]> uploads = new HashMap<>();
	/**
	 * Raw tab-split seed lines, so index 0 holds the tag and the values start at 1.
	 */
	String[] returnip, version;
	final Map<String, Object[]> replies = new HashMap<>(); // call or host -> times left, status, body
	private HttpServer server;

	/**
	 * Reads the seed from a path relative to the working directory, so it must run from the folder
	 * that holds stubs, then listens on loopback port 80.
	 */
	public static Backend start() throws IOException {
		Backend backend = new Backend();
		backend.seed(Paths.get("stubs", "seed.txt").toString());
		backend.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		backend.server.createContext("/", backend::handle);
		backend.server.start();
		return backend;
	}

	public void stop() {
		server.stop(0);
	}

	/** makes a call (or the upload host) answer the next `times` times with this status and body, as a failing server would */
	public synchronized void reply(String call, int times, int status, String body) {
		// A later reply for the same key replaces the earlier one, count included.
		replies.put(call, new Object[] { times, status, body.getBytes(StandardCharsets.UTF_8) });
	}

	/** how many of those answers are still to come */
	public synchronized int replying(String call) {
		Object[] reply = replies.get(call);
		return reply == null ? 0 : (Integer) reply[0];
	}

	/**
	 * Takes one answer off the count, e.g. with times 1 the first request gets it and leaves 0, so
	 * the next gets null and a computed answer; the entry stays at 0.
	 */
	synchronized Object[] nextReply(String call) {
		Object[] reply = replies.get(call);
		if (reply == null || (Integer) reply[0] == 0)
			return null;
		reply[0] = (Integer) reply[0] - 1;
		return reply;
	}

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("backend replacement on http://127.0.0.1:80/");
	}

	/**
	 * Each line is tab-separated with its tag first; empty lines, lines starting with # and
	 * unknown tags are skipped. A comment or like line must come after its comic line, since
	 * comics.get would give null.
	 */
	void seed(String file) throws IOException {
		for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			String[] f = line.split("\t");
			switch (f[0]) {
			case "returnip":
				returnip = f;
				break;
			case "version":
				version = f;
				break;
			case "user":
				user(f[1]).pwd = f[2];
				user(f[1]).nickname = f[3];
				user(f[1]).avatar = f[4];
				break;
			case "author":
				authors.put(f[1], new String[] { f[2], f[3], f[4] });
				break;
			case "comic":
				Comic c = new Comic();
				c.id = f[1];
				c.title = f[2];
				c.authorId = f[3];
				c.date = f[4];
				c.height = Integer.parseInt(f[5]);
				c.pages = Integer.parseInt(f[6]);
				comics.put(c.id, c);
				break;
			case "comment":
				comics.get(f[1]).comments.add(0, new String[] { f[2], f[3], f[4] });
				break;
			case "like":
				comics.get(f[1]).likes.add(f[2]);
				break;
			}
		}
	}

	/**
	 * Creates the account on first use, so any name passed here adds an entry; lookups that must
	 * not create one use users.get.
	 */
	User user(String name) {
		return users.computeIfAbsent(name, n -> new User());
	}

	// ---------------------------------------------------------------- HTTP

	void handle(HttpExchange ex) throws IOException {
		try {
			Map<String, String> p = params(ex);
			String path = ex.getRequestURI().getPath();
			// The reply key is the path's last segment, e.g. /Getpacdata/authorlist gives
			// authorlist, or for the root path the Host without its port, which lets reply() fail
			// the upload host.
			Object[] reply = nextReply(path.equals("/") ? host(ex) : path.substring(path.lastIndexOf('/') + 1));
			if (reply != null) {
				byte[] body = (byte[]) reply[2];
				ex.sendResponseHeaders((Integer) reply[1], body.length == 0 ? -1 : body.length);
				ex.getResponseBody().write(body);
			} else if (path.startsWith("/img/")) {
				send(ex, "image/png", png(path));
			} else if (path.startsWith("/u/") && uploads.containsKey(path)) {
				send(ex, "image/jpeg", uploads.get(path));
			} else if (path.equals("/") && "up.tietuku.com".equals(host(ex)) && p.containsKey("file")) {
				String link = "/u/" + (uploads.size() + 1) + ".jpg";
				uploads.put(link, p.get("file").getBytes(StandardCharsets.ISO_8859_1));
				json(ex, obj("linkurl", "http://up.tietuku.com" + link));
			} else if (path.startsWith("/Getpacdata/")) {
				String answer = api(path.substring("/Getpacdata/".length()), p);
				if (answer == null) {
					ex.sendResponseHeaders(404, -1);
				} else {
					json(ex, answer);
				}
			} else {
				ex.sendResponseHeaders(404, -1);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			ex.sendResponseHeaders(500, -1);
		} finally {
			ex.close();
		}
	}

	/**
	 * Drops a trailing port, e.g. host:8080 becomes host; a missing header gives an empty string.
	 */
	static String host(HttpExchange ex) {
		String host = ex.getRequestHeaders().getFirst("Host");
		return host == null ? "" : host.replaceAll(":\\d+$", "");
	}

	/** the query and the form (url-encoded or multipart) in one map; multipart values kept as ISO-8859-1 bytes */
	static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<>();
		// Query pairs go in first, so a form field with the same name overwrites them.
		decode(ex.getRequestURI().getRawQuery(), p);
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		if (type.startsWith("multipart/form-data")) {
			// The boundary is the value after boundary= up to any semicolon, quotes removed, with
			// -- prefixed as it appears in the body.
			String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
			for (String part : new String(body, StandardCharsets.ISO_8859_1).split(boundary)) {
				int head = part.indexOf("\r\n\r\n");
				int name = part.indexOf("name=\"");
				// Pieces with no header end, or no name before it, such as the preamble and the
				// closing --, are skipped.
				if (head < 0 || name < 0 || name > head)
					continue;
				String key = part.substring(name + 6, part.indexOf('"', name + 6));
				// The value ends two characters before the piece's end, dropping the CRLF before
				// the next boundary.
				String value = part.substring(head + 4, part.length() - 2);
				// The file stays one char per byte; other fields are turned back into UTF-8 text.
				p.put(key, key.equals("file") ? value
						: new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
		} else {
			decode(new String(body, StandardCharsets.UTF_8), p);
		}
		return p;
	}

	static void decode(String query, Map<String, String> p) {
		if (query == null)
			return;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			// Pairs without = or with an empty name are skipped.
			if (eq > 0)
				p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	static void json(HttpExchange ex, String json) throws IOException {
		send(ex, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** a small picture whose colour follows its path */
	static byte[] png(String path) throws IOException {
		// 64 by 48 pixels, the top 8 rows white and the rest one colour from the low 24 bits of
		// the path's hash, so a path always gives the same picture.
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		Color color = new Color(path.hashCode() & 0xffffff);
		for (int x = 0; x < 64; x++)
			for (int y = 0; y < 48; y++)
				image.setRGB(x, y, y < 8 ? Color.WHITE.getRGB() : color.getRGB());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	// ---------------------------------------------------------------- the API

	synchronized String api(String call, Map<String, String> p) {
		// The account comes from username, else name; the comic from manhua_id, then comic_id,
		// then id; user is looked up by name only, without being created.
		String name = p.getOrDefault("username", p.get("name"));
		Comic comic = comics.get(p.getOrDefault("manhua_id", p.getOrDefault("comic_id", p.get("id"))));
		User user = users.get(p.get("name"));
		switch (call) {
		case "returnip":
			return obj("returnIp1", returnip[1], "returnIp2", returnip[2]);
		case "version":
			return obj("tips", version[2], "version", "http://apk.download.example/version/" + version[1], "url", version[3]);
		case "gettup":
			return comicList(c -> true, name, page(p), false);
		case "search":
			String keyword = p.getOrDefault("keyword", "");
			// Matches a substring of the title or the author's name; an empty keyword matches
			// every comic.
			return comicList(c -> c.title.contains(keyword) || authors.get(c.authorId)[0].contains(keyword), name, page(p), false);
		case "authoropus":
			String author = p.getOrDefault("author_name", "");
			return comicList(c -> authors.get(c.authorId)[0].equals(author), name, 1, false);
		case "collectlist":
			List<String> collected = user(name).collected;
			// Collections sort by collect order and carry like, share and comment counts.
			return comicList(c -> collected.contains(c.id), name, page(p), true);
		case "getpic":
			return comicPage(comic, name);
		case "addhadsee":
			user(name).seen.add(p.get("hadsee"));
			return "{}";
		case "addcollect":
			// Collecting again leaves the list as it is; a new one goes to the front.
			if (!user(name).collected.contains(comic.id))
				user(name).collected.add(0, comic.id);
			return "{}";
		case "delcollect":
			user(name).collected.remove(comic.id);
			return "{}";
		case "zan":
			comic.likes.add(name);
			return "{}";
		case "addsharestatistics":
			comic.shares++;
			return "{}";
		case "commentlist":
			List<String> rows = new ArrayList<>();
			for (String[] c : page(comic.comments, page(p))) {
				// A commenter shows under the nickname when the account has one, else under the
				// account name.
				User u = users.get(c[0]);
				rows.add(obj("figureimg", avatar(c[0]), "username", u != null && u.nickname != null ? u.nickname : c[0],
						"comment_time", c[1], "comment_content", c[2]));
			}
			// An empty page still gives one placeholder row whose figureimg is the text null.
			if (rows.isEmpty())
				rows.add(obj("figureimg", "null"));
			return "[" + String.join(",", rows) + "]";
		case "addcomment":
			comic.comments.add(0, new String[] { name, java.time.LocalDateTime.now().withNano(0).toString().replace('T', ' '),
					p.get("content") });
			return obj("statue", "succeed");
		case "authorlist":
			List<String> list = new ArrayList<>();
			for (String id : page(new ArrayList<>(authors.keySet()), page(p))) {
				String[] a = authors.get(id);
				list.add(obj("author_id", id, "author_figureimg", IMG + "author" + id + ".png", "author_jietu",
						IMG + "author" + id + "_jietu.png", "author_name", a[0], "author_jianjie", a[1], "author_createtime", a[2]));
			}
			if (list.isEmpty())
				list.add(obj("author_id", "null"));
			return "[" + String.join(",", list) + "]";
		case "userverify":
			if (user != null && user.pwd != null && user.pwd.equals(p.get("pwd")))
				return obj("statue", "succeed", "nickname", user.nickname, "touxiang", avatar(p.get("name")));
			return obj("statue", "fail");
		case "register":
			// Only an account with a password exists, so one known only from adduser can still
			// register; its nickname starts as the account name.
			if (user != null && user.pwd != null)
				return obj("statue", "exist");
			user(p.get("name")).pwd = p.get("pwd");
			user(p.get("name")).nickname = p.get("name");
			return obj("statue", "succeed");
		case "resetpwd":
			if (user == null || user.pwd == null)
				return obj("statue", "fail");
			user.pwd = p.get("pwd");
			return obj("statue", "succeed");
		case "adduser":
			User signedIn = user(p.get("name"));
			boolean known = signedIn.nickname != null;
			signedIn.nickname = p.get("nickname");
			signedIn.avatar = p.get("figureurl");
			return obj("register_submit", known ? "updated" : "succeed");
		case "touxiangupdate":
			user(p.get("name")).nickname = p.get("nickname");
			user(p.get("name")).avatar = p.get("touxiang");
			return obj("statue", "succeed");
		}
		return null;
	}

	/**
	 * A missing or non-numeric page gives 1.
	 */
	static int page(Map<String, String> p) {
		try {
			return Integer.parseInt(p.getOrDefault("page", "1"));
		} catch (NumberFormatException e) {
			return 1;
		}
	}

	static <T> List<T> page(List<T> all, int page) {
		// Pages start at 1 and anything lower counts as 1; with 10 items page 3 gives the ninth
		// and tenth, page 4 none. The result is a view of the list passed in.
		int from = Math.max(page - 1, 0) * PAGE;
		return from >= all.size() ? new ArrayList<T>() : all.subList(from, Math.min(from + PAGE, all.size()));
	}

	String avatar(String name) {
		User u = users.get(name);
		return u != null && u.avatar != null && !u.avatar.isEmpty() ? u.avatar : IMG + "avatar_default.png";
	}

	/** comics matching, newest first (a collection: latest collected first), one page of them */
	String comicList(Predicate<Comic> which, String name, int page, boolean counts) {
		List<Comic> all = new ArrayList<>();
		for (Comic c : comics.values())
			if (which.test(c))
				all.add(c);
		if (counts)
			all.sort(Comparator.comparingInt(c -> user(name).collected.indexOf(c.id)));
		else
			all.sort(Comparator.comparing((Comic c) -> c.date).thenComparing(c -> Integer.parseInt(c.id)).reversed());
		List<String> rows = new ArrayList<>();
		for (Comic c : page(all, page)) {
			String row = obj("comic_id", c.id, "comic_height", "" + c.height, "create_time", c.date, "comic_thumb",
					IMG + "comic" + c.id + ".png", "author_name", authors.get(c.authorId)[0], "comic_title", c.title,
					"comic_hadsee", "" + (name != null && user(name).seen.contains(c.id)));
			if (counts)
				row = row.substring(0, row.length() - 1) + "," + obj("frequency_zan", count(c.likes.size()), "frequency_fenxiang",
						count(c.shares), "frequency_pinglun", count(c.comments.size())).substring(1);
			rows.add(row);
		}
		if (rows.isEmpty())
			rows.add(obj("comic_id", "null"));
		return "[" + String.join(",", rows) + "]";
	}

	String comicPage(Comic c, String name) {
		List<String> pages = new ArrayList<>();
		for (int k = 1; k <= c.pages; k++)
			pages.add(obj("image", IMG + "comic" + c.id + "_p" + k + ".png", "height", "" + (300 + 20 * k), "width", "320"));
		String[] a = authors.get(c.authorId);
		String liked = "" + c.likes.contains(name);
		// obj quotes every value, so comic_datail carries the page array as an escaped JSON
		// string, not a nested array.
		String json = obj("comic_datail", "[" + String.join(",", pages) + "]", "frequency_pinglun", count(c.comments.size()),
				"author_jietu", IMG + "author" + c.authorId + "_jietu.png", "frequency_fenxiang", count(c.shares),
				"frequency_zan", count(c.likes.size()), "hadzan", liked, "author_figureimg", IMG + "author" + c.authorId + ".png",
				"author_jianjie", a[1], "author_name", a[0], "share_title", c.title, "share_summary", a[0] + "的漫画《" + c.title + "》",
				"share_url", "http://www.comics.example/Comics/manhua?id=" + c.id, "share_imgurl", IMG + "share" + c.id + ".png");
		boolean collected = name != null && users.containsKey(name) && users.get(name).collected.contains(c.id);
		// comic_iscollected is spliced in as a bare boolean, unlike the other fields, which are
		// all strings.
		return json.substring(0, json.length() - 1) + ",\"comic_iscollected\":" + collected + "}";
	}

	/** a count as the old backend gave it: "null" when there is none */
	static String count(int n) {
		// Zero becomes the text null, e.g. a comic with no comments sends frequency_pinglun as
		// "null".
		return n == 0 ? "null" : "" + n;
	}

	/**
	 * Takes keys and values in turn and writes every value as a JSON string; String.valueOf in
	 * quote turns a null value into the text null.
	 */
	static String obj(String... kv) {
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < kv.length; i += 2) {
			if (i > 0)
				sb.append(',');
			sb.append(quote(kv[i])).append(':').append(quote(kv[i + 1]));
		}
		return sb.append('}').toString();
	}

	static String quote(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char ch : String.valueOf(s).toCharArray()) {
			if (ch == '"' || ch == '\\')
				sb.append('\\').append(ch);
			else if (ch < 0x20)
				sb.append(String.format("\\u%04x", (int) ch));
			else
				sb.append(ch);
		}
		return sb.append('"').toString();
	}
}

package ecare.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

/**
 * 一次请求：路径里的参数、查询参数、JSON 请求体或 multipart 表单。
 */
public class Req {

	/** multipart 的一段：文本字段或文件 */
	public static class Part {
		public String name;
		public String filename;
		public String contentType;
		public byte[] data;

		/** 带文件名，或内容类型不是文本的段算文件 */
		public boolean isFile() {
			return filename != null || (contentType != null && !contentType.toLowerCase().startsWith("text/"));
		}

		public String text() {
			return new String(data, StandardCharsets.UTF_8);
		}
	}

	public final String method;
	public final String path;
	/** 路由里 {} 位置上的路径段 */
	public final List<String> params = new ArrayList<String>();
	public final Map<String, String> query = new HashMap<String, String>();
	public final JSONObject body;
	public final List<Part> parts = new ArrayList<Part>();

	Req(HttpExchange ex, String path) throws IOException {
		this.method = ex.getRequestMethod();
		this.path = path;
		String q = ex.getRequestURI().getRawQuery();
		if (q != null) {
			parseForm(q, query);
		}
		byte[] raw = readAll(ex.getRequestBody());
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		JSONObject json = new JSONObject();
		if (type != null && type.toLowerCase().startsWith("multipart/")) {
			parseMultipart(raw, boundaryOf(type));
		} else if (raw.length > 0) {
			String text = new String(raw, StandardCharsets.UTF_8).trim();
			if (text.startsWith("{")) {
				try {
					json = new JSONObject(text);
				} catch (Exception e) {
					json = new JSONObject();
				}
			} else {
				// 表单格式 a=1&b=2
				Map<String, String> form = new HashMap<String, String>();
				parseForm(text, form);
				for (Map.Entry<String, String> e : form.entrySet()) {
					try {
						json.put(e.getKey(), e.getValue());
					} catch (Exception ignored) {
					}
				}
			}
		}
		this.body = json;
	}

	public String param(int i) {
		return params.get(i);
	}

	/** 请求体里的字段，没有或为 null 时得 def */
	public String str(String key, String def) {
		if (body.isNull(key)) {
			String q = query.get(key);
			return q != null ? q : def;
		}
		return body.opt(key).toString();
	}

	public String str(String key) {
		return str(key, null);
	}

	public int num(String key, int def) {
		String s = str(key, null);
		if (s == null || s.trim().length() == 0) {
			return def;
		}
		try {
			return (int) Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public double dbl(String key, double def) {
		String s = str(key, null);
		if (s == null || s.trim().length() == 0) {
			return def;
		}
		try {
			return Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** 所有名为 name 的文本段 */
	public List<String> texts(String name) {
		List<String> list = new ArrayList<String>();
		for (Part p : parts) {
			if (!p.isFile() && name.equals(p.name)) {
				list.add(p.text());
			}
		}
		return list;
	}

	public String text(String name) {
		List<String> list = texts(name);
		if (list.isEmpty()) {
			return query.get(name);
		}
		return list.get(0);
	}

	public List<Part> files() {
		List<Part> list = new ArrayList<Part>();
		for (Part p : parts) {
			if (p.isFile()) {
				list.add(p);
			}
		}
		return list;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	static void parseForm(String text, Map<String, String> into) {
		for (String pair : text.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			try {
				k = URLDecoder.decode(k, "UTF-8");
				v = URLDecoder.decode(v, "UTF-8");
			} catch (Exception e) {
				// 保留原文
			}
			into.put(k, v);
		}
	}

	private static String boundaryOf(String type) {
		for (String p : type.split(";")) {
			p = p.trim();
			if (p.startsWith("boundary=")) {
				String b = p.substring("boundary=".length());
				if (b.startsWith("\"") && b.endsWith("\"") && b.length() > 1) {
					b = b.substring(1, b.length() - 1);
				}
				return b;
			}
		}
		return "";
	}

	/** 按 "--" + boundary 切开，每段是头、空行、内容 */
	private void parseMultipart(byte[] raw, String boundary) {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(raw, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			// 结束标记 "--"
			if (start + 1 < raw.length && raw[start] == '-' && raw[start + 1] == '-') {
				break;
			}
			int next = indexOf(raw, delim, start);
			int end = next < 0 ? raw.length : next;
			parsePart(raw, start, end);
			pos = next;
		}
	}

	private void parsePart(byte[] raw, int start, int end) {
		byte[] sep = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int h = indexOf(raw, sep, start);
		if (h < 0 || h > end) {
			return;
		}
		String head = new String(raw, start, h - start, StandardCharsets.UTF_8);
		int dataStart = h + sep.length;
		int dataEnd = end;
		// 去掉下一分隔符前的 CRLF
		if (dataEnd - 2 >= dataStart && raw[dataEnd - 2] == '\r' && raw[dataEnd - 1] == '\n') {
			dataEnd -= 2;
		}
		Part part = new Part();
		for (String line : head.split("\r\n")) {
			String lower = line.toLowerCase();
			if (lower.startsWith("content-disposition")) {
				part.name = attr(line, "name");
				part.filename = attr(line, "filename");
				// 数组字段可能写成 name[] 或 name[0]
				if (part.name != null && part.name.endsWith("]") && part.name.indexOf('[') > 0) {
					part.name = part.name.substring(0, part.name.indexOf('['));
				}
			} else if (lower.startsWith("content-type:")) {
				part.contentType = line.substring("content-type:".length()).trim();
			}
		}
		if (part.name == null && part.filename == null) {
			return;
		}
		part.data = new byte[Math.max(0, dataEnd - dataStart)];
		System.arraycopy(raw, dataStart, part.data, 0, part.data.length);
		parts.add(part);
	}

	private static String attr(String line, String key) {
		for (String p : line.split(";")) {
			p = p.trim();
			if (p.startsWith(key + "=")) {
				String v = p.substring(key.length() + 1);
				if (v.startsWith("\"") && v.endsWith("\"") && v.length() > 1) {
					v = v.substring(1, v.length() - 1);
				}
				return v;
			}
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] pat, int from) {
		outer: for (int i = Math.max(0, from); i <= data.length - pat.length; i++) {
			for (int j = 0; j < pat.length; j++) {
				if (data[i + j] != pat[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}

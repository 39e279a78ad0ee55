package ecare.server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 上传（multipart）：文件存在内存里，按返回的地址原样取回。
 * 另有服务器生成的文件：用户的二维码图片 upload_images/qrCode/c_{userId}.jpg。
 */
class UploadRoutes {

	static void register(final EcareServer s) {
		// 多文件上传：file 段若干，pictureTypes/filenames 与之对应，result 为地址数组
		s.route("service/upload/multy1", r -> {
			List<Req.Part> list = r.files();
			if (list.isEmpty()) {
				throw EcareServer.fail("没有收到上传的文件");
			}
			List<String> types = r.texts("pictureTypes");
			if (types.isEmpty()) {
				types = r.texts("pictureType");
			}
			JSONArray urls = new JSONArray();
			for (int i = 0; i < list.size(); i++) {
				String type = i < types.size() ? types.get(i) : (types.isEmpty() ? "0" : types.get(0));
				urls.put(keep(s, type, list.get(i)));
			}
			return urls;
		});

		// 单文件上传：回复体就是带引号的地址（应用去掉引号后当作医嘱图片地址）
		s.route("service/upload/simple", r -> {
			List<Req.Part> list = r.files();
			if (list.isEmpty()) {
				throw EcareServer.fail("没有收到上传的文件");
			}
			String type = r.text("pictureType");
			String url = keep(s, type == null ? "0" : type, list.get(0));
			return new EcareServer.Raw(("\"" + url + "\"").getBytes(StandardCharsets.UTF_8),
					"text/plain;charset=UTF-8");
		});

		// 上传头像并记到用户资料上，result 为头像地址
		s.route("service/user/uploadTouxiang", r -> {
			JSONObject u = s.user(r.query.get("userId"));
			List<Req.Part> list = r.files();
			if (list.isEmpty()) {
				throw EcareServer.fail("没有收到上传的文件");
			}
			String url = keep(s, "head", list.get(0));
			EcareServer.set(u, "headImage", url);
			return url;
		});
	}

	/** 保存一个文件，返回它的完整地址 */
	static String keep(EcareServer s, String type, Req.Part part) {
		String name = part.filename == null ? "file" : part.filename;
		int dot = name.lastIndexOf('.');
		String ext = dot >= 0 ? name.substring(dot).toLowerCase() : ".jpg";
		if (!ext.matches("\\.[a-z0-9]{1,5}")) {
			ext = ".jpg";
		}
		String safeType = type.replaceAll("[^A-Za-z0-9]", "");
		String path = "upload_images/" + (safeType.isEmpty() ? "0" : safeType) + "/" + s.nextId("file", 1) + ext;
		s.files.put(path, part.data);
		return s.baseUrl() + path;
	}

	/** 服务器自己生成的文件：用户二维码图片 */
	static byte[] generated(EcareServer s, String path) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("upload_images/qrCode/c_(\\w+)\\.jpg").matcher(path);
		if (m.matches()) {
			JSONObject u = s.users.get(m.group(1));
			if (u == null) {
				return null;
			}
			return qrImage(RewardRoutes.shareLink(s, u));
		}
		m = java.util.regex.Pattern.compile("upload_images/staff/(\\d+)\\.png").matcher(path);
		if (m.matches() && OrderRoutes.worker(s, m.group(1)) != null) {
			return avatar(Integer.parseInt(m.group(1)));
		}
		return null;
	}

	static boolean isPng(byte[] b) {
		return b.length > 4 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G';
	}

	/**
	 * 由邀请链接生成的二维码式图片：25×25 的方块，三个角上是定位框，其余由链接的摘要决定黑白。
	 * 只是一张看得出属于哪条链接的图，不可扫描。
	 */
	static byte[] qrImage(String link) {
		int n = 25, scale = 8, border = 2;
		boolean[][] cells = new boolean[n][n];
		byte[] seed;
		try {
			seed = MessageDigest.getInstance("SHA-256").digest(link.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		int bit = 0;
		for (int y = 0; y < n; y++) {
			for (int x = 0; x < n; x++) {
				int b = seed[(bit / 8) % seed.length] >> (bit % 8) & 1;
				// 每轮摘要用过后换一种取法，避免图案重复
				cells[y][x] = (b ^ ((bit / (seed.length * 8)) & 1)) == 1;
				bit++;
			}
		}
		int[][] corners = { { 0, 0 }, { n - 7, 0 }, { 0, n - 7 } };
		for (int[] c : corners) {
			for (int y = 0; y < 7; y++) {
				for (int x = 0; x < 7; x++) {
					boolean ring = x == 0 || y == 0 || x == 6 || y == 6;
					boolean core = x >= 2 && x <= 4 && y >= 2 && y <= 4;
					cells[c[1] + y][c[0] + x] = ring || core;
				}
			}
		}
		int size = (n + border * 2) * scale;
		byte[] pixels = new byte[size * (size + 1)];
		for (int y = 0; y < size; y++) {
			pixels[y * (size + 1)] = 0; // 每行的过滤类型
			for (int x = 0; x < size; x++) {
				int cx = x / scale - border, cy = y / scale - border;
				boolean dark = cx >= 0 && cy >= 0 && cx < n && cy < n && cells[cy][cx];
				pixels[y * (size + 1) + 1 + x] = (byte) (dark ? 0 : 255);
			}
		}
		return png(size, size, pixels);
	}

	/** 护工头像：浅底上一个圆，灰度随编号不同 */
	static byte[] avatar(int id) {
		int size = 64;
		int shade = 60 + (id * 37) % 120;
		byte[] pixels = new byte[size * (size + 1)];
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				int dx = x - size / 2, dy = y - size / 2;
				boolean in = dx * dx + dy * dy < (size / 2 - 4) * (size / 2 - 4);
				pixels[y * (size + 1) + 1 + x] = (byte) (in ? shade : 235);
			}
		}
		return png(size, size, pixels);
	}

	/** 8 位灰度 PNG */
	static byte[] png(int w, int h, byte[] filteredRows) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
			ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(ihdr);
			d.writeInt(w);
			d.writeInt(h);
			d.write(new byte[] { 8, 0, 0, 0, 0 });
			chunk(out, "IHDR", ihdr.toByteArray());
			ByteArrayOutputStream z = new ByteArrayOutputStream();
			DeflaterOutputStream def = new DeflaterOutputStream(z);
			def.write(filteredRows);
			def.close();
			chunk(out, "IDAT", z.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		d.writeInt(body.length);
		byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
		d.write(t);
		d.write(body);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(body);
		d.writeInt((int) crc.getValue());
	}
}

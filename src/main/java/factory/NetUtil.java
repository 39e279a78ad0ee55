/*
 * Writes the parts of a multipart/form-data body onto a caller's DataOutputStream: text fields,
 * arrays of text fields, and files either under named keys or all under "file". Each part starts
 * with the boundary line, then its headers, an empty line, the content and a line end. paramsEnd
 * must be called last to write the closing boundary. readString collects a reply stream as UTF-8
 * text.
 */
package factory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 上传文件用的 multipart/form-data 请求体。
 * 调用方设置请求头 Content-Type: multipart/form-data; boundary=--my_boundary--
 */
public class NetUtil {
	// 与请求头里的 boundary 一致
	private static final String BOUNDARY = "--my_boundary--";
	private static final String PREFIX = "--";
	private static final String LINE_END = "\r\n";

	/**
	 * 普通字符串参数
	 */
	public static void writeStringParams(Map<String, String> textParams, DataOutputStream ds) throws IOException {
		Set<String> keySet = textParams.keySet();
		for (String name : keySet) {
			writeText(name, textParams.get(name), ds);
		}
	}

	/**
	 * 字符串数组参数：每个值一段，同名
	 */
	public static void writeStringArrayParams(Map<String, String[]> textParams, DataOutputStream ds) throws IOException {
		Set<String> keySet = textParams.keySet();
		for (String name : keySet) {
			for (String value : textParams.get(name)) {
				writeText(name, value, ds);
			}
		}
	}

	/**
	 * 文件参数，参数名是 Map 的键
	 */
	public static void writeFileParams(Map<String, File> fileParams, DataOutputStream ds) throws IOException {
		Set<String> keySet = fileParams.keySet();
		for (String name : keySet) {
			writeFile(name, fileParams.get(name), ds);
		}
	}

	/**
	 * 多个文件，参数名都是 file
	 */
	public static void writeFileParams2(List<File> files, DataOutputStream ds) throws IOException {
		for (File file : files) {
			writeFile("file", file, ds);
		}
	}

	/**
	 * 请求体结束
	 */
	public static void paramsEnd(DataOutputStream ds) throws IOException {
		// The multipart format marks the end with the boundary followed by "--". Without this line
		// the body is not terminated.
		ds.writeBytes(PREFIX + BOUNDARY + PREFIX + LINE_END);
		ds.flush();
	}

	/**
	 * 读出全部回复（UTF-8）
	 */
	public static String readString(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = is.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		is.close();
		return new String(out.toByteArray(), "UTF-8");
	}

	private static void writeText(String name, String value, DataOutputStream ds) throws IOException {
		ds.writeBytes(PREFIX + BOUNDARY + LINE_END);
		// Header lines that may hold a name are written as UTF-8 bytes. writeBytes keeps only the
		// low byte of each char and would garble Chinese names.
		ds.write(("Content-Disposition: form-data; name=\"" + name + "\"" + LINE_END).getBytes("UTF-8"));
		ds.writeBytes("Content-Type: text/plain; charset=UTF-8" + LINE_END);
		ds.writeBytes(LINE_END);
		// A null value throws after this part's headers are already written.
		ds.write(value.getBytes("UTF-8"));
		ds.writeBytes(LINE_END);
	}

	private static void writeFile(String name, File file, DataOutputStream ds) throws IOException {
		// The content type is guessed from the file extension, falling back to
		// application/octet-stream when it is unknown.
		String contentType = URLConnection.guessContentTypeFromName(file.getName());
		if (contentType == null) {
			contentType = "application/octet-stream";
		}
		ds.writeBytes(PREFIX + BOUNDARY + LINE_END);
		ds.write(("Content-Disposition: form-data; name=\"" + name + "\"; filename=\""
				+ file.getName() + "\"" + LINE_END).getBytes("UTF-8"));
		ds.writeBytes("Content-Type: " + contentType + LINE_END);
		ds.writeBytes(LINE_END);
		FileInputStream in = new FileInputStream(file);
		byte[] buffer = new byte[4096];
		int len;
		// The file is streamed in 4 KB chunks, so a large file is not read into memory at once.
		while ((len = in.read(buffer)) != -1) {
			ds.write(buffer, 0, len);
		}
		in.close();
		ds.writeBytes(LINE_END);
	}
}

package cn.dornetec.springboot;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.bson.Document;

import cn.dornetec.framework.core.util.ConfigUtil;

/**
 * Calls shared by the designer-tools tests (MongoDB console, mail, stored procedures, versions,
 * publish and receive): form posts and GETs as the signed-in admin, file uploads to the
 * attachment service, and settings changed at run time.
 */
abstract class DesignerToolsTestBase extends PlatformTestBase {

	static Document get(String path) throws Exception {
		return Document.parse(call("GET", path, null, adminToken()).body());
	}

	static Document post(String path, String... nameValues) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < nameValues.length; i += 2) {
			form.append(form.length() == 0 ? "" : "&").append(nameValues[i]).append('=')
					.append(URLEncoder.encode(nameValues[i + 1], StandardCharsets.UTF_8));
		}
		return Document.parse(call("POST", path, form.toString(), adminToken()).body());
	}

	static byte[] download(String path) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
				.header("identitytoken", adminToken()).build();
		return HTTP.send(request, HttpResponse.BodyHandlers.ofByteArray()).body();
	}

	/** Uploads one file as multipart/form-data and returns the attachment id (the fileList of the import services). */
	static String upload(String baseDirId, String fileName, byte[] content) throws Exception {
		String boundary = "----designer" + System.nanoTime();
		byte[] head = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8);
		byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
		byte[] body = new byte[head.length + content.length + tail.length];
		System.arraycopy(head, 0, body, 0, head.length);
		System.arraycopy(content, 0, body, head.length, content.length);
		System.arraycopy(tail, 0, body, head.length + content.length, tail.length);
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port
				+ "/rest/core/attachments/upload?appId=core&baseDirId=" + baseDirId))
				.header("identitytoken", adminToken())
				.header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofByteArray(body)).build();
		String answer = HTTP.send(request, HttpResponse.BodyHandlers.ofString()).body();
		List<Document> records = Document.parse("{\"r\":" + answer + "}").getList("r", Document.class);
		return records.get(0).getString("id");
	}

	/** Sets a setting as a system property (null removes it) and drops its cached value. */
	static void setting(String key, String value) throws Exception {
		if (value == null) {
			System.clearProperty(key);
		} else {
			System.setProperty(key, value);
		}
		ConfigUtil.removeCache(key);
	}
}

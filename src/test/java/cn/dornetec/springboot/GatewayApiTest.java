/*
 * Exercises the platform's API gateway end to end against a loopback HTTP backend that echoes each
 * request's method, URI, body and X-H4 header back as JSON. Each test imports an OpenAPI document
 * under a fresh path prefix from prefix(), so its paths never meet those of other tests or runs.
 * It then calls the gateway through gateway() or the admin REST endpoints and checks the echo or
 * the stored API records. The backend is started once before all tests and stopped after them, and
 * every test relies on it being up.
 */
package cn.dornetec.springboot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import cn.dornetec.framework.config.dao.IActionUrlConfigDao;
import cn.dornetec.framework.config.model.P_ActionUrlConfigEntry;
import cn.dornetec.framework.core.container.BeanFactory;

/**
 * Gateway: OpenAPI import, forwarding to a loopback backend, API docs, history and tags.
 */
class GatewayApiTest extends PlatformTestBase {
	/**
	 * Shared by all tests: it is started in startBackend and stopped in stopBackend, so it must
	 * outlive every test in the class.
	 */
	static HttpServer backend;
	static String backendUrl;

	/** The backend echoes what reached it as JSON. */
	@BeforeAll
	static void startBackend() throws Exception {
		backend = loopbackServer(ex -> {
			// The echo carries what the gateway forwarded: the method, the raw URI with its query,
			// the body read as UTF-8 and the X-H4 header that gateway() adds. This lets tests
			// check path rewriting, body conversion and header passing.
			Document echo = new Document("method", ex.getRequestMethod()).append("uri", ex.getRequestURI().toString())
					.append("body", new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
					.append("h4", ex.getRequestHeaders().getFirst("X-H4"));
			ex.getResponseHeaders().set("Content-Type", "application/json");
			answer(ex, echo.toJson());
		});
		// Forwarding targets in the imported documents are built from this URL, whose port is the
		// one the loopback server bound.
		backendUrl = "http://127.0.0.1:" + backend.getAddress().getPort();
	}

	@AfterAll
	static void stopBackend() {
		backend.stop(0);
	}

	static String openApi(String server, String prefix) {
		// Builds a two-operation document under prefix: GET prefix/items/{itemId}, with a required
		// path parameter and tag h4items, and POST prefix/items, tagged h4items and h4write, both
		// served by server. Tests count on exactly these two APIs and these tags.
		return "{\"openapi\":\"3.0.0\",\"servers\":[{\"url\":\"" + server + "\"}],\"paths\":{"
				+ "\"" + prefix + "/items/{itemId}\":{\"get\":{\"summary\":\"get item\",\"tags\":[\"h4items\"],"
				+ "\"parameters\":[{\"name\":\"itemId\",\"in\":\"path\",\"required\":true,\"schema\":{\"type\":\"string\"}}],"
				+ "\"responses\":{\"200\":{\"description\":\"ok\"}}}},"
				+ "\"" + prefix + "/items\":{\"post\":{\"summary\":\"add item\",\"tags\":[\"h4items\",\"h4write\"],"
				+ "\"responses\":{\"200\":{\"description\":\"ok\"}}}}}}";
	}

	static String importToGateway(String doc) throws Exception {
		// Returns the answer text, in which tests look for "(2)" or "(1)" to match the number of
		// operations in the document.
		return call("POST", "/rest/core/openapi/import/gateway", doc, adminToken()).body();
	}

	static String prefix() {
		// A prefix unique per call, /h4t followed by the nano clock in hex, keeps each test's
		// mapUrls apart.
		return "/h4t" + Long.toHexString(System.nanoTime());
	}

	static Document gateway(String method, String path, String body) throws Exception {
		// Calls the gateway directly on the server port with the admin token and X-H4: hello,
		// which the backend echoes back as h4.
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
				.header("identitytoken", adminToken()).header("X-H4", "hello")
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		// Content-Type is set only when there is a body, so bodiless calls go out without it.
		if (body != null) {
			b.header("Content-Type", "application/json");
		}
		HttpResponse<String> r = HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
		// The HTTP status is appended to the parsed answer so error tests can check it next to msg
		// and state; a non-JSON body makes parse throw.
		return Document.parse(r.body()).append("status", r.statusCode());
	}

	static Document serviceByMapUrl(String mapUrl) throws Exception {
		// The filter is a JSON object on mapUrl, URL-encoded as a query value.
		String filters = URLEncoder.encode("{\"mapUrl\":\"" + mapUrl + "\"}", StandardCharsets.UTF_8);
		Document page = Document.parse(call("GET", "/rest/core/apidocs/services?pageNo=1&pageSize=10&filters=" + filters, null, adminToken()).body());
		List<Document> rows = page.getList("rows", Document.class);
		// Exactly one row is expected, because prefixes are unique; a second row would mean an
		// import created a duplicate.
		assertEquals(1, rows.size(), page.toJson());
		return rows.get(0);
	}

	@Test
	void importedApisAreForwardedToTheirBackend() throws Exception {
		String p = prefix();
		// openApi holds two operations, so the answer must report (2).
		assertTrue(importToGateway(openApi(backendUrl, p)).contains("(2)"));

		Document get = gateway("GET", p + "/items/7?q=abc", null);
		assertEquals("GET", get.getString("method"), get.toJson());
		// Path and query reach the backend unchanged, for example prefix/items/7?q=abc.
		assertEquals(p + "/items/7?q=abc", get.getString("uri"));
		assertEquals("hello", get.getString("h4"));

		// A JSON body to a form-parameter API reaches the backend as form fields.
		Document post = gateway("POST", p + "/items", "{\"name\":\"rex\"}");
		assertEquals("POST", post.getString("method"), post.toJson());
		assertEquals("name=rex", post.getString("body"));
	}

	@Test
	void methodsOfOnePathKeepTheBasePathOnceAndPutFormsAreForwarded() throws Exception {
		String p = prefix();
		// The prefix here comes from basePath rather than from the path keys; GET and PUT share
		// /pets/{petId}, and the forwarded URI must hold the base path only once.
		importToGateway("{\"openapi\":\"3.0.0\",\"basePath\":\"" + p + "\",\"servers\":[{\"url\":\"" + backendUrl + "\"}],\"paths\":{"
				+ "\"/pets/{petId}\":{\"get\":{\"responses\":{\"200\":{\"description\":\"ok\"}}},"
				+ "\"put\":{\"responses\":{\"200\":{\"description\":\"ok\"}}}}}}");
		// The form body mixes a +-encoded space, an encoded plus, an encoded ampersand and UTF-8
		// bytes. Once the backend's copy is decoded, name must read "a b+c&d中", so the encoding
		// survived forwarding.
		HttpResponse<String> put = call("PUT", p + "/pets/5", "name=a+b%2Bc%26d%E4%B8%AD&age=4", adminToken());
		Document echo = Document.parse(put.body());
		assertEquals(p + "/pets/5", echo.getString("uri"), put.body());
		String received = URLDecoder.decode(echo.getString("body"), StandardCharsets.UTF_8);
		assertTrue(received.contains("name=a b+c&d中") && received.contains("age=4"), put.body());
	}

	@Test
	void reimportWithABasePathAndPathLevelParametersUpdatesTheApi() throws Exception {
		String p = prefix();
		String doc = "{\"openapi\":\"3.0.0\",\"basePath\":\"" + p + "\",\"servers\":[{\"url\":\"" + backendUrl + "\"}],\"paths\":{"
				+ "\"/dup\":{\"parameters\":[{\"name\":\"q\",\"in\":\"query\",\"schema\":{\"type\":\"string\"}}],"
				+ "\"get\":{\"responses\":{\"200\":{\"description\":\"ok\"}}}}}}";
		// Both imports of the same document must report one API, and serviceByMapUrl then confirms
		// that the second import updated the API rather than adding another.
		for (int i = 0; i < 2; i++) {
			String r = importToGateway(doc);
			assertTrue(r.contains("(1)"), r);
		}
		serviceByMapUrl(p + "/dup");
	}

	@Test
	void joinApiAnswersTheMergedResultsOfItsApis() throws Exception {
		String p = prefix();
		importToGateway(openApi(backendUrl, p));
		String a = serviceByMapUrl(p + "/items/{itemId}").getString("id");
		String b = serviceByMapUrl(p + "/items").getString("id");
		// The JOIN config lists the two imported APIs by service id and is saved straight through
		// the DAO, not by import.
		P_ActionUrlConfigEntry join = new P_ActionUrlConfigEntry();
		join.setAppId("gateway");
		join.setMapUrl(p + "/join");
		join.setMethodType("GET");
		join.setConfigType("JOIN");
		join.setJoinRestId("[{\"serviceId\":\"" + a + "\"},{\"serviceId\":\"" + b + "\"}]");
		IActionUrlConfigDao apiDao = BeanFactory.getBean(IActionUrlConfigDao.class);
		apiDao.save(join, "test", "gateway");

		// The merged answer is keyed by service id. itemId=3 fills the GET's path parameter and is
		// also passed on as query to both APIs, giving prefix/items/3?itemId=3 and
		// prefix/items?itemId=3.
		Document merged = gateway("GET", p + "/join?itemId=3", null);
		assertEquals(true, merged.getBoolean("state"), merged.toJson());
		assertEquals(p + "/items/3?itemId=3", merged.get(a, Document.class).getString("uri"));
		assertEquals(p + "/items?itemId=3", merged.get(b, Document.class).getString("uri"));
	}

	@Test
	void v2AnalysisAndImportKeepEveryApi() throws Exception {
		String p = prefix();
		importToGateway(openApi(backendUrl, p));
		HttpResponse<String> analysis = call("POST", "/rest/core/v2/openapi/analysis", openApi(backendUrl, p), adminToken());
		// The answer is a JSON array, so it is wrapped in an object under key a for
		// Document.parse; the changelog and tag lists below are read the same way.
		List<Document> configs = Document.parse("{\"a\":" + analysis.body() + "}").getList("a", Document.class);
		assertEquals(2, configs.size(), analysis.body());
		// The analysed backendUrl joins the server URL and the path, with the path parameter
		// rewritten to ${itemId}.
		assertEquals(backendUrl + p + "/items/${itemId}", configs.get(0).getString("backendUrl"));
		assertEquals("get item", configs.get(0).getString("remark"));

		// The configs are already stored without configId: importing them must not delete one another.
		assertEquals("2", call("POST", "/rest/core/v2/openapi/import", analysis.body(), adminToken()).body().trim());
		assertEquals(p + "/items/8", gateway("GET", p + "/items/8", null).getString("uri"));
		assertEquals("POST", gateway("POST", p + "/items", "{}").getString("method"));
	}

	@Test
	void docsHistoryAndRestoreOfAnImportedApi() throws Exception {
		String p = prefix();
		importToGateway(openApi(backendUrl, p));
		String id = serviceByMapUrl(p + "/items/{itemId}").getString("id");
		// A second import with a changed summary updates the same API, so id stays valid and a
		// second history entry is recorded.
		importToGateway(openApi(backendUrl, p).replace("get item", "get item v2"));

		Document details = Document.parse(call("GET", "/rest/core/apidocs/services/details?id=" + id, null, adminToken()).body());
		assertEquals("get item v2", details.getString("configName"), details.toJson());
		assertTrue(details.getString("inParams").contains("itemId"));

		call("POST", "/rest/core/apidocs/save", "urlConfigId=" + id + "&docRemark=h4remark", adminToken());
		assertTrue(call("GET", "/rest/core/apidocs/services/details/more?id=" + id, null, adminToken()).body().contains("h4remark"));

		List<Document> history = Document.parse("{\"a\":" + call("GET", "/rest/core/openapi/changelog?id=" + id, null, adminToken()).body() + "}")
				.getList("a", Document.class);
		// One entry comes from the first import and one from the update; entry 0 is taken as the
		// creation snapshot.
		assertEquals(2, history.size());
		// Restoring the creation snapshot overwrites the API instead of adding a second one.
		String restored = call("GET", "/rest/core/openapi/recoveryApiVersion?id=" + history.get(0).getString("id"), null, adminToken()).body();
		assertTrue(restored.contains("\"state\": true"), restored);
		assertEquals("get item", serviceByMapUrl(p + "/items/{itemId}").getString("configName"));
		// the restored API (no produces in the document) still forwards
		assertEquals(p + "/items/9", gateway("GET", p + "/items/9", null).getString("uri"));

		// The generated Java client code must carry the URL, the GET method and an empty itemId
		// path parameter.
		String sdk = call("GET", "/rest/core/openapi/clientsdk/java?id=" + id, null, adminToken()).body();
		assertTrue(sdk.contains(".setUrl(\"http://") && sdk.contains(p + "/items/{itemId}\")"), sdk);
		assertTrue(sdk.contains(".setHttpMethod(\"GET\")") && sdk.contains(".addPathParams(\"itemId\", \"\")"), sdk);
		assertTrue(call("GET", "/rest/core/apidocs/homepage/total", null, adminToken()).body().contains("totalApiNum"));
	}

	@Test
	void tagsOfAnAppCountTheirApis() throws Exception {
		importToGateway(openApi(backendUrl, prefix()));
		// h4write is used only by the POST operation, and it must still be offered for the app
		// gateway.
		assertTrue(call("GET", "/rest/core/tags/list/select?appId=gateway", null, adminToken()).body().contains("\"h4write\""));
		List<Document> apps = Document.parse("{\"a\":" + call("GET", "/rest/core/tags/list/all?appId=gateway", null, adminToken()).body() + "}")
				.getList("a", Document.class);
		Document tag = apps.get(0).getList("tags", Document.class).stream().filter(t -> t.getString("tagName").equals("h4items")).findFirst().get();
		// At least two, since every import tags both operations with h4items and earlier imports
		// add to the count.
		assertTrue(tag.getInteger("serviceNum") >= 2, apps.toString());
	}

	@Test
	void unknownUrlAndDownBackendGiveTheErrorAnswers() throws Exception {
		Document unknown = gateway("GET", "/h4nothing/here", null);
		assertEquals(404, unknown.getInteger("status"));
		// The 404 message quotes the method and path that matched no API.
		assertEquals("未匹配到任何API(GET=>/h4nothing/here)请确认URL和Method是否正确!", unknown.getString("msg"));

		String p = prefix();
		// Loopback port 1 serves as a backend that doesn't answer, so the forwarded call must come
		// back as 500 with state false.
		importToGateway(openApi("http://127.0.0.1:1", p));
		Document down = gateway("GET", p + "/items/1", null);
		assertEquals(500, down.getInteger("status"), down.toJson());
		assertEquals(false, down.getBoolean("state"));
	}

	@Test
	void beansUsingTheModelConfigDaoStart() throws Exception {
		// A 200 answer containing modelCount shows that the home page service started.
		HttpResponse<String> r = call("GET", "/rest/core/homepage/myapps", null, adminToken());
		assertEquals(200, r.statusCode(), r.body());
		assertTrue(r.body().contains("modelCount"), r.body());
	}
}

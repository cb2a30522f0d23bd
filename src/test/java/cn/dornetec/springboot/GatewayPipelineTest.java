/*
 * Runs gateway calls against a loopback backend that echoes each call, and checks what the
 * platform adds around them. Each test registers a new API path through OpenAPI analysis and
 * import, overriding fields such as viewId, scsPlugConfig, syncFlag or price in the analysed
 * config before import. It then calls that path with the admin token, a user token or an AppKey.
 * The backend writes forwarded calls to received and callback results to callbacks. Both lists are
 * shared by all tests, so tests read the last entry or filter by the RUN suffix. Checks on
 * background work poll for a bounded time.
 */
package cn.dornetec.springboot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.db.redis.JRedisUtil;

/**
 * What runs around a gateway call: response views and view templates, the per-API plug-ins bound in
 * scsPlugConfig, the rate limits (the cluster limiter on Redis at 127.0.0.1:6379), the access log and
 * the async request queue with its callback.
 */
class GatewayPipelineTest extends DesignerToolsTestBase {
	/**
	 * Suffix for template ids, user ids, cookie values and order values, so repeated runs against
	 * the same databases do not collide and a callback can be matched to its call.
	 */
	static final String RUN = Long.toHexString(System.nanoTime());
	/** What reached the backend: "METHOD uri body cookie", and the results posted to /cb. */
	static final List<String> received = new CopyOnWriteArrayList<>(), callbacks = new CopyOnWriteArrayList<>();
	/**
	 * Started once in startBackend and stopped in stopBackend, so all tests share one backend.
	 */
	static HttpServer backend;
	static String backendUrl;

	/** The backend echoes the call as JSON, answers XML under /xml and records callbacks under /cb. */
	@BeforeAll
	static void startBackend() throws Exception {
		backend = loopbackServer(ex -> {
			// The body is read in full before answering, so the echo holds the whole forwarded
			// payload.
			String uri = ex.getRequestURI().toString(), body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String out;
			if (uri.startsWith("/cb")) {
				// Skips the seven characters of the "result=" prefix of the raw query and
				// URL-decodes the rest as UTF-8, giving the posted result JSON.
				callbacks.add(URLDecoder.decode(ex.getRequestURI().getRawQuery().substring("result=".length()), StandardCharsets.UTF_8));
				out = "{\"state\":true}";
			} else if (uri.startsWith("/xml")) {
				out = "<item><name>rex</name></item>";
			} else {
				// When no Cookie header arrives, the record ends in "null"; the plug-in test
				// checks this tail with endsWith.
				received.add(ex.getRequestMethod() + " " + uri + " " + body + " " + ex.getRequestHeaders().getFirst("Cookie"));
				// The echo carries the path with its query and the body, and tests compare against
				// it exactly.
				out = new Document("uri", uri).append("body", body).toJson();
			}
			// Only /xml answers are marked text/xml, which the XML-to-JSON plug-in test relies on.
			ex.getResponseHeaders().set("Content-Type", uri.startsWith("/xml") ? "text/xml" : "application/json");
			// Every answer carries this header so the header filter plug-in has something to
			// strip.
			ex.getResponseHeaders().set("Secret", "s1");
			answer(ex, out);
		});
		// Becomes the server url of every OpenAPI document that register builds.
		backendUrl = "http://127.0.0.1:" + backend.getAddress().getPort();
	}

	@AfterAll
	static void stopBackend() {
		backend.stop(0);
	}

	/** Registers a gateway API to the backend by OpenAPI analysis and import, with the given changes to its config. */
	static String register(String prefix, String method, Document changes) throws Exception {
		// The nanoTime suffix makes each registration a new path under the prefix, so configs from
		// earlier tests or runs are never reused.
		String path = prefix + "/p" + Long.toHexString(System.nanoTime());
		String doc = "{\"openapi\":\"3.0.0\",\"servers\":[{\"url\":\"" + backendUrl + "\"}],\"paths\":{\"" + path + "\":{\""
				+ method + "\":{\"summary\":\"pipeline\",\"responses\":{\"200\":{\"description\":\"ok\"}}}}}}";
		// The analysis answers a JSON array; wrapping it as field "a" lets Document.parse read it,
		// and its one element is the config for the one path.
		Document config = Document.parse("{\"a\":" + call("POST", "/rest/core/v2/openapi/analysis", doc, adminToken()).body() + "}")
				.getList("a", Document.class).get(0);
		// putAll replaces keys the analysis set, e.g. viewId or syncFlag, before the import.
		config.putAll(changes);
		// The import is expected to answer "1" for the single config sent.
		assertEquals("1", call("POST", "/rest/core/v2/openapi/import", "[" + config.toJson() + "]", adminToken()).body().trim());
		return path;
	}

	/** scsPlugConfig binding the seeded plug-in rows: configId, paramsValue, configId, paramsValue... */
	static Document plugins(String... idsAndParams) {
		List<Document> bound = new ArrayList<>();
		// Reads the varargs as pairs; plugins("A", "x", "B", "") gives two bindings, and an odd
		// count throws at i + 1.
		for (int i = 0; i < idsAndParams.length; i += 2) {
			bound.add(new Document("configId", idsAndParams[i]).append("paramsValue", idsAndParams[i + 1]));
		}
		// scsPlugConfig holds the bindings as one JSON string, not as a nested list.
		return new Document("scsPlugConfig", "[" + bound.stream().map(Document::toJson).collect(Collectors.joining(",")) + "]");
	}

	static String admin(String method, String path, String body) throws Exception {
		// Returns only the body; callers that need the status use send directly.
		return send(method, path, body, "identitytoken", adminToken(), "Content-Type", "application/json").body();
	}

	/** Imports users into the system database through the MongoDB console, as an administrator does. */
	static void importUsers(Document... users) throws Exception {
		// Each user is filed under the key "RC_SysConfig#P_OrgPersons". id and userName copy
		// userId, and the password is the MD5 of "pw", which login sends. append changes the
		// caller's document too.
		String pkg = "[" + Stream.of(users).map(u -> new Document("RC_SysConfig#P_OrgPersons", u.append("id", u.getString("userId"))
				.append("userName", u.getString("userId")).append("password", CommonUtil.md5("pw")).append("state", "1")).toJson())
				.collect(Collectors.joining(",")) + "]";
		Document r = post("/rest/dbmanager/mongo/import", "fileList", upload("AttachmentsPath", "users.bson", pkg.getBytes(StandardCharsets.UTF_8)),
				"installOption", "true");
		// Only the start of the console's message is checked, and the full reply is shown on
		// failure.
		assertTrue(r.getString("msg").startsWith("成功导入"), r.toJson());
	}

	static String login(String userId) throws Exception {
		// Logs in with a form body and returns the identitytoken field used by later calls.
		return Document.parse(call("POST", "/rest/base/login", "userId=" + userId + "&password=pw", null).body()).getString("identitytoken");
	}

	static String msg(HttpResponse<String> r) {
		return Document.parse(r.body()).getString("msg");
	}

	@Test
	void viewTemplatesAreSavedListedPreviewedAndRenderApiAnswers() throws Exception {
		String ftl = "ftl" + RUN, vm = "vm" + RUN, html = "html" + RUN;
		// One template per view type, each written in its engine's syntax and reading the request
		// parameter name.
		for (String[] t : new String[][] { { ftl, "FreeMarkerView", "<p>${RequestDoc.name} got ${ResponseBody!}</p>" },
				{ vm, "VelocityView", "<b>$RequestDoc.get('name')</b>" }, { html, "HtmlView", "<h1>static</h1>" } }) {
			assertEquals("1", post("/rest/core/viewtemplates/save", "templateId", t[0], "templateName", t[0], "templateType", t[1],
					"appId", "gateway", "body", t[2]).getString("msg"));
		}
		// The filter is JSON and must be URL-encoded inside the query string.
		String filters = URLEncoder.encode("{\"templateId\":\"" + vm + "\"}", StandardCharsets.UTF_8);
		assertEquals("VelocityView", get("/rest/core/viewtemplates/listByPage?pageNo=1&pageSize=5&filters=" + filters)
				.getList("rows", Document.class).get(0).getString("templateType"));
		// A preview has no response, and FreeMarker's ResponseBody! prints nothing for a missing
		// value, giving "<p>rex got </p>".
		assertEquals("<p>rex got </p>", admin("GET", "/rest/core/viewtemplates/preview/" + ftl + "?name=rex", null));
		assertEquals("<h1>static</h1>", admin("GET", "/rest/core/viewtemplates/preview/" + html, null));

		// viewId makes the gateway render the backend answer through the template instead of
		// passing it on.
		String ftlApi = register("/views", "get", new Document("viewId", ftl));
		// ResponseBody is the backend echo: the uri with its query and an empty body, since GET
		// sends none.
		assertEquals("<p>ann got " + new Document("uri", ftlApi + "?name=ann").append("body", "").toJson() + "</p>",
				admin("GET", ftlApi + "?name=ann", null));
		String vmApi = register("/views", "get", new Document("viewId", vm));
		assertEquals("<b>bob</b>", admin("GET", vmApi + "?name=bob", null));
	}

	@Test
	void pluginsBoundToAnApiChangeItsRequestAndAnswer() throws Exception {
		// The keyword plug-in refuses a body holding "1;drop table t" with its message, while a
		// plain body reaches the backend and echoes the path.
		String keywords = register("/plugs", "post", plugins("ParamsKeyWordsStrategy", ""));
		assertEquals("请求中含有敏感关键字,请求被拒绝!", Document.parse(admin("POST", keywords, "{\"q\":\"1;drop table t\"}")).getString("msg"));
		assertEquals(keywords, Document.parse(admin("POST", keywords, "{\"q\":\"fine\"}")).getString("uri"));

		// requestBodyFlag with the JSON-to-XML plug-in turns the JSON body into a SOAP envelope
		// before forwarding, and the cookie plug-in adds a cookie.
		String soap = register("/plugs", "post", plugins("ServiceRequestJson2XmlStrategy", "", "CookieManagerStrategy", "")
				.append("requestBodyFlag", true));
		admin("POST", soap, "{\"name\":\"rex\"}");
		// The newest record is the call just made, because calls run one after another.
		String reached = received.get(received.size() - 1);
		assertTrue(reached.contains("<soapenv:Body>") && reached.contains("<ser:runRule>\r\n<name>rex</name></ser:runRule>"), reached);
		// The cookie header sent by the cookie plug-in ends the record.
		assertTrue(reached.endsWith(" userid=testuser"), reached);

		HttpResponse<String> xml = send("GET", register("/plugs", "get", plugins("ServiceResponseJson2XmlStrategy", "")) + "?n=1", null,
				"identitytoken", adminToken());
		assertEquals("text/xml;charset=utf-8", xml.headers().firstValue("Content-Type").get());
		// A GET sends no body, so the converted echo contains an empty <body/> element.
		assertTrue(xml.body().startsWith("<xml>") && xml.body().contains("<body/>"), xml.body());
		// The /xml prefix makes the backend answer XML, which the plug-in turns into this JSON
		// document.
		assertEquals(new Document("item", new Document("name", "rex")),
				Document.parse(admin("GET", register("/xml", "get", plugins("ServiceXml2JsonStrategy", "")), null)));

		// The header filter gets "Secret" as its parameter and drops that backend header.
		// AddCookieToResponse sets the cookie, and produces "*" accepts any answer type.
		HttpResponse<String> headers = send("GET", register("/plugs", "get", plugins("ResponseHeaderFilterStrategy", "Secret",
				"AddCookieToResponse", "pipe=" + RUN).append("produces", "*")), null, "identitytoken", adminToken());
		assertTrue(headers.headers().firstValue("Secret").isEmpty(), headers.headers().toString());
		assertEquals("pipe=" + RUN + "; Path=/", headers.headers().firstValue("Set-Cookie").get());
		// A value with "=" in it (base64 padding) is kept whole.
		HttpResponse<String> padded = send("GET", register("/plugs", "get", plugins("AddCookieToResponse", "pipe=" + RUN + "==")
				.append("produces", "*")), null, "identitytoken", adminToken());
		assertEquals("pipe=" + RUN + "==; Path=/", padded.headers().firstValue("Set-Cookie").get());
	}

	@Test
	void queryFlagsWithoutAValueAreForwardedWithoutNull() throws Exception {
		String api = register("/flags", "get", new Document());
		// Query flags without a value reach the backend exactly as sent, here "?x&y".
		assertEquals(api + "?x&y", Document.parse(admin("GET", api + "?x&y", null)).getString("uri"));
	}

	@Test
	void callsBeyondALimitAreRefused() throws Exception {
		String daily = "day" + RUN, quick = "qps" + RUN, buyer = "buy" + RUN;
		// Three users test three limits: at most 2 calls a day, 1 call a second, and an AppKey
		// holding 3 points.
		importUsers(new Document("userId", daily).append("maxreq", 2), new Document("userId", quick).append("qps", 1),
				new Document("userId", buyer).append("appKey", "key" + RUN).append("points", 3));
		String api = register("/limits", "get", new Document());
		String dailyToken = login(daily);
		for (int i = 0; i < 2; i++) {
			assertEquals(200, send("GET", api, null, "identitytoken", dailyToken).statusCode());
		}
		// The third call of the day is refused, and the message shows the limit of 2.
		assertEquals("此帐号已超过最大每日最大调用次数(2)", msg(send("GET", api, null, "identitytoken", dailyToken)));
		String quickToken = login(quick);
		send("GET", api, null, "identitytoken", quickToken);
		// A second call in the same second as the first is refused.
		assertEquals("系统正忙，请稍后再试!", msg(send("GET", api, null, "identitytoken", quickToken)));

		// The cluster limiter counts the calls of each second in Redis.
		String cluster = register("/limits", "get", plugins("APIClusterRateLimiterPlugin", "2"));
		List<String> answers = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			answers.add(admin("GET", cluster, null));
		}
		// The second answer is still the backend echo, proving two calls pass.
		assertTrue(answers.get(1).contains("\"uri\""), answers.toString());
		assertEquals("API请求过于频繁,已被集群限流!", Document.parse(answers.get(2)).getString("msg"));

		// Each AppKey call of a priced API costs its price in points; no points left, no call.
		String priced = register("/limits", "get", plugins("MarketBillStrategy", "").append("authType", 3).append("price", "2"));
		// Turns on AppKey login for this part only, and finally clears it so other tests keep
		// token login.
		setting("token.appkey.login", "true");
		try {
			assertEquals(200, send("GET", priced, null, "appkey", "key" + RUN).statusCode());
			assertEquals(200, send("GET", priced, null, "appkey", "key" + RUN).statusCode());
			assertEquals("您当前的积分已经为0,请进行充值后调用收费的API接口,您当前仍然可以调用免费的API接口!",
					msg(send("GET", priced, null, "appkey", "key" + RUN)));
		} finally {
			setting("token.appkey.login", null);
		}
	}

	@Test
	void aRedisKeySetIfAbsentKeepsTheTimeoutOfItsFirstSetter() throws Exception {
		String key = "lock" + RUN;
		// setnx answers 1 when it sets the key and 0 when the key already exists, so the 60 s
		// timeout is never applied.
		assertEquals(1, JRedisUtil.setnx(key, "first", 1));
		assertEquals(0, JRedisUtil.setnx(key, "second", 60));
		// After 1.5 s the 1 s timeout of the first setter has passed, so the key is gone.
		Thread.sleep(1500);
		assertNull(JRedisUtil.get(key));
	}

	@Test
	void eachCallAndEachFailureLeavesARecordForTheMonitor() throws Exception {
		String api = register("/logs", "get", new Document());
		admin("GET", api + "?run=" + RUN, null);
		String down = "/logs/down" + RUN;
		// Nothing is expected to listen on port 1 of the loopback address, so calls to this path
		// fail with status 500.
		String doc = "{\"openapi\":\"3.0.0\",\"servers\":[{\"url\":\"http://127.0.0.1:1\"}],\"paths\":{\"" + down
				+ "\":{\"get\":{\"summary\":\"down\",\"responses\":{\"200\":{\"description\":\"ok\"}}}}}}";
		// The reply is not checked; the failing call below shows whether the path was registered.
		call("POST", "/rest/core/openapi/import/gateway", doc, adminToken());
		assertEquals(500, send("GET", down, null, "identitytoken", adminToken()).statusCode());

		String filters = URLEncoder.encode("{\"mapUrl\":\"" + api + "\"}", StandardCharsets.UTF_8);
		// The id of the registered API, found by its mapUrl, keys the per-API call log.
		String id = get("/rest/core/apidocs/services?pageNo=1&pageSize=10&filters=" + filters).getList("rows", Document.class).get(0).getString("id");
		// The writer stores its records in batches, at the latest about 30 s after the last batch.
		String failed = "/rest/core/monitor/apilogs?logType=1&pageNo=1&pageSize=5&filters="
				+ URLEncoder.encode("{\"actionMapUrl\":\"" + down + "\"}", StandardCharsets.UTF_8);
		String calls = "", failures = "";
		// Polls once a second for up to 80 seconds, which covers the batch delay. It stops early
		// once both records show up.
		for (int i = 0; i < 80 && !(calls.contains(api + "?run=" + RUN) && failures.contains(down)); i++) {
			Thread.sleep(1000);
			calls = admin("GET", "/rest/core/monitor/logs/" + id, null);
			failures = admin("GET", failed, null);
		}
		// The call log is pretty-printed with a space after the colon, while the failure list is
		// compact.
		assertTrue(calls.contains("\"requestUrl\": \"" + api + "?run=" + RUN + "\""), calls);
		assertTrue(failures.contains("\"actionMapUrl\":\"" + down + "\""), failures);
	}

	@Test
	void anAsyncApiAnswersAtOnceAndPostsItsResultToTheCallback() throws Exception {
		// syncFlag false puts calls on the async queue instead of forwarding them at once.
		String api = register("/async", "post", new Document("syncFlag", false));
		// callBackURL points at the backend's /cb, where the result is recorded after the queued
		// call runs.
		String queued = admin("POST", api + "?callBackURL=" + backendUrl + "/cb", "{\"order\":\"" + RUN + "\"}");
		assertEquals("API请求已成功加入到异步队列中!", Document.parse(queued).getString("msg"));

		String result = null;
		// Waits up to 30 times 500 ms, and picks the result by this run's order value.
		for (int i = 0; i < 30 && result == null; i++) {
			Thread.sleep(500);
			result = callbacks.stream().filter(c -> c.contains(RUN)).findFirst().orElse(null);
		}
		Document answer = Document.parse(String.valueOf(result));
		assertEquals(api, answer.getString("uri"));
		// The asserted form shows the JSON body arrived at the backend as order=RUN.
		assertTrue(answer.getString("body").contains("order=" + RUN), answer.toJson());
		// A delivered result leaves the queue, so it is posted once.
		Document left = post("/rest/dbmanager/mongo/getDocByFilters", "dbName", "RC_SysConfig", "collName", "P_AsyncRequestQueue",
				"filters", "Filters.eq(\"serviceUrl\",\"" + api + "\")");
		assertEquals(List.of(), left.getList("rows", Document.class), left.toJson());
	}
}

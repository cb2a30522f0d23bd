/*
 * Tests the API tester's REST services end to end against a small HTTP backend on loopback that
 * echoes what it receives. The backend starts once before all tests and stops after them. The
 * tests save cases, plans and plan-to-case mappings with form posts as the admin, run plans
 * directly or through the scheduler, and read reports and their details back by plan name and case
 * title. Every service, plan and report name gets a random suffix, so tests that share the
 * database each see only their own rows. The static helpers at the end wrap PlatformTestBase's
 * call and parse its JSON answers.
 */
package cn.dornetec.springboot;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The API tester over HTTP, against a small backend on loopback that answers with what it got.
 */
class ApiTesterTest extends PlatformTestBase {
	/**
	 * Started in startBackend before any test and stopped in stopBackend after all of them; every
	 * case URL built from base points at it.
	 */
	static HttpServer backend;
	static String base;
	/**
	 * A loopback URL on a port that startBackend bound and released again, so this test has no
	 * listener there and requests to it fail to connect; the "down" case uses it.
	 */
	static String downUrl;

	@BeforeAll
	static void startBackend() throws Exception {
		// The handler checks /secure first: if there is no Authorization header it answers 401
		// with a Basic challenge and no body (length -1), and returns without reading the request
		// body.
		backend = loopbackServer(ex -> {
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			if (ex.getRequestURI().getPath().startsWith("/secure") && auth == null) {
				ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"test\"");
				ex.sendResponseHeaders(401, -1);
				ex.close();
				return;
			}
			// Otherwise it echoes the full request URI with its query, the method, the body
			// decoded as UTF-8 and three headers; a header that was not sent becomes a null field,
			// which the tests read back as null.
			Document echo = new Document("uri", ex.getRequestURI().toString()).append("method", ex.getRequestMethod())
					.append("body", new String(ex.getRequestBody().readAllBytes(), UTF_8)).append("auth", auth)
					.append("contentType", ex.getRequestHeaders().getFirst("Content-Type"))
					.append("xTest", ex.getRequestHeaders().getFirst("X-Test"));
			ex.getResponseHeaders().add("Content-Type", "application/json");
			answer(ex, echo.toJson());
		});
		// The port is read from the bound address, so the server can run on any free port.
		base = "http://127.0.0.1:" + backend.getAddress().getPort();
		// Port 0 asks the system for a free port, and try-with-resources closes the socket at
		// once, so the port is left unbound for the down case.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			downUrl = "http://127.0.0.1:" + free.getLocalPort() + "/down";
		}
	}

	@AfterAll
	static void stopBackend() {
		// stop(0) stops the server without waiting for exchanges still open.
		backend.stop(0);
	}

	@Test
	void testCasesAreSavedListedCopiedAndExported() throws Exception {
		// The unique service id filters the listing down to this test's case, which is why exactly
		// one row is expected.
		String sid = unique("svc");
		String title = unique("case");
		String id = newCase(title, sid, base + "/echo");
		List<Document> rows = rows(get("/rest/apitest/testService/listByPage?filters=" + enc("{\"serviceId\":\"" + sid + "\"}")));
		assertEquals(1, rows.size());
		// A case that is mapped to no plan is listed with this placeholder plan name.
		assertEquals("无", rows.get(0).getString("planName"));
		// Copy answers the number of cases copied, and the copy keeps the serviceId, so the
		// service then lists two cases.
		assertEquals(1, post("/rest/apitest/testService/copy", "ids", id).getInteger("number"));
		assertEquals(2, array(get("/rest/apitest/testService/cases?serviceId=" + sid)).size());
		assertEquals(sid, Document.parse(get("/rest/apitest/testService/cases/" + id)).getString("serviceId"));
		// Export answers the file path in msg; the path starts with the case title and ends in
		// .bson.
		String file = post("/rest/apitest/testService/export", "ids", id).getString("msg");
		assertTrue(file.startsWith("/exportdata/" + title) && file.endsWith(".bson"), file);
	}

	@Test
	void oneRequestIsSentWithPathQueryHeadersAndBasicAuthAndLogged() throws Exception {
		String title = unique("run");
		// {id} in the URL is filled from the inParams entry with the same paramsId, and the
		// remaining entry q becomes a query parameter, giving /secure/7?q=hello; requestProperty
		// adds the X-Test header.
		Document r = post("/rest/apitest/testService/execute", "title", title, "url", base + "/secure/{id}", "methodType", "GET",
				"inParams", "[{\"paramsId\":\"id\",\"paramsValue\":\"7\"},{\"paramsId\":\"q\",\"paramsValue\":\"hello\"}]",
				"requestProperty", "{\"X-Test\":\"yes\"}", "userId", "bob", "password", "pw", "testerId", "admin");
		// execute returns the backend's answer in body, which here is the echo JSON.
		Document got = Document.parse(r.getString("body"));
		assertEquals("/secure/7?q=hello", got.getString("uri"));
		// An echo comes back from /secure only if an Authorization header reached it, and its
		// value is the Basic credential expected for the userId and password fields.
		assertEquals("Basic Ym9iOnB3", got.getString("auth"));
		assertEquals("yes", got.getString("xTest"));
		// Each execution is logged under its title, and the log details hold the resolved URL and
		// a response body that contains the echoed credential.
		List<Document> logs = rows(get("/rest/apitest/testService/log/list?filters=" + enc("{\"title\":\"" + title + "\"}")));
		assertEquals(1, logs.size());
		Document log = Document.parse(get("/rest/apitest/testService/log/details?id=" + logs.get(0).getString("id")));
		assertEquals(base + "/secure/7?q=hello", log.getString("currentUrl"));
		assertTrue(log.getString("body").contains("Basic Ym9iOnB3"), log.toJson());
	}

	@Test
	void aRequestWithoutHeadersSendsItsBodyAsJson() throws Exception {
		// With paramsEditType true, requestBody is sent unchanged, and the echoed Content-Type
		// shows it was labelled as JSON.
		Document r = post("/rest/apitest/testService/execute", "url", base + "/echo", "methodType", "POST", "inParamsType", "2",
				"paramsEditType", "true", "requestBody", "{\"a\":1}", "testerId", "admin");
		Document got = Document.parse(r.getString("body"));
		assertEquals("{\"a\":1}", got.getString("body"));
		assertTrue(got.getString("contentType").startsWith("application/json"), got.toJson());
		// key-value parameters are sent as a JSON body
		r = post("/rest/apitest/testService/execute", "url", base + "/echo", "methodType", "POST", "inParamsType", "2", "paramsEditType", "false",
				"inParams", "[{\"paramsId\":\"name\",\"paramsValue\":\"a\\\"b\",\"paramsType\":\"string\"},{\"paramsId\":\"n\",\"paramsValue\":\"3\",\"paramsType\":\"int\"}]",
				"testerId", "admin");
		// Each paramsType shapes its value: the string keeps its embedded quote escaped, and the
		// int is written as the bare number 3.
		assertEquals("{\"name\":\"a\\\"b\",\"n\":3}", Document.parse(r.getString("body")).getString("body"));
	}

	@Test
	void plansListTheCasesMappedToThemWithTheirAssertCode() throws Exception {
		String plan = unique("plan");
		String planId = newPlan(plan, "0", "60");
		// The assert code is stored with the mapping and comes back as its code field.
		map(planId, newCase("mapped", unique("svc"), base + "/echo"), "function assert(res){ return true; }");
		List<Document> maps = array(get("/rest/apitest/testService/planmapcase/listByPlanId?testPlanId=" + planId));
		assertEquals(1, maps.size());
		assertEquals("function assert(res){ return true; }", maps.get(0).getString("code"));
		List<Document> plans = rows(get("/rest/apitest/testService/plan/listByPage?filters=" + enc("{\"configName\":\"" + plan + "\"}")));
		// testCaseCount counts the cases mapped to the plan, here one.
		assertEquals(1, plans.get(0).getInteger("testCaseCount"));
	}

	@Test
	void deletingACaseTakesItOutOfItsPlans() throws Exception {
		String planId = newPlan(unique("plan"), "0", "60");
		String caseId = newCase("deleted", unique("svc"), base + "/echo");
		map(planId, caseId, "function assert(res){ return true; }");
		// Deleting a case also removes its mappings, so the plan's mapping list becomes empty.
		assertEquals(1, post("/rest/apitest/testService/delete", "ids", caseId).getInteger("number"));
		assertEquals(0, array(get("/rest/apitest/testService/planmapcase/listByPlanId?testPlanId=" + planId)).size());
	}

	@Test
	void runningAPlanCallsEachCaseJudgesItAndWritesAReport() throws Exception {
		String plan = unique("plan");
		String planId = newPlan(plan, "0", "60");
		// The assert function receives the response; the echoed uri contains /echo, so the check
		// passes.
		map(planId, newCase("ok", unique("svc"), base + "/echo"), "function assert(res){ return res.getBody().indexOf('/echo')!=-1; }");
		// The run message reports the successful and failed service counts, here 1 and 0.
		assertEquals("成功测试的服务数为(1),测试错误的服务数为(0)", Document.parse(get("/rest/apitest/testService/plan/run/" + planId)).getString("msg"));
		// Reports are named after their plan, so reportOf finds this one by the plan name.
		Document report = reportOf(plan);
		// 1 passed out of 1 gives 100.0%.
		assertEquals("100.0%", report.getString("passRate"));
		Document detail = detailsOf(report.getString("id")).get("ok");
		assertEquals(true, detail.getBoolean("validateResult"));
		assertEquals("200", detail.getString("responseCode"));
		// The plan itself also carries the pass rate of its latest run.
		assertEquals("100.0%", Document.parse(get("/rest/apitest/testService/plan/" + planId)).getString("passRate"));
	}

	@Test
	void failingAssertsDownBackendsAndBadCodeAreErrorsAndTheRunGoesOn() throws Exception {
		String plan = unique("plan");
		String planId = newPlan(plan, "0", "60");
		// There are four cases, each ending differently: an assert that passes, an assert that
		// returns false, a URL with no listener, and assert code that does not parse.
		map(planId, newCase("pass", unique("svc"), base + "/echo"), "function assert(res){ return true; }");
		map(planId, newCase("fail", unique("svc"), base + "/echo"), "function assert(res){ return res.getBody().indexOf('nothere')!=-1; }");
		map(planId, newCase("down", unique("svc"), downUrl), "function assert(res){ return true; }");
		map(planId, newCase("bad", unique("svc"), base + "/echo"), "function assert(res){ return res.getBody( ; }");
		// One pass and three errors show that a failing case does not stop the run of the cases
		// after it.
		assertEquals("成功测试的服务数为(1),测试错误的服务数为(3)", Document.parse(get("/rest/apitest/testService/plan/run/" + planId)).getString("msg"));
		Document report = reportOf(plan);
		// 1 of 4 passed, so 1 / 4 * 100 = 25.0%; errorNum comes back as a string.
		assertEquals("25.0%", report.getString("passRate"));
		assertEquals("3", report.getString("errorNum"));
		Map<String, Document> details = detailsOf(report.getString("id"));
		assertEquals(true, details.get("pass").getBoolean("validateResult"));
		assertEquals(false, details.get("fail").getBoolean("validateResult"));
		// The failing assert still got a 200 answer, so the response code is recorded apart from
		// the judgement.
		assertEquals("200", details.get("fail").getString("responseCode"));
		assertEquals(false, details.get("down").getBoolean("validateResult"));
		// A refused connection leaves no response code at all.
		assertNull(details.get("down").getString("responseCode"));
		assertEquals(false, details.get("bad").getBoolean("validateResult"));
		// Each mapping counts its own runs and errors: one run each, and the errors summed over
		// all mappings equal the report's 3.
		int errors = 0;
		for (Document m : array(get("/rest/apitest/testService/planmapcase/listByPlanId?testPlanId=" + planId))) {
			assertEquals(1, m.getInteger("testNum"));
			errors += m.getInteger("errorNum");
		}
		assertEquals(3, errors);
	}

	@Test
	void aCaseWhoseParametersCannotBeBuiltIsAnErrorOfItsPlan() throws Exception {
		String plan = unique("plan");
		String planId = newPlan(plan, "0", "60");
		String sid = unique("svc");
		// The key-value parameter has no paramsType, so no request can be built for this case; the
		// run counts it as an error and goes on.
		post("/rest/apitest/testService/save", "title", "untyped", "serviceId", sid, "url", base + "/echo", "methodType", "POST", "testerId", "admin",
				"inParamsType", "2", "inParams", "[{\"paramsId\":\"a\",\"paramsValue\":\"1\"}]");
		// The case id is read back from the cases list using the case's unique service id.
		map(planId, array(get("/rest/apitest/testService/cases?serviceId=" + sid)).get(0).getString("value"), "function assert(res){ return true; }");
		assertEquals("成功测试的服务数为(0),测试错误的服务数为(1)", Document.parse(get("/rest/apitest/testService/plan/run/" + planId)).getString("msg"));
		// 0 passed out of 1 gives 0.0%.
		assertEquals("0.0%", reportOf(plan).getString("passRate"));
	}

	@Test
	void theSchedulerRunsPlansThatAreDue() throws Exception {
		// Close to the end of a minute, the HH:mm one minute ahead could arrive before the plans
		// are saved and mapped; waiting 6 seconds moves the test into the next minute first.
		if (LocalDateTime.now().getSecond() >= 55) {
			Thread.sleep(6000);
		}
		// A scheduled plan with the unusable runDateTime "x" is saved next to the others; the
		// other two plans must still be run.
		String bad = newPlan(unique("bad"), "1", "x");
		String every = unique("every");
		String everyId = newPlan(every, "1", "0");
		String daily = unique("daily");
		// The daily plan is due at the next whole minute, written as HH:mm.
		String dailyId = newPlan(daily, "1", LocalDateTime.now().plusMinutes(1).format(DateTimeFormatter.ofPattern("HH:mm")));
		String caseId = newCase("scheduled", unique("svc"), base + "/echo");
		map(everyId, caseId, "function assert(res){ return true; }");
		map(dailyId, caseId, "function assert(res){ return true; }");
		try {
			// Polls every 2 seconds, for up to 75 seconds, until both plans have a report; if one
			// is still missing, reportOf fails in the assertions below.
			long end = System.currentTimeMillis() + 75000;
			while ((reports(every).isEmpty() || reports(daily).isEmpty()) && System.currentTimeMillis() < end) {
				Thread.sleep(2000);
			}
			assertEquals("100.0%", reportOf(every).getString("passRate"));
			assertEquals("100.0%", reportOf(daily).getString("passRate"));
		} finally {
			// The three plans are saved again as "stopped" with state 0, even when the wait or an
			// assertion fails.
			for (String id : new String[] { bad, everyId, dailyId }) {
				post("/rest/apitest/testService/plan/save", "id", id, "configName", "stopped", "state", "0");
			}
		}
	}

	@Test
	void reportsAndTheirDetailsAreReadAndDeletedTogether() throws Exception {
		String plan = unique("plan");
		String planId = newPlan(plan, "0", "60");
		map(planId, newCase("reported", unique("svc"), base + "/echo"), "function assert(res){ return true; }");
		get("/rest/apitest/testService/plan/run/" + planId);
		String reportId = reportOf(plan).getString("id");
		// The report's name is the name of its plan.
		assertEquals(plan, Document.parse(get("/rest/apitest/testService/report/" + reportId)).getString("reportName"));
		String detailId = detailsOf(reportId).get("reported").getString("id");
		// Each detail points back to its report through reportId.
		assertEquals(reportId, Document.parse(get("/rest/apitest/testService/report/details/" + detailId)).getString("reportId"));
		// Report delete answers its count as a string, and the report's details are removed with
		// it.
		assertEquals("1", post("/rest/apitest/testService/report/delete", "ids", reportId).getString("number"));
		assertTrue(reports(plan).isEmpty());
		assertTrue(detailsOf(reportId).isEmpty());
	}

	@Test
	void homeChartsCountCasesAndGiveCoverageInPercent() throws Exception {
		// caseCount is read as any Number because the parsed JSON may hold an int or a long.
		long before = Document.parse(get("/rest/apitest/testService/charts/menuCount")).get("caseCount", Number.class).longValue();
		post("/rest/apitest/testService/save", "title", "charted", "serviceId", unique("svc"), "appId", "apitest", "url", base + "/echo",
				"methodType", "GET", "testerId", "admin");
		assertEquals(before + 1, Document.parse(get("/rest/apitest/testService/charts/menuCount")).get("caseCount", Number.class).longValue());
		Document rate = Document.parse(get("/rest/apitest/testService/charts/overRate?appId=apitest"));
		// The coverage is tested / total * 100 formatted with one decimal place; for example, 3
		// tested of 4 gives "75.0", which must equal overRatePer.
		float tested = rate.getInteger("totalTestCaseNum");
		float total = rate.get("totalServiceNum", Number.class).floatValue();
		assertTrue(tested > 0 && total > 0, rate.toJson());
		assertEquals(new DecimalFormat("0.0").format(tested / total * 100), rate.getString("overRatePer"));
	}

	/**
	 * The first 8 characters of a random UUID keep names apart across the tests and runs that
	 * share the database.
	 */
	static String unique(String prefix) {
		return prefix + "-" + UUID.randomUUID().toString().substring(0, 8);
	}

	static String enc(String s) {
		return URLEncoder.encode(s, UTF_8);
	}

	/**
	 * GETs as the admin and returns the raw body, so callers parse it as an object, as rows or as
	 * an array.
	 */
	static String get(String path) throws Exception {
		return call("GET", path, null, adminToken()).body();
	}

	/**
	 * keyValues alternate name and value; only the values are URL-encoded, so names must be plain,
	 * and an odd count throws ArrayIndexOutOfBoundsException.
	 */
	static Document post(String path, String... keyValues) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < keyValues.length; i += 2) {
			// The first pair gets no ampersand in front of it.
			form.append(i == 0 ? "" : "&").append(keyValues[i]).append('=').append(enc(keyValues[i + 1]));
		}
		return Document.parse(call("POST", path, form.toString(), adminToken()).body());
	}

	static List<Document> rows(String json) {
		// Paged listings hold their records under rows.
		return Document.parse(json).getList("rows", Document.class);
	}

	static List<Document> array(String json) {
		// Document.parse only accepts an object, so a top-level JSON array is wrapped as field a
		// before it is read as a list.
		return Document.parse("{\"a\":" + json + "}").getList("a", Document.class);
	}

	/** Saves a GET case without headers and returns its id. */
	static String newCase(String title, String serviceId, String url) throws Exception {
		post("/rest/apitest/testService/save", "title", title, "serviceId", serviceId, "url", url, "methodType", "GET", "testerId", "admin");
		// Returns the value of the first case listed for the service id; that is this case as long
		// as the service id is unique.
		return array(get("/rest/apitest/testService/cases?serviceId=" + serviceId)).get(0).getString("value");
	}

	static String newPlan(String name, String state, String runDateTime) throws Exception {
		// The plan id is found by matching the name against the text of each plan select option;
		// if another plan has the same name, whichever is listed first is returned.
		post("/rest/apitest/testService/plan/save", "configName", name, "state", state, "runDateTime", runDateTime, "appId", "apitest");
		for (Document d : array(get("/rest/apitest/testService/plan/select"))) {
			if (name.equals(d.getString("text"))) {
				return d.getString("value");
			}
		}
		// Reaching here means no option carries the name, so the save did not take effect.
		throw new AssertionError("plan not saved: " + name);
	}

	static void map(String planId, String caseId, String code) throws Exception {
		post("/rest/apitest/testService/planmapcase/save", "testPlanId", planId, "testCaseId", caseId, "code", code);
	}

	static List<Document> reports(String planName) throws Exception {
		return rows(get("/rest/apitest/testService/report/listByPage?filters=" + enc("{\"reportName\":\"" + planName + "\"}")));
	}

	static Document reportOf(String planName) throws Exception {
		List<Document> reports = reports(planName);
		// Fails with the plan name if no report exists; otherwise the first report listed is used.
		assertTrue(!reports.isEmpty(), "no report of " + planName);
		return reports.get(0);
	}

	/** The details of one report by test case title. */
	static Map<String, Document> detailsOf(String reportId) throws Exception {
		// Keyed by test case title, so the cases in one report need distinct titles; for a
		// repeated title the last row wins.
		Map<String, Document> byCase = new HashMap<>();
		for (Document d : rows(get("/rest/apitest/testService/report/details/listByPage?filters=" + enc("{\"reportId\":\"" + reportId + "\"}")))) {
			byCase.put(d.getString("testCaseName"), d);
		}
		return byCase;
	}
}

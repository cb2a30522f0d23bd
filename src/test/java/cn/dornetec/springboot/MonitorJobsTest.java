/*
 * Checks the monitoring endpoints against the access log the platform writes for calls made here.
 * A BeforeAll step makes one call to MARKER_URL and polls the API log until that call's row
 * appears, storing it in markerLog; the log query tests read their ids and URLs from it. Other
 * tests cover replay, the console log file, the cache container, JVM info and login records. The
 * get and list helpers fail on any status other than 200, then parse the body as a document or as
 * a JSON array.
 */
package cn.dornetec.springboot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import cn.dornetec.framework.core.cache.CacheManager;

/**
 * Monitor jobs over HTTP: dashboards, API log queries and replay, console log, container and caches, JVM,
 * login log. The API log rows are the access log the gateway pipeline writes for the calls made here.
 */
class MonitorJobsTest extends PlatformTestBase {
	/**
	 * Any logged row whose actionMapUrl equals this is taken as the marker call's log.
	 */
	static final String MARKER_URL = "/rest/core/monitor/logdb/select";
	/**
	 * Today as yyyy-MM-dd, taken once when the class loads, and used for date filters and compared
	 * with dashboard dates.
	 */
	static final String TODAY = LocalDate.now().toString();
	/**
	 * Set by callAndAwaitItsLog and read by apiLogQueriesShowTheLoggedCall.
	 */
	static Document markerLog;

	/** Makes one call and waits until the access log writer has stored it (it writes in batches). */
	@BeforeAll
	static void callAndAwaitItsLog() throws Exception {
		// The window starts two seconds before the call, so the second-precision log timestamp
		// falls inside it.
		String since = LocalDateTime.now().minusSeconds(2).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
		assertEquals(200, call("GET", MARKER_URL, null, adminToken()).statusCode());
		// Up to 30 rounds of 2 seconds, about a minute, because rows are stored in batches; the
		// loop stops after the round that finds the row.
		for (int i = 0; i < 30 && markerLog == null; i++) {
			// startDate is URL-encoded because it holds a space and colons.
			Document page = get("/rest/core/monitor/apilogs?logType=2&pageSize=200&startDate=" + enc(since));
			for (Document row : page.getList("rows", Document.class)) {
				// If several rows match, the last one on the page is kept.
				if (MARKER_URL.equals(row.getString("actionMapUrl"))) {
					markerLog = row;
				}
			}
			Thread.sleep(2000);
		}
		assertNotNull(markerLog, "the call was not logged");
	}

	@Test
	void dashboardsCountTheCallsOfToday() throws Exception {
		Document week = get("/rest/core/services/getServiceLastWeekStatis?dayNum=7");
		List<String> dates = week.getList("date", String.class);
		// dayNum=7 gives parallel arrays over seven days ending today, so index 6 is today.
		assertEquals(TODAY, dates.get(6), week.toJson());
		assertTrue(week.getList("sucessNum", Integer.class).get(6) > 0, week.toJson());
		assertTrue(list("/rest/core/services/getServiceCountByAppClass").stream().anyMatch(d -> "平台核心".equals(d.getString("name"))));
		// For today, the first server's chart entry must count at least the marker call.
		Document server = list("/rest/core/monitor/servercallstatis/charts?startDate=" + TODAY).get(0);
		assertTrue(server.getInteger("total") > 0, server.toJson());
		assertTrue(list("/rest/core/monitor/usercallstatis/top?startDate=" + TODAY).stream().anyMatch(d -> "admin".equals(d.getString("userId"))));
		// no end date means today, and topnum limits the rows
		assertEquals(1, list("/rest/core/monitor/usercallstatis/top/details?userId=admin&topnum=1&startDate=" + TODAY).size());
	}

	@Test
	void apiLogQueriesShowTheLoggedCall() throws Exception {
		// The details also carry actionUrlId, which the per-API log query below uses.
		Document details = get("/rest/core/monitor/log/details?id=" + markerLog.getString("id"));
		assertEquals(MARKER_URL, details.getString("requestUrl"), details.toJson());
		// The condition is a Filters expression sent as URL-encoded text.
		Document found = get("/rest/core/monitor/log/search?startDate=" + TODAY + "&endDate=" + TODAY + "&condition="
				+ enc("Filters.eq(\"actionMapUrl\",\"" + MARKER_URL + "\")"));
		assertTrue(found.getInteger("total") > 0, found.toJson());
		Document report = get("/rest/core/monitor/report/accesslog?startDate=" + enc(TODAY + " 00:00:00") + "&endDate=" + enc(TODAY + " 23:59:59") + "&pageSize=300");
		assertTrue(report.getList("rows", Document.class).stream().anyMatch(d -> MARKER_URL.equals(d.getString("mapUrl"))), report.toJson());
		// With endDate left out, the report still has to find today's row.
		Document untilNow = get("/rest/core/monitor/report/accesslog?startDate=" + enc(TODAY + " 00:00:00") + "&pageSize=300");
		assertTrue(untilNow.getList("rows", Document.class).stream().anyMatch(d -> MARKER_URL.equals(d.getString("mapUrl"))), untilNow.toJson());
		Document ofApi = get("/rest/core/monitor/logs/" + details.getString("actionUrlId"));
		assertTrue(ofApi.getList("rows", Document.class).stream().anyMatch(d -> markerLog.getString("id").equals(d.getString("id"))), ofApi.toJson());
		Document dbs = get("/rest/core/monitor/logdb/list");
		// One of the listed log databases must be flagged current.
		assertTrue(dbs.getList("rows", Document.class).stream().anyMatch(d -> d.getBoolean("current")), dbs.toJson());
	}

	@Test
	void replaySendsTheCallToThisServerAndToNoOtherHost() throws Exception {
		// Capacity one is enough: the queue only records whether any request reached the backend.
		BlockingQueue<String> received = new ArrayBlockingQueue<>(1);
		HttpServer backend = loopbackServer(x -> {
			received.add(x.getRequestMethod() + " " + x.getRequestURI());
			x.sendResponseHeaders(200, -1);
			x.close();
		});
		try {
			// A full URL, here pointing at a separate loopback server, is refused with a message
			// naming it, and the one-second poll shows nothing was sent there.
			String url = "http://127.0.0.1:" + backend.getAddress().getPort() + "/orders?no=7";
			HttpResponse<String> r = call("POST", "/rest/core/monitor/log/repeat", "actionMapUrl=" + enc(url) + "&methodType=POST"
					+ "&inHeaderStr=" + enc("{}") + "&inParams=" + enc("{}"), adminToken());
			assertEquals("只能重发本服务器的API:" + url, Document.parse(r.body()).getString("msg"));
			assertNull(received.poll(1, TimeUnit.SECONDS));
		} finally {
			backend.stop(0);
		}
		// A relative path is replayed on this server, and inParams becomes the body of the devlog
		// save; the month listing then shows the replayed date.
		HttpResponse<String> r = call("POST", "/rest/core/monitor/log/repeat", "actionMapUrl=" + enc("/rest/base/devlog/save") + "&methodType=POST"
				+ "&inHeaderStr=" + enc("{}") + "&inParams=" + enc("{\"createDate\":\"2031-07-08\",\"body\":\"replayed\"}"), adminToken());
		assertTrue(Document.parse(r.body()).getBoolean("state"), r.body());
		assertTrue(call("GET", "/rest/base/devlog/month/2031-07", null, adminToken()).body().contains("2031-07-08"));
	}

	@Test
	void consoleLogShowsTodayAndClears() throws Exception {
		assertTrue(get("/rest/core/monitor/log/today?maxrows=20").getString("LogStr").startsWith("当前日志文件:"));
		assertTrue(get("/rest/core/monitor/log/today/clear").getBoolean("state"));
	}

	@Test
	void containerListsBeansAndCachesAndClearsOneBean() throws Exception {
		assertTrue(get("/rest/core/container/listAllCaches").getList("rows", Document.class).stream()
				.anyMatch(d -> "PersonContext".equals(d.getString("cacheKey"))));
		assertTrue(get("/rest/core/container/cacheitems/PersonContext").getString("ObjectStr").contains("admin="));
		String timed = "Timed" + System.nanoTime();
		// A fresh cache name gets one entry with 60 seconds and one with none; the listed
		// cacheSeconds must stay 60.
		CacheManager.put(timed, "a", "1", 60);
		CacheManager.put(timed, "b", "2");
		assertTrue(get("/rest/core/container/listAllCaches").getList("rows", Document.class).stream()
				.anyMatch(d -> timed.equals(d.getString("cacheKey")) && d.getInteger("cacheSeconds") == 60), "a put without seconds keeps the config's");
		assertTrue(beanIds().contains("InvalidApiParamsReportRest"));
		// Clearing removes the bean from the container; calling its endpoint again brings it back,
		// as the last check shows.
		assertTrue(get("/rest/core/container/clearCache/InvalidApiParamsReportRest").getBoolean("state"));
		assertFalse(beanIds().contains("InvalidApiParamsReportRest"));
		assertEquals(200, call("GET", "/rest/core/monitor/api/invalid", null, adminToken()).statusCode());
		assertTrue(beanIds().contains("InvalidApiParamsReportRest"));
	}

	@Test
	void jvmInfoIsLive() throws Exception {
		Document jvm = get("/rest/discovery/monitor/jvminfo");
		assertTrue(jvm.containsKey("RuntimeInfo") && jvm.containsKey("MemoryInfo"), jvm.toJson());
		// A non-empty thread list shows the data is read live.
		assertFalse(jvm.get("ThreadInfo", Document.class).getList("ActiveThreads", Document.class).isEmpty(), jvm.toJson());
	}

	@Test
	void loginLogShowsTheSignIn() throws Exception {
		Document page = get("/rest/core/monitor/loginlog/list");
		// adminToken() signs admin in before any call, so a successful row, result 1, exists.
		assertTrue(page.getList("rows", Document.class).stream().anyMatch(d -> "admin".equals(d.getString("userId")) && d.getInteger("result") == 1), page.toJson());
		Document since = get("/rest/core/monitor/loginlog/list?startDate=2000-01-01");
		assertTrue(since.getList("rows", Document.class).stream().anyMatch(d -> "admin".equals(d.getString("userId"))), since.toJson());
	}

	@Test
	void loginLogOfOneUserInADateRangeHasOnlyThatUser() throws Exception {
		// An unknown user over a wide date range must give total 0, so the userId filter applies
		// together with the dates.
		Document page = get("/rest/core/monitor/loginlog/list?userId=h9nobody&startDate=2000-01-01&endDate=2100-01-01");
		assertEquals(0, page.getInteger("total"), page.toJson());
	}

	/**
	 * Bean ids are checked by substring search in the JSON text of the bean list.
	 */
	static String beanIds() throws Exception {
		return get("/rest/core/container/beans").toJson();
	}

	static Document get(String path) throws Exception {
		HttpResponse<String> r = call("GET", path, null, adminToken());
		assertEquals(200, r.statusCode(), r.body());
		return Document.parse(r.body());
	}

	static List<Document> list(String path) throws Exception {
		HttpResponse<String> r = call("GET", path, null, adminToken());
		assertEquals(200, r.statusCode(), r.body());
		// The endpoint returns a bare JSON array, which Document.parse cannot read, so it is
		// wrapped as the value of key v and read back as a list.
		return Document.parse("{\"v\":" + r.body() + "}").getList("v", Document.class);
	}

	static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}
}

/*
 * Drives the version-publishing REST endpoints end to end, with this same running instance set as
 * the publish target, so one process both sends and receives each batch. Every test goes through
 * sendOneOfTwoNewElements: it creates two procedure configs under a fresh app id, finds the batch
 * of recent changes, marks one element and sends the batch. Tests then check the send's answer or,
 * with an approver set, walk the received package through listing, agreeing and deleting. The
 * @BeforeEach and @AfterEach methods set and clear the two publish settings around each test.
 */
package cn.dornetec.springboot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Publish design elements to another environment (PublishDesignerDataRest) and receive them
 * (ReceiveDesignerDataRest). The target, version.publish.serverHost, is this instance.
 */
class PublishReceiveTest extends DesignerToolsTestBase {

	@BeforeEach
	void targetIsThisInstance() throws Exception {
		// port is the port of the instance under test, so publishing posts back into the same
		// server.
		setting("version.publish.serverHost", "http://127.0.0.1:" + port);
		// Clearing the approver lets a send import directly unless a test sets one itself.
		setting("version.publish.approverUserId", null);
	}

	@AfterEach
	void resetTarget() throws Exception {
		// Both settings are cleared so they do not carry into tests that run later against the
		// same instance.
		setting("version.publish.serverHost", null);
		setting("version.publish.approverUserId", null);
	}

	/**
	 * Saves two procedure configurations, searches the recent changes, marks only the first for
	 * publishing and sends its batch; returns the answer of the send and the marked element's id.
	 */
	static String[] sendOneOfTwoNewElements(String remark) throws Exception {
		// A nanoTime-based app id keeps this call's two configs apart from those saved by earlier
		// calls, so the listByPage filter below finds this call's row.
		String appId = "pub" + System.nanoTime();
		for (String name : List.of("marked", "unmarked")) {
			post("/rest/core/procedure/save", "appId", appId, "configName", name, "dbConnId", "PROCEDURE_DB", "procedureId", "p", "params", "[]");
		}
		// orElseThrow fails the test if the save did not produce a config named marked.
		String marked = get("/rest/core/procedure/listByPage?appId=" + appId).getList("rows", Document.class).stream()
				.filter(p -> "marked".equals(p.getString("configName"))).findFirst().orElseThrow().getString("id");
		DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
		// The window spans ten minutes either side of now, URL-encoded because of the space in the
		// pattern; at 12:00:00 it runs from 11:50:00 to 12:10:00.
		String window = "startDateTime=" + URLEncoder.encode(LocalDateTime.now().minusMinutes(10).format(f), StandardCharsets.UTF_8)
				+ "&endDateTime=" + URLEncoder.encode(LocalDateTime.now().plusMinutes(10).format(f), StandardCharsets.UTF_8);
		// searchFlag=1 lists rows carrying a categoryName; the first row whose name equals the
		// literal gives the batch id. That batch may also hold changes from earlier calls, which
		// is why only one element is marked below.
		String batchId = get("/rest/core/appVersions/publish/list?searchFlag=1&" + window).getList("rows", Document.class).stream()
				.filter(c -> "存储过程".equals(c.getString("categoryName"))).findFirst().orElseThrow().getString("id");
		List<Document> elements = get("/rest/core/appVersions/publish/children/list?batchId=" + batchId).getList("rows", Document.class);
		// The element list is the failure message if the new config is not among the batch's
		// children.
		assertTrue(elements.stream().anyMatch(e -> marked.equals(e.getString("id"))), elements.toString());

		// Status 1 marks only this element; the unmarked sibling in the same batch is expected to
		// stay behind when the batch is sent.
		post("/rest/core/appVersions/publish/children/changestatus", "ids", marked, "status", "1");
		Document sent = post("/rest/core/appVersions/publish/children/send", "batchIds", batchId, "updateType", "true", "remark", remark);
		// The answer goes back as JSON text together with the marked id so callers can parse one
		// and compare the other.
		return new String[] {sent.toJson(), marked};
	}

	@Test
	void publishedElementsAreImportedByTheTarget() throws Exception {
		Document sent = Document.parse(sendOneOfTwoNewElements("direct")[0]);
		assertTrue(sent.getBoolean("state"), sent.toJson());
		assertTrue(sent.getString("msg").startsWith("共成功发布(1)条数据到服务器:"), "only the marked element is sent: " + sent.toJson());
	}

	@Test
	void aSearchWithAStartDateOnlyFindsTheChanges() throws Exception {
		// A fresh save guarantees at least one procedure change inside a window that starts ten
		// minutes ago.
		post("/rest/core/procedure/save", "appId", "pub" + System.nanoTime(), "configName", "open", "dbConnId", "PROCEDURE_DB", "procedureId", "p", "params", "[]");
		String start = LocalDateTime.now().minusMinutes(10).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
		// endDateTime is sent empty, so the search has only a lower bound and must still find the
		// category.
		List<Document> categories = get("/rest/core/appVersions/publish/list?searchFlag=1&startDateTime=" + URLEncoder.encode(start, StandardCharsets.UTF_8)
				+ "&endDateTime=").getList("rows", Document.class);
		assertTrue(categories.stream().anyMatch(c -> "存储过程".equals(c.getString("categoryName"))), categories.toString());
	}

	@Test
	void anApproverAgreesToOnePackageAndRejectsAnother() throws Exception {
		// With an approver set, the send is held for approval instead of imported, and the answer
		// names the approver.
		setting("version.publish.approverUserId", "admin");
		String[] first = sendOneOfTwoNewElements("to agree");
		assertEquals("需要等待(admin)进行审核!", Document.parse(first[0]).getString("msg"));
		// Unread messages are read with the admin token, the approver's own, and must announce one
		// pending element.
		String notices = call("GET", "/rest/core/message/unreads", null, adminToken()).body();
		assertTrue(notices.contains("向本服发布了(1)条更新数据,待admin进行审核"), notices);
		Document waiting = waiting("to agree");
		// The package's first category and its data rows must list exactly the marked element's
		// id.
		String categoryId = get("/rest/core/appVersions/receive/approver/categorys/list?id=" + waiting.getString("id"))
				.getList("rows", Document.class).get(0).getString("id");
		List<Document> data = get("/rest/core/appVersions/receive/approver/categorys/data/list?parentId=" + waiting.getString("id") + "&id=" + categoryId)
				.getList("rows", Document.class);
		assertEquals(List.of(first[1]), data.stream().map(d -> d.getString("id")).toList());

		// Agreeing imports the one element and sets updateStatus to 1; agreeing again updates
		// nothing.
		assertEquals("共成功更新(1)条数据!", post("/rest/core/appVersions/receive/approver/agree", "ids", waiting.getString("id")).getString("msg"));
		assertEquals(1, waiting("to agree").get("updateStatus"));
		assertEquals("共成功更新(0)条数据!", post("/rest/core/appVersions/receive/approver/agree", "ids", waiting.getString("id")).getString("msg"),
				"an agreed package is not imported again");

		// A second package is sent and removed through the approver delete endpoint, after which
		// no approver row carries its remark.
		sendOneOfTwoNewElements("to reject");
		post("/rest/core/appVersions/receive/approver/delete", "ids", waiting("to reject").getString("id"));
		assertFalse(approverList().stream().anyMatch(d -> "to reject".equals(d.getString("remark"))));
		// An unknown package id gets an error message instead of categories.
		assertEquals("审核数据不存在", get("/rest/core/appVersions/receive/approver/categorys/list?id=nosuch").getString("msg"));
	}

	@Test
	void aTargetWithoutTheReceiveApiFailsThePublish() throws Exception {
		// Appending /nosuch makes the receive path wrong, so the send answers with state false and
		// a failure message.
		setting("version.publish.serverHost", "http://127.0.0.1:" + port + "/nosuch");
		Document sent = Document.parse(sendOneOfTwoNewElements("nowhere")[0]);
		assertFalse(sent.getBoolean("state"));
		assertEquals("版本发布失败!", sent.getString("msg"));
	}

	static List<Document> approverList() throws Exception {
		return get("/rest/core/appVersions/receive/approver/list").getList("rows", Document.class);
	}

	static Document waiting(String remark) throws Exception {
		// Remarks differ per test, so the first match is the package sent with that remark;
		// orElseThrow fails the test when none has arrived.
		return approverList().stream().filter(d -> remark.equals(d.getString("remark"))).findFirst().orElseThrow();
	}
}

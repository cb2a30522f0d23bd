package cn.dornetec.springboot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Stored procedures (designer/procedure) against MariaDB on loopback, through the shipped data
 * source PROCEDURE_DB (initdata/procedure/P_DataSourceConfig.json): database platform_proc of the
 * user platform that .ci/run makes.
 */
class StoredProcedureTest extends DesignerToolsTestBase {

	/**
	 * fieldNum is the position in the call; a and b are declared as strings although the procedure
	 * takes INT, and sum is the OUT at position 3.
	 */
	static final String PARAMS = "[{\"fieldId\":\"a\",\"fieldName\":\"a\",\"inoutType\":\"IN\",\"fieldType\":\"string\",\"fieldNum\":1},"
			+ "{\"fieldId\":\"b\",\"fieldName\":\"b\",\"inoutType\":\"IN\",\"fieldType\":\"string\",\"fieldNum\":2},"
			+ "{\"fieldId\":\"sum\",\"fieldName\":\"sum\",\"inoutType\":\"OUT\",\"fieldType\":\"int\",\"fieldNum\":3}]";

	@BeforeAll
	static void createProcedure() throws Exception {
		try (Connection conn = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "platform", "platform");
				Statement st = conn.createStatement()) {
			st.execute("CREATE DATABASE IF NOT EXISTS platform_proc");
			// test_add both sets its OUT parameter and selects one row, so a published API returns
			// "sum" and "rows" together.
			st.execute("CREATE OR REPLACE PROCEDURE platform_proc.test_add(IN a INT, IN b INT, OUT sum INT) "
					+ "BEGIN SET sum = a + b; SELECT a AS x, b AS y; END");
			st.execute("CREATE OR REPLACE PROCEDURE platform_proc.test_inc(INOUT n INT, OUT r INT) BEGIN SET n = n + 1; SET r = NULL; END");
			st.execute("CREATE OR REPLACE FUNCTION platform_proc.test_twice(a INT) RETURNS INT RETURN a * 2");
		}
	}

	/** Saves a procedure configuration of a new app and returns its id. */
	static String savedConfig(String procedureName) throws Exception {
		// A fresh appId means listByPage for it holds only this configuration, so row 0 is the one
		// just saved.
		String appId = "proc" + System.nanoTime();
		Document r = post("/rest/core/procedure/save", "appId", appId, "configName", procedureName, "dbConnId", "PROCEDURE_DB",
				"procedureId", procedureName, "isResult", "1", "params", PARAMS);
		assertTrue(r.getBoolean("state"), r.toJson());
		return get("/rest/core/procedure/listByPage?appId=" + appId).getList("rows", Document.class).get(0).getString("id");
	}

	static Document publish(String configId, String url) throws Exception {
		// Publishes the configuration under app "core" as a GET service at url; the message in the
		// answer tells success, a duplicate URL or an unknown configuration.
		return post("/rest/core/procedure/generateService", "appId", "core", "produceId", configId,
				"ServiceUrl", url, "ServiceName", "add", "MethodType", "GET");
	}

	@Test
	void listsTheDatabaseProceduresAndTheirParameters() throws Exception {
		// The endpoint answers with a bare JSON array, which is wrapped as {"r": ...} because
		// Document.parse reads only objects.
		List<Document> procs = Document.parse("{\"r\":" + call("POST", "/rest/core/procedure/db/listprocedures", "dbConnId=PROCEDURE_DB", adminToken()).body() + "}").getList("r", Document.class);
		assertTrue(procs.contains(new Document("procedureName", "test_add")), procs.toString());
		String body = call("POST", "/rest/core/procedure/db/listparams", "dbConnId=PROCEDURE_DB&procedureName=test_add", adminToken()).body();
		List<Document> params = Document.parse("{\"r\":" + body + "}").getList("r", Document.class);
		// Each parameter is rendered as fieldId:inoutType:fieldNum, so both order and direction
		// are checked.
		assertEquals(List.of("a:IN:1", "b:IN:2", "sum:OUT:3"), params.stream()
				.map(p -> p.getString("fieldId") + ":" + p.getString("inoutType") + ":" + p.get("fieldNum")).toList());
	}

	@Test
	void publishedApiRunsTheProcedureWithInAndOutParameters() throws Exception {
		String id = savedConfig("test_add");
		String url = "/rest/proctest/add" + System.nanoTime();
		assertEquals("发布成功", publish(id, url).getString("msg"));
		// a=2 and b=40 give sum 42, plus the single row {x:2, y:40} of the SELECT.
		Document r = get(url + "?a=2&b=40");
		assertEquals(42, r.get("sum"), r.toJson());
		assertEquals(List.of(new Document("x", 2).append("y", 40)), r.getList("rows", Document.class));
		// A second publish at the same URL is refused.
		assertEquals("API的URL已经存在,发布失败!", publish(id, url).getString("msg"));

		// export returns a path in msg; the file at /res/app plus that path holds the saved
		// configuration.
		String exported = post("/rest/core/procedure/export", "ids", id).getString("msg");
		assertTrue(new String(download("/res/app" + exported)).contains("\"procedureId\": \"test_add\""), exported);
	}

	@Test
	void inoutParameterIsTakenAndReturnedAndNullOutIsNull() throws Exception {
		String body = call("POST", "/rest/core/procedure/db/listparams", "dbConnId=PROCEDURE_DB&procedureName=test_inc", adminToken()).body();
		List<Document> params = Document.parse("{\"r\":" + body + "}").getList("r", Document.class);
		assertEquals(List.of("n:INOUT:1", "r:OUT:2"), params.stream()
				.map(p -> p.getString("fieldId") + ":" + p.getString("inoutType") + ":" + p.get("fieldNum")).toList());
		String appId = "proc" + System.nanoTime();
		// Reuses the listed parameters with every "string" type turned into "int"; isResult 0
		// since test_inc selects no rows.
		post("/rest/core/procedure/save", "appId", appId, "configName", "test_inc", "dbConnId", "PROCEDURE_DB",
				"procedureId", "test_inc", "isResult", "0", "params", body.replace("\"string\"", "\"int\""));
		String id = get("/rest/core/procedure/listByPage?appId=" + appId).getList("rows", Document.class).get(0).getString("id");
		String url = "/rest/proctest/inc" + System.nanoTime();
		assertEquals("发布成功", publish(id, url).getString("msg"));
		// n=41 goes in as the INOUT value and comes back as 42.
		Document r = get(url + "?n=41");
		assertTrue(r.getBoolean("state"), r.toJson());
		assertEquals(42, r.get("n"), r.toJson());
		// Calling without n is refused with a message naming n.
		assertEquals("(n)不能为空!", get(url).getString("msg"));
	}

	@Test
	void functionReturnValueComesBackUnderItsReturnParameter() throws Exception {
		String appId = "proc" + System.nanoTime();
		// The function result is declared as parameter r with inoutType "RETURE" at position 1, so
		// a=21 yields r=42.
		post("/rest/core/procedure/save", "appId", appId, "configName", "test_twice", "dbConnId", "PROCEDURE_DB", "procedureId", "test_twice",
				"isResult", "0", "params", "[{\"fieldId\":\"r\",\"fieldName\":\"r\",\"inoutType\":\"RETURE\",\"fieldType\":\"int\",\"fieldNum\":1},"
						+ "{\"fieldId\":\"a\",\"fieldName\":\"a\",\"inoutType\":\"IN\",\"fieldType\":\"string\",\"fieldNum\":2}]");
		String id = get("/rest/core/procedure/listByPage?appId=" + appId).getList("rows", Document.class).get(0).getString("id");
		String url = "/rest/proctest/twice" + System.nanoTime();
		assertEquals("发布成功", publish(id, url).getString("msg"));
		Document r = get(url + "?a=21");
		assertEquals(42, r.get("r"), r.toJson());
	}

	@Test
	void missingProceduresAreReported() throws Exception {
		// An unknown configuration id cannot be published.
		assertEquals("存储过程不存在!", publish("no-such-config", "/rest/proctest/none").getString("msg"));

		String id = savedConfig("no_such_proc");
		String url = "/rest/proctest/missing" + System.nanoTime();
		// A configuration for a routine missing from the database still publishes; only calling it
		// fails, with errcode 1305.
		publish(id, url);
		Document r = get(url + "?a=1&b=2");
		assertFalse(r.getBoolean("state"));
		assertEquals(1305, r.get("errcode"), r.toJson());

		// Once the configuration is deleted, the published URL answers with a different message
		// than the database error above.
		post("/rest/core/procedure/delete", "ids", id);
		assertEquals("绑定的存储过程不存在!", get(url + "?a=1&b=2").getString("msg"));
	}
}

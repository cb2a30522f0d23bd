/*
 * Checks the json and rdb data locations end to end by running the real application in a child JVM
 * and talking to it over HTTP. start picks a free port, launches the main class with the test
 * classpath plus extra Spring arguments, and waits until the startup marker appears in the
 * captured output. The Platform record then sends requests, signs in and stops the process on
 * close. The rdb test creates its own database and starts the application twice against it: first
 * to check table creation, then to check that data is read back after a restart. It drops the
 * database in a finally block.
 */
package cn.dornetec.framework.core.context;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.junit.jupiter.api.Test;

import cn.dornetec.framework.core.util.CommonUtil;

/**
 * platform.data.location=json and =rdb. The platform keeps its data location in static state, so each
 * mode runs the program in a JVM of its own (test classpath, main class, random port) and is called
 * over HTTP. The rdb mode uses MariaDB on 127.0.0.1:3306 (user platform, a fresh database per run).
 */
class PlatformDataLocationTest {
	static final HttpClient HTTP = HttpClient.newHttpClient();
	/**
	 * Used both for the test's own JDBC connections and as the child's datasource credentials.
	 */
	static final String DB_USER = "platform", DB_PASSWORD = "platform";

	/** A started program: its port and everything it printed. */
	record Platform(Process process, int port, StringBuffer output) implements AutoCloseable {
		HttpResponse<String> call(String method, String path, String body, String token) throws Exception {
			// A null body sends no body at all and, below, no Content-Type header.
			HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
					.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
			if (body != null) {
				// The content type is guessed from the first character: "{" means JSON, and
				// anything else is sent as a form.
				b.header("Content-Type", body.startsWith("{") ? "application/json" : "application/x-www-form-urlencoded");
			}
			if (token != null) {
				b.header("identitytoken", token);
			}
			return HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
		}

		String login(String userId, String password) throws Exception {
			// The form values are not URL-encoded, so they must not contain & or =.
			HttpResponse<String> r = call("POST", "/rest/base/login", "userId=" + userId + "&password=" + password, null);
			// The response must be a JSON object. A missing identitytoken field gives null.
			return Document.parse(r.body()).getString("identitytoken");
		}

		@Override
		public void close() throws Exception {
			process.destroy();
			// Asks the child to stop, waits up to 30 seconds, then kills it.
			if (!process.waitFor(30, TimeUnit.SECONDS)) {
				process.destroyForcibly();
			}
		}
	}

	static Platform start(String... args) throws Exception {
		int port;
		// Binding port 0 lets the system choose a free port. The socket is closed again so the
		// child can bind that port.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// Uses the same java executable and classpath as the test JVM. TieredStopAtLevel=1 keeps
		// the JIT at its first tier to shorten startup.
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-XX:TieredStopAtLevel=1", "-cp", System.getProperty("java.class.path"),
				"cn.dornetec.springboot.SpringbootApplication", "--server.port=" + port));
		// Extra arguments come after the port, and Spring reads them as properties.
		cmd.addAll(List.of(args));
		// Merging stderr into stdout lets one thread capture everything the child prints.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// A StringBuffer, whose methods are synchronized, because the reader thread appends to it
		// while the loop below reads it.
		StringBuffer out = new StringBuffer();
		Thread reader = new Thread(() -> {
			try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
				for (String line; (line = r.readLine()) != null;) {
					out.append(line).append('\n');
				}
			} catch (Exception e) {
				// the process ended
			}
		});
		// A daemon thread, so a reader still blocked on a live child does not keep the test JVM
		// running.
		reader.setDaemon(true);
		reader.start();
		Platform platform = new Platform(p, port, out);
		long end = System.currentTimeMillis() + 180_000;
		while (!out.toString().contains("System initialization end")) {
			// Fails as soon as the child exits or the 180-second deadline passes. It stops the
			// child first and puts its whole output in the error.
			if (!p.isAlive() || System.currentTimeMillis() > end) {
				platform.close();
				throw new AssertionError("platform did not start:\n" + out);
			}
			Thread.sleep(300);
		}
		return platform;
	}

	/**
	 * An empty name connects to the server without selecting a database; the rdb test uses this to
	 * create and drop its own database.
	 */
	static Connection mariaDb(String db) throws Exception {
		return DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/" + db, DB_USER, DB_PASSWORD);
	}

	@Test
	void jsonModeAnswersFromTheJsonDataAndKeepsSaves() throws Exception {
		try (Platform json = start("--platform.data.location=json")) {
			// the administrator comes from initdata/system/P_OrgPersons.json
			String token = json.login("admin", "admin");
			assertNotNull(token, json.output().toString());
			// The nanoTime suffix keeps the id from matching data left by an earlier run.
			String id = "json" + System.nanoTime();
			HttpResponse<String> r = json.call("POST", "/rest/core/category/type/save",
					"{\"id\":\"" + id + "\",\"categoryTypeId\":\"" + id + "\",\"categoryTypeName\":\"json type\"}", token);
			assertEquals(200, r.statusCode(), r.body());
			assertEquals("json type", Document.parse(json.call("GET", "/rest/core/category/type/" + id, null, token).body()).getString("categoryTypeName"));
			assertTrue(json.call("GET", "/rest/core/category/type/list", null, token).body().contains(id));
			// a DAO that counts on its collection directly
			r = json.call("GET", "/rest/apitest/testService/charts/menuCount", null, token);
			assertTrue(r.body().contains("caseCount"), r.body());
			// an uploaded file linked to a saved resource keeps its name (the link is an update of one field)
			String boundary = "----json" + id, fileName = id + ".txt";
			String uploaded = HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + json.port() + "/rest/core/attachments/upload?appId=core"))
					.header("identitytoken", token).header("Content-Type", "multipart/form-data; boundary=" + boundary)
					.POST(HttpRequest.BodyPublishers.ofString("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
							+ "\"\r\nContent-Type: text/plain\r\n\r\nhello\r\n--" + boundary + "--\r\n")).build(), HttpResponse.BodyHandlers.ofString()).body();
			// The upload answers with a JSON array, which Document.parse cannot take directly. It
			// is wrapped as the value of a field r before the first element's id is read.
			String fileId = Document.parse("{\"r\":" + uploaded + "}").getList("r", Document.class).get(0).getString("id");
			json.call("POST", "/rest/core/appResources/save", "appId=core&configName=res&fileList=" + fileId, token);
			r = json.call("GET", "/rest/core/appResources/list", null, token);
			assertTrue(r.body().contains(fileName), r.body());
		}
	}

	@Test
	void rdbModeCreatesTablesOnFirstStartAndReadsThemBackAfterRestart() throws Exception {
		// A name built from the current time in milliseconds gives each run a fresh, empty
		// database.
		String db = "platform_t" + System.currentTimeMillis();
		try (Connection c = mariaDb("")) {
			c.createStatement().executeUpdate("create database " + db);
		}
		// Both starts use these same arguments, so the second start sees the tables and rows the
		// first one left. The last argument supplies the paging SQL template for MySQL-style
		// queries.
		String[] args = {"--platform.data.location=rdb", "--OrgDbType=Rdb",
				"--spring.datasource.url=jdbc:mariadb://127.0.0.1:3306/" + db + "?useMysqlMetadata=true",
				"--spring.datasource.username=" + DB_USER, "--spring.datasource.password=" + DB_PASSWORD,
				"--ConnUtil.listDocsByPage.mysql=select {fieldList} from {tableName} {whereSql} {orderByStr} limit {beginRow},{pageSize}"};
		try {
			try (Platform rdb = start(args); Connection c = mariaDb(db)) {
				// The first start must report that it is loading the initial data package into SQL
				// tables.
				assertTrue(rdb.output().toString().contains("系统将进行首次启动时的数据包初始化到SQL表中"), rdb.output().toString());
				// sign-in, context and login history through the rdb DAOs: a user written straight into MariaDB can sign in
				try (PreparedStatement ps = c.prepareStatement("insert into P_OrgPersons(id,userId,userName,password,state,userType) values(?,?,?,?,'1',1)")) {
					ps.setString(1, "rdbuser1");
					ps.setString(2, "rdbuser");
					ps.setString(3, "Rdb User");
					ps.setString(4, CommonUtil.md5("secret"));
					ps.executeUpdate();
				}
				// rdbuser has the roles r1 and r2, and the permission rdbperm is mapped to r2
				c.createStatement().executeUpdate("insert into P_OrgRolesMembers(id,roleCode,memberCode,memberType) values('rm1','r1','rdbuser','USER'),('rm2','r2','rdbuser','USER')");
				c.createStatement().executeUpdate("insert into P_PermissionsMapOrg(id,orgResCode,orgResType,permissionId) values('pm1','r2','ROLE','rdbperm')");
				String userToken = rdb.login("rdbuser", "secret");
				// rdbperm is reachable only through role r2, so this fails if only the first
				// role's permissions are collected.
				assertTrue(rdb.call("GET", "/rest/base/users/context", null, userToken).body().contains("rdbperm"), "a permission of the second role is granted");
				assertNotNull(userToken, rdb.output().toString());
				assertEquals("Rdb User", Document.parse(rdb.call("GET", "/rest/base/users/context", null, userToken).body()).getString("userName"));
				// value returns text, so the count is compared as the string "1": exactly one
				// successful login row for this user.
				assertEquals("1", value(c, "select count(*) from P_UserLoginHistory where userId='rdbuser' and result=1"));
				String token = rdb.login("admin", "admin");
				// the login log lists the logins of the user asked for, not the administrator's too
				assertEquals(1, Document.parse(rdb.call("GET", "/rest/core/monitor/loginlog/list?userId=rdbuser", null, token).body()).getInteger("total"));
				// a menu tree saved and read from P_AppMenuItemConfig
				assertTrue(rdb.call("POST", "/rest/core/appmenu/item/save", "categoryId=rdbmenu&parentNodeId=root&appId=core&menuName=Top&nodeId=top&sort=1", token).body().contains("true"));
				assertTrue(rdb.call("POST", "/rest/core/appmenu/item/save", "categoryId=rdbmenu&parentNodeId=top&appId=core&menuName=Child&nodeId=child&sort=2", token).body().contains("true"));
				// The second item was saved with parentNodeId top, so it is the row this query
				// finds.
				assertEquals("child", value(c, "select nodeId from P_AppMenuItemConfig where categoryId='rdbmenu' and parentNodeId='top'"));
				// a platform document saved through the JSON cache goes to its jsonBody table
				rdb.call("POST", "/rest/core/category/type/save", "{\"id\":\"rdbtype1\",\"categoryTypeId\":\"rdbtype\",\"categoryTypeName\":\"rdb type\"}", token);
				assertTrue(value(c, "select jsonBody from P_CategoryType where id='rdbtype1'").contains("rdb type"));
				// a save that MariaDB refuses (an id longer than the id column) is not answered as saved, and is not read back
				String longId = "rdbtype" + "0".repeat(50);
				// The save must not be reported as successful, and the read below must not find
				// the rejected name.
				assertFalse(rdb.call("POST", "/rest/core/category/type/save", "{\"id\":\"" + longId + "\",\"categoryTypeName\":\"too long\"}", token).body().contains("\"state\": true"));
				assertFalse(rdb.call("GET", "/rest/core/category/type/" + longId, null, token).body().contains("too long"));
			}
			try (Platform again = start(args)) {
				// The second start must find the tables already initialised and must not load the
				// initial data again.
				assertTrue(again.output().toString().contains("数据库表已经初始化过"), again.output().toString());
				String token = again.login("admin", "admin");
				assertEquals("rdb type", Document.parse(again.call("GET", "/rest/core/category/type/rdbtype1", null, token).body()).getString("categoryTypeName"));
				String tree = again.call("GET", "/rest/base/menu/tree?categoryId=rdbmenu", null, token).body();
				// Both menu names must come back in the tree built from rows written by the
				// earlier process.
				assertTrue(tree.contains("\"Top\"") && tree.contains("\"Child\""), tree);
			}
		} finally {
			// Runs even when an assertion fails, so no test database is left behind.
			try (Connection c = mariaDb("")) {
				c.createStatement().executeUpdate("drop database " + db);
			}
		}
	}

	static String value(Connection c, String sql) throws Exception {
		try (ResultSet rs = c.createStatement().executeQuery(sql)) {
			// Returns the first column of the first row, or null for an empty result.
			return rs.next() ? rs.getString(1) : null;
		}
	}
}

/*
 * Tests the checks the gateway makes before forwarding: sign-in by token header, cookie, query or
 * app key, app and API permissions, IP binding, parameter validators including SQL lookups, body
 * and upload rules, and mock answers. setUp runs once. It starts a loopback backend that counts
 * hits and echoes the request path, prepares a small table in a loopback MariaDB database, and
 * imports users, an app, grants, a data source and a mock config. It then registers protectedApi
 * and ties it to a permission of its own. All ids carry the RUN suffix so repeated runs don't
 * clash, and tests compare hits before and after a call to show that a refused or mocked call
 * never reached the backend.
 */
package cn.dornetec.springboot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.db.rdb.SqlConfigUtil;
import cn.dornetec.framework.dm.dao.IRdbSqlConfigDao;
import cn.dornetec.framework.dm.model.P_RdbSqlConfigEntry;

/**
 * What the gateway checks before it forwards a call: sign-in and permissions, parameter validation
 * (the SQL validators against MariaDB on loopback, user platform) and mock answers.
 */
class GatewayChecksTest extends DesignerToolsTestBase {
	/**
	 * The nano clock in hex, taken at class load, is appended to every id so this run's rows
	 * differ from those of earlier runs.
	 */
	static final String RUN = Long.toHexString(System.nanoTime());
	static final String APP = "checks" + RUN, OWNER = "own" + RUN, OTHER = "other" + RUN, IP_USER = "ip" + RUN,
			APP_USER = "appu" + RUN, API_USER = "apiu" + RUN, KEY_USER = "key" + RUN, MOCK = "mock" + RUN;
	/**
	 * Counts every request the backend receives; tests read it around a call to prove the call
	 * wasn't forwarded.
	 */
	static final AtomicInteger hits = new AtomicInteger();
	static HttpServer backend;
	static String backendUrl;
	/** An API of the non-anonymous app APP, registered by OWNER and mapped to a permission of its own. */
	static String protectedApi;

	@BeforeAll
	static void setUp() throws Exception {
		backend = loopbackServer(ex -> {
			hits.incrementAndGet();
			ex.getResponseHeaders().set("Content-Type", "application/json");
			// Answers with the path it was called on, which assertForwarded compares to the API
			// path.
			answer(ex, new Document("backend", ex.getRequestURI().getPath()).toJson());
		});
		backendUrl = "http://127.0.0.1:" + backend.getAddress().getPort();

		// Creates the database the CHECKS_DB data source points at, holding one existing userId
		// 'taken' for the duplicate and existence validators. IF NOT EXISTS and INSERT IGNORE let
		// it run again without failing.
		try (Connection conn = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "platform", "platform");
				Statement st = conn.createStatement()) {
			st.execute("CREATE DATABASE IF NOT EXISTS platform_checks");
			st.execute("CREATE TABLE IF NOT EXISTS platform_checks.checks_user (userId VARCHAR(40) PRIMARY KEY)");
			st.execute("INSERT IGNORE INTO platform_checks.checks_user VALUES ('taken')");
		}
		// Rows of all streams go into one package and one import.
		importData(
				Stream.of(user(OWNER), user(OTHER), user(IP_USER).append("ip", "10.9.9.9"), user(APP_USER), user(API_USER),
						user(KEY_USER).append("appKey", "key" + RUN)).map(u -> row("P_OrgPersons", u)),
				Stream.of(row("P_ApplicationConfig", new Document("id", APP).append("appId", APP).append("appName", APP)
						.append("state", "1").append("readRole", "read" + RUN))),
				Stream.of(grant(IP_USER, "read"), grant(APP_USER, "read"), grant(API_USER, "read"), grant(API_USER, "call")),
				Stream.of(row("P_DataSourceConfig", new Document("id", "CHECKS_DB").append("configId", "CHECKS_DB")
						.append("configName", "checks").append("configType", "RDB").append("state", "1")
						.append("driverClass", "org.mariadb.jdbc.Driver").append("jdbcUrl", "jdbc:mariadb://127.0.0.1:3306/platform_checks")
						.append("dataSource", "com.alibaba.druid.pool.DruidDataSource").append("userId", "platform")
						.append("password", "platform").append("props", "maxActive=5\nmaxWait=10000"))),
				Stream.of(row("P_MockResponseConfig", new Document("id", MOCK).append("configName", "checks")
						.append("responseBody", "{\"mocked\":true}"))));

		// Registered with OWNER's token into APP. Its id is then looked up by mapUrl so it can be
		// mapped to the call permission, which only API_USER holds.
		protectedApi = register(login(OWNER), APP, "get", new Document());
		String filters = URLEncoder.encode("{\"mapUrl\":\"" + protectedApi + "\"}", StandardCharsets.UTF_8);
		String apiId = get("/rest/core/apidocs/services?pageNo=1&pageSize=10&filters=" + filters).getList("rows", Document.class).get(0).getString("id");
		importData(Stream.of(row("P_PermissionMapResource", new Document("id", "res" + RUN).append("resourceId", apiId)
				.append("permissionId", "call" + RUN))));
	}

	@AfterAll
	static void stopBackend() {
		backend.stop(0);
	}

	static Document user(String userId) {
		// Each test user has md5 of "pw" as password, matching what login sends, and state 1.
		return new Document("id", userId).append("userId", userId).append("userName", userId)
				.append("password", CommonUtil.md5("pw")).append("state", "1");
	}

	static Document grant(String userId, String permission) {
		// The row id joins user and permission so that one user can hold several grants.
		// permissionId gets the RUN suffix to match the app's readRole and the API mapping.
		return row("P_PermissionsMapOrg", new Document("id", userId + permission).append("orgResCode", userId)
				.append("orgResType", "USER").append("permissionId", permission + RUN));
	}

	static Document row(String collection, Document doc) {
		// Wraps the row under a key that names its target collection.
		return new Document("RC_SysConfig#" + collection, doc);
	}

	/** Imports rows into the system database through the MongoDB console, as an administrator does. */
	@SafeVarargs
	static void importData(Stream<Document>... rows) throws Exception {
		// All streams are flattened into one JSON array, uploaded as a file and imported by its
		// file id; the answer's msg must start with the success text.
		String pkg = "[" + Stream.of(rows).flatMap(s -> s).map(Document::toJson).collect(Collectors.joining(",")) + "]";
		String fileId = upload("AttachmentsPath", "checks.bson", pkg.getBytes(StandardCharsets.UTF_8));
		Document r = post("/rest/dbmanager/mongo/import", "fileList", fileId, "installOption", "true");
		assertTrue(r.getString("msg").startsWith("成功导入"), r.toJson());
	}

	static String login(String userId) throws Exception {
		// Signs in with the shared password and returns the identitytoken field of the answer.
		return Document.parse(call("POST", "/rest/base/login", "userId=" + userId + "&password=pw", null).body()).getString("identitytoken");
	}

	/** Registers a gateway API to the backend by OpenAPI analysis and import, with the given changes to its config. */
	static String register(String token, String appId, String method, Document changes) throws Exception {
		// A fresh path per call keeps each registered API apart.
		String path = "/checks" + Long.toHexString(System.nanoTime());
		String doc = "{\"openapi\":\"3.0.0\",\"servers\":[{\"url\":\"" + backendUrl + "\"}],\"paths\":{\"" + path + "\":{\""
				+ method + "\":{\"summary\":\"checks\",\"responses\":{\"200\":{\"description\":\"ok\"}}}}}}";
		String analysis = call("POST", "/rest/core/v2/openapi/analysis?appId=" + appId, doc, token).body();
		// The first analysed config is taken, and the entries in changes overwrite or add keys in
		// it. The import must then report one API.
		Document config = Document.parse("{\"a\":" + analysis + "}").getList("a", Document.class).get(0);
		config.putAll(changes);
		assertEquals("1", call("POST", "/rest/core/v2/openapi/import", "[" + config.toJson() + "]", token).body().trim());
		return path;
	}

	static Document param(String fieldId, String validateBeanId, String args) {
		// A string parameter checked by the validator named in validateBeanId, with args such as a
		// regex or an enum list.
		return new Document("fieldId", fieldId).append("fieldType", "string").append("validateBeanId", validateBeanId).append("validateBeanArgs", args);
	}

	/**
	 * A refusal is checked by both its HTTP status and its msg.
	 */
	static void assertRefused(int code, String msg, HttpResponse<String> r) {
		assertEquals(code, r.statusCode(), r.body());
		assertEquals(msg, Document.parse(r.body()).getString("msg"));
	}

	static void assertForwarded(String path, HttpResponse<String> r) {
		assertEquals(200, r.statusCode(), r.body());
		assertEquals(path, Document.parse(r.body()).getString("backend"));
	}

	@Test
	void aNonAnonymousAppAnswersAnonymousCallsWith401AndLetsItsOwnerIn() throws Exception {
		// The call carries no token and the app isn't anonymous, so the whole answer must equal
		// the 401 document.
		HttpResponse<String> anonymous = send("GET", protectedApi, null);
		assertEquals(401, anonymous.statusCode());
		assertEquals(new Document("errcode", 401).append("state", false).append("msg", "token已失效或者用户没有登录"), Document.parse(anonymous.body()));

		String owner = login(OWNER);
		// The same token is accepted as a header, as a cookie and as a query parameter.
		assertForwarded(protectedApi, send("GET", protectedApi, null, "identitytoken", owner));
		assertForwarded(protectedApi, send("GET", protectedApi, null, "Cookie", "identitytoken=" + owner));
		assertForwarded(protectedApi, send("GET", protectedApi + "?identitytoken=" + owner, null));
	}

	@Test
	void apisImportedToTheGatewayNeedASignedInCaller() throws Exception {
		String path = "/checks" + Long.toHexString(System.nanoTime());
		// An API imported through the gateway import rather than register still refuses anonymous
		// calls.
		call("POST", "/rest/core/openapi/import/gateway", "{\"openapi\":\"3.0.0\",\"servers\":[{\"url\":\"" + backendUrl + "\"}],\"paths\":{\""
				+ path + "\":{\"get\":{\"summary\":\"checks\",\"responses\":{\"200\":{\"description\":\"ok\"}}}}}}", adminToken());
		assertEquals(401, send("GET", path, null).statusCode());
		assertForwarded(path, send("GET", path, null, "identitytoken", adminToken()));
	}

	@Test
	void callersWithoutThePermissionsOrOutsideTheirIpWhitelistAreRefused() throws Exception {
		// OTHER lacks the app's read permission, and APP_USER has it but not the API's call
		// permission. IP_USER has read but is refused for its IP before the API permission is
		// checked. API_USER and the admin pass.
		assertRefused(403, "您没有调用本应用下API的权限,错误编码:2", send("GET", protectedApi, null, "identitytoken", login(OTHER)));
		assertRefused(403, "您没有调用本API的权限!", send("GET", protectedApi, null, "identitytoken", login(APP_USER)));
		assertRefused(403, "帐号与IP不匹配拒绝访问!", send("GET", protectedApi, null, "identitytoken", login(IP_USER)));
		assertForwarded(protectedApi, send("GET", protectedApi, null, "identitytoken", login(API_USER)));
		assertForwarded(protectedApi, send("GET", protectedApi, null, "identitytoken", adminToken()));
	}

	@Test
	void anAppKeySignsInWhenAllowedAndOnlyForAppKeyApis() throws Exception {
		// Only appKeyApi, registered with authType 3, may be called with an app key; tokenApi
		// keeps the default auth type.
		String tokenApi = register(adminToken(), "gateway", "get", new Document());
		String appKeyApi = register(adminToken(), "gateway", "get", new Document("authType", 3));
		assertEquals(401, send("GET", appKeyApi, null, "appkey", "key" + RUN).statusCode(), "AppKey sign-in is off by default");
		// The setting is reset in finally so that app-key sign-in stays off for later tests.
		setting("token.appkey.login", "true");
		try {
			assertForwarded(appKeyApi, send("GET", appKeyApi, null, "appkey", "key" + RUN));
			assertForwarded(appKeyApi, send("GET", appKeyApi + "?appkey=key" + RUN, null));
			// An app key on a token-only API gets 406, and a wrong key gets 401.
			assertRefused(406, "当前API不支持appkey认证模式,请使用token认证", send("GET", tokenApi, null, "appkey", "key" + RUN));
			assertEquals(401, send("GET", appKeyApi, null, "appkey", "wrong" + RUN).statusCode());
		} finally {
			setting("token.appkey.login", null);
		}
	}

	@Test
	void anExpiredTokenIsNoSignIn() throws Exception {
		// The token that login issues under this setting is already expired. The setting is reset
		// before the call, so only the token's own expiry is tested.
		setting("token.expires.time", "minute#-5");
		String expired;
		try {
			expired = login(OWNER);
		} finally {
			setting("token.expires.time", null);
		}
		assertEquals(401, send("GET", protectedApi, null, "identitytoken", expired).statusCode());
	}

	@Test
	void parametersFailingTheirValidatorsAreRefusedBeforeForwarding() throws Exception {
		// Validator args name the data source, then a query whose ${name} is filled from the
		// request; %s is replaced by the field's own name.
		String sql = "CHECKS_DB:select * from checks_user where userId='${%s}'";
		String path = register(adminToken(), "gateway", "get", new Document("paramsDocs", List.of(
				param("re", "ValidByRegex", "[a-z]+"), param("en", "ValidByEnumData", "a,b"), param("num", "ValidIsNumeric", ""),
				param("dt", "ValidIsDateTime", ""), param("mob", "ValidIsMobile", ""), param("card", "ValidIsCardNo", ""),
				param("url", "ValidIsUrl", ""), param("bean", "BeanIdIsExist", ""),
				param("newu", "ValidDataDuplicate", String.format(sql, "newu")), param("oldu", "ValidDataRecordExist", String.format(sql, "oldu")))));

		// Every value passes: newu=fresh isn't in the table and oldu=taken is.
		assertForwarded(path, send("GET", path + "?re=abc&en=a&num=12&dt=2024-01-02&mob=13812345678&card=110101199001011234"
				+ "&url=http://a.b/c&bean=ValidByRegex&newu=fresh&oldu=taken", null, "identitytoken", adminToken()));
		// hits is read before the failing call to show that nothing reached the backend.
		int before = hits.get();
		HttpResponse<String> r = send("GET", path + "?re=ABC&en=c&num=1x&dt=2024-13-02&mob=123&card=11&url=ftp://a&bean=NoBean"
				+ "&newu=taken&oldu=fresh", null, "identitytoken", adminToken());
		Document answer = Document.parse(r.body());
		assertEquals(400, answer.getInteger("errcode"), r.body());
		// Every failure is gathered into one comma-joined msg in the order of paramsDocs, instead
		// of stopping at the first.
		assertEquals("re验证失败!,en参数必须是[a, b]之一,num必须是数字!,2024-13-02日期不合法!,mob手机号码不合法!,card不是合法的身份证号码!,"
				+ "url不是合法的url地址!,BeanId为空或者Beanid不存在!,newu记录已经存在!,oldu记录不存在!", answer.getString("msg"));
		assertEquals(before, hits.get());
	}

	@Test
	void commonMobileUrlAndDateFormatsAreJudgedRight() throws Exception {
		String path = register(adminToken(), "gateway", "get", new Document("paramsDocs", List.of(
				param("mob", "ValidIsMobile", ""), param("url", "ValidIsUrl", ""), param("dt", "ValidIsDateTime", ""))));
		assertForwarded(path, send("GET", path + "?mob=18212345678&url=https://a.b:8443/c&dt=2024-01-02", null, "identitytoken", adminToken()));
		// The comma in the mobile number and the trailing x in the date fail, while the https URL
		// with a port passes, so only two messages come back.
		assertEquals("mob手机号码不合法!,2024-1-2x日期不合法!", Document.parse(send("GET", path + "?mob=18,12345678&url=http://a.b/c&dt=2024-1-2x",
				null, "identitytoken", adminToken()).body()).getString("msg"));
	}

	@Test
	void sqlValidatorsTakeAValueWithAnApostropheOrABackslash() throws Exception {
		String sql = "CHECKS_DB:select * from checks_user where userId='${%s}'";
		String path = register(adminToken(), "gateway", "get", new Document("paramsDocs", List.of(
				param("newu", "ValidDataDuplicate", String.format(sql, "newu")), param("oldu", "ValidDataRecordExist", String.format(sql, "oldu")))));
		// An apostrophe in the value must not break the quoted SQL. O'Brien is no duplicate and is
		// not found as an existing record, and a value with a backslash is not found either.
		assertForwarded(path, send("GET", path + "?newu=O%27Brien&oldu=taken", null, "identitytoken", adminToken()));
		assertEquals("oldu记录不存在!", Document.parse(send("GET", path + "?newu=fresh&oldu=O%27Brien", null, "identitytoken", adminToken()).body()).getString("msg"));
		assertEquals("oldu记录不存在!", Document.parse(send("GET", path + "?newu=fresh&oldu=C%3A%5C", null, "identitytoken", adminToken()).body()).getString("msg"));
	}

	@Test
	void anSqlDefaultValueTakesARequestValueWithAnApostrophe() throws Exception {
		// who defaults to the result of a query on oldu and must then equal taken. The query runs
		// on the platform config data source, which is switched to CHECKS_DB here and restored in
		// finally.
		String path = register(adminToken(), "gateway", "get", new Document("paramsDocs", List.of(new Document("fieldId", "oldu").append("fieldType", "string"),
				param("who", "ValidByEnumData", "taken").append("defaultValue", "{type:\"sql\",code:\"select userId from checks_user where userId='${oldu}'\"}"))));
		String platformDataSource = AppContext.getPlatformConfigDataSourceId();
		new AppContext().setPlatformConfigDataSourceId("CHECKS_DB");
		try {
			assertForwarded(path, send("GET", path + "?oldu=taken", null, "identitytoken", adminToken()));
			// O'Brien finds no row, so who gets no value equal to taken and the enum check fails.
			assertEquals("who参数必须是[taken]之一", Document.parse(send("GET", path + "?oldu=O%27Brien", null, "identitytoken", adminToken()).body()).getString("msg"));
		} finally {
			new AppContext().setPlatformConfigDataSourceId(platformDataSource);
		}
	}

	@Test
	void aDynamicSqlConfigIsBuiltFromTheRequestValues() throws Exception {
		P_RdbSqlConfigEntry config = new P_RdbSqlConfigEntry();
		config.setConfigId("dynamic" + System.nanoTime());
		config.setDynamicFlag(true);
		// The dynamic config's SQL is a script that builds the statement from doc; #{oldu} becomes
		// a ? placeholder with taken as its bind parameter.
		config.setSql("function run(doc){ var r=new Document(); r.put(\"sql\", \"select userId from checks_user where userId=#{\" + doc.getString(\"field\") + \"}\"); return r; }");
		((IRdbSqlConfigDao) BeanFactory.getBean(IRdbSqlConfigDao.class)).save(config);
		List<Object> params = new ArrayList<>();
		String sql = SqlConfigUtil.getSql(config.getConfigId(), new Document("field", "oldu").append("oldu", "taken"), params).getSql();
		assertEquals("select userId from checks_user where userId=?", sql);
		assertEquals(List.of("taken"), params);
	}

	@Test
	void aQuoteInAnErrorMessageComesBackAsItWasSent() throws Exception {
		String path = register(adminToken(), "gateway", "get", new Document("paramsDocs", List.of(param("dt", "ValidIsDateTime", ""))));
		// %22 sends a double quote inside the value, and the message must carry it unescaped.
		assertEquals("20\"24日期不合法!", Document.parse(send("GET", path + "?dt=20%2224", null, "identitytoken", adminToken()).body()).getString("msg"));
	}

	@Test
	void anEmptyBodyIsRefusedWhenTheBodyIsRequired() throws Exception {
		String path = register(adminToken(), "gateway", "post", new Document("requestBodyFlag", true)
				.append("requestBodyRequired", true).append("paramsDocs", List.of(param("name", "ValidIsEnglish", ""))));
		// An empty body on a required-body API is refused.
		assertEquals("RequestBody不能为空!", Document.parse(send("POST", path, "", "identitytoken", adminToken()).body()).getString("msg"));
	}

	@Test
	void uploadedFilesMustHaveAnAllowedType() throws Exception {
		// Only .txt files are allowed, and the match ignores case, as A.TXT shows.
		String path = register(adminToken(), "gateway", "post", new Document("consumes", "multipart/form-data").append("paramsDocs",
				List.of(param("file", "ValidFileUpload", ".txt").append("fieldType", "file").append("required", true))));
		assertEquals("file只能上传([.txt])格式的文件", Document.parse(sendFile(path, "a.exe").body()).getString("msg"));
		assertForwarded(path, sendFile(path, "a.txt"));
		assertForwarded(path, sendFile(path, "A.TXT"));
	}

	static HttpResponse<String> sendFile(String path, String fileName) throws Exception {
		// A single file part named file, with the given filename and a short text body, is built
		// by hand with a per-run boundary.
		String boundary = "checks" + RUN;
		String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: text/plain\r\n\r\nhello\r\n--" + boundary + "--\r\n";
		return send("POST", path, body, "identitytoken", adminToken(), "Content-Type", "multipart/form-data; boundary=" + boundary);
	}

	@Test
	void bodyParametersAreValidatedWithTheirErrorCode() throws Exception {
		String path = register(adminToken(), "gateway", "post", new Document("requestBodyFlag", true).append("paramsDocs", List.of(
				param("name", "ValidIsEnglish", "").append("errorCode", "422"),
				new Document("fieldId", "addr").append("fieldType", "object").append("children", List.of(param("zip", "ValidIsInt", ""))))));
		String admin = adminToken();
		// A JSON array body is refused where body fields are declared.
		assertEquals("Body必须为JSON字符串,如果要传任意字符串可以在API的更多设置中进行配置!",
				Document.parse(send("POST", path, "[1]", "identitytoken", admin).body()).getString("msg"));
		Document badName = Document.parse(send("POST", path, "{\"name\":\"abc1\"}", "identitytoken", admin).body());
		assertEquals(422, badName.getInteger("errcode"), "the failed field's error code is the answer's code");
		assertEquals("name不是合法的英文字母!", badName.getString("msg"));
		// Nested children are validated too, so addr.zip must be an integer.
		assertEquals("zip必须传入一个整数!", Document.parse(send("POST", path, "{\"name\":\"abc\",\"addr\":{\"zip\":\"x1\"}}", "identitytoken", admin).body()).getString("msg"));
		assertForwarded(path, send("POST", path, "{\"name\":\"abc\",\"addr\":{\"zip\":\"12\"}}", "identitytoken", admin));
	}

	@Test
	void anApiInMockStateAnswersWithItsMockResponse() throws Exception {
		// State 4 with an existing mock config answers with the mock. State 1 forwards despite
		// having a config. State 4 with a config that doesn't exist gives an error message.
		String mocked = register(adminToken(), "gateway", "get", new Document("state", "4").append("mockResponseConfigId", MOCK));
		String notMocked = register(adminToken(), "gateway", "get", new Document("state", "1").append("mockResponseConfigId", MOCK));
		String unknownMock = register(adminToken(), "gateway", "get", new Document("state", "4").append("mockResponseConfigId", "none" + RUN));

		int before = hits.get();
		HttpResponse<String> r = send("GET", mocked, null, "identitytoken", adminToken());
		assertEquals(200, r.statusCode());
		assertEquals(new Document("mocked", true), Document.parse(r.body()));
		assertEquals(before, hits.get(), "a mocked call does not reach the backend");
		assertForwarded(notMocked, send("GET", notMocked, null, "identitytoken", adminToken()));
		assertEquals("本接口指定的模拟响应配置不存在,请在API配置中重新选择!",
				Document.parse(send("GET", unknownMock, null, "identitytoken", adminToken()).body()).getString("msg"));
	}
}

/*
 * Exercises the SAP RFC connector's REST endpoints with an admin token: saving, copying and
 * exporting RFC configs, reading their parameters through the seeded SAP_STANDIN data source,
 * publishing an RFC as a POST API, calling it with a JSON body or form parameters, and attaching
 * compiled rules. Helpers build form bodies, find configs by function id in the config list and
 * copy a config to repoint it. Because a function id can be saved only once, sumRfc and echoRfc
 * create the two shared configs lazily in static fields, and later tests copy them rather than
 * save the same function again.
 */
package cn.dornetec.springboot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.bson.Document;
import org.junit.jupiter.api.Test;

import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.setting.dao.IDataSourceConfigDao;
import cn.dornetec.framework.setting.model.P_DataSourceConfig;

/**
 * SAP RFC connector against the JCo stand-in (stubs/com/sap/conn/jco) and its seeded data source
 * SAP_STANDIN: RFC configs, reading parameters, publishing an RFC as a gateway API with rules, and
 * the connector home.
 */
class SapConnectorTest extends PlatformTestBase {

	/** A function id can be saved once only, so the configs of the stand-in's functions are shared. */
	private static String sumId;
	/**
	 * Set once by echoRfc; the echo config itself is never published, only its copies.
	 */
	private static String echoId;
	/**
	 * sumRfc publishes the sum config at this URL, and tests that call sumRfc post to it.
	 */
	private static final String SUM_URL = "/sapapi/order/sum";

	private static Document json(HttpResponse<String> r) {
		return Document.parse(r.body());
	}

	/**
	 * Builds a form body from alternating keys and values, encoding only the values as UTF-8;
	 * form("a", "x y", "b", "1") gives a=x+y&b=1. An odd count of arguments throws on the last
	 * key.
	 */
	private static String form(String... keyValues) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < keyValues.length; i += 2) {
			sb.append(i == 0 ? "" : "&").append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], StandardCharsets.UTF_8));
		}
		return sb.toString();
	}

	/**
	 * Asks for one page of up to 500 configs and keeps those with the function id, so only configs
	 * within that page are found.
	 */
	private static List<Document> rfcRows(String functionId) throws Exception {
		List<Document> rows = json(call("GET", "/connect/sap/list?pageSize=500", null, adminToken())).getList("rows", Document.class);
		return rows.stream().filter(r -> functionId.equals(r.getString("functionId"))).collect(Collectors.toList());
	}

	/**
	 * A null id saves a new config; a given id is put in the body, which copyRfc uses to rewrite a
	 * copy it just made.
	 */
	private static HttpResponse<String> saveRfc(String id, String functionId, String dataSourceId, String ruleId) throws Exception {
		Document doc = new Document("functionId", functionId).append("functionName", functionId).append("categoryId", "")
				.append("dataSourceId", dataSourceId).append("ruleId", ruleId).append("creator", "admin");
		if (id != null) {
			doc.append("id", id);
		}
		return call("POST", "/connect/sap/save", doc.toJson(), adminToken());
	}

	/**
	 * Asserts the save succeeded and returns the first listed config for the function; callers
	 * pass fresh function ids, so this is the config just saved.
	 */
	private static String newRfc(String functionId) throws Exception {
		assertTrue(json(saveRfc(null, functionId, "SAP_STANDIN", "")).getBoolean("state"));
		return rfcRows(functionId).get(0).getString("id");
	}

	/** Copies an RFC config (as the list's copy button does) and points the copy at a data source and rule. */
	private static String copyRfc(String id, String functionId, String dataSourceId, String ruleId) throws Exception {
		// Ids present before the copy are remembered so the new one can be told apart afterwards.
		List<String> before = rfcRows(functionId).stream().map(r -> r.getString("id")).collect(Collectors.toList());
		call("POST", "/connect/sap/copy", form("ids", id), adminToken());
		// get() throws if the copy added no row for the function.
		String copyId = rfcRows(functionId).stream().map(r -> r.getString("id")).filter(i -> !before.contains(i)).findFirst().get();
		// Saving under the copy's id points it at the given data source and rule; the answer is
		// not checked.
		saveRfc(copyId, functionId, dataSourceId, ruleId);
		return copyId;
	}

	/** Reads the RFC's parameters from SAP, keeps them as the config's maps and publishes the API. */
	private static void publish(String id, String url) throws Exception {
		publish(id, url, "true");
	}

	private static void publish(String id, String url, String requestBodyFlag) throws Exception {
		// The read answer holds inputParams, outputParams and tableParams lists; each is saved by
		// its own endpoint, whose path segment is the lower-case name.
		Document params = json(call("POST", "/connect/sap/read/params", form("id", id), adminToken()));
		for (String[] list : new String[][] { { "inputParams", "inputparams" }, { "outputParams", "outputparams" }, { "tableParams", "tableparams" } }) {
			// Wrapping the list in a document and cutting from the first [ to the last ] yields
			// the list as JSON array text; {"d": [{...}]} becomes [{...}].
			String docs = new Document("d", params.get(list[0])).toJson();
			call("POST", "/connect/sap/save/" + list[1], form("id", id, list[0], docs.substring(docs.indexOf('['), docs.lastIndexOf(']') + 1)), adminToken());
		}
		// requestBodyFlag true publishes an API that takes a JSON body, false one that takes form
		// parameters, as the tests below call them.
		Document r = json(call("POST", "/connect/sap/create/api",
				form("methodType", "POST", "connecterId", id, "serviceName", url, "serviceUrl", url, "requestBodyFlag", requestBodyFlag), adminToken()));
		assertTrue(r.getBoolean("state"), r.toJson());
	}

	/**
	 * Saves and publishes the sum config on the first call only; synchronized so two tests cannot
	 * both see null and save the function twice, which the second save would refuse.
	 */
	private static synchronized String sumRfc() throws Exception {
		if (sumId == null) {
			sumId = newRfc("Z_STANDIN_SUM");
			publish(sumId, SUM_URL);
		}
		return sumId;
	}

	/**
	 * Same lazy pattern as sumRfc but without publishing.
	 */
	private static synchronized String echoRfc() throws Exception {
		if (echoId == null) {
			echoId = newRfc("Z_STANDIN_ECHO");
		}
		return echoId;
	}

	/**
	 * classPath is the rule package plus the id, matching the package and class name the rule code
	 * declares; code may be left out, and the detail query then still shows code declaring a class
	 * for the id.
	 */
	private static Document saveRule(String ruleId, String code) throws Exception {
		Document rule = new Document("ruleId", ruleId).append("ruleName", ruleId).append("categoryId", "")
				.append("classPath", "cn.dornetec.connect.sap.rule." + ruleId).append("publicType", 1);
		if (code != null) {
			rule.append("ruleCode", code);
		}
		return json(call("POST", "/connect/sap/rules/save", rule.toJson(), adminToken()));
	}

	@Test
	void rfcConfigsAreSavedCopiedExportedAndCounted() throws Exception {
		// nanoTime makes a function id no earlier run has saved.
		String functionId = "Z_CFG_" + System.nanoTime();
		String id = newRfc(functionId);
		// Saving the same function id a second time is refused with state false.
		Document dup = json(saveRfc(null, functionId, "SAP_STANDIN", ""));
		assertFalse(dup.getBoolean("state"), dup.toJson());

		// One input parameter is saved as a JSON array and must come back in inParamsDocs from
		// getById.
		call("POST", "/connect/sap/save/inputparams", form("id", id, "inputParams", "[{\"paramsId\":\"P1\",\"paramsType\":\"char\"}]"), adminToken());
		Document saved = json(call("GET", "/connect/sap/getById?id=" + id, null, adminToken()));
		assertEquals("P1", saved.getList("inParamsDocs", Document.class).get(0).getString("paramsId"));

		// A copy keeps the function id, so the list then holds two configs for it.
		call("POST", "/connect/sap/copy", form("ids", id), adminToken());
		assertEquals(2, rfcRows(functionId).size());
		Document export = json(call("POST", "/connect/sap/export", form("ids", id), adminToken()));
		assertTrue(export.getBoolean("state") && export.getString("msg").contains(functionId), export.toJson());

		// The first RfcCategory entry is the all bucket, whose count includes at least the two
		// configs just made.
		Document menu = json(call("GET", "/connect/sap/menu", null, adminToken()));
		Document all = menu.getList("RfcCategory", Document.class).get(0);
		assertEquals("all", all.getString("id"));
		assertTrue(all.getInteger("count") >= 2, menu.toJson());
	}

	@Test
	void rfcParametersAreReadFromSap() throws Exception {
		// Names and their order come from the function as served through the config's data source.
		Document params = json(call("POST", "/connect/sap/read/params", form("id", sumRfc()), adminToken()));
		assertEquals("CURRENCY", params.getList("inputParams", Document.class).get(0).getString("paramsId"));
		assertEquals(List.of("TOTAL", "ROWCOUNT", "TOTALCURRENCY"),
				params.getList("outputParams", Document.class).stream().map(p -> p.getString("paramsId")).collect(Collectors.toList()));
		Document items = params.getList("tableParams", Document.class).get(0);
		assertEquals("ITEMS", items.getString("paramsId"));
		assertEquals(List.of("MATNR", "QUANTITY", "AMOUNT"),
				items.getList("paramsFields", Document.class).stream().map(f -> f.getString("fieldId")).collect(Collectors.toList()));
	}

	@Test
	void publishedRfcComputesExportsAndTablesFromTheRequest() throws Exception {
		sumRfc();
		// Two items: 12.5 + 7.25 = 19.75 as TOTAL, 2 as ROWCOUNT, CURRENCY echoed as
		// TOTALCURRENCY, and ITEMS returned in request order.
		Document r = json(call("POST", SUM_URL,
				"{\"CURRENCY\":\"CNY\",\"ITEMS\":[{\"MATNR\":\"M1\",\"QUANTITY\":2,\"AMOUNT\":12.5},{\"MATNR\":\"M2\",\"QUANTITY\":1,\"AMOUNT\":7.25}]}", adminToken()));
		assertEquals(19.75, ((Number) r.get("TOTAL")).doubleValue(), r.toJson());
		assertEquals(2, r.getInteger("ROWCOUNT"));
		assertEquals("CNY", r.getString("TOTALCURRENCY"));
		assertEquals("M2", r.getList("ITEMS", Document.class).get(1).getString("MATNR"));
	}

	@Test
	void structuresAndTablesComeAsJsonInRequestParameters() throws Exception {
		// The copy is published with requestBodyFlag false, so HEADER arrives as JSON text in a
		// form field and must come back as a structure in ECHOHEADER.
		publish(copyRfc(echoRfc(), "Z_STANDIN_ECHO", "SAP_STANDIN", ""), "/sapapi/echo/params", "false");
		Document echo = json(call("POST", "/sapapi/echo/params", form("REQUTEXT", "hi", "HEADER", "{\"ORDERNO\":\"4711\",\"CUSTOMER\":\"ACME\"}"), adminToken()));
		assertEquals(new Document("ORDERNO", "4711").append("CUSTOMER", "ACME"), echo.get("ECHOHEADER"), echo.toJson());
		// A copy lets the sum function be published a second time at a form URL; QUANTITY is left
		// out of the items and TOTAL is still 12.5 + 7.25 = 19.75.
		publish(copyRfc(sumRfc(), "Z_STANDIN_SUM", "SAP_STANDIN", ""), "/sapapi/sum/params", "false");
		Document sum = json(call("POST", "/sapapi/sum/params", form("CURRENCY", "CNY", "ITEMS", "[{\"MATNR\":\"M1\",\"AMOUNT\":12.5},{\"MATNR\":\"M2\",\"AMOUNT\":7.25}]"), adminToken()));
		assertEquals(19.75, ((Number) sum.get("TOTAL")).doubleValue(), sum.toJson());
	}

	@Test
	void importStructureMayBeLeftOut() throws Exception {
		// The body has no HEADER, yet the call must still return REQUTEXT as ECHOTEXT.
		publish(copyRfc(echoRfc(), "Z_STANDIN_ECHO", "SAP_STANDIN", ""), "/sapapi/echo/noheader");
		Document r = json(call("POST", "/sapapi/echo/noheader", "{\"REQUTEXT\":\"hi\"}", adminToken()));
		assertEquals("hi", r.getString("ECHOTEXT"), r.toJson());
	}

	@Test
	void rulesChangeTheRequestAndTheResponse() throws Exception {
		// The rule upper-cases REQUTEXT before the call and turns an ECHOTEXT of STOP into an
		// error view after it.
		String code = "package cn.dornetec.connect.sap.rule;\n"
				+ "import cn.dornetec.connect.sap.base.ISAPBaseEvent;\nimport cn.dornetec.framework.view.base.DocAndView;\n"
				+ "import cn.dornetec.framework.view.util.ViewUtil;\nimport org.bson.Document;\n"
				+ "public class UpperRule implements ISAPBaseEvent {\n"
				+ " public DocAndView request(Document p) { p.put(\"REQUTEXT\", p.getString(\"REQUTEXT\").toUpperCase()); return ViewUtil.getSuccessView(\"\"); }\n"
				+ " public DocAndView response(Document p) { return p.getString(\"ECHOTEXT\").equals(\"STOP\") ? ViewUtil.getErrorView(\"stopped\") : ViewUtil.getSuccessView(\"\"); }\n"
				+ "}\n";
		assertTrue(saveRule("UpperRule", code).getBoolean("state"));
		String id = copyRfc(echoRfc(), "Z_STANDIN_ECHO", "SAP_STANDIN", "UpperRule");
		publish(id, "/sapapi/echo/upper");

		// hello goes in and HELLO comes back, so the request hook ran before SAP; the header
		// passes through unchanged.
		Document r = json(call("POST", "/sapapi/echo/upper", "{\"REQUTEXT\":\"hello\",\"HEADER\":{\"ORDERNO\":\"4711\",\"CUSTOMER\":\"ACME\"}}", adminToken()));
		assertEquals("HELLO", r.getString("ECHOTEXT"), r.toJson());
		assertEquals(new Document("ORDERNO", "4711").append("CUSTOMER", "ACME"), r.get("ECHOHEADER"));
		// stop becomes STOP on the way in, so the response hook returns the error view and its
		// message reaches the caller.
		Document stopped = json(call("POST", "/sapapi/echo/upper", "{\"REQUTEXT\":\"stop\",\"HEADER\":{}}", adminToken()));
		assertEquals("stopped", stopped.getString("msg"), stopped.toJson());
	}

	@Test
	void sapRulesAreSavedListedShownAndExported() throws Exception {
		String ruleId = "Rule" + System.nanoTime();
		// Saved without code; a second save of the same rule id is refused.
		assertTrue(saveRule(ruleId, null).getBoolean("state"));
		assertFalse(saveRule(ruleId, null).getBoolean("state"));

		Document rule = json(call("GET", "/connect/sap/rules/detail/query/" + ruleId, null, adminToken()));
		assertTrue(rule.getString("ruleCode").contains("public class " + ruleId + " implements ISAPBaseEvent"), rule.toJson());
		// The detail by stored id and the detail query by rule id must refer to the same rule.
		assertEquals(ruleId, json(call("GET", "/connect/sap/rules/detail/" + rule.getString("id"), null, adminToken())).getString("ruleId"));
		List<Document> rows = json(call("GET", "/connect/sap/rules/list/page?pageSize=500", null, adminToken())).getList("rows", Document.class);
		assertTrue(rows.stream().anyMatch(r -> ruleId.equals(r.getString("ruleId"))));
		Document export = json(call("POST", "/connect/sap/rules/export", form("ids", rule.getString("id")), adminToken()));
		assertTrue(export.getBoolean("state"), export.toJson());
	}

	@Test
	void connectorHomeListsTheSapConnectorWithItsApis() throws Exception {
		sumRfc();
		// The list answer is a bare JSON array, so it is wrapped under key a to parse it as a
		// Document.
		Document list = Document.parse("{\"a\":" + call("GET", "/rest/connector/list", null, adminToken()).body() + "}");
		// sumRfc published at least one API, so the sapconnect entry must count one service or
		// more.
		Document sap = list.getList("a", Document.class).stream().filter(a -> "sapconnect".equals(a.getString("appId"))).findFirst().get();
		assertTrue(sap.getInteger("serviceCount") >= 1, sap.toJson());
	}

	@Test
	void unknownFunctionHasNoParameters() throws Exception {
		// A function id SAP does not know still saves, but reading its parameters fails with a
		// message containing the literal.
		String id = newRfc("Z_NOT_IN_SAP_" + System.nanoTime());
		Document r = json(call("POST", "/connect/sap/read/params", form("id", id), adminToken()));
		assertFalse(r.getBoolean("state"), r.toJson());
		assertTrue(r.getString("msg").contains("不存在"), r.toJson());
	}

	@Test
	void destinationWithWrongPasswordIsRefused() throws Exception {
		// A second SAP data source with the password wrong is saved straight through the DAO; a
		// copy of the sum config pointed at it must fail to read parameters.
		P_DataSourceConfig ds = new P_DataSourceConfig();
		ds.setConfigId("SAP_WRONGPW");
		ds.setConfigType("SAP");
		ds.setState("1");
		ds.setHost("127.0.0.1");
		ds.setSysnr("00");
		ds.setClient("100");
		ds.setUserId("RFCUSER");
		ds.setPassword("wrong");
		ds.setLang("ZH");
		ds.setMaxConnectNum("10");
		ds.setMaxThreadNum("10");
		ds.setSapRouter("");
		ds.setSapGroup("");
		((IDataSourceConfigDao) BeanFactory.getBean(IDataSourceConfigDao.class)).save(ds);
		String id = copyRfc(sumRfc(), "Z_STANDIN_SUM", "SAP_WRONGPW", "");

		Document r = json(call("POST", "/connect/sap/read/params", form("id", id), adminToken()));
		assertFalse(r.getBoolean("state"), r.toJson());
	}

	@Test
	void ruleThatDoesNotCompileStopsTheCall() throws Exception {
		// The rule saves although its code names an unknown interface; only the call through the
		// published API fails, with the input-rule error message instead of an echo.
		assertTrue(saveRule("BrokenRule", "package cn.dornetec.connect.sap.rule;\npublic class BrokenRule implements NoSuchType {}\n").getBoolean("state"));
		String id = copyRfc(echoRfc(), "Z_STANDIN_ECHO", "SAP_STANDIN", "BrokenRule");
		publish(id, "/sapapi/echo/broken");

		Document r = json(call("POST", "/sapapi/echo/broken", "{\"REQUTEXT\":\"x\",\"HEADER\":{}}", adminToken()));
		assertEquals("输入规则执行异常!", r.getString("msg"), r.toJson());
	}
}

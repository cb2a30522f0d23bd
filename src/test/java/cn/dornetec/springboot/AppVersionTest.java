/*
 * Tests app version packaging and design-data package imports over HTTP as the admin. importedApp
 * uploads a bson package for a fresh app id and imports it, and each test builds on that app. The
 * tests create a version, download it as a zip, install it again, install it from an uploaded file
 * and import it as a new version. They also back up system data, export recently changed beans,
 * and check that unknown ids and empty uploads are refused. zipEntries and version read these
 * results back.
 */
package cn.dornetec.springboot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.bson.Document;
import org.junit.jupiter.api.Test;

import cn.dornetec.framework.core.util.DateTimeUtil;

/** App versions (AppVersionRest, AppVersionUtil) and design-data packages (designer/install). */
class AppVersionTest extends DesignerToolsTestBase {

	/**
	 * Imports a design-data package holding a row of another database, then a new app (no database named, so the
	 * system database) and one bean of it, and returns the appId.
	 */
	static String importedApp() throws Exception {
		// nanoTime makes the app id, and every id derived from it, new on each call.
		String appId = "ver" + System.nanoTime();
		// The package holds three rows in all, one side row, the app config and one bean config,
		// and the import count below checks that total.
		String pkg = "[{\"VersionSide#T_Side\": {\"id\": \"side_" + appId + "\"}, \"P_ApplicationConfig\": {\"id\": \"app_" + appId + "\", \"appId\": \"" + appId + "\", \"appName\": \"Version demo\", \"designer\": \"\"}},"
				+ " {\"RC_SysConfig#P_BeanConfig\": [{\"id\": \"bean_" + appId + "\", \"appId\": \"" + appId + "\", \"beanId\": \"Bean" + appId
				+ "\", \"beanName\": \"demo\", \"classPath\": \"demo.Bean" + appId + "\"}]}]";
		String fileId = upload("MongoFile", appId + ".bson", pkg.getBytes(StandardCharsets.UTF_8));
		Document r = post("/rest/core/import/bson", "fileList", fileId, "installOption", "true");
		assertEquals("成功导入(3)条数据,运行时需要清理缓存才能生效!", r.getString("msg"), "counts the rows of every table");
		return appId;
	}

	static List<String> zipEntries(byte[] zip) throws Exception {
		List<String> names = new ArrayList<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			// Reads entries until getNextEntry returns null, collecting only their names.
			for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
				names.add(e.getName());
			}
		}
		return names;
	}

	static Document version(String appId) throws Exception {
		// Lists up to 1000 versions and takes the first one for the app; if there is none, it
		// throws NoSuchElementException.
		return get("/rest/core/appVersions/list?pageSize=1000").getList("rows", Document.class).stream()
				.filter(v -> appId.equals(v.getString("appId"))).findFirst().orElseThrow();
	}

	@Test
	void packagesAnAppListsDownloadsAndInstallsTheVersion() throws Exception {
		String appId = importedApp();
		assertTrue(post("/rest/core/appVersions/newVersion", "appId", appId).getBoolean("state"));
		Document ver = version(appId);
		assertEquals("Version demo", get("/rest/core/appVersions/" + ver.getString("id")).getString("packageAppName"));
		// The zip holds one JSON file per config table under config/.
		List<String> entries = zipEntries(download("/rest/core/appVersions/download?id=" + ver.getString("id")));
		assertTrue(entries.containsAll(List.of("config/P_ApplicationConfig.json", "config/P_BeanConfig.json")), entries.toString());

		Document r = post("/rest/core/appVersions/install", "id", ver.getString("id"));
		// Two rows are installed, which matches the two config tables packaged with one row each.
		assertEquals("成功安装(2)条应用数据!", r.getString("msg"), r.toJson());
	}

	@Test
	void installsFromAnUploadedFileAndImportsItAsAVersion() throws Exception {
		String appId = importedApp();
		post("/rest/core/appVersions/newVersion", "appId", appId);
		byte[] zip = download("/rest/core/appVersions/download?id=" + version(appId).getString("id"));

		// Installing from an uploaded zip with installOption false gives the same count of 2.
		Document r = post("/rest/core/appVersions/install/file", "fileList", upload("AttachmentsPath", "app.zip", zip), "installOption", "false");
		assertEquals("成功安装(2)条应用数据!", r.getString("msg"), r.toJson());

		// Importing a zip as a version records the uploaded file name, and downloading that
		// version gives back the same entry names.
		post("/rest/core/appVersions/import", "appId", appId, "appName", "Uploaded", "fileList", upload("AttachmentsPath", appId + "-up.zip", zip));
		Document imported = version(appId);
		assertEquals(appId + "-up.zip", imported.getString("fileName"));
		assertEquals(zipEntries(zip), zipEntries(download("/rest/core/appVersions/download?id=" + imported.getString("id"))));
	}

	@Test
	void backsUpSystemDataAndExportsRecentChanges() throws Exception {
		String appId = importedApp();
		// The backup zip holds table files at its top level, without the config/ prefix.
		List<String> backup = zipEntries(download("/rest/core/system/backup"));
		assertTrue(backup.contains("P_ApplicationConfig.json") && backup.contains("P_BeanConfig.json"), backup.toString());

		String today = DateTimeUtil.getNow("yyyy-MM-dd");
		// The export answers a path under /res/app; starting from today it includes the bean just
		// imported, and starting from a far future date it is an empty JSON array.
		String recent = get("/rest/core/appVersions/output/javabeansandapis?startDataTime=" + today + "&core=0").getString("msg");
		assertTrue(new String(download("/res/app" + recent), StandardCharsets.UTF_8).contains("\"Bean" + appId + "\""));
		String future = get("/rest/core/appVersions/output/javabeansandapis?startDataTime=2999-01-01&core=0").getString("msg");
		assertEquals("[]", new String(download("/res/app" + future), StandardCharsets.UTF_8).trim());
	}

	@Test
	void unknownVersionsAndMissingFilesAreRefused() throws Exception {
		// Each refusal is an answer carrying a message rather than an HTTP error.
		assertEquals("Can't found the data by nosuch", get("/rest/core/appVersions/nosuch").getString("msg"));
		assertEquals("错误的id号", get("/rest/core/appVersions/download?id=nosuch").getString("msg"));
		assertEquals("id不能为空", post("/rest/core/appVersions/install", "id", "").getString("msg"));
		assertEquals("未发现要导入的数据包文件,请重新上传!", post("/rest/core/import/bson", "fileList", "").getString("msg"));
	}
}

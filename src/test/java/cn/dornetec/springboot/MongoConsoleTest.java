/*
 * Tests the MongoDB console REST endpoints of the running platform. Each test first imports two
 * fresh documents into a new collection of the system database from an uploaded package, then
 * lists, pages, filters, backs up, exports or reimports that collection. The nanoTime suffixes
 * keep collections and folders apart across tests and runs.
 */
package cn.dornetec.springboot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.Test;

/** MongoDB console (MongodbManageController) on the MongoDB stand-in. */
class MongoConsoleTest extends DesignerToolsTestBase {

	/**
	 * The database every console call targets; it also forms the "db#collection" keys of packages
	 * and the folder name in backups.
	 */
	static final String DB = "RC_SysConfig";

	/** Imports two documents into a new collection of the system database from an uploaded package. */
	static String importedCollection() throws Exception {
		String coll = "T_Console" + System.nanoTime();
		// Each entry maps "db#collection" to one document or an array of them, so these two
		// entries give c1 and then c2.
		String pkg = "[{\"" + DB + "#" + coll + "\": {\"id\": \"c1\", \"name\": \"first\"}},"
				+ " {\"" + DB + "#" + coll + "\": [{\"id\": \"c2\", \"name\": \"second\"}]}]";
		String fileId = upload("AttachmentsPath", coll + ".bson", pkg.getBytes(StandardCharsets.UTF_8));
		// With installOption false, ids that already exist are kept; a new collection takes both
		// documents, so the message shows (2).
		Document r = post("/rest/dbmanager/mongo/import", "fileList", fileId, "installOption", "false");
		assertEquals("成功导入(2)条数据,运行时需要清理缓存才能生效!", r.getString("msg"), r.toJson());
		return coll;
	}

	@Test
	void listsDatabasesCollectionsAndPagesOfDocuments() throws Exception {
		String coll = importedCollection();
		List<Document> dbs = get("/rest/dbmanager/mongo/getDatabaseNames").getList("rows", Document.class);
		assertTrue(dbs.stream().anyMatch(d -> DB.equals(d.getString("db"))), dbs.toString());
		List<Document> colls = get("/rest/dbmanager/mongo/getCollInf?dbName=" + DB).getList("rows", Document.class);
		assertTrue(colls.stream().anyMatch(c -> coll.equals(c.getString("ns")) && ((Number) c.get("count")).intValue() == 2), colls.toString());

		// With pageSize 1 and two documents, page 2 holds the second row; the order is newest
		// first, so that row is c1.
		Document page = get("/rest/dbmanager/mongo/getAllDocByCollectionName?dbName=" + DB + "&collName=" + coll + "&pageNo=2&pageSize=1");
		assertEquals(2L, ((Number) page.get("total")).longValue(), page.toJson());
		assertEquals("c1", page.getList("rows", Document.class).get(0).getString("id"), "newest first, so page 2 holds the first");
		Document found = post("/rest/dbmanager/mongo/getDocByFilters", "dbName", DB, "collName", coll, "filters", "Filters.eq(\"name\",\"second\")");
		assertEquals("c2", found.getList("rows", Document.class).get(0).getString("id"), found.toJson());

		Document status = get("/rest/dbmanager/mongo/getDBServerStatus").get("rows", Document.class);
		assertEquals(1.0, ((Number) status.get("ok")).doubleValue(), status.toJson());
	}

	@Test
	void backsUpEveryCollectionOfADatabaseToAFolderOfTheResourcePath() throws Exception {
		String coll = importedCollection(), dir = "backup" + System.nanoTime();
		Document r = post("/rest/dbmanager/mongo/backup", "dbName", DB, "savePath", dir);
		assertTrue(r.getBoolean("state"), r.toJson());
		// The backup writes one .bson file per collection under savePath/db, served below
		// /res/app, holding the "db.collection" namespace.
		String json = new String(download("/res/app/" + dir + "/" + DB + "/" + coll + ".bson"), StandardCharsets.UTF_8);
		assertTrue(json.contains("\"" + DB + "." + coll + "\"") && json.contains("\"second\""), json);
		// A savePath that climbs out of the resource folder is refused, and the message quotes the
		// path.
		assertEquals("保存的路径不在资源目录内:../../" + dir, post("/rest/dbmanager/mongo/backup", "dbName", DB, "savePath", "../../" + dir).getString("msg"));
	}

	@Test
	void exportedPackageImportsAgainOnlyWhenOverwriteIsAsked() throws Exception {
		String coll = importedCollection();
		String path = post("/rest/dbmanager/mongo/export", "ids", "", "dbName", DB, "collName", coll).getString("msg");
		byte[] exported = download("/res/app" + path);
		assertTrue(new String(exported, StandardCharsets.UTF_8).contains("\"" + DB + "#" + coll + "\""));

		Document keep = post("/rest/dbmanager/mongo/import", "fileList", upload("AttachmentsPath", "again.bson", exported), "installOption", "false");
		// The ids already exist, so false skips both documents (0), and true rewrites both (2).
		assertEquals("成功导入(0)条数据,运行时需要清理缓存才能生效!", keep.getString("msg"), "existing ids are kept");
		Document overwrite = post("/rest/dbmanager/mongo/import", "fileList", upload("AttachmentsPath", "again.bson", exported), "installOption", "true");
		assertEquals("成功导入(2)条数据,运行时需要清理缓存才能生效!", overwrite.getString("msg"));
		// An empty fileList makes the import fail with a fixed message instead of counting zero.
		assertEquals("数据包导入失败", post("/rest/dbmanager/mongo/import", "fileList", "", "installOption", "true").getString("msg"));
	}
}

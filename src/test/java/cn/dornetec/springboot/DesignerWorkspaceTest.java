/*
 * Exercises the designer workspace REST services over HTTP, the way its pages call them. The areas
 * covered are data dictionaries, app menus, category trees, developer home counts, profiles and
 * login lockout, the diary and knowledge docs, messages and notices, and the to-do board with its
 * Excel export. Requests go through PlatformTestBase's call with either the admin token or the
 * token of a user that newUserToken writes straight into the person store. parse checks for status
 * 200 and turns every answer into a Document. UNIQUE_SUFFIX is appended to category, app and user
 * ids so data left by earlier runs does not collide.
 */
package cn.dornetec.springboot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipFile;

import org.bson.Document;
import org.junit.jupiter.api.Test;

import cn.dornetec.framework.attachment.service.AttachmentUtil;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.message.service.MessageUtil;
import cn.dornetec.framework.org.model.P_OrgPersonsEntry;
import cn.dornetec.framework.org.service.PersonUtil;

/**
 * The designer workspace services, called over HTTP as the designer's pages call them.
 */
class DesignerWorkspaceTest extends PlatformTestBase {
	/**
	 * nanoTime in base 36 gives a short suffix shared by all tests of one class load; tests that
	 * must not share data put different prefixes in front of it.
	 */
	static final String UNIQUE_SUFFIX = Long.toString(System.nanoTime(), 36);

	static Document get(String path, String token) throws Exception {
		return parse(call("GET", path, null, token));
	}

	static Document post(String path, String body, String token) throws Exception {
		return parse(call("POST", path, body, token));
	}

	/** Parses an object answer, or wraps an array answer as {"list": [...]}. */
	static Document parse(HttpResponse<String> r) {
		// Any status other than 200 fails the test, with the body as the message.
		assertEquals(200, r.statusCode(), r.body());
		String body = r.body().trim();
		// Document.parse only takes objects, so an array answer is wrapped under list, which
		// list(doc, "list") reads back.
		return Document.parse(body.startsWith("[") ? "{\"list\":" + body + "}" : body);
	}

	@SuppressWarnings("unchecked")
	static List<Document> list(Document doc, String key) {
		// The cast is unchecked: a missing key gives null, and a value that is not a list of
		// documents throws ClassCastException where it is used.
		return (List<Document>) doc.get(key);
	}

	static Document find(List<Document> docs, String key, String value) {
		// Compares with value.equals, so value must not be null; returns null when nothing
		// matches, which several tests assert to show that an item is absent.
		return docs.stream().filter(d -> value.equals(d.get(key))).findFirst().orElse(null);
	}

	static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	/** A user of its own (not the administrator), signed in. */
	static String newUserToken(String userId, String password) throws Exception {
		P_OrgPersonsEntry person = new P_OrgPersonsEntry();
		person.setUserId(userId);
		person.setUserName(userId);
		// The store holds the MD5 of the password, which login compares against; the lockout test
		// shows that sending the hash itself does not sign in.
		person.setPassword(CommonUtil.md5(password));
		person.setState("1");
		person.setUserType(1);
		PersonUtil.getPersonDao().save(person);
		return login(userId, password);
	}

	static String login(String userId, String password) throws Exception {
		// Called with no token; the values are not URL-encoded, so ids and passwords must be
		// plain, and a failed login has no identitytoken, so the result is null.
		return post("/rest/base/login", "userId=" + userId + "&password=" + password, null).getString("identitytoken");
	}

	// 1. data dictionary

	@Test
	void dataDictionaryTreeNestsChildrenUnderParentsInSortOrder() throws Exception {
		// Every dictionary row uses the app id "a" plus the suffix, and the category is marked as
		// tree data with Y.
		String t = adminToken(), cat = "dd" + UNIQUE_SUFFIX;
		post("/rest/core/appbasedata/category/save", "appId=a" + UNIQUE_SUFFIX + "&categoryId=" + cat + "&categoryName=Dic&treeData=Y", t);
		// The nodes are saved out of order: p with sort 2 before q with sort 1, and c under p.
		post("/rest/base/datadic/details/save", "appId=a" + UNIQUE_SUFFIX + "&categoryId=" + cat + "&parentNodeId=root&nodeId=p&nodeText=P&sort=2", t);
		post("/rest/base/datadic/details/save", "appId=a" + UNIQUE_SUFFIX + "&categoryId=" + cat + "&parentNodeId=p&nodeId=c&nodeText=C&sort=1", t);
		post("/rest/base/datadic/details/save", "appId=a" + UNIQUE_SUFFIX + "&categoryId=" + cat + "&parentNodeId=root&nodeId=q&nodeText=Q&sort=1", t);

		List<Document> rows = list(get("/rest/base/datadic/tree?categoryId=" + cat, t), "rows");
		// The root level is sorted by sort, so q (1) comes before p (2); p is not a leaf because c
		// hangs under it.
		assertEquals(List.of("q", "p"), rows.stream().map(d -> d.getString("nodeId")).toList());
		assertEquals(false, rows.get(1).get("isLeaf"));
		assertEquals("c", list(rows.get(1), "children").get(0).getString("nodeId"));
		assertEquals(true, list(rows.get(1), "children").get(0).get("isLeaf"));

		// The select JSON has a single root labelled with the category name, which holds both
		// top-level nodes.
		Document select = list(get("/rest/core/appbasedata/records/listJson?categoryId=" + cat, t), "list").get(0);
		assertEquals("root", select.getString("value"));
		assertEquals("Dic", select.getString("label"));
		assertEquals(2, list(select, "children").size());
	}

	@Test
	void dataDictionaryNodeWithChildrenIsNotDeletedAndCategoryDeleteTakesItsRecords() throws Exception {
		String t = adminToken(), cat = "dx" + UNIQUE_SUFFIX;
		post("/rest/core/appbasedata/category/save", "appId=a" + UNIQUE_SUFFIX + "&categoryId=" + cat + "&categoryName=X&treeData=Y", t);
		post("/rest/core/appbasedata/records/save", "appId=a" + UNIQUE_SUFFIX + "&categoryId=" + cat + "&parentNodeId=root&nodeId=p&nodeText=P", t);
		post("/rest/core/appbasedata/records/save", "appId=a" + UNIQUE_SUFFIX + "&categoryId=" + cat + "&parentNodeId=p&nodeId=c&nodeText=C", t);
		List<Document> all = list(get("/rest/base/datadic/listall?categoryId=" + cat, t), "list");
		String parentId = find(all, "nodeId", "p").getString("id"), childId = find(all, "nodeId", "c").getString("id");

		// Deleting a node that still has a child is refused with a message.
		assertEquals("此数据还有子节点数据删除失败!", post("/rest/core/appbasedata/records/delete", "ids=" + parentId, t).getString("msg"));
		// a selection that also holds a flat record removes that record only
		post("/rest/core/appbasedata/category/save", "appId=a" + UNIQUE_SUFFIX + "&categoryId=f" + cat + "&categoryName=F&treeData=N", t);
		post("/rest/core/appbasedata/records/save", "appId=a" + UNIQUE_SUFFIX + "&categoryId=f" + cat + "&nodeId=f&nodeText=F", t);
		String flatId = list(get("/rest/base/datadic/listall?categoryId=f" + cat, t), "list").get(0).getString("id");
		// In a mixed selection, the parent that has a child is skipped and the flat record is
		// deleted.
		post("/rest/core/appbasedata/records/delete", "ids=" + parentId + "," + flatId, t);
		assertTrue(list(get("/rest/base/datadic/listall?categoryId=f" + cat, t), "list").isEmpty());
		assertTrue(find(list(get("/rest/base/datadic/listall?categoryId=" + cat, t), "list"), "nodeId", "p") != null, "the parent with a child stays");
		// validate answers state false for nodeId p, which is still in use in the category.
		assertEquals(false, get("/rest/core/appbasedata/records/validate?categoryId=" + cat + "&nodeId=p", t).get("state"));
		post("/rest/core/appbasedata/records/delete", "ids=" + childId, t);
		// Once the child is gone, the parent can be deleted, here through the datadic delete
		// service.
		assertEquals("成功删除(1)条数据!", post("/rest/base/datadic/delete", "ids=" + parentId, t).getString("msg"));

		post("/rest/core/appbasedata/records/save", "appId=a" + UNIQUE_SUFFIX + "&categoryId=" + cat + "&parentNodeId=root&nodeId=r&nodeText=R", t);
		String catId = get("/rest/core/appbasedata/category/bycategoryid?categoryId=" + cat, t).getString("id");
		// Deleting the category answers "1" as a string and removes its records, so the dictionary
		// page total becomes 0.
		assertEquals("1", post("/rest/core/appbasedata/category/delete", "ids=" + catId, t).getString("number"));
		assertEquals(0, get("/rest/base/datadic/page?categoryId=" + cat, t).getInteger("total"));
	}

	// 2. app menus and the designer's left menu

	@Test
	void menuTreeGivesPathsPerCategoryAndDesignerLeftMenuReadsItsCategory() throws Exception {
		String t = adminToken(), cat = "m" + UNIQUE_SUFFIX;
		// A second save of a category with the same categoryId is refused with state false.
		assertEquals(true, post("/rest/core/appmenu/category/save", "appId=a" + UNIQUE_SUFFIX + "&categoryId=" + cat + "&configName=Menu", t).get("state"));
		assertEquals(false, post("/rest/core/appmenu/category/save", "appId=a" + UNIQUE_SUFFIX + "&categoryId=" + cat + "&configName=Again", t).get("state"));
		post("/rest/core/appmenu/item/save", "appId=a" + UNIQUE_SUFFIX + "&categoryId=" + cat + "&parentNodeId=root&nodeId=sys&menuName=Sys&sortNum=1", t);
		post("/rest/core/appmenu/item/save", "appId=a" + UNIQUE_SUFFIX + "&categoryId=" + cat + "&parentNodeId=sys&nodeId=users&menuName=Users&sortNum=1", t);
		assertEquals(false, post("/rest/core/appmenu/item/save", "appId=a" + UNIQUE_SUFFIX + "&categoryId=" + cat + "&parentNodeId=root&nodeId=Root&menuName=R", t).get("state"));

		// Several categories can be asked for in one call: each gets its own list under its id
		// with dots turned into underscores, and an unknown category gives an empty list.
		Document trees = get("/rest/base/menu/tree?categoryId=" + cat + ",other.cat", t);
		Document sys = list(trees, cat).get(0);
		// Tree ids join the category and the nodeId with #, and menuPath joins the menu names
		// along the path with /.
		assertEquals(cat + "#sys", sys.getString("id"));
		assertEquals("Sys/Users", list(sys, "children").get(0).getString("menuPath"));
		assertTrue(list(trees, "other_cat").isEmpty());
		assertEquals(1, get("/rest/core/appmenu/item/page?categoryId=" + cat, t).getInteger("totalRecords"));

		// An item saved in the core.designer category shows up on the designer's left menu of
		// another app.
		post("/rest/core/appmenu/item/save", "appId=core&categoryId=core.designer&parentNodeId=root&nodeId=d" + UNIQUE_SUFFIX + "&menuName=Design" + UNIQUE_SUFFIX, t);
		List<Document> left = list(get("/rest/core/apps/designer/menus?appId=a" + UNIQUE_SUFFIX, t), "menus");
		assertEquals("Design" + UNIQUE_SUFFIX, find(left, "nodeId", "d" + UNIQUE_SUFFIX).getString("menuPath"));
	}

	@Test
	void menuItemsOutsideTheUsersPermissionsAreHiddenButStillManaged() throws Exception {
		String t = adminToken(), cat = "mp" + UNIQUE_SUFFIX;
		post("/rest/core/appmenu/item/save", "appId=a" + UNIQUE_SUFFIX + "&categoryId=" + cat + "&parentNodeId=root&nodeId=open&menuName=Open", t);
		post("/rest/core/appmenu/item/save", "appId=a" + UNIQUE_SUFFIX + "&categoryId=" + cat + "&parentNodeId=root&nodeId=secret&menuName=Secret&permission=p" + UNIQUE_SUFFIX, t);

		// The user menu tree leaves out the item that needs a permission the admin lacks, while
		// the management tree lists both items.
		List<Document> user = list(get("/rest/base/menu/tree?categoryId=" + cat, t), "list");
		assertEquals(List.of("open"), user.stream().map(d -> d.getString("nodeId")).toList());
		assertEquals(2, list(get("/rest/core/appmenu/item/tree?categoryId=" + cat, t), "list").size());
	}

	@Test
	void menuNodeWithChildrenIsKeptAndRenamingItMovesItsChildren() throws Exception {
		String t = adminToken(), cat = "mr" + UNIQUE_SUFFIX;
		post("/rest/core/appmenu/item/save", "appId=a" + UNIQUE_SUFFIX + "&categoryId=" + cat + "&parentNodeId=root&nodeId=top&menuName=Top", t);
		post("/rest/core/appmenu/item/save", "appId=a" + UNIQUE_SUFFIX + "&categoryId=" + cat + "&parentNodeId=top&nodeId=sub&menuName=Sub", t);
		Document top = list(get("/rest/core/appmenu/item/tree?categoryId=" + cat, t), "list").get(0);
		// A menu item that still has children is refused on delete.
		assertEquals("此菜单还有子节点菜单删除失败!", post("/rest/core/appmenu/item/delete", "ids=" + top.getString("id"), t).getString("msg"));

		// Saving with the same id and a new nodeId renames the item, and its child stays listed
		// under the new nodeId.
		post("/rest/core/appmenu/item/save", "id=" + top.getString("id") + "&appId=a" + UNIQUE_SUFFIX + "&categoryId=" + cat + "&parentNodeId=root&nodeId=top2&menuName=Top", t);
		Document renamed = list(get("/rest/core/appmenu/item/tree?categoryId=" + cat, t), "list").get(0);
		assertEquals("top2", renamed.getString("nodeId"));
		assertEquals("sub", list(renamed, "children").get(0).getString("nodeId"));
	}

	// 3. category trees and types

	@Test
	void categoryTreeNestsNodesUnderNamedRootAndKeepsParentsWithChildren() throws Exception {
		String t = adminToken(), cat = "ct" + UNIQUE_SUFFIX;
		post("/rest/core/category/node/save", "categoryId=" + cat + "&parentNodeId=root&nodeId=a&nodeText=A&sort=1", t);
		post("/rest/core/category/node/save", "categoryId=" + cat + "&parentNodeId=a&nodeId=b&nodeText=B&sort=1", t);

		// rootName sets the label of the wrapping root, and the nodes below it carry their nodeId
		// as key.
		Document root = list(get("/rest/core/category/node/syncGetSelectControlJson?categoryId=" + cat + "&rootName=Docs", t), "list").get(0);
		assertEquals("Docs", root.getString("label"));
		Document a = list(root, "children").get(0);
		assertEquals("b", list(a, "children").get(0).getString("key"));

		List<Document> nodes = list(get("/rest/core/category/node/listAllNodes?categoryId=" + cat, t), "list");
		// A node with children is refused with its text in the message, while a leaf is deleted
		// with a count.
		assertEquals("A还有子节点删除失败!", post("/rest/core/category/node/delete", "ids=" + find(nodes, "nodeId", "a").getString("id"), t).getString("msg"));
		assertEquals("成功删除(1)个节点!", post("/rest/core/category/node/delete", "ids=" + find(nodes, "nodeId", "b").getString("id"), t).getString("msg"));

		post("/rest/core/category/type/save", "categoryId=" + cat + "&categoryName=Type", t);
		Document type = find(list(get("/rest/core/category/type/list", t), "rows"), "categoryId", cat);
		// Type delete answers the number deleted in msg.
		assertEquals("1", post("/rest/core/category/type/delete", "ids=" + type.getString("id"), t).getString("msg"));
	}

	// 4. developer home, apps and app resources

	@Test
	void developerHomeCountsAppsAndTheirResources() throws Exception {
		String t = adminToken(), app = "res" + UNIQUE_SUFFIX;
		List<Document> apps = list(get("/rest/core/homepage/myapps", t), "list");
		// serviceCount and appCount arrive as strings, so they are parsed before they are
		// compared.
		assertTrue(Integer.parseInt(find(apps, "appId", "base").getString("serviceCount")) > 0, apps.toString());
		assertTrue(Integer.parseInt(get("/rest/core/homepage/getHomePageStatistics", t).getString("appCount")) > 0);
		assertTrue(get("/rest/core/homepage/serviceTypeCount", t).getInteger("totalCount") > 0);
		// checkacl echoes a known app and answers state false for an unknown one.
		assertEquals("core", get("/rest/core/apps/checkacl?appId=core", t).getString("appId"));
		assertEquals(false, get("/rest/core/apps/checkacl?appId=none" + UNIQUE_SUFFIX, t).get("state"));

		post("/rest/core/appResources/save", "appId=" + app + "&folderId=f1", t);
		List<Document> res = list(get("/rest/core/apps/resources/" + app, t), "list");
		// Saving one resource folder makes the Resources count "1" for the new app.
		assertEquals("1", find(res, "resId", "Resources").getString("resNum"));
		Document row = find(list(get("/rest/core/appResources/list", t), "rows"), "appId", app);
		assertEquals(1, post("/rest/core/appResources/delete", "ids=" + row.getString("id"), t).getInteger("number"));
		// After the delete, the same id reads back as not found, with state false.
		assertEquals(false, get("/rest/core/appResources/" + row.getString("id"), t).get("state"));
	}

	// 5. current user and profile

	@Test
	void userChangesOwnProfileAndPasswordOnlyWithTheRightOldPassword() throws Exception {
		String user = "pu" + UNIQUE_SUFFIX, t = newUserToken(user, "old1");
		assertEquals(user, get("/rest/base/users/context", t).getString("userId"));

		// Form values are encoded by hand here: + stands for a space and %40 for @.
		post("/rest/base/userinfo/update", "userName=New+Name&mail=n%40x.org", t);
		Document info = get("/rest/base/userinfo", t);
		assertEquals("New Name", info.getString("userName"));
		assertEquals("n@x.org", info.getString("mail"));
		// The profile answer carries no password field.
		assertFalse(info.containsKey("password"));
		// the name and language of an unknown user are empty
		assertEquals("", PersonUtil.getPersonDao().getUserNameByUserId("nobody" + UNIQUE_SUFFIX));
		assertEquals("", PersonUtil.getPersonDao().getUserLang("nobody" + UNIQUE_SUFFIX));

		// change ends with newPassword2=, so each call appends the confirmation and the old
		// password: first a wrong old password, then a confirmation that does not match, then a
		// valid change.
		String change = "userName=N&changePassword=true&newPassword=new2&newPassword2=";
		assertEquals("旧密码错误!", post("/rest/base/userinfo/update", change + "new2&oldPassword=wrong", t).getString("msg"));
		assertEquals("两次密码不相等!", post("/rest/base/userinfo/update", change + "other&oldPassword=old1", t).getString("msg"));
		assertEquals(true, post("/rest/base/userinfo/update", change + "new2&oldPassword=old1", t).get("state"));
		// After the change the old password no longer signs in, and the new one does.
		assertEquals(null, login(user, "old1"));
		assertTrue(login(user, "new2") != null);
	}

	@Test
	void aStoredHashIsNoPasswordAndFiveWrongPasswordsLockOutEvenTheRightOne() throws Exception {
		String user = "lock" + UNIQUE_SUFFIX;
		assertTrue(newUserToken(user, "pw") != null);
		// The stored MD5 of pw, sent as the password, does not sign in, and that try counts as a
		// failure.
		assertEquals(null, login(user, CommonUtil.md5("pw")));
		// The hash try plus four wrong passwords make five failures, so even the right password is
		// then refused with the lockout message.
		for (int i = 0; i < 4; i++) {
			login(user, "wrong");
		}
		assertEquals("在5分钟内输入的错误密码达到5次,请稍后再试!", post("/rest/base/login", "userId=" + user + "&password=pw", null).getString("msg"));
	}

	// 6. system basics

	@Test
	void resubmitNumberIsFreshJsonEachTimeAndSystemInfoNamesThisServer() throws Exception {
		String t = adminToken(), path = "/rest/base/resubmit/no?appId=a&serviceId=s";
		// The raw body must start with state true as its first field, and two calls give different
		// submitNonce values.
		HttpResponse<String> first = call("GET", path, null, t);
		assertTrue(first.body().startsWith("{\"state\":true,"), first.body());
		assertNotEquals(Document.parse(first.body()).getString("submitNonce"), get(path, t).getString("submitNonce"));
		assertTrue(get("/rest/base/system/info", t).getString("serverId") != null);
		// system/default answers a fixed mock message.
		assertEquals("this is a mock api", get("/rest/base/system/default", t).getString("msg"));
	}

	// 7. developer diary and knowledge documents

	@Test
	void diaryListsTheWritersEntriesByMonthAndYearAndKnowledgeDocsKeepTheirText() throws Exception {
		// Entries belong to their writer, so the admin's March entry is not in this user's month
		// list.
		String t = newUserToken("dl" + UNIQUE_SUFFIX, "pw");
		post("/rest/base/devlog/save", "createDate=2031-03-04&body=b1", t);
		post("/rest/base/devlog/save", "createDate=2031-05-06&body=b2", t);
		post("/rest/base/devlog/save", "createDate=2031-03-09&body=other", adminToken());
		List<Document> march = list(get("/rest/base/devlog/month/2031-03", t), "list");
		assertEquals(1, march.size());
		// Month listings leave body empty; the full text comes from reading the single entry.
		assertEquals("", march.get(0).getString("body"));
		assertEquals(2, list(get("/rest/base/devlog/year/2031", t), "list").size());
		String id = march.get(0).getString("id");
		assertEquals("b1", get("/rest/base/devlog/" + id, t).getString("body"));
		// Another writer can neither read nor delete the entry: the read answers not found, and
		// the delete counts 0.
		assertEquals("Can't found the data by " + id, get("/rest/base/devlog/" + id, adminToken()).getString("msg"), "another writer's entry");
		assertEquals(0, post("/rest/base/devlog/delete", "ids=" + id, adminToken()).get("number"), "another writer's entry");
		assertEquals(1, post("/rest/base/devlog/delete", "ids=" + id, t).get("number"));

		String t2 = adminToken();
		// A knowledge doc keeps its body text, which is read back by id before the doc is deleted.
		post("/rest/core/knowledge/docs/save", "nodeId=k" + UNIQUE_SUFFIX + "&title=How&body=Text", t2);
		Document doc = find(list(get("/rest/core/knowledge/docs/list?pageSize=1000", t2), "rows"), "nodeId", "k" + UNIQUE_SUFFIX);
		assertEquals("Text", get("/rest/core/knowledge/docs/" + doc.getString("id"), t2).getString("body"));
		assertEquals(1, post("/rest/core/knowledge/docs/delete", "ids=" + doc.getString("id"), t2).getInteger("number"));
	}

	// 8. warning messages and notices

	@Test
	void sentMessageIsUnreadUntilOpenedAndClearedPerUser() throws Exception {
		String user = "mu" + UNIQUE_SUFFIX, t = newUserToken(user, "pw");
		// sendMessage returns how many messages it sent, and the message arrives with 系统 as its
		// fromUserId.
		assertEquals(1, MessageUtil.sendMessage(user, null, "Alert" + UNIQUE_SUFFIX, "body", "提醒"));
		List<Document> unread = list(get("/rest/core/message/unreads", t), "list");
		assertEquals("Alert" + UNIQUE_SUFFIX, unread.get(0).getString("title"));
		assertEquals("系统", unread.get(0).getString("fromUserId"));

		// Opening a message sets readFlag to 1 and drops it from unreads, while the full list
		// keeps counting it until clear.
		assertEquals(1, get("/rest/core/message/" + unread.get(0).getString("id"), t).getInteger("readFlag"));
		assertEquals(0, list(get("/rest/core/message/unreads", t), "list").size());
		assertEquals(1, get("/rest/core/message/list", t).getInteger("total"));
		// clear takes no form body; it empties this user's message list.
		post("/rest/core/message/clear", null, t);
		assertEquals(0, get("/rest/core/message/list", t).getInteger("total"));
	}

	@Test
	void closedNoticeLeavesOnlyThatUsersUnreadList() throws Exception {
		String t = adminToken(), other = newUserToken("nu" + UNIQUE_SUFFIX, "pw"), title = "Notice" + UNIQUE_SUFFIX;
		post("/rest/base/notice/save", "title=" + title + "&body=Hello", t);
		Document notice = find(list(get("/rest/base/notice/top/50", t), "list"), "title", title);
		assertEquals("Hello", notice.getString("body"));

		// Closing a notice hides it only for the user who closed it; the other user sees it until
		// opening it.
		post("/rest/base/notice/close", "id=" + notice.getString("id"), t);
		assertEquals(null, find(list(get("/rest/base/notice/top/50", t), "list"), "title", title));
		assertTrue(find(list(get("/rest/base/notice/top/50", other), "list"), "title", title) != null);
		get("/rest/base/notice/" + notice.getString("id"), other);
		assertEquals(null, find(list(get("/rest/base/notice/top/50", other), "list"), "title", title));
		// A count that is not a number is refused with state false.
		assertEquals(false, get("/rest/base/notice/top/x", t).get("state"));
	}

	// 9. to-do tasks and the Excel export

	@Test
	void taskMovesBetweenBoardListsWhenItsStateChangesAndExportsToExcel() throws Exception {
		String t = adminToken(), title = "Task" + UNIQUE_SUFFIX;
		// The body is URL-encoded because it contains markup.
		post("/rest/base/task/save", "title=" + title + "&taskType=bug&taskOwner=admin&endDate=2031-01-01&body=" + enc("<p>fix it</p>"), t);
		// The board groups tasks under taskList_ followed by the state, and a new task starts in
		// state "1".
		Document task = find(list(get("/rest/base/task/listAllTasks", t), "taskList_1"), "title", title);
		assertEquals("1", task.getString("taskState"));

		post("/rest/base/task/changeState", "id=" + task.getString("id") + "&state=2", t);
		Document board = get("/rest/base/task/listAllTasks", t);
		assertEquals(null, find(list(board, "taskList_1"), "title", title));
		assertTrue(find(list(board, "taskList_2"), "title", title) != null);
		assertEquals("2", get("/rest/base/task/" + task.getString("id"), t).getString("taskState"));

		// The export answers a path relative to the attachment resource dir; the xlsx is a zip
		// whose first sheet holds the title and the body text without its p tags.
		String path = get("/rest/base/task/excel?taskState=2", t).getString("msg");
		File file = new File(AttachmentUtil.getAttachmentBaseDir(AttachmentUtil.RESOURCEPATH) + path);
		try (ZipFile xlsx = new ZipFile(file)) {
			String sheet = new String(xlsx.getInputStream(xlsx.getEntry("xl/worksheets/sheet1.xml")).readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(sheet.contains(title) && sheet.contains(">fix it<"), sheet);
		}
	}

	@Test
	void developerSeesOnlyTasksOwnedOrCreatedByThemOnTheBoard() throws Exception {
		String dev = "td" + UNIQUE_SUFFIX, t = newUserToken(dev, "pw");
		post("/rest/base/task/save", "title=Mine" + UNIQUE_SUFFIX + "&taskOwner=" + dev, adminToken());
		post("/rest/base/task/save", "title=Theirs" + UNIQUE_SUFFIX + "&taskOwner=admin", adminToken());
		// The developer's board shows the task they own and leaves out the one that admin created
		// for admin.
		List<Document> titles = list(get("/rest/base/task/listAllTasks", t), "taskList_1");
		assertTrue(find(titles, "title", "Mine" + UNIQUE_SUFFIX) != null);
		assertEquals(null, find(titles, "title", "Theirs" + UNIQUE_SUFFIX));
	}
}

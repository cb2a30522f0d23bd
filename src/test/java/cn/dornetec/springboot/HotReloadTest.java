/*
 * Writes controller sources at run time and checks that the platform compiles, serves, reloads,
 * recycles and purges them. Each test builds a Probe, writes its source, waits for the API to be
 * registered and to answer, then calls remove in finally. remove deletes the source, waits for a
 * 404 and deletes any class file left over. Waits go through SchedulerClusterTest.await, whose
 * lambdas return null to keep waiting and a value to stop. Bean names carry the current time, so
 * each Probe registers a new bean and URL.
 */
package cn.dornetec.springboot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bson.Document;
import org.junit.jupiter.api.Test;

import cn.dornetec.framework.config.dao.IActionUrlConfigDao;
import cn.dornetec.framework.core.classloader.ClassLoaderUtil;
import cn.dornetec.framework.core.classmonitor.ClassFileMonitor;
import cn.dornetec.framework.core.container.BeanFactory;

/**
 * Hot reload: a bean source written under ProjectSrcPath (src/test/hotreload in tests) is compiled at run
 * time and the next call runs it; deleting the source removes the bean and moves its API to the recycle bin.
 */
class HotReloadTest extends PlatformTestBase {

	@Test
	void changedSourceIsCompiledAndServedAndKeptInTheCodeRepository() throws Exception {
		Probe p = new Probe("Change");
		try {
			// The message expression is Java source, so the quotes make it a string literal.
			p.write("\"v1\"");
			assertEquals("v1", p.awaitAnswer("v1"));
			p.write("\"v22\"");
			assertEquals("v22", p.awaitAnswer("v22"));
			// without its class file the bean is compiled again from the code kept in the code repository
			assertTrue(ClassLoaderUtil.getClassFile(p.className).delete());
			MonitorJobsTest.get("/rest/core/container/clearCache/" + p.name);
			// The rebuilt bean still answers with the last saved source.
			assertEquals("v22", p.answer());
			// The rebuild writes the class file again.
			assertTrue(ClassLoaderUtil.getClassFile(p.className) != null);
		} finally {
			p.remove();
		}
	}

	@Test
	void sourceThatDoesNotCompileLeavesTheOldClass() throws Exception {
		Probe p = new Probe("Broken");
		try {
			p.write("\"v1\"");
			assertEquals("v1", p.awaitAnswer("v1"));
			// "v1 +" is not a complete expression, so this source cannot compile.
			p.write("v1 +");
			// Waits until today's log reports the compile failure for this file before checking
			// the answer.
			SchedulerClusterTest.await(() -> MonitorJobsTest.get("/rest/core/monitor/log/today?maxrows=300").getString("LogStr")
					.contains(p.name + ".java)编译失败") ? true : null);
			// The failed compile leaves the previous class serving.
			assertEquals("v1", p.answer());
		} finally {
			p.remove();
		}
	}

	@Test
	void deletedBeanApiIsInTheRecycleBinAndCanBeRestoredAndPurged() throws Exception {
		Probe p = new Probe("Deleted");
		try {
			p.write("\"v1\"");
			assertEquals("v1", p.awaitAnswer("v1"));
		} finally {
			// Deleting the source here is what moves the API to the recycle bin checked below.
			p.remove();
		}
		// Reads up to 1000 recycle rows and picks this probe by beanId.
		Document trashed = MonitorJobsTest.get("/rest/core/recycle/list/page?pageSize=1000").getList("rows", Document.class).stream()
				.filter(d -> p.name.equals(d.getString("beanId"))).findFirst().orElseThrow();
		assertEquals("API", trashed.getString("P_TrashTypeFlag"));
		String id = trashed.getString("id");

		assertTrue(post("/rest/core/recycle/restore", "ids=" + id).getBoolean("state"));
		// the restored API has lost its bean, which the invalid API report shows
		assertTrue(MonitorJobsTest.list("/rest/core/monitor/api/invalid").stream()
				.anyMatch(d -> p.url.equals(d.getString("mapUrl")) && (p.name + "不存在").equals(d.getString("extAttribute"))));

		// Deleting from the bin purges the entry, so it no longer appears in the list.
		assertTrue(post("/rest/core/recycle/delete", "ids=" + id).getBoolean("state"));
		assertTrue(MonitorJobsTest.get("/rest/core/recycle/list/page?pageSize=1000").getList("rows", Document.class).stream()
				.noneMatch(d -> id.equals(d.getString("id"))));
	}

	@Test
	void synchronizedServiceWithDocumentParameterAndRawListFieldIsServed() throws Exception {
		Probe p = new Probe("Members");
		try {
			// Adds a raw List field and a DAO field, and makes the service synchronized with a
			// Document parameter.
			p.write("\tprivate java.util.List items;\n\tprivate cn.dornetec.framework.config.dao.IActionUrlConfigDao dao;\n",
					"public synchronized DocAndView hello(org.bson.Document doc)", "dao == null ? \"no dao\" : \"name=\" + doc.get(\"name\")");
			// "name=null" rather than "no dao" shows the DAO field was set and that a missing
			// parameter reads as null.
			assertEquals("name=null", p.awaitAnswer("name=null"));
			assertEquals("name=abc", Document.parse(call("GET", p.url + "?name=abc", null, adminToken()).body()).getString("msg"));
		} finally {
			p.remove();
		}
	}

	@Test
	void serviceWithAGetBeanListParameterTakesAJsonArrayBody() throws Exception {
		Probe p = new Probe("BeanList");
		try {
			// The service takes the JSON array body as a list of P_DataSourceConfig and answers
			// the configId of its second item.
			p.write("", "@cn.dornetec.framework.core.annotation.rest.RestRequestBody(type = \"ARRAY\") public DocAndView hello("
					+ "@cn.dornetec.framework.core.annotation.rest.GetBean java.util.List<cn.dornetec.framework.setting.model.P_DataSourceConfig> items)",
					"items.get(1).getConfigId()");
			IActionUrlConfigDao apiDao = BeanFactory.getBean(IActionUrlConfigDao.class);
			SchedulerClusterTest.await(() -> apiDao.listAllRestsByBeanId(p.name).isEmpty() ? null : true);
			String body = call("GET", p.url, "[{\"configId\":\"ds1\"},{\"configId\":\"ds2\"}]", adminToken()).body();
			// ds2 is the configId of the second array element.
			assertEquals("ds2", Document.parse(body).getString("msg"), body);
		} finally {
			p.remove();
		}
	}

	/**
	 * Posts a form body as admin and fails the test on any status other than 200.
	 */
	static Document post(String path, String form) throws Exception {
		HttpResponse<String> r = call("POST", path, form, adminToken());
		assertEquals(200, r.statusCode(), r.body());
		return Document.parse(r.body());
	}

	/** A controller bean source under ProjectSrcPath with one GET service answering a message. */
	static class Probe {
		final String name;
		final String className;
		final String url;
		final File source;

		Probe(String kind) {
			// Name built from the kind, the current millisecond and a "Rest" ending; it is both
			// bean id and class name.
			name = "HotProbe" + kind + System.currentTimeMillis() + "Rest";
			className = "cn.dornetec.hotprobe." + name;
			// The URL uses the lowercased name.
			url = "/rest/core/hotprobe/" + name.toLowerCase();
			// The source lies under the project source path at its package folder, where the class
			// monitor picks it up.
			source = new File(ClassFileMonitor.getProjectSrcPath(), className.replace('.', '/') + ".java");
		}

		void write(String messageExpression) throws Exception {
			// No fields and a service method without parameters.
			write("", "public DocAndView hello()", messageExpression);
		}

		/** Writes the bean with the given fields and service method signature. */
		void write(String fields, String signature, String messageExpression) throws Exception {
			source.getParentFile().mkdirs();
			// code = true in BeanConfig.
			Files.writeString(source.toPath(), "package cn.dornetec.hotprobe;\n\n"
					+ "import cn.dornetec.framework.core.annotation.bean.BeanConfig;\n"
					+ "import cn.dornetec.framework.core.annotation.rest.RestConfig;\n"
					+ "import cn.dornetec.framework.view.base.DocAndView;\n"
					+ "import cn.dornetec.framework.view.util.ViewUtil;\n\n"
					+ "@BeanConfig(appId = \"core\", beanId = \"" + name + "\", beanName = \"" + name + "\", beanType = \"Controller\", code = true)\n"
					+ "public class " + name + " {\n" + fields
					+ "\t@RestConfig(configName = \"" + name + "\", method = \"GET\", url = \"" + url + "\")\n"
					+ "\t" + signature + " throws Exception {\n"
					+ "\t\treturn ViewUtil.getSuccessView(" + messageExpression + ");\n"
					+ "\t}\n}\n", StandardCharsets.UTF_8);
		}

		String answer() throws Exception {
			String body = call("GET", url, null, adminToken()).body();
			// Returns msg for a JSON answer and the raw body otherwise, e.g. an error page.
			return body.contains("\"msg\"") ? Document.parse(body).getString("msg") : body;
		}

		/** Waits until the platform has registered the service, then until it answers as expected. */
		String awaitAnswer(String expected) throws Exception {
			IActionUrlConfigDao apiDao = BeanFactory.getBean(IActionUrlConfigDao.class);
			// Waits for registration first, so answer is only called once the URL exists.
			SchedulerClusterTest.await(() -> apiDao.listAllRestsByBeanId(name).isEmpty() ? null : true);
			return SchedulerClusterTest.await(() -> expected.equals(answer()) ? expected : null);
		}

		void remove() throws Exception {
			Files.deleteIfExists(source.toPath());
			// the platform removes the bean when it sees the source gone; the compiled class stays in the build
			SchedulerClusterTest.await(() -> call("GET", url, null, adminToken()).body().contains("\"errcode\": 404") ? true : null);
			// Deleting any class file left in the build keeps a later build from loading the
			// removed bean.
			File classFile = ClassLoaderUtil.getClassFile(className);
			if (classFile != null) {
				classFile.delete();
			}
		}
	}
}

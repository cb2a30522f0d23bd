/*
 * Checks the scheduler and cluster services inside the running instance by writing rows straight
 * through the DAOs and waiting for their effects. startTask saves a task row that fires every
 * second and starts it the way the platform does; history reads the newest run record of a task,
 * and await polls a probe until it returns non-null. Cluster tests insert fake peer rows into the
 * server status collection and command rows addressed to this server, then remove the peers and
 * restore this server as master in finally blocks so later tests are not affected.
 */
package cn.dornetec.springboot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.junit.jupiter.api.Test;

import com.mongodb.client.model.Filters;
import com.sun.net.httpserver.HttpServer;

import cn.dornetec.framework.cluster.dao.IClusterCommandDao;
import cn.dornetec.framework.cluster.dao.IClusterServerStatusDao;
import cn.dornetec.framework.cluster.model.P_ClusterCommandEntry;
import cn.dornetec.framework.cluster.model.P_ClusterServerStatusEntry;
import cn.dornetec.framework.cluster.service.ClusterServerServiceUtil;
import cn.dornetec.framework.core.cache.CacheFactory;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.context.ServerContext;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.mock.dao.IMockDataConfigDao;
import cn.dornetec.framework.mock.dao.IMockDataObjectEntryDao;
import cn.dornetec.framework.mock.dao.IMockFieldRuleConfigDao;
import cn.dornetec.framework.mock.model.P_MockDataConfigEntry;
import cn.dornetec.framework.mock.model.P_MockFieldRuleConfigEntry;
import cn.dornetec.framework.scheduler.dao.ISchedulerTaskDao;
import cn.dornetec.framework.scheduler.model.P_SchedulerTaskConfigEntry;
import cn.dornetec.framework.scheduler.service.SchedulerContext;
import cn.dornetec.framework.scheduler.service.SchedulerDaoUtil;

/**
 * The scheduler runs task rows on their cron and records each run; the cluster heartbeat elects a master,
 * drops silent servers and runs the commands other servers send. The platform has no HTTP service for
 * task rows, so tests add their own rows to the task table and start them as the platform does.
 */
class SchedulerClusterTest extends PlatformTestBase {

	@Test
	void shippedTaskRunsOnItsCronAndIsRecorded() throws Exception {
		// The shipped updateClusterServerCache task runs on its own cron; await waits for its
		// newest history row.
		Document run = await(() -> history("task_PlatformSchedulerJob_updateClusterServerCache", null));
		assertEquals("所有服务器均可执行:PlatformSchedulerJob.updateClusterServerCache", run.getString("resultMsg"));
		// a task's expression is looked up by its id; an id that no task has has none
		ISchedulerTaskDao taskDao = BeanFactory.getBean(ISchedulerTaskDao.class);
		assertEquals(taskDao.getById("task_PlatformSchedulerJob_updateClusterServerCache").getExpression(),
				taskDao.getRealExpression("task_PlatformSchedulerJob_updateClusterServerCache"));
		assertNull(taskDao.getRealExpression("no_such_task"));
	}

	@Test
	void jvmSamplingTaskFeedsTheCharts() throws Exception {
		// runOne 1 makes a one-time task, which the scheduler removes after its run, as the next
		// assertion checks.
		P_SchedulerTaskConfigEntry task = startTask("h9_sample_once", "SchedulerJvmMonitor", "samplingJvmInfo", "AllServer", 1);
		await(() -> history(task.getId(), null));
		assertFalse(SchedulerContext.checkExists(task), "a one-time task is removed after its run");
		// The sampled data must reach both the ram and the thread chart endpoints.
		Document ram = MonitorJobsTest.get("/rest/core/monitor/charts/ram");
		assertFalse(ram.getList("data", Object.class).isEmpty(), ram.toJson());
		Document threads = MonitorJobsTest.get("/rest/core/monitor/charts/thread");
		assertFalse(threads.getList("data", Object.class).isEmpty(), threads.toJson());
	}

	@Test
	void mockDataTaskStoresDocumentsBuiltByTheColumnRules() throws Exception {
		P_MockFieldRuleConfigEntry rule = new P_MockFieldRuleConfigEntry();
		rule.setId("h9_rule");
		rule.setConfigId("h9_rule");
		// The rule's Java source is stored under its class path; the mock config refers to it by
		// id through BeanId.h9_rule.
		rule.setClassPath("h9mock.Upper");
		rule.setCode("package h9mock; public class Upper implements cn.dornetec.framework.mock.base.IMockDataRulePlugin {"
				+ " public Object execute(String s) { return s.toUpperCase(); } }");
		BeanFactory.<IMockFieldRuleConfigDao>getBean(IMockFieldRuleConfigDao.class).save(rule);
		P_MockDataConfigEntry config = new P_MockDataConfigEntry();
		config.setId("h9_mockdata");
		config.setMaxDocNum(3);
		// Each column value selects a generator, as the loop below checks: @Increment#100 counts
		// 100, 101, 102; @UserId fills a user id; a#b picks one part; BeanId.h9_rule#abc runs the
		// stored rule on abc, giving ABC; an empty value leaves the column out.
		config.setColumnConfig("[{colId:'configId',colValue:'h9_mockdata'},{colId:'n',colValue:'@Increment#100'},"
				+ "{colId:'user',colValue:'@UserId'},{colId:'pick',colValue:'a#b'},{colId:'plug',colValue:'BeanId.h9_rule#abc'},{colId:'none',colValue:''}]");
		BeanFactory.<IMockDataConfigDao>getBean(IMockDataConfigDao.class).save(config);

		// The mock config id is passed as the task's single method parameter.
		P_SchedulerTaskConfigEntry task = startTask("h9_mock_once", "GenerateDataLogic", "generateMockDataById", "AllServer", 1, "h9_mockdata");
		assertEquals("所有服务器均可执行:GenerateDataLogic.generateMockDataById", await(() -> history(task.getId(), null)).getString("resultMsg"));
		java.util.List<Document> docs = BeanFactory.<IMockDataObjectEntryDao>getBean(IMockDataObjectEntryDao.class).listAll("h9_mockdata");
		// Sorted because the stored order of the three documents is not asserted.
		assertEquals(java.util.List.of(100, 101, 102), docs.stream().map(d -> d.get("n")).sorted().toList());
		for (Document d : docs) {
			assertNotNull(d.getString("user"));
			assertTrue(d.getString("pick").matches("a|b"), d.toJson());
			assertEquals("ABC", d.getString("plug"));
			assertFalse(d.containsKey("none"));
		}
	}

	@Test
	void cacheUpkeepPurgesOnlyExpiredEntries() throws Exception {
		// Lifetimes of 1 and 3600; the 2.1-second sleep lets the first entry expire before the
		// upkeep task runs.
		CacheFactory.put("H9ExpiringCache", "old", "v", 1);
		CacheFactory.put("H9LastingCache", "kept", "v", 3600);
		Thread.sleep(2100);
		P_SchedulerTaskConfigEntry task = startTask("h9_cache_upkeep", "PlatformSchedulerJob", "romoveSystemOverdueCache", "AllServer", 1);
		await(() -> history(task.getId(), null));
		// ObjectStr is the cache's map as text: {} shows the expired entry was purged while
		// {kept=v} survived.
		assertEquals("{}", MonitorJobsTest.get("/rest/core/container/cacheitems/H9ExpiringCache").getString("ObjectStr"));
		assertEquals("{kept=v}", MonitorJobsTest.get("/rest/core/container/cacheitems/H9LastingCache").getString("ObjectStr"));
	}

	@Test
	void singleServerTaskRunsOnlyOnTheMaster() throws Exception {
		String me = ServerContext.getCurrentServerId();
		// Waits until this server is master, so the single-server task first runs here.
		await(() -> ClusterServerServiceUtil.getMasterServer() != null && me.equals(ClusterServerServiceUtil.getMasterServer().getServerId()) ? true : null);
		// runOne 0 keeps the task firing every second, so runs before and after the master switch
		// can both be seen.
		P_SchedulerTaskConfigEntry task = startTask("h9_single", "SchedulerJvmMonitor", "samplingJvmInfo", "SingleServer", 0);
		P_ClusterServerStatusEntry peer = new P_ClusterServerStatusEntry();
		// The fake peer carries this server's cluster flag so it can be made master of the same
		// cluster.
		peer.setServerId("127.0.0.1_h9peer");
		peer.setCurrentServerClusterFlag(ServerContext.getCurrentServerClusterFlag());
		try {
			await(() -> history(task.getId(), "主服务器(" + me + ")执行:SchedulerJvmMonitor.samplingJvmInfo"));
			statusDao().save(peer);
			ClusterServerServiceUtil.changeMasterServer(peer.getServerId());
			long switched = System.currentTimeMillis();
			// After the switch this server records an idle run; the ObjectId timestamp has
			// whole-second precision, hence the 1000 ms slack when dropping idle rows from before
			// the switch.
			Document idle = await(() -> {
				Document d = history(task.getId(), "空跑");
				return d != null && d.getObjectId("_id").getDate().getTime() >= switched - 1000 ? d : null;
			});
			assertEquals(me, idle.getString("serverId"));
		} finally {
			// The task is deleted, this server made master again and the peer row removed even
			// when an assertion fails.
			SchedulerContext.deleteTaskJob(task);
			ClusterServerServiceUtil.changeMasterServer(me);
			statusDao().getCollection().deleteMany(Filters.eq("serverId", peer.getServerId()));
		}
	}

	@Test
	void heartbeatDropsASilentServerWarnsTheWebhookAndRunsSentCommands() throws Exception {
		// add throws if more than 10 bodies queue up before they are read.
		BlockingQueue<String> warnings = new ArrayBlockingQueue<>(10);
		// Each posted body is queued and answered 200 with no body, which length -1 means.
		HttpServer receiver = loopbackServer(x -> {
			warnings.add(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			x.sendResponseHeaders(200, -1);
			x.close();
		});
		// Points the offline warning at the local receiver for this test only; finally removes it.
		ConfigUtil.updateConfigCache("server.offline.waring.url", "http://127.0.0.1:" + receiver.getAddress().getPort() + "/warn");
		try {
			// An edit time far in the past makes the row look silent, so the heartbeat drops it
			// and posts a warning.
			statusDao().getCollection().insertOne(new Document("id", "h9silent").append("serverId", "127.0.0.1_h9silent")
					.append("currentServerClusterFlag", ServerContext.getCurrentServerClusterFlag()).append("masterServerFlag", "false")
					.append("editTime", "2000-01-01 00:00:00"));
			CacheFactory.put("H9BusCache", "k", "v");
			// A clearCache command sent from a fake peer to this server must remove key k from
			// H9BusCache.
			P_ClusterCommandEntry command = new P_ClusterCommandEntry();
			command.setSendServerId("127.0.0.1_h9peer");
			command.setReciveServerId(ServerContext.getCurrentServerId());
			command.setActionId("clearCache");
			command.setParams(new Document("configName", "H9BusCache").append("key", "k"));
			IClusterCommandDao commandDao = BeanFactory.getBean(IClusterCommandDao.class);
			commandDao.save(command);

			// Warnings about other servers are skipped; each poll waits up to 30 seconds, and null
			// ends the loop.
			String warning = warnings.poll(30, TimeUnit.SECONDS);
			while (warning != null && !warning.contains("127.0.0.1_h9silent")) {
				warning = warnings.poll(30, TimeUnit.SECONDS);
			}
			assertNotNull(warning, "no warning posted");
			assertTrue(warning.contains("被强制下线"), warning);
			assertNull(statusDao().getCollection().find(Filters.eq("serverId", "127.0.0.1_h9silent")).first());
			await(() -> CacheFactory.get("H9BusCache", "k") == null ? true : null);
		} finally {
			ConfigUtil.removeCache("server.offline.waring.url");
			receiver.stop(0);
		}
	}

	@Test
	void clearingAllCachesReachesTheOtherServers() throws Exception {
		P_ClusterServerStatusEntry peer = new P_ClusterServerStatusEntry();
		peer.setServerId("127.0.0.1_h9clearall");
		peer.setCurrentServerClusterFlag(ServerContext.getCurrentServerClusterFlag());
		statusDao().save(peer);
		IClusterCommandDao commandDao = BeanFactory.getBean(IClusterCommandDao.class);
		try {
			// Clearing all caches here must queue a command for the peer whose params are
			// configName clear and key clear.
			MonitorJobsTest.get("/rest/core/container/clearAllCache");
			P_ClusterCommandEntry sent = commandDao.listAll(peer.getServerId(), 0).get(0);
			assertEquals(new Document("configName", "clear").append("key", "clear"), sent.getParams());

			CacheFactory.put("H9ClearAllCache", "k", "v");
			// The same params sent back to this server must clear an unrelated cache too, so
			// clear/clear reaches every cache.
			P_ClusterCommandEntry received = new P_ClusterCommandEntry();
			received.setSendServerId(peer.getServerId());
			received.setReciveServerId(ServerContext.getCurrentServerId());
			received.setActionId("clearCache");
			received.setParams(sent.getParams());
			commandDao.save(received);
			await(() -> CacheFactory.get("H9ClearAllCache", "k") == null ? true : null);
			await(() -> statusDao());
		} finally {
			// Removes the peer row and its queued commands even when an assertion fails.
			statusDao().getCollection().deleteMany(Filters.eq("serverId", peer.getServerId()));
			commandDao.deleteAll(peer.getServerId());
		}
	}

	/**
	 * Only the first method parameter is used; none leaves it null. The expression fires every
	 * second, and startTaskJob must report 1 started job.
	 */
	static P_SchedulerTaskConfigEntry startTask(String id, String beanId, String method, String executeServer, int runOne, String... methodParams) throws Exception {
		P_SchedulerTaskConfigEntry task = new P_SchedulerTaskConfigEntry();
		task.setMethodParams(methodParams.length == 0 ? null : methodParams[0]);
		task.setId(id);
		task.setConfigName(id);
		task.setBeanId(beanId);
		task.setMethodName(method);
		task.setExpression("* * * * * ?");
		task.setExecuteServer(executeServer);
		task.setState("1");
		task.setMaxRunNum(1);
		task.setRunOne(runOne);
		task.setSaveHistoryFlag(1);
		ISchedulerTaskDao taskDao = BeanFactory.getBean(ISchedulerTaskDao.class);
		taskDao.save(task);
		assertEquals(1, SchedulerContext.startTaskJob(id));
		return task;
	}

	/** The latest history row of a task, optionally with the given result message. */
	static Document history(String taskId, String resultMsg) throws Exception {
		// Sorting by _id descending gives the newest row, since ObjectIds grow with insert time;
		// null when nothing matches, which await reads as not yet.
		return SchedulerDaoUtil.getSchedulerHistoryLogDao().getCollection()
				.find(resultMsg == null ? Filters.eq("parentId", taskId) : Filters.and(Filters.eq("parentId", taskId), Filters.eq("resultMsg", resultMsg)))
				.sort(new Document("_id", -1)).first();
	}

	static IClusterServerStatusDao statusDao() {
		return BeanFactory.getBean(IClusterServerStatusDao.class);
	}

	/**
	 * Calls the probe up to 80 times with 500 ms sleeps between, about 40 seconds, and returns the
	 * first non-null value; probes for a condition return true or null. Fails with AssertionError
	 * when time runs out.
	 */
	static <T> T await(Callable<T> probe) throws Exception {
		for (int i = 0; i < 80; i++) {
			T value = probe.call();
			if (value != null) {
				return value;
			}
			Thread.sleep(500);
		}
		throw new AssertionError("timed out");
	}
}

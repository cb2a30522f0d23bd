/*
 * Quartz job that runs a configured bean method under a per-task concurrency cap and a
 * server-selection rule, then records the outcome. execute reads the task config from the job data
 * map and raises a shared per-task running count under a lock. It then decides on this server
 * whether to call the bean: on every server, only on the elected master, or only where a comma
 * list names this server. For an admitted attempt the finally block lowers the count, adds to the
 * run count and saves history; executeBeanMethod wraps the bean call in AppThreadManager open and
 * close. The running-count map and last run time are static, shared by all job instances and
 * exposed by static accessors.
 */
package cn.dornetec.framework.scheduler.service;

import cn.dornetec.framework.cluster.model.P_ClusterServerStatusEntry;
import cn.dornetec.framework.cluster.service.ClusterServerServiceUtil;
import cn.dornetec.framework.core.container.BeanEngine;
import cn.dornetec.framework.core.context.AppThreadManager;
import cn.dornetec.framework.core.context.ServerContext;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.scheduler.dao.ISchedulerHistoryLogDao;
import cn.dornetec.framework.scheduler.model.P_SchedulerHistoryLog;
import cn.dornetec.framework.scheduler.model.P_SchedulerTaskConfigEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang3.StringUtils;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class SchedulerTaskJob implements Job {
	/**
	 * Maps a task config id to the number of its runs now in progress in this JVM; execute reads
	 * and writes it only while synchronized on the map itself.
	 */
	private static ConcurrentMap<String, Integer>	RuningTaskMap		= new ConcurrentHashMap<String, Integer>();
	private static ISchedulerHistoryLogDao			schedulerHistoryLogDao	= SchedulerDaoUtil.getSchedulerHistoryLogDao();
	/**
	 * Time of the latest admitted attempt of any task; empty until the first one finishes.
	 */
	private static String							lastRunTime			= "";

	@Override
	public void execute(JobExecutionContext cntxt) throws JobExecutionException {
		// 当前服务器集群标识及服务器id
		final String currentClusterFlag = ServerContext.getCurrentServerClusterFlag();
		final String currentServerId = ServerContext.getCurrentServerId();

		// A missing config entry fails with a NullPointerException before the counter is touched.
		P_SchedulerTaskConfigEntry schObj = (P_SchedulerTaskConfigEntry) cntxt.getJobDetail().getJobDataMap().get(SchedulerContext.getJobdetailobjectkey());
		boolean debugInfoFlag = SchedulerTaskJob.getDebugFlag(schObj);

		final String beanId = schObj.getBeanId();
		final String methodName = schObj.getMethodName();
		final String executeServer = schObj.getExecuteServer();
		final String methodParams = schObj.getMethodParams();
		List<Object> runParams = schObj.getRunParams();
		final String taskConfigId = schObj.getId();
		final int maxRunNum = schObj.getMaxRunNum();
		int currentRunNum = 0;

		// Check and increment share one lock, so two triggers cannot both take the last free slot.
		// maxRunNum 0 means no limit. Example: max 2 and stored 1 gives currentRunNum 1, stores 2
		// and runs; the next trigger sees 2, stores nothing and is rejected.
		synchronized (SchedulerTaskJob.RuningTaskMap) {
			if (SchedulerTaskJob.RuningTaskMap.get(taskConfigId) != null) {
				currentRunNum = SchedulerTaskJob.RuningTaskMap.get(taskConfigId);
			}
			if (maxRunNum == 0 || currentRunNum < maxRunNum) {
				SchedulerTaskJob.RuningTaskMap.put(taskConfigId, currentRunNum + 1);
			}
		}

		if (debugInfoFlag) {
			LogUtil.info("线程Id(?)=>定时任务(?)=>当前的并发数为(?)", Thread.currentThread().getId(), schObj.getConfigName(), currentRunNum);
		}
        /*
		 * 判断当前任务的并发数是否达到最大数量，
		 * 如果达到最大的并发数量，则不执行本次运行，直接返回。
		 */
		if (maxRunNum != 0 && currentRunNum >= maxRunNum) {
			// A rejected attempt never raised the counter, so it skips the finally block that
			// lowers it; it saves no history and adds nothing to the run count.
			String resultMsg = new StringBuilder("定时任务").append("(").append(schObj.getConfigName()).append(")").append("已达到最大并发数(").append(maxRunNum).append("),退出执行 ")
					.toString();
			LogUtil.info(resultMsg);
		} else {
			long startTime = System.currentTimeMillis();
			boolean successFlag = true;
			// Kept when no branch calls the bean, e.g. this server is not the master or not in the
			// list.
			String resultMsg = "空跑";

			try {
				// 检查如果存在执行参数，则添加进方法参数中
				if (StringUtils.isNotBlank(methodParams)) {
					if (runParams == null) {
						runParams = new ArrayList<Object>();
					} else {
						// The list is copied so the config's own list is not modified; the method
						// parameter string always ends up last.
						runParams = new ArrayList<Object>(runParams);
					}
					runParams.add(methodParams);
				}

				// 如果服务器List列表中存在本机的IP或服务器id或serverFlag,则运行
				final String currentServerIP = ServerContext.getCurrentServerIP();

				// 任何服务器都允许执行
				if (executeServer.equalsIgnoreCase(SchedulerContext.getExecuteServer_all())) {
					SchedulerTaskJob.executeBeanMethod(beanId, methodName, runParams, debugInfoFlag);
					resultMsg = new StringBuilder("所有服务器均可执行:").append(beanId).append(".").append(methodName).toString();
				} else if (executeServer.equalsIgnoreCase(SchedulerContext.getExecuteServer_single())) {
					if (debugInfoFlag) {
						LogUtil.info("线程Id(?)=>定时任务(?)=>主有主服务器可执行!", Thread.currentThread().getId(), schObj.getConfigName());
					}

					// Single mode: only the server whose id equals the master's id runs the bean;
					// with no master yet, the attempt is recorded with its own skip message.
					P_ClusterServerStatusEntry masterServer = ClusterServerServiceUtil.getMasterServer();
					if (masterServer != null) {
						if (debugInfoFlag) {
							LogUtil.info("线程Id(?)=>定时任务(?)=>当前主服务器为(?)!", Thread.currentThread().getId(), schObj.getConfigName(), masterServer.getServerId());
						}

						if (masterServer.getServerId().equals(currentServerId)) {
							SchedulerTaskJob.executeBeanMethod(beanId, methodName, runParams, debugInfoFlag);
							resultMsg = new StringBuilder("主服务器(").append(masterServer.getServerId()).append(")执行:").append(beanId).append(".").append(methodName).toString();
						} else {
							if (debugInfoFlag) {
								LogUtil.info("线程Id(?)=>定时任务(?)=>空跑，因为本服务器不是主服务器!", Thread.currentThread().getId(), schObj.getConfigName());
							}
						}
					} else {
						resultMsg = "待选举主服务器,跳过本次执行";
						if (debugInfoFlag) {
							LogUtil.info("线程Id(?)=>定时任务(?)=>空跑，因为在集群中没有发现主服务器!", Thread.currentThread().getId(), schObj.getConfigName());
						}
					}
				} else {
					boolean runFlag = false;
					for (String s : executeServer.split(",")) {
						if (s.equalsIgnoreCase(currentServerIP) || s.equalsIgnoreCase(currentServerId) || s.equalsIgnoreCase(currentClusterFlag)) {
							SchedulerTaskJob.executeBeanMethod(beanId, methodName, runParams, debugInfoFlag);
							resultMsg = new StringBuilder("指定服务器执行:").append(beanId).append(".").append(methodName).toString();
							runFlag = true;
							break;
						}
					}

					if (!runFlag) {
						if (debugInfoFlag) {
							LogUtil.info("线程Id(?)=>定时任务(?)=>空跑：因为没有找到可执行的服务器(?)!", Thread.currentThread().getId(), schObj.getConfigName(), executeServer);
						}
					}
				}
			} catch (Exception e) {
				// Bean failures reach here already rewrapped by executeBeanMethod, so the stored
				// message names bean, method and parameters.
				successFlag = false;
				LogUtil.info(new StringBuilder(String.valueOf(beanId)).append(".").append(methodName).append("()定时任务运行时出错").toString());
				ExceptionUtil.log(e);
				resultMsg = new StringBuilder("异常").append(e.getMessage()).toString();
			} finally {
				// Set for every admitted attempt, whether it ran the bean, ran empty or failed.
				SchedulerTaskJob.lastRunTime = DateTimeUtil.getNow();

				try {
					// A one-time task is removed after its first attempt, whether it failed,
					// succeeded or ran empty; before its run count drops, so no trigger in between
					// runs it again.
					if (schObj.getRunOne() == 1) {
						SchedulerContext.deleteTaskJob(schObj);
					}
					synchronized (SchedulerTaskJob.RuningTaskMap) {
					if (SchedulerTaskJob.RuningTaskMap.get(taskConfigId) != null) {
						// Clamped at zero; nothing is written if no entry exists for the task.
						int num = SchedulerTaskJob.RuningTaskMap.get(taskConfigId) - 1;
						if (num < 0) {
							num = 0;
						}

						SchedulerTaskJob.RuningTaskMap.put(taskConfigId, num);
					}
					}

					// 累加运行次数
					SchedulerCache.addRunNum(schObj);

					// 保存历史运行日志
					SchedulerTaskJob.saveHistory(successFlag, schObj, startTime, resultMsg, debugInfoFlag);

					if (debugInfoFlag) {
						LogUtil.info("线程Id(?)=>定时任务(?)=>任务执行结束并发数减一!", Thread.currentThread().getId(), schObj.getConfigName());
					}

				} catch (Exception e) {
					// An exception at any step above is only printed and skips the steps after it
					// in this block.
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * scheduler.debug is "false" (default) or "true" for all tasks; any other value enables tasks
	 * whose trimmed name occurs in it as a substring, so "syncOrders" also enables a task named
	 * "Orders".
	 */
	private static boolean getDebugFlag(P_SchedulerTaskConfigEntry schObj) {
		String debugConfigStr = ConfigUtil.getConfig("scheduler.debug", "false");

		if (debugConfigStr.equalsIgnoreCase("false")) {
			return false;
		} else if (debugConfigStr.equalsIgnoreCase("true")) {
			return true;
		} else {
			if (debugConfigStr.contains(schObj.getConfigName().trim())) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * 保存历史日志到数据库
	 *
	 * @param successFlag
	 * @param schObj
	 * @param startTime
	 * @param resultMsg
	 * @throws Exception
	 */
	private static void saveHistory(boolean successFlag, P_SchedulerTaskConfigEntry schObj, long startTime, String resultMsg, boolean debugInfoFlag) throws Exception {
		// 判断与配置,保存历史
		if (schObj.getSaveHistoryFlag() == 1) {
			// 保存到数据库
			if (debugInfoFlag) {
				LogUtil.info("线程Id(?)=>定时任务(?)=>记录调度日志到Mongo中!", Thread.currentThread().getId(), schObj.getConfigName());
			}
			// Written only when saveHistoryFlag is 1. The start time is stamped when the record is
			// saved, after the run; totalRunTime is milliseconds since the startTime taken in
			// execute.
			P_SchedulerHistoryLog obj = new P_SchedulerHistoryLog();
            obj.setParentId(schObj.getId());
			// A fresh document id per attempt, so each run is its own record rather than an
			// update.
			obj.setId(DocumentUtil.getNewDocumentId());

			obj.setResultMsg(resultMsg);
            obj.setStartTime(DateTimeUtil.getNow());
			obj.setTotalRunTime(String.valueOf(System.currentTimeMillis() - startTime));
            obj.setSchedulerName(schObj.getConfigName());
			obj.setServerId(ServerContext.getCurrentServerId());

			SchedulerTaskJob.schedulerHistoryLogDao.save(obj);
		}
	}

	/**
	 * Opens an AppThreadManager context before the call and closes it in finally, even on failure.
	 * A null or empty parameter list calls with an empty argument array. Any exception is logged
	 * here and rethrown as a plain Exception whose message names bean, method and parameters;
	 * execute stores that message.
	 */
	private static void executeBeanMethod(String beanId, String methodName, List<Object> runParams, boolean debugInfoFlag) throws Exception {
		try {
			if (debugInfoFlag) {
				if (runParams != null) {
					LogUtil.info(new StringBuilder("线程Id(").append(Thread.currentThread().getId()).append(")准备运行定时任务 beanId=").append(beanId).append(" methodName=").append(methodName).append(" runParams.size=").append(runParams.size()).append(" runParams1=").append(StringUtils.join(runParams,",")).toString());
				} else {
					LogUtil.info(new StringBuilder("线程Id(").append(Thread.currentThread().getId()).append(")准备运行定时任务 beanId=").append(beanId).append(" methodName=").append(methodName).append(",无参数").toString());
				}
			}

			AppThreadManager.open(null, null);

			if (runParams != null && runParams.size() > 0) {
				BeanEngine.call(beanId, methodName, runParams.toArray());
			} else {
				BeanEngine.call(beanId, methodName, new Object[] {});
			}
		} catch (Exception e) {
			ExceptionUtil.log(e);
			throw new Exception(new StringBuilder("运行定时任务出错(beanId=").append(beanId).append(" methodName=").append(methodName).append(" runParams=").append(StringUtils.join(runParams,",")).append("),异常消息:").append(e.getMessage()).toString());
		} finally {
			try {
				if (debugInfoFlag) {
					LogUtil.info(new StringBuilder("线程Id(").append(Thread.currentThread().getId()).append(")执行结束").toString());
				}
				// Close errors are only printed so they do not replace the exception being
				// rethrown.
				AppThreadManager.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static ConcurrentMap<String, Integer> getRuningTaskMap() {
		// Returns the live shared map, not a copy; reads made outside its lock may see counts
		// mid-update.
		return SchedulerTaskJob.RuningTaskMap;
	}

	public static String getLastRunTime() {
		return SchedulerTaskJob.lastRunTime;
	}

	public static void setLastRunTime(String lastRunTime) {
		// Replaces the value that each admitted attempt also overwrites in execute.
		SchedulerTaskJob.lastRunTime = lastRunTime;
	}

}

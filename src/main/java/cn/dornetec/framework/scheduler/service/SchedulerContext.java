/*
 * Wraps one shared static Quartz Scheduler that starts, lists and removes tasks built from
 * P_SchedulerTaskConfigEntry records. init has to run first: it stores the scheduler through
 * setSched, which starts it after a delay, and then startAllTaskJob schedules every entry the DAO
 * lists for this server. Each task is a SchedulerTaskJob keyed Task_<id> in PlatformJobGroupName,
 * with a cron trigger Trigger_<id> in PlatformTriggerGroupName, and the entry object itself sits
 * in the job's data map. Starting or deleting by entry also sends a cluster command carrying the
 * id.
 */
package cn.dornetec.framework.scheduler.service;

import cn.dornetec.framework.cluster.service.ClusterCommandUtil;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.context.ServletInitApplication;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.scheduler.dao.ISchedulerTaskDao;
import cn.dornetec.framework.scheduler.model.P_SchedulerTaskConfigEntry;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;
import org.quartz.CronExpression;
import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.TriggerBuilder;
import org.quartz.impl.matchers.GroupMatcher;

/**
 * 计划任务调度上下文
 */
public class SchedulerContext {
    /**
     * Null until setSched runs; most methods below call it without a null check, so init or
     * setSched must come first.
     */
    private static Scheduler sched; //调度对象
    /**
     * Resolved once when the class loads; startAllTaskJob treats null as a system that has not
     * finished initialising.
     */
    private static ISchedulerTaskDao dao = (ISchedulerTaskDao) BeanFactory.getBean(ISchedulerTaskDao.class);

    private static final String triggerGroupName = "PlatformTriggerGroupName"; //触发器组名
    private static final String jobGroupName = "PlatformJobGroupName";//作业组名
    /**
     * Data-map key under which startTaskJob stores the entry and listAllTaskJobs reads it back;
     * both must use this same key.
     */
    private static final String jobDetailObjectKey = P_SchedulerTaskConfigEntry.class.getSimpleName(); //作业参数名字
    /**
     * These execute-server values are used in this class only through the getters below, for
     * callers to compare against.
     */
    private static final String executeServer_all = "AllServer";//所有服务都执行这个作业
    private static final String executeServer_single = "SingleServer";//单台服务器执行这个作业
    private static final String executeServer_random = "random";//随机一台服务器执行作业
    private static final String executeServer_dispatcher = "Dispatcher";//负载调度器执行作业
    private static final String executeServer_task = "Task";//任务服务器执行作业

    /**
     * 启动所有的定时作业
     *
     * @param scheduler
     */
    public static void init(Scheduler scheduler) {
        // Nothing is scheduled before the system's initial data is installed.
        if (!CommonUtil.getSystemInitDataFlag()) {
            LogUtil.info("消息:系统还没有初始化安装,不能安排定时任务!");
            return;
        }
        // Only the value true, in any letter case, disables scheduling; a missing setting defaults
        // to false.
        String StopSchedulerTask = ConfigUtil.getConfig("StopSchedulerTask", "false");
        if (!StopSchedulerTask.equalsIgnoreCase("true")) {
            LogUtil.info("消息：准备初始化定时任务");
            if (scheduler == null) {
                LogUtil.error(ServletInitApplication.class, "没有设置定时调度器，定时任务初始化失败!");
                return;
            }
            // The scheduler must be stored before startAllTaskJob, which returns early while sched
            // is null.
            setSched(scheduler);
            startAllTaskJob();
            LogUtil.info("消息：定时任务初始化结束");
        } else {
            LogUtil.info("消息：定时任务功能未启用");
        }
    }

    /**
     * 启动所有的定时任务
     */
    public static void startAllTaskJob() {
        try {
            if (sched == null) {
                LogUtil.info("定时任务调度器为空,定时任务启动失败!");
                return;
            }
            if (dao == null) {
                LogUtil.info("系统还没有初始化完成,定时任务启动失败!");
                return;
            }
            // Each entry is caught on its own, so one entry that throws does not stop the remaining
            // entries from being scheduled.
            List<P_SchedulerTaskConfigEntry> listObjs = dao.listCurrentServerScheduler();
            for (P_SchedulerTaskConfigEntry schObj : listObjs) {
                try {
                    startTaskJob(schObj);
                } catch (Exception ex) {
                    ExceptionUtil.log(ex);
                }
            }
        } catch (Exception ex) {
            ExceptionUtil.log(ex);
        }


    }

    /**
     * 启动指定ID的定时作业
     *
     * @param id
     * @return
     * @throws Exception
     */
    public static int startTaskJob(String id) throws Exception {
        // If the DAO gives null for the id, the overload below returns 0.
        return startTaskJob(dao.getById(id));
    }

    /**
     * 启动指定的定时作业
     *
     * @param schObj
     * @return
     * @throws Exception
     */
    public static int startTaskJob(P_SchedulerTaskConfigEntry schObj) throws Exception {
        return startTaskJob(schObj, triggerGroupName, jobGroupName);
    }


    /**
     * 启动指定的定时作业
     *
     * @param schObj
     * @param triggerGroupName
     * @param jobGroupName
     * @return
     * @throws Exception
     */
    public static int startTaskJob(P_SchedulerTaskConfigEntry schObj, String triggerGroupName, String jobGroupName) throws Exception {
        // Result codes: 0 null entry or scheduler shut down, 1 scheduled, 2 blank expression, 3
        // already scheduled, 4 state not "1" or expression STOP.
        if (schObj == null) {
            return 0;
        }
        Document paramDoc = new Document();
        paramDoc.put("id", schObj.getId());
        // The cluster command is sent before any local check, so other servers are told to start
        // this id even when this server returns 0 or 4.
        ClusterCommandUtil.sendClusterCommand("startTaskJob", paramDoc);
        if (sched.isShutdown()) {
            return 0;
        }
        // Only entries whose state is the string "1" reach the scheduling steps.
        if (!schObj.getState().equals("1")) {
            return 4;
        }
        String taskName = "Task_" + schObj.getId();
        JobDetail jobDetail = JobBuilder.newJob(SchedulerTaskJob.class)
                .withIdentity(taskName, jobGroupName)
                .build();
        // The entry object travels with the job so that listAllTaskJobs can read it back from the
        // data map.
        jobDetail.getJobDataMap().put(jobDetailObjectKey, schObj);  //设置这个任务执行参数
        // The job key depends only on the entry id and the job group, so starting the same id a
        // second time returns 3 and leaves the existing trigger as it is.
        if (!sched.checkExists(jobDetail.getKey())) {
            String cronSchedule = dao.getRealExpression(schObj);
            // Every {i} becomes one number drawn by CommonUtil.getRandom(1, 60): "0 {i} * * * ?"
            // with a draw of 37 becomes "0 37 * * * ?". A null expression stays null and ends in
            // code 2.
            cronSchedule = StringUtils.replace(cronSchedule, "{i}", String.valueOf(CommonUtil.getRandom(1, 60)));
            if (StringUtils.isNotBlank(cronSchedule)) {
                // The literal STOP from getRealExpression means the entry is not scheduled, and it
                // reports 4 just like an entry whose state is not "1".
                if (cronSchedule.equals("STOP")) {
                    return 4;
                }
                String triggerName = "Trigger_" + schObj.getId();
                // CronScheduleBuilder.cronSchedule throws on an expression Quartz cannot parse, so
                // a malformed expression leaves this method as an exception, not as a code.
                CronTrigger trigger = TriggerBuilder.newTrigger()
                        .withIdentity(triggerName, triggerGroupName)
                        .withSchedule(CronScheduleBuilder.cronSchedule(cronSchedule))
                        .build();
                // 安排任务
                Date ft = sched.scheduleJob(jobDetail, trigger);
                // ft is the first fire time Quartz computed for the new trigger.
                LogUtil.info("提示:成功启动(" + schObj.getConfigName() + ")定时任务: " + ft + " 定时表达式为: "
                        + trigger.getCronExpression());
                return 1;
            } else {
                LogUtil.info("错误:定时任务(" + schObj.getConfigName() + ")的表达式为空!");
                return 2;
            }
        } else {

            LogUtil.info("提示:定时任务已经在安排中了(" + schObj.getConfigName() + ")");
            return 3;
        }
    }

    /**
     * 检查定时作业是否在安排中
     *
     * @param schObj
     * @return
     * @throws SchedulerException
     */
    public static boolean checkExists(P_SchedulerTaskConfigEntry schObj) throws SchedulerException {
        // Returns false instead of failing when no scheduler is set or it has been shut down.
        if (sched == null) {
            return false;
        }
        if (sched.isShutdown()) {
            return false;
        }
        String taskName = "Task_" + schObj.getId();
        // The JobDetail is built only to get the same Task_<id> key that startTaskJob uses; it is
        // never scheduled.
        JobDetail jobDetail = JobBuilder.newJob(SchedulerTaskJob.class)
                .withIdentity(taskName, jobGroupName)
                .build();
        return sched.checkExists(jobDetail.getKey());
    }

    /**
     * 根据表达式，求下一次执行的时间点
     *
     * @param expression
     * @return
     * @throws ParseException
     */
    public static String getNextValidTimeAfter(String expression) throws ParseException {
        // Throws ParseException for an expression Quartz cannot parse; the next fire time is
        // counted from the current moment and formatted to the second.
        CronExpression cronExpression = new CronExpression(expression);
        return DateTimeUtil.formatDateTime(cronExpression.getNextValidTimeAfter(new Date()), "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * 列表定时作业任务
     *
     * @return
     * @throws SchedulerException
     */
    public static List<P_SchedulerTaskConfigEntry> listAllTaskJobs() throws SchedulerException {

        List<P_SchedulerTaskConfigEntry> tasks = new ArrayList<P_SchedulerTaskConfigEntry>();

        // Only jobs in the default job group are listed, so tasks started through the
        // three-argument overload with another group do not appear.
        GroupMatcher matcher = GroupMatcher.groupEquals(SchedulerContext.getJobgroupname());
        Set<JobKey> jobKeys = SchedulerContext.getSched().getJobKeys(matcher);
        for (JobKey jobKey : jobKeys) {
            JobDetail jobDetail = SchedulerContext.getSched().getJobDetail(jobKey);
            // Yields the entry object stored when the job was scheduled, not one read again from
            // the DAO.
            P_SchedulerTaskConfigEntry schObj = (P_SchedulerTaskConfigEntry) jobDetail.getJobDataMap().get(jobDetailObjectKey);
            tasks.add(schObj);
        }
        return tasks;
    }


    /**
     * 删除定时作业(根据ID)
     *
     * @param id
     */
    public static boolean deleteTaskJob(String id) throws Exception {
        return deleteTaskJob(dao.getById(id));
    }

    /**
     * 删除定时作业(通过定时作业实体类对象)
     *
     * @param schObj
     */
    public static boolean deleteTaskJob(P_SchedulerTaskConfigEntry schObj) throws Exception {
        // The stopTaskJob cluster command carries the id and name and goes out before the local
        // checks, so other servers are told to stop even when this returns false.
        Document paramDoc = new Document();
        paramDoc.put("id", schObj.getId());
        paramDoc.put("name", schObj.getConfigName());
        ClusterCommandUtil.sendClusterCommand("stopTaskJob", paramDoc);
        if (sched.isShutdown()) {
            return false;
        }
        String taskName = "Task_" + schObj.getId();
        JobDetail jobDetail = JobBuilder.newJob(SchedulerTaskJob.class)
                .withIdentity(taskName, jobGroupName)
                .build();

        // A task that is not scheduled on this server is logged and reported as false.
        if (!sched.checkExists(jobDetail.getKey())) {
            LogUtil.info("定时任务(" + schObj.getConfigName() + ")已经在停止状态了!");
            return false;
        }
        try {

            // Quartz deleteJob also removes the job's triggers, so the task does not fire again
            // until it is started anew.
            sched.deleteJob(jobDetail.getKey());
            LogUtil.info("成功停止定时任务(" + schObj.getConfigName() + ")!");
            return true;

        } catch (Exception ex) {

            ExceptionUtil.log(ex);
            return false;
        }

    }

    /**
     * 停止定时作业
     *
     * @param id
     * @param name
     * @return
     * @throws SchedulerException
     */
    public static boolean stopTaskJob(String id, String name) throws SchedulerException {

        // Performs the same local removal as deleteTaskJob, from an id and a display name, and
        // sends no cluster command.
        if (sched.isShutdown()) {
            return false;
        }

        String taskName = "Task_" + id;
        JobDetail jobDetail = JobBuilder.newJob(SchedulerTaskJob.class)
                .withIdentity(taskName, jobGroupName)
                .build();

        if (!sched.checkExists(jobDetail.getKey())) {
            LogUtil.info("定时任务(" + name + ")已经在停止状态了!");
            return false;
        }
        try {

            sched.deleteJob(jobDetail.getKey());
            LogUtil.info("成功停止定时任务(" + name + ")!");
            return true;

        } catch (Exception ex) {

            ExceptionUtil.log(ex);
            return false;
        }
    }

    /**
     * 获取正在执行的作业
     *
     * @return
     * @throws SchedulerException
     */
    public static List<JobExecutionContext> getCurrentlyExecutingJobs() throws SchedulerException {
        // Covers only jobs running right now on this scheduler instance.
        return sched.getCurrentlyExecutingJobs();
    }

    /**
     * 关闭定时计划
     */
    public static void shutdown() throws SchedulerException {
        // Passing true makes Quartz wait for running jobs to finish; afterwards startTaskJob and
        // deleteTaskJob return 0 and false.
        sched.shutdown(true);
    }

    /**
     * 启动定时计划
     */
    public static void start() throws SchedulerException {
        // Quartz throws SchedulerException here if the scheduler was already shut down, because it
        // cannot be restarted.
        sched.start();
    }

    /**
     * @return the sched
     */
    public static Scheduler getSched() {
        return sched;
    }

    /**
     * @param insched the sched to set
     */
    public static void setSched(Scheduler insched) {
        sched = insched;
        try {
            // Quartz fires no trigger until 10 seconds have passed; a failure to start is only
            // printed, and sched stays set.
            sched.startDelayed(10);
        } catch (SchedulerException e) {
            e.printStackTrace();
        }
    }

    /**
     * @return the triggergroupname
     */
    public static String getTriggergroupname() {
        return triggerGroupName;
    }

    public static String getJobgroupname() {
        return jobGroupName;
    }

    /**
     * @return the jobDetailObjectKey
     */
    public static String getJobdetailobjectkey() {
        return jobDetailObjectKey;
    }

    /**
     * @return the execuServer
     */
    public static String getExecuteServer_all() {
        return executeServer_all;
    }

    /**
     * @return the execuServer_Single
     */
    public static String getExecuteServer_single() {
        return executeServer_single;
    }

    /**
     * @return the executeserver_Random
     */
    public static String getExecuteserver_Random() {
        return executeServer_random;
    }

    /**
     * @return the executeserver_Dispatcher
     */
    public static String getExecuteserver_Dispatcher() {
        return executeServer_dispatcher;
    }

    /**
     * @return the executeserver_Task
     */
    public static String getExecuteserver_Task() {
        return executeServer_task;
    }


}

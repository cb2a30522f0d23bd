/*
 * Picks the test plans listed by state "1" and runs each one that is due through
 * RunTesterTaskService. A runDateTime containing a colon means a daily hour:minute time. Any other
 * value is a number added to the last run time, or to the creation time if no run is recorded. A
 * plan's error is logged and the loop goes on to the next plan.
 */
package cn.dornetec.tester.service;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.RestHelp;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.tester.dao.ITestPlanConfigDao;
import cn.dornetec.tester.model.P_TestPlanConfig;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

@BeanConfig(  appId="apitest",beanId="TesterTaskDispatcher",beanName = "测试任务调度",beanType = "Scheduler",autowired = true,
        singleton = true,hotMode= true)
public class TesterTaskDispatcher {

    ITestPlanConfigDao testPlanDao;
    RunTesterTaskService runTesterTaskService= (RunTesterTaskService) BeanFactory.getBean(RunTesterTaskService.class);

    @RestHelp("测试任务调度")
    public void executeTestTask()throws Exception {
        List<P_TestPlanConfig> testPlanConfigs=testPlanDao.listByState("1");
        // Both clock readings are taken once before the loop, so every plan is checked against the
        // same moment.
        String nowTime= DateTimeUtil.getNow("H:m");
        Date nowDate=DateTimeUtil.getNowDate();
        for (P_TestPlanConfig testPlanConfig:testPlanConfigs){
          try {
            String runDateTime=testPlanConfig.getRunDateTime();
            int spos=runDateTime.indexOf(":");
            if(spos!=-1){
                //每天某个时间(时:分)运行,调度每分钟一次,时与分按数值比较,如"9:30"与"09:30"相同
                String[] runTime=runDateTime.split(":");
                // Integer.parseInt drops leading zeros, so "09:05" becomes "9:5" and can match the
                // unpadded H:m string. Non-numeric parts throw an exception, which the catch below
                // logs.
                if((Integer.parseInt(runTime[0].trim())+":"+Integer.parseInt(runTime[1].trim())).equals(nowTime)){
                    //允许运行
                    runTesterTaskService.executeTestTask(testPlanConfig);
                }
            }else {
                //按间隔时间运行,从未运行过的计划从创建时间起算
                String lastRunTime=StringUtils.defaultIfBlank(testPlanConfig.getLastRunTime(),testPlanConfig.getCreateTime());
                Date lastDate=DateTimeUtil.addDateTime(lastRunTime,10,Integer.parseInt(runDateTime));
                // The check is a strict less-than, so a plan runs only after its due time has
                // passed, not at the exact due instant.
                if(lastDate.getTime()<nowDate.getTime()) {
                    //允许运行
                    runTesterTaskService.executeTestTask(testPlanConfig);
                }

            }
          } catch (Exception e) {
            //一个计划出错不影响其他计划的运行
            LogUtil.info("测试计划("+testPlanConfig.getConfigName()+")调度运行出错:"+e.getMessage());
          }
        }
    }


}

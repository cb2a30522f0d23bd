package cn.dornetec.tester.service;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.RestHelp;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.tester.dao.ITestPlanConfigDao;
import cn.dornetec.tester.model.P_TestPlanConfig;

import java.util.Date;
import java.util.List;

@BeanConfig(  appId="apitest",beanId="TesterTaskDispatcher",beanName = "测试任务调度",beanType = "Scheduler",autowired = true,
        singleton = true,hotMode= true)
public class TesterTaskDispatcher {

    ITestPlanConfigDao testPlanDao;
    RunTesterTaskService runTesterTaskService= (RunTesterTaskService) BeanFactory.getBean(RunTesterTaskService.class);

    @RestHelp("测试任务调度")
    public void executeTestTask()throws Exception {
        // Only plans whose state is "1" are dispatched.
        List<P_TestPlanConfig> testPlanConfigs=testPlanDao.listByState("1");
        String nowDateHour= DateTimeUtil.getNow("hh");
        Date nowDate=DateTimeUtil.getNowDate();
        for (P_TestPlanConfig testPlanConfig:testPlanConfigs){
            String runDateTime=testPlanConfig.getRunDateTime();
            int spos=runDateTime.indexOf(":");
            if(spos!=-1){
                //每天某个小时运行
                String hourNum=runDateTime.substring(0,spos);
                // Only the text before the first colon is compared, as a string, with the current
                // hour, so minutes are ignored. "09:30" runs on every dispatch during hour "09",
                // and "9:30" matches only if the hour is also formatted as "9".
                if(hourNum.equalsIgnoreCase(nowDateHour)){
                    //允许运行
                    runTesterTaskService.executeTestTask(testPlanConfig);
                }
            }else {
                //按间隔时间运行
                String lastRunTime=testPlanConfig.getLastRunTime();
                // A value without a colon must parse as an integer. Otherwise the exception stops
                // the loop, and later plans are skipped.
                Date lastDate=DateTimeUtil.addDateTime(lastRunTime,10,Integer.parseInt(runDateTime));
                if(lastDate.getTime()<nowDate.getTime()) {
                    //允许运行
                    runTesterTaskService.executeTestTask(testPlanConfig);
                }

            }
        }
    }


}

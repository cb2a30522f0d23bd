/*
 * Boots Spring and, once the context is ready, connects the platform to its data store, builds a
 * Quartz scheduler and hands both to ServletInitApplication.init. Spring's own Mongo and multipart
 * auto-configuration are excluded, so the only Mongo client this class makes is the one built by
 * hand from the environment. The store used depends on platform.data.location, which is read once
 * at startup.
 */
package cn.dornetec.springboot;

import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.context.ServletInitApplication;
import cn.dornetec.framework.core.datasource.RdbDataSource;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.LogUtil;

import com.alibaba.druid.pool.DruidDataSourceFactory;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;

import java.util.Properties;

import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.MultipartAutoConfiguration;
import org.springframework.context.event.EventListener;
import org.springframework.core.env.Environment;

/**
 * 平台启动类: 启动Spring Boot, Spring就绪后连接平台MongoDB、创建定时调度器并初始化平台
 *
 */
@SpringBootApplication(scanBasePackages = "cn.dornetec.springboot", exclude = {MongoAutoConfiguration.class, MultipartAutoConfiguration.class})
public class SpringbootApplication {

	public static void main(String[] args) {
		SpringApplication.run(SpringbootApplication.class, args);
	}

	/**
	 * Spring就绪后初始化平台, 平台数据在MongoDB中时按spring.data.mongodb.uri连接,
	 * 在关系数据库中时按spring.datasource.*注册平台默认数据源(default.datasourceid)
	 */
	@EventListener(ApplicationReadyEvent.class)
	public void initPlatform(ApplicationReadyEvent event) {
		Environment env = event.getApplicationContext().getEnvironment();
		try {
			MongoClient mongoClient = null;
			// An unset property counts as mongo, and matching ignores case. A value that is
			// neither mongo nor rdb, such as json, enters neither branch, so mongoClient stays
			// null and no data source is registered.
			if ("mongo".equalsIgnoreCase(env.getProperty("platform.data.location", "mongo"))) {
				mongoClient = new MongoClient(new MongoClientURI(env.getProperty("spring.data.mongodb.uri", "mongodb://127.0.0.1:27017")));
			} else if ("rdb".equalsIgnoreCase(env.getProperty("platform.data.location"))) {
				Properties dsProps = new Properties();
				dsProps.put("url", env.getProperty("spring.datasource.url", "jdbc:mariadb://127.0.0.1:3306/platform?useMysqlMetadata=true"));
				dsProps.put("username", env.getProperty("spring.datasource.username", ""));
				dsProps.put("password", env.getProperty("spring.datasource.password", ""));
				dsProps.put("driverClassName", env.getProperty("spring.datasource.driver-class-name", "org.mariadb.jdbc.Driver"));
				dsProps.put("maxWait", env.getProperty("spring.datasource.max-wait", "30000"));
				// The Druid pool is registered under the platform configuration data source id.
				// maxWait defaults to 30000 ms, and the user name and password default to empty
				// strings.
				RdbDataSource.regDataSource(AppContext.getPlatformConfigDataSourceId(), DruidDataSourceFactory.createDataSource(dsProps));
			}
			Properties props = new Properties();
			props.put("org.quartz.scheduler.instanceName", "PlatformScheduler");
			props.put("org.quartz.threadPool.threadCount", env.getProperty("platform.scheduler.threads", "10"));
			// RAMJobStore keeps jobs and triggers only in memory, so nothing scheduled survives a
			// restart. The thread pool size comes from platform.scheduler.threads, or 10 if that
			// is unset.
			props.put("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
			Scheduler scheduler = new StdSchedulerFactory(props).getScheduler();
			ServletInitApplication.init(mongoClient, null, scheduler);
		} catch (Exception e) {
			ExceptionUtil.log(e);
			LogUtil.info("错误:平台初始化失败!");
			throw new IllegalStateException("平台初始化失败", e);
		}
	}
}

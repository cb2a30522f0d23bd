/*
 * Serves statistics for the developer home page under /rest/core/homepage. It returns overall
 * counts of apps, services, users and servers, a breakdown of services by type, and the apps the
 * current user may develop, each with its per-app counts. Each endpoint reads only from the DAO
 * fields and the org person DAO. No state is kept between calls.
 */
package cn.dornetec.designer.homepage;

import cn.dornetec.framework.cluster.dao.IClusterServerStatusDao;
import cn.dornetec.framework.config.dao.IActionUrlConfigDao;
import cn.dornetec.framework.config.dao.IApplicationConfigDao;
import cn.dornetec.framework.config.dao.IBeanConfigDao;
import cn.dornetec.framework.config.model.P_ApplicationConfigEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.dm.dao.IModelConfigDao;
import cn.dornetec.framework.org.dao.IOrgPersonsDao;
import cn.dornetec.framework.org.dao.OrgDaoBeanFactory;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;
import cn.dornetec.tester.dao.ITestServiceConfigDao;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

@BeanConfig(appId = "core",beanId = "DevHomePageRest",beanName = "开发端首页",beanType = "Controller",autowired = true,singleton = true,hotMode = true)
@RestConfig(url = "/rest/core/homepage")
public class DevHomePageRest{
	
	/**
	 * These DAO fields have no setters or initialisers shown; the handlers rely on the bean
	 * framework filling them.
	 */
	private IClusterServerStatusDao clusterServerStatusDao;
	private IActionUrlConfigDao actionUrlConfigDao;
	private IApplicationConfigDao applicationConfigDao;
	private IModelConfigDao modelConfigDao;
	private ITestServiceConfigDao testServiceConfigDao;
	private IBeanConfigDao beanConfigDao;
	
	@RestConfig(configName = "管理首页顶部区域的统计数据",method = "GET",url = "/getHomePageStatistics")
	public DocAndView getHomePageStatistics() throws Exception{
		
		// The person DAO is fetched by name from the org bean factory on every call, rather than
		// held as a field.
		IOrgPersonsDao personDao = (IOrgPersonsDao) OrgDaoBeanFactory.getBean("OrgPersonsDao");//获取机构个人的人员数量
		String userCound = personDao.getTotalUser();
		
		Document doc = new Document();
		doc.put("appCount", applicationConfigDao.getAppCount());//应用数量
		// The "*" argument is passed as the app selector. The count is turned into a string, as
		// userCount already is.
		doc.put("serviceCount", String.valueOf(actionUrlConfigDao.getCountByAppIdNoCoreApp("*")));//服务数量
		doc.put("userCount", userCound);//用户数量
		doc.put("serverCount", clusterServerStatusDao.getCount());//服务器数量
		// This endpoint converts the document to JSON text first, while the other endpoints hand
		// the document or list directly to the view.
		return ViewUtil.getJsonView(JsonUtil.doc2Json(doc));
	}
	
	@RestConfig(configName = "管理首页服务数量按类型统计",method = "GET",url = "/serviceTypeCount")
	public DocAndView getServiceTypeCount() throws Exception{
		
		Document doc = new Document();

		int joinCount = actionUrlConfigDao.getCountByServiceType("JOIN");
		int regCount = actionUrlConfigDao.getCountByServiceType("REG");
		int modelCount = actionUrlConfigDao.getCountByServiceType("MODEL");
		// The total comes from the same call as serviceCount above and is cast from long to int.
		int totalService = (int) actionUrlConfigDao.getCountByAppIdNoCoreApp("*");
		// Development services are whatever is left after the three typed counts. For example, a
		// total of 100 with 10 JOIN, 5 REG and 20 MODEL gives 65.
		int devCount = totalService - joinCount - regCount - modelCount;
		

		doc.put("joinCount", joinCount);
		doc.put("devCount", devCount);
		doc.put("regCount", regCount);
		doc.put("modelCount", modelCount);
		doc.put("totalCount", totalService);

		return ViewUtil.getJsonView(doc);
	}
	
	@RestConfig(configName = "管理首页列出我有权开发的应用",method = "GET",url = "/myapps")
	public DocAndView listMyApps() throws Exception{
		
		// The DAO decides which apps count as the current user's.
		List<P_ApplicationConfigEntry> listApps = applicationConfigDao.listMyApps();
		List<Document> docs = new ArrayList<Document>();
		
		for(P_ApplicationConfigEntry appObj : listApps){
			String appId = appObj.getAppId();
			// The "core" app is left out of the list.
			if(appId.equals("core")) continue;
			Document doc = DocumentUtil.bean2Doc(appObj);
			// Each app adds four extra count queries, all sent as strings.
			long count = actionUrlConfigDao.getCountByAppId(appId);
			doc.put("serviceCount", String.valueOf(count));
			doc.put("modelCount", String.valueOf(modelConfigDao.getCountByAppId(appId)));
			doc.put("testCaseCount", String.valueOf(testServiceConfigDao.getCountByAppId(appId)));
			doc.put("beanCount", String.valueOf(beanConfigDao.getCountByAppId(appId)));
			docs.add(doc);
		}
		
		return ViewUtil.getJsonView(docs);
	}
}

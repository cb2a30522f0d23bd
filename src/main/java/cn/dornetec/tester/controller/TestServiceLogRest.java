/*
 * Serves REST endpoints for past test runs under one base path: a paged list, delete by ids,
 * details of a single record, and clearing all records. Users who are not system super admins see
 * only the records they created, and the list strips the request body, header and body fields from
 * every entry.
 */
package cn.dornetec.tester.controller;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;
import cn.dornetec.tester.dao.ITestServiceLogDao;
import cn.dornetec.tester.model.P_TestServiceLogEntry;

import com.mongodb.client.model.Filters;

import org.bson.conversions.Bson;

@RestConfig(url = "/rest/apitest/testService/log")
@BeanConfig(appId = "apitest", beanId = "TestServiceLogRest", beanName = "测试记录API类", beanType = "Controller", autowired = true, singleton = true, hotMode = true)
public class TestServiceLogRest {
	private ITestServiceLogDao dao;
	
	@RestConfig(configName = "分页列出我的测试记录", method = "GET", url = "/list")
	public DocAndView listByPage() throws Exception {
		Bson filters=null;
		// A null filter lists every user's records; only system super admins get that, and
		// everyone else is filtered on creator.
		if(!AppContext.getUserContext().isSystemSuperAdmin()) {
			filters=Filters.eq("creator", AppContext.getUserId());
		}
		IBasePageBean<P_TestServiceLogEntry> pageBean = dao.listByPage(filters);
		// Nulls the large fields on the page beans only, while the details endpoint returns a
		// record with those fields intact.
		for (P_TestServiceLogEntry obj : pageBean.getPageBeans()) {
			obj.setRequestBody(null);
			obj.setHeader(null);
			obj.setBody(null);
		}
		return ViewUtil.getJsonView(pageBean);
	}
	
	@RestConfig(configName = "删除测试记录", method = "POST", url = "/delete")
	@Params(@Param(id = "ids",name="测试记录的id",required=true))
	public DocAndView deleteById(String ids) throws Exception {

		int r = dao.deleteByIds(ids);
		DocAndView docAndView = ViewUtil.getJsonView();
		docAndView.getDoc().put("number", r);
		return docAndView;
	}
	
	@RestConfig(configName = "获取测试记录", method = "GET", url = "/details")
	@Params(@Param(id = "id",name="测试记录的id",required=true))
	public DocAndView getById(String id) throws Exception {
		P_TestServiceLogEntry logConfig = dao.getById(id);
		return ViewUtil.getJsonView(logConfig);
	}
	
	@RestConfig(configName = "清空测试记录", method = "POST", url = "/clear")
	public DocAndView clear() throws Exception {
		// Unlike the list, this passes no creator filter to the DAO.
		dao.deleteAll();
		return ViewUtil.getSuccessView("成功清空所有测试记录!");
	}
}

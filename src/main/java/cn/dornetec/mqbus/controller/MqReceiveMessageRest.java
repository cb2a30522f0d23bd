/*
 * Exposes REST endpoints under /rest/mqbus/receive for the log of messages received by
 * subscriptions. Callers can page through entries for one listener filtered by status, resend
 * logged messages through MqMessageUtil, and delete entries either by their own ids or by the
 * listener ids they belong to.
 */
package cn.dornetec.mqbus.controller;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;
import cn.dornetec.mqbus.dao.IMqReceiveMessageLogDao;
import cn.dornetec.mqbus.model.P_MqReceiveMessageLog;
import cn.dornetec.mqbus.util.MqMessageUtil;

@BeanConfig(appId = "mqbus", beanId = "MqReceiveMessageRest", beanName = "MQ监听数据查询", beanType = "Controller")
@RestConfig(url = "/rest/mqbus/receive")
public class MqReceiveMessageRest {

	
	private IMqReceiveMessageLogDao dao ;

	@RestConfig(configName = "分页列出接收到的数据", method = "GET", url = "/list")
	@Params({
		@Param(id = "parentId", name = "监听器配置的id", required = true),
		@Param(id = "status", name = "成功状态", defaultValue = "1", required = true),
	})
	public DocAndView listByPage( ) throws Exception  {
		// status is parsed with Integer.parseInt, so a non-numeric value throws
		// NumberFormatException. When omitted, the declared default "1" applies.
		IBasePageBean<P_MqReceiveMessageLog> pageBean = dao.listByPage(RequestUtil.getString("parentId"), Integer.parseInt(RequestUtil.getString("status")));
		return ViewUtil.getJsonView(pageBean);
	}

	
	@RestConfig(configName = "手动重发消息", method = "POST", url = "/resend")
	@Params({
		@Param(id = "ids", name = "Log数据的唯一ids", required = true),
	})
	public DocAndView resend(String ids) throws Exception {
		// The text returned by MqMessageUtil.resend is passed straight into the success view.
		String msg = MqMessageUtil.resend(ids);
		return ViewUtil.getSuccessView(msg);
	}
	
	@RestConfig(configName = "根据id清空数据", method = "POST", url = "/clear")
	@Params({
		@Param(id = "parentIds", name = "数据的唯一ids", required = true),
	})
	public DocAndView clear(String parentIds) throws Exception {
		// parentIds holds listener config ids, not log ids. For example "a,b" deletes all logs of
		// listener a, then all logs of listener b.
		String[] idArray = parentIds.split(",");
		int r = 0;
		for(String parentConfigId:idArray) {
			// Per-listener deletion counts are summed, so the response reports the total number of
			// log rows removed.
			r +=dao.deleteByParentId(parentConfigId);
		}
		return ViewUtil.getSuccessView(r);
	}
	
	@RestConfig(configName = "删除数据", method = "POST", url = "/delete")
	@Params({
		@Param(id = "ids", name = "数据的唯一ids", required = true),
	})
	public DocAndView deleteByIds(String ids) throws Exception {
		int r = dao.deleteByIds(ids);
		return ViewUtil.getSuccessView(r);
	}
	
}

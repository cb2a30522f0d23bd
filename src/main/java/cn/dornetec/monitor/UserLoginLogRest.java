/*
 * Exposes the user login history as a filtered, paged JSON list and lets callers delete entries by
 * id. userLogs turns an optional user id and login-time bounds into one MongoDB filter. Both
 * endpoints hand their work to a single history DAO held by the singleton bean.
 */
package cn.dornetec.monitor;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.bean.NotAutowired;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.login.dao.IOrgUserLoginHistoryDao;
import cn.dornetec.framework.login.model.P_UserLoginHistoryEntry;
import cn.dornetec.framework.login.service.UserLoginHistoryDaoUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import com.mongodb.client.model.Filters;

import org.apache.commons.lang3.StringUtils;
import org.bson.conversions.Bson;

@BeanConfig(appId = "core", beanId = "UserLoginLogRest", beanName = "用户登录日志", beanType = "Controller", autowired = true, singleton = true, hotMode = true)
public class UserLoginLogRest {
	/**
	 * The DAO is taken from UserLoginHistoryDaoUtil when the bean is built, not injected, and
	 * every request shares it.
	 */
	@NotAutowired
	private IOrgUserLoginHistoryDao dao = UserLoginHistoryDaoUtil.getOrgUserLoginHistoryDao();

	@RestConfig(configName = "用户日志分页", method = "GET", url = "/rest/core/monitor/loginlog/list")
	@Params({ @Param(id = "userId", name = "用户Id", required = false), @Param(id = "startDate", name = "开始日期", required = false),
			@Param(id = "endDate", name = "结束日期", required = false) })
	public DocAndView userLogs(String userId, String startDate, String endDate) throws Exception {
		// Stays null when userId and startDate are both blank, and is then passed to listByPage
		// unchanged.
		Bson filters = null;
		if (StringUtils.isNotBlank(userId)) {
			filters = Filters.eq("userId", userId);
		}
		// endDate is read only when startDate is present, so an end date on its own adds no
		// filter.
		if (StringUtils.isNotBlank(startDate)) {
			// Both bounds are inclusive and compare the parameter strings with loginTime, so the
			// range is applied by MongoDB's ordering of the stored values.
			Bson dateFilters = StringUtils.isNotBlank(endDate)
					? Filters.and(Filters.gte("loginTime", startDate), Filters.lte("loginTime", endDate))
					: Filters.gte("loginTime", startDate);
			// With both a user and a start date the result is and(eq userId, date range); with
			// only a date it is the date filter alone.
			filters = filters == null ? dateFilters : Filters.and(filters, dateFilters);
		}
		IBasePageBean<P_UserLoginHistoryEntry> pageBean = dao.listByPage(filters);
		return ViewUtil.getJsonView(pageBean);
	}

	@RestConfig(configName = "删除用户日志", method = "POST", url = "/rest/core/monitor/loginlog/delete")
	@Params(@Param(id = "ids", name = "Ids", required = true))
	public DocAndView deleteLog(String ids) throws Exception {
		// The count returned by the DAO becomes the success view's payload, and the DAO decides
		// how the ids string is split.
		int i = dao.deleteByIds(ids);
		return ViewUtil.getSuccessView(i);
	}
}

/*
 * Applies API market rules to API calls made by AppKey users. It first checks the allowed IPs,
 * then takes a per-call charge from the caller's points and writes the new balance back to the
 * persons collection in MongoDB. Other requests pass unchanged.
 */
package cn.dornetec.framework.scsplugs.strategy.request;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBaseServiceControlStrategy;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.IPUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.org.model.P_OrgPersonsEntry;
import cn.dornetec.framework.org.service.PersonUtil;
import cn.dornetec.framework.scsplugs.model.P_ServiceControlStrategyEntry;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import com.mongodb.client.model.Filters;

import java.util.HashMap;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * API市场的计费策略插件
 * 
 */
@BeanConfig(appId = "market", beanId = "MarketBillStrategy", beanName = "API市场计费策略插件", beanType = "ControlStrategy", autowired = false, singleton = true, hotMode = true)
public class MarketBillStrategy implements
		IBaseServiceControlStrategy {

	@Override
	public DocAndView executeControlStrategy(int requestType,
			String requestUrl,
			P_ServiceControlStrategyEntry controlStrategyEntry, String params,
			DocAndView docAndView,
			HashMap<String, Object> paramsMap) throws Exception {
		// 仅对API请求且为AppKey用户时生效
		if (requestType == 1 && AppContext.getUserContext().getAppKeyUserFlag()) {
			// When the user context has no allowed-IP setting, no IP check is made.
			String requestAllowIP = AppContext.getUserContext().getRequestAllowIP();
			if (StringUtils.isNotBlank(requestAllowIP)) {
				boolean ipResult = IPUtil.checkIpStrategy(requestAllowIP, "");
				if (!ipResult) {
					return ViewUtil.getErrorView("此IP被禁止调用本API!");
				}
			}
			//积分大于0时扣除本次调用的价格
			String price = AppContext.getServiceConfig().getPrice();
			// The price comes from the current service config. A blank price makes the call free
			// and leaves points untouched.
			if (StringUtils.isNotBlank(price)) {
				P_OrgPersonsEntry personObj = PersonUtil.getByUserId(AppContext.getUserId());
				if (personObj == null) {
					return ViewUtil.getErrorView("用户不存在，请选登录再调用!");
				}
				
				int points = personObj.getPoints();
				if (points<=0) {
					return ViewUtil.getErrorView("您当前的积分已经为0,请进行充值后调用收费的API接口,您当前仍然可以调用免费的API接口!");
				}
				// With 5 points and a price of "3", a balance of 2 is stored. A non-numeric price
				// throws, and the dispatcher returns its error view.
				points=points-Integer.parseInt(price);
				// Both the in-memory entry and the stored document are updated, with the document
				// matched by userId.
				personObj.setPoints(points);
				Document updoc=new Document();
				updoc.put("points", points);
				Bson filters = Filters.eq("userId", personObj.getUserId());
				MongoUtil.updateByFilters(PersonUtil.getPersonDao().getCollection(), filters, updoc);				
			}
		}

		return ViewUtil.getSuccessView("");
	}

}

/*
 * Contract for a strategy that receives a request's type, URL, P_ServiceControlStrategyEntry, raw
 * parameters and parameter map along with a DocAndView, and returns a DocAndView.
 */
package cn.dornetec.framework.core.base;

import cn.dornetec.framework.scsplugs.model.P_ServiceControlStrategyEntry;
import cn.dornetec.framework.view.base.DocAndView;

import java.util.HashMap;

public interface IBaseServiceControlStrategy {
	public DocAndView executeControlStrategy(int requestType,String requestUrl, P_ServiceControlStrategyEntry controlStrategyEntry,String params,DocAndView docAndView,HashMap<String,Object> paramsMap)throws Exception;
}

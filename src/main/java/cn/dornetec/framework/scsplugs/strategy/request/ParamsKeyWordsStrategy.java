/*
 * Rejects a request when any configured keyword appears as a substring of a context document field
 * value or of the raw request body. Keywords come only from the record's default parameter, so a
 * binding value passed as params does not change them.
 */
package cn.dornetec.framework.scsplugs.strategy.request;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBaseServiceControlStrategy;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.scsplugs.model.P_ServiceControlStrategyEntry;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.HashMap;

import org.apache.commons.lang.StringUtils;

/**
 * 敏感关键字控制策略
 * 
 */
@BeanConfig(appId = "core", beanId = "ParamsKeyWordsStrategy", beanName = "敏感关键字控制策略", beanType = "ControlStrategy", autowired = false, singleton = true, hotMode = true)
public class ParamsKeyWordsStrategy implements
		IBaseServiceControlStrategy {

	@Override
	public DocAndView executeControlStrategy(int requestType,
			String requestUrl,
			P_ServiceControlStrategyEntry controlStrategyEntry, String params,
			DocAndView docAndView,
			HashMap<String, Object> paramsMap) throws Exception {
		// defaultParamsValue是敏感关键字(多个用逗号分割)
		String keyWord = controlStrategyEntry.getDefaultParamsValue();
		// A null keyword string gives null, and the check passes. Matching is case-sensitive, so
		// "drop" does not match "DROP".
		String[] keyWordArray = StringUtils.split(keyWord, ",");
		if (keyWordArray == null || AppContext.getContextDocument() == null) {
			return ViewUtil.getSuccessView("");
		}
		// Fields are checked before the body. The first hit returns the record's configured return
		// text as the error.
		for (String fieldId : AppContext.getContextDocument().keySet()) {
			String fieldValue = DocumentUtil.getString(AppContext.getContextDocument(), fieldId);
			if (StringUtils.isNotBlank(fieldValue)) {
				for (String keyItem : keyWordArray) {
					if (fieldValue.indexOf(keyItem) != -1) {
						return ViewUtil.getErrorView(controlStrategyEntry.getReturnStr());
					}
				}
			}
		}

		//特别检测请求原始内容中是否包含
		if (StringUtils.isNotBlank(AppContext.getRequestBody())) {
			// The raw body is scanned separately, so text outside the parsed fields is checked
			// too.
			for (String keyItem : keyWordArray) {
				if (AppContext.getRequestBody().indexOf(keyItem) != -1) {
					return ViewUtil.getErrorView(controlStrategyEntry.getReturnStr());
				}
			}
		}
		return ViewUtil.getSuccessView("");
	}

}

/*
 * Contract for checking request parameters, given as a Document, against a
 * P_ActionUrlParamsConfigEntry and returning a DocAndView.
 */
package cn.dornetec.framework.core.base;

import cn.dornetec.framework.config.model.P_ActionUrlParamsConfigEntry;
import cn.dornetec.framework.view.base.DocAndView;

import org.bson.Document;

public interface IBaseValidateBean {
	public DocAndView validate(P_ActionUrlParamsConfigEntry paramsConfig,Document reqParams) throws Exception;
}

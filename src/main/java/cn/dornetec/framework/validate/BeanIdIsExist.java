/*
 * Validation bean that checks whether a request field holds a beanId known to the bean
 * configuration store. The field to read is named by the parameter config's fieldId, and the value
 * is looked up through IBeanConfigDao. The result is an error view with the configured tip or a
 * default message, or else a success view with an empty message.
 */
package cn.dornetec.framework.validate;

import cn.dornetec.framework.config.dao.IBeanConfigDao;
import cn.dornetec.framework.config.model.P_ActionUrlParamsConfigEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBaseValidateBean;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

/**
 * 验证beanId是否存在、已注册
 */
@BeanConfig(appId = "base", beanId = "BeanIdIsExist", beanName = "验证BeanId是否存在或已注册", beanType = "Validate", autowired = true, singleton = true, hotMode = true)
public class BeanIdIsExist implements IBaseValidateBean {

    /**
     * Among the validators shown, this is the only one holding a DAO field and the only one whose
     * BeanConfig sets autowired = true.
     */
    IBeanConfigDao dao;

    @Override
    public DocAndView validate(P_ActionUrlParamsConfigEntry paramsConfigObj, Document requestDocument) throws Exception {
        DocAndView docAndView = null;
        String beanId = DocumentUtil.getString(requestDocument, paramsConfigObj.getFieldId());
        // A blank value fails before any lookup, so the DAO is never queried for an empty or
        // whitespace-only beanId.
        if (StringUtils.isBlank(beanId) || dao.getByBeanId(beanId) == null) {
            String tip = paramsConfigObj.getTip();
            if (StringUtils.isBlank(tip)) {
                tip = "BeanId为空或者Beanid不存在!";
            }
            docAndView = ViewUtil.getErrorView(tip);
        } else {
            docAndView = ViewUtil.getSuccessView("");
        }
        return docAndView;
    }
}

/*
 * Validation bean that checks a request field against a regular expression taken from the
 * parameter config's validateBeanArgs. A blank expression is reported as a configuration error
 * before the field is read. A mismatch returns an error view with the configured tip or a default
 * naming the field, and a match returns a success view with an empty message.
 */
package cn.dornetec.framework.validate;

import cn.dornetec.framework.config.model.P_ActionUrlParamsConfigEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBaseValidateBean;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

/**
 * 正则验证数据
 */
@BeanConfig(appId = "base", beanId = "ValidByRegex", beanName = "正则表达式验证,需要在beanId参数中指定正则表达式", beanType = "Validate", autowired = false, singleton = true, hotMode = true)
public class ValidByRegex implements IBaseValidateBean {
    @Override
    public DocAndView validate(P_ActionUrlParamsConfigEntry paramsConfigObj, Document requestDocument) {


        String regexStr = paramsConfigObj.getValidateBeanArgs();
        // The configuration error is checked first, so a missing expression is reported even when
        // the field itself is empty.
        if (StringUtils.isBlank(regexStr)) {
            return ViewUtil.getErrorView(paramsConfigObj.getFieldId() + "输入参数配置中必须指定正则表达式!");
        }
        DocAndView docAndView = null;
        String fieldId = paramsConfigObj.getFieldId();
        String fieldValue = DocumentUtil.getString(requestDocument, fieldId);
        // Pattern.matches compiles the expression on each call and needs the whole value to match,
        // not a substring: with \d+ the value 123 passes while 12a fails. A malformed expression
        // throws PatternSyntaxException out of this method.
        if (!Pattern.matches(regexStr, fieldValue)) {
            String tip = paramsConfigObj.getTip();
            if (StringUtils.isBlank(tip)) {
                String fieldName = paramsConfigObj.getFieldName();
                if (StringUtils.isBlank(fieldName)) {
                    fieldName = fieldId;
                }
                // Example: fieldName 手机号 gives 手机号验证失败!, and with a blank fieldName the fieldId is
                // used in its place.
                tip = fieldName + "验证失败!";
            }
            docAndView = ViewUtil.getErrorView(tip);

        } else {

            docAndView = ViewUtil.getSuccessView("");

        }
        return docAndView;
    }
}

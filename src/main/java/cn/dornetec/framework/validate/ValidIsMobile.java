/*
 * Checks that a request field is an eleven-digit mobile number. The value is read by the
 * configured field id and matched against the pattern documented on the field below. On failure
 * the error text is the configured tip or, if that is blank, the field name (or the field id)
 * followed by a fixed message. A match returns a success view with empty text.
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

@BeanConfig(appId = "base", beanId = "ValidIsMobile", beanName = "验证手机号码",
beanType = "Validate", autowired = false, singleton = true, hotMode = true)
public class ValidIsMobile implements IBaseValidateBean {
    /**
     * Needs eleven digits. The prefix is 13, 14, 16, 17, 18 or 19 with any third digit, or 15
     * with any digit but 4, then eight more digits. So 15912345678 passes and 15412345678
     * fails.
     */
    public final static String REGEX_EMAIL = "^((1[346-9][0-9])|(15[^4\\D]))\\d{8}$";	//手机号码
    @Override
    public DocAndView validate(P_ActionUrlParamsConfigEntry paramsConfigObj, Document requestDocument) {
        DocAndView docAndView=null;
        String fieldId=paramsConfigObj.getFieldId();
        String fieldValue= DocumentUtil.getString(requestDocument,fieldId);
        // Pattern.matches needs the whole value to match, so a leading +86, a space or a dash
        // between the digits makes the number fail.
        if(!Pattern.matches(REGEX_EMAIL, fieldValue)){
            String tip=paramsConfigObj.getTip();
            if(StringUtils.isBlank(tip)) {
                String fieldName=paramsConfigObj.getFieldName();
                if(StringUtils.isBlank(fieldName)){
                    fieldName=fieldId;
                }
                tip=fieldName+"手机号码不合法!";
            }
            docAndView= ViewUtil.getErrorView(tip);
        }else{
            docAndView= ViewUtil.getSuccessView("");
        }
        return  docAndView;
    }
}

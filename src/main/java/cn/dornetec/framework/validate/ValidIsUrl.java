/*
 * Checks that a request field is an http or https address. The value is read by the configured
 * field id and matched against the pattern. A mismatch returns an error view from the configured
 * tip, or from the field name or id, and a match returns a success view with empty text.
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

@BeanConfig(appId = "base", beanId = "ValidIsUrl", beanName = "验证是否url地址",
beanType = "Validate", autowired = false, singleton = true, hotMode = true)
public class ValidIsUrl implements IBaseValidateBean {
    public final static String REGEX_EMAIL = "^https?://([\\w-]+\\.)+[\\w-]+(:\\d+)?(/[\\w-./?%&=]*)?(#[\\w-./?%&=]*)?$";                         //是否Url地址

    @Override
    public DocAndView validate(P_ActionUrlParamsConfigEntry paramsConfigObj, Document requestDocument) {
        DocAndView docAndView=null;
        String fieldId=paramsConfigObj.getFieldId();
        String fieldValue= DocumentUtil.getString(requestDocument,fieldId);
        if(!Pattern.matches(REGEX_EMAIL, fieldValue)){
            String tip=paramsConfigObj.getTip();
            if(StringUtils.isBlank(tip)) {
                String fieldName=paramsConfigObj.getFieldName();
                if(StringUtils.isBlank(fieldName)){
                    fieldName=fieldId;
                }
                tip=fieldName+"不是合法的url地址!";
            }
            docAndView= ViewUtil.getErrorView(tip);
        }else{
            docAndView= ViewUtil.getSuccessView("");
        }
        return  docAndView;
    }
}

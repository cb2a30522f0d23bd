/*
 * Checks that a request field is written only with decimal digits. The value is read by the
 * configured field id and matched against the pattern. On a mismatch it returns an error view from
 * the tip or from the field name or id, and on a match a success view with empty text.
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

@BeanConfig(appId = "base", beanId = "ValidIsInt", beanName = "验证是否为整数",
beanType = "Validate", autowired = false, singleton = true, hotMode = true)
public class ValidIsInt implements IBaseValidateBean {
    /**
     * Zero or more ASCII digits, so an empty string passes and -5 or 1.0 fails; length is not
     * limited, so a passing value need not fit in an int.
     */
    public final static String REGEX_EMAIL = "^[0-9]*$";	//是否整数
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
                tip=fieldName+"必须传入一个整数!";
            }
            docAndView= ViewUtil.getErrorView(tip);
        }else{
            docAndView= ViewUtil.getSuccessView("");
        }
        return  docAndView;
    }
}

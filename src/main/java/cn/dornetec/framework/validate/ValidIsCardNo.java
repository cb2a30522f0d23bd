/*
 * Checks that one request field looks like an 18-character identity card number. The field id
 * comes from the parameter config and is used to read the value from the request document. A match
 * gives a success view with empty text. A mismatch gives an error view whose text is the
 * configured tip or, if that is blank, the field name (or the field id) with a fixed message.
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

@BeanConfig(appId = "base", beanId = "ValidIsCardNo", beanName = "验证是否为身份证号码",
beanType = "Validate", autowired = false, singleton = true, hotMode = true)
public class ValidIsCardNo implements IBaseValidateBean {
    /**
     * Six, four, two, two and three digits, then one word character, 18 characters in all;
     * 123456200001011234 matches, a 15-digit value does not.
     */
    public final static String REGEX_EMAIL = "^(\\d{6})()?(\\d{4})(\\d{2})(\\d{2})(\\d{3})(\\w)$";	                //身份证号码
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
                tip=fieldName+"不是合法的身份证号码!";
            }
            docAndView= ViewUtil.getErrorView(tip);
        }else{
            docAndView= ViewUtil.getSuccessView("");
        }
        return  docAndView;
    }
}

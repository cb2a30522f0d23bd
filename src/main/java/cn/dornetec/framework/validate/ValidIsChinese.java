/*
 * Checks that a request field holds only Chinese characters. It reads the value by the configured
 * field id and matches the whole value against the pattern. On failure it returns an error view
 * built from the tip, or from the field name or id, and otherwise a success view with empty text.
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

@BeanConfig(appId = "base", beanId = "ValidIsChinese", beanName = "验证是否为中文字符",
beanType = "Validate", autowired = false, singleton = true, hotMode = true)
public class ValidIsChinese implements IBaseValidateBean {
    /**
     * Any number of characters from U+4E00 to U+9FA5, so an empty string passes, while a space,
     * digit, punctuation mark or Latin letter anywhere makes the value fail.
     */
    public final static String REGEX_EMAIL = "^[\u4e00-\u9fa5]{0,}$";	                //是否中文字符
    @Override
    public DocAndView validate(P_ActionUrlParamsConfigEntry paramsConfigObj, Document requestDocument) {
        DocAndView docAndView=null;
        String fieldId=paramsConfigObj.getFieldId();
        String fieldValue= DocumentUtil.getString(requestDocument,fieldId);
        if(!Pattern.matches(REGEX_EMAIL, fieldValue)){
            String tip=paramsConfigObj.getTip();
            if(StringUtils.isBlank(tip)) {
                String fieldName=paramsConfigObj.getFieldName();
                // A blank field name falls back to the field id, so the built message still names
                // the field.
                if(StringUtils.isBlank(fieldName)){
                    fieldName=fieldId;
                }
                tip=fieldName+"不是中文字符!";
            }
            docAndView= ViewUtil.getErrorView(tip);
        }else{
            docAndView= ViewUtil.getSuccessView("");
        }
        return  docAndView;
    }
}

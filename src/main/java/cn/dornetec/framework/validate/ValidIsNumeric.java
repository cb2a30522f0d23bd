/*
 * Checks that a request field is made only of digits, using the Commons Lang digit check instead
 * of a pattern. The value is read by the configured field id. On failure the result is an error
 * view from the tip or from the field name or id, and otherwise a success view with empty text.
 */
package cn.dornetec.framework.validate;

import cn.dornetec.framework.config.model.P_ActionUrlParamsConfigEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBaseValidateBean;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

@BeanConfig(appId = "base", beanId = "ValidIsNumeric", beanName = "验证是否为数字",
beanType = "Validate", autowired = false, singleton = true, hotMode = true)
public class ValidIsNumeric implements IBaseValidateBean {
    @Override
    public DocAndView validate(P_ActionUrlParamsConfigEntry paramsConfigObj, Document requestDocument) {
        DocAndView docAndView=null;
        String fieldId=paramsConfigObj.getFieldId();
        String fieldValue= DocumentUtil.getString(requestDocument,fieldId);
        // Only characters that Character.isDigit accepts count, so -1 and 1.5 fail; in Commons
        // Lang 2 an empty string counts as numeric and passes.
        if(!StringUtils.isNumeric(fieldValue)){
            String tip=paramsConfigObj.getTip();
            if(StringUtils.isBlank(tip)) {
                String fieldName=paramsConfigObj.getFieldName();
                if(StringUtils.isBlank(fieldName)){
                    fieldName=fieldId;
                }
                tip=fieldName+"必须是数字!";
            }
            docAndView= ViewUtil.getErrorView(tip);
        }else{
            docAndView=ViewUtil.getSuccessView("");
        }
        return  docAndView;
    }
}

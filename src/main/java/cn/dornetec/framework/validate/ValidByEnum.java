/*
 * Validation bean that passes only when a request field's value equals one of the comma-separated
 * values in the parameter config's validateBeanArgs. On a mismatch it builds an error view from
 * the configured tip or, failing that, a message naming the field. Otherwise it returns a success
 * view with an empty message.
 */
package cn.dornetec.framework.validate;

import cn.dornetec.framework.config.model.P_ActionUrlParamsConfigEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBaseValidateBean;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

/**
 * 验证给定字段是是否在给定的参数列表中
 */
@BeanConfig(appId = "base", beanId = "ValidByEnumData", beanName = "枚举验证,参数中指定枚举数据多个用逗号分隔(如:是,否)", beanType = "Validate", autowired = false, singleton = true, hotMode = true)
public class ValidByEnum implements IBaseValidateBean {
    @Override
    public DocAndView validate(P_ActionUrlParamsConfigEntry paramsConfigObj, Document requestDocument) {


        DocAndView docAndView = null;
        String fieldId = paramsConfigObj.getFieldId();
        String fieldValue = DocumentUtil.getString(requestDocument, fieldId);
        List<String> args = CommonUtil.splitAsList(paramsConfigObj.getValidateBeanArgs(), ",");
        // Matching uses List.contains, so it is exact and case-sensitive: with args Y,N the value
        // y fails.
        if (!args.contains(fieldValue)) {

            String tip = paramsConfigObj.getTip();
            if (StringUtils.isBlank(tip)) {
                String fieldName = paramsConfigObj.getFieldName();
                // The human-readable field name is preferred, and the raw fieldId is used only
                // when no name is configured.
                if (StringUtils.isBlank(fieldName)) {
                    fieldName = fieldId;
                }
                // The fallback prints the list in its toString form. For example, fieldName 状态
                // with args 是,否 gives 状态参数必须是[是, 否]之一.
                tip = fieldName + "参数必须是" + args + "之一";
            }

            docAndView = ViewUtil.getErrorView(tip);
        } else {

            docAndView = ViewUtil.getSuccessView("");

        }
        return docAndView;
    }
}

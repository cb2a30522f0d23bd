/*
 * Checks that a request field is a real calendar date, either yyyy-MM-dd or yyyy-MM-dd HH:mm:ss.
 * validate passes the raw value to the static helper, which trims it and picks a format by its
 * length. A false result becomes an error view whose text is the configured tip or, if that is
 * blank, the field value followed by a fixed message.
 */
package cn.dornetec.framework.validate;

import cn.dornetec.framework.config.model.P_ActionUrlParamsConfigEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBaseValidateBean;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

@BeanConfig(appId = "base", beanId = "ValidIsDateTime", beanName = "验证是否是合法的日期字符串",
beanType = "Validate", autowired = false, singleton = true, hotMode = true)
public class ValidIsDateTime implements IBaseValidateBean {
    /**
     * Both formats are shared statics and non-lenient, so values such as month 13 or 2014-02-30
     * are rejected instead of being rolled over into a later date.
     */
    private static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private static DateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    static {
        dateFormat.setLenient(false);
        dateTimeFormat.setLenient(false);
    }

    /**
     * Synchronized because the two shared SimpleDateFormat instances hold parse state and are not
     * safe for concurrent use; null, blank and unparsable input give false.
     */
    public static synchronized boolean parseStringToDate(String dateStr) {
        //去空格
        if (dateStr == null || dateStr.trim().equals("")) {
            return false;
        }
        dateStr = dateStr.trim();
        Date date = null;
        try {
            // Ten characters or fewer means a bare date: 2014-12-6 has length 9 and parses, while
            // 2014-12-06x has length 11, goes to the date-time format and fails.
            if (dateStr.length() <= 10) {
                //2014-12-6
                ParsePosition pos = new ParsePosition(0);
                date = dateFormat.parse(dateStr, pos);
                // parse with a ParsePosition stops without error at the first unusable character,
                // so the index check is what rejects trailing text such as 2014-1-1a.
                if (date == null || pos.getIndex() != dateStr.length()) {
                    return false;
                }
            } else {
                //2014-12-6 14:06:20
                date = dateTimeFormat.parse(dateStr);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }


    @Override
    public DocAndView validate(P_ActionUrlParamsConfigEntry paramsConfigObj, Document requestDocument) {
        DocAndView docAndView=null;
        String fieldId=paramsConfigObj.getFieldId();
        String fieldValue= DocumentUtil.getString(requestDocument,fieldId);
        if(!parseStringToDate(fieldValue)){
            String tip=paramsConfigObj.getTip();
            if(StringUtils.isBlank(tip)) {
                String fieldName=paramsConfigObj.getFieldName();
                if(StringUtils.isBlank(fieldName)){
                    fieldName=fieldId;
                }
                tip=fieldValue+"日期不合法!";
            }
            docAndView=ViewUtil.getErrorView(tip);
        }else{
            docAndView=ViewUtil.getSuccessView("");
        }
        return  docAndView;
    }
}

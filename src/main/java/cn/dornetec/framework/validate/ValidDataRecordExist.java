/*
 * Validation bean that passes only when a configured SQL query finds at least one row, the reverse
 * of ValidDataDuplicate. validateBeanArgs holds dataSourceId:select..., split at the first colon.
 * SqlConfigUtil rewrites ${name} placeholders from the request Document into a parameter list, and
 * RdbUtil.containRecord runs the query on the connection for that data source.
 */
package cn.dornetec.framework.validate;

import cn.dornetec.framework.config.model.P_ActionUrlParamsConfigEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBaseValidateBean;
import cn.dornetec.framework.core.util.db.rdb.RdbUtil;
import cn.dornetec.framework.core.util.db.rdb.SqlConfigUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

/**
 * SQL验证记录是否已经存在,以特定格式配置SQL
 * 格式:数据源Id:select语句,select语句中${变量}一般取http参数或者其他变量,例如:rdb:select * from table1 where id='${id}',${变量}一般取http参数
 */
@BeanConfig(appId = "base", beanId = "ValidDataRecordExist", beanName = "SQL验证记录已存在(格式:数据源Id:select * from t where id='${id}',${变量}取http参数)不存在则验证失败", beanType = "Validate", autowired = false, singleton = true, hotMode = true)
public class ValidDataRecordExist implements IBaseValidateBean {
    @Override
    public DocAndView validate(P_ActionUrlParamsConfigEntry paramsConfigObj, Document requestDocument) throws Exception {
        DocAndView docAndView = null;
        String sql = paramsConfigObj.getValidateBeanArgs().trim();
        if (StringUtils.isNotBlank(sql)) {
            //分解数据源Id和Select语句
            if (!sql.contains(":")) {
                return ViewUtil.getErrorView("SQL格式错误,必须指定数据源Id!");
            }
            String dataSourceId = StringUtils.substringBefore(sql, ":");
            // Splitting happens at the first colon only, so colons later in the select stay part
            // of the SQL.
            sql = StringUtils.substringAfter(sql, ":");
            List<Object> params = new ArrayList<Object>();
            // The parameter list starts empty and is filled by SqlConfigUtil alongside the
            // rewritten SQL; both are then passed together to containRecord.
            sql = SqlConfigUtil.replaceDollarParamsAsPrepared(sql, requestDocument, params);
            // Success and failure are swapped relative to ValidDataDuplicate. With rdb:select *
            // from t where id='${id}' and a request id of 5, the check passes only if the query
            // returns a row.
            if (RdbUtil.containRecord(RdbUtil.getConnection(dataSourceId), sql, params.toArray())) {
                docAndView = ViewUtil.getSuccessView("");
            } else {
                String tip = paramsConfigObj.getTip();
                if (StringUtils.isBlank(tip)) {
                    String fieldName = paramsConfigObj.getFieldName();
                    if (StringUtils.isBlank(fieldName)) {
                        fieldName = paramsConfigObj.getFieldId();
                    }
                    // Example: fieldName 部门 gives 部门记录不存在!, and a blank fieldName falls back to
                    // fieldId.
                    tip = fieldName + "记录不存在!";
                }
                docAndView = ViewUtil.getErrorView(tip);
            }
        } else {
            // Reached only when the trimmed argument is blank, and the message names both fieldId
            // and fieldName so the faulty config can be located.
            docAndView = ViewUtil.getErrorView(paramsConfigObj.getFieldId() + ":" + paramsConfigObj.getFieldName() + "的验证Bean参数配置错误，必须配置SQL参数");
        }
        return docAndView;
    }
}

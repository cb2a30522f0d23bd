/*
 * Validation bean that limits the extensions of files uploaded for one field. It reads the
 * request's uploaded items from AppContext and checks only those whose form field name equals the
 * config's fieldId. The check is against the comma-separated extension list in validateBeanArgs
 * and stops at the first mismatch. A failure deletes every uploaded item of the request and
 * returns an error view; otherwise a success view with an empty message is returned.
 */
package cn.dornetec.framework.validate;

import cn.dornetec.framework.config.model.P_ActionUrlParamsConfigEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBaseValidateBean;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.List;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.lang.StringUtils;
import org.bson.Document;

/**
 * 附件格式限制,参数中指定文件格式*号表示所有.zip,.doc多个用逗号分隔
 */
@BeanConfig(appId = "base", beanId = "ValidFileUpload", beanName = "附件格式限制,参数中指定文件格式*号表示所有.zip,.doc多个用逗号分隔", beanType = "Validate", autowired = false, singleton = true, hotMode = true)
public class ValidFileUpload implements IBaseValidateBean {
    @Override
    public DocAndView validate(P_ActionUrlParamsConfigEntry paramsConfigObj, Document requestDocument) {
        DocAndView docAndView = null;

        boolean passFlag = true;
        String tip = "";
        String fieldId = paramsConfigObj.getFieldId();
        String fieldType = paramsConfigObj.getFieldType();
        String beanArg = paramsConfigObj.getValidateBeanArgs();
        // The item list is read before the type check because the failure branch below also walks
        // it to delete the uploads.
        List<FileItem> fileItems = AppContext.getInFileParamsList();
        // Checking applies only when fieldType is FILE (in any case) and the argument is not
        // exactly *; with * or any other field type, the method returns success.
        if (fieldType.equalsIgnoreCase("FILE") && !beanArg.equals("*")) {
            List<String> args = CommonUtil.splitAsList(beanArg, ",");
            if (fileItems.size() > 0) {

                for (FileItem item : fileItems) {
                    // Items sent under other form field names are skipped, so only this field's
                    // uploads can fail the check.
                    if (!StringUtils.equals(fieldId, item.getFieldName())) {
                        continue;
                    }
                    String fileName = item.getName();
                    int spos = fileName.lastIndexOf(".");
                    //没有扩展名的文件按空扩展名处理
                    String extFileName = spos < 0 ? "" : fileName.substring(spos, fileName.length());
                    // The extension is accepted as written or lower-cased. With the list
                    // .zip,.doc, the name A.ZIP passes, but an upper-case entry .ZIP in the list
                    // never matches a.zip.
                    if (!args.contains(extFileName) && !args.contains(extFileName.toLowerCase())) {
                        passFlag = false;
                        break;
                    }
                }
                if (!passFlag) {
                    tip = paramsConfigObj.getTip();
                    if (StringUtils.isBlank(tip)) {
                        String fieldName = paramsConfigObj.getFieldName();
                        if (StringUtils.isBlank(fieldName)) {
                            fieldName = fieldId;
                        }
                        // Example: fieldName 附件 with args .zip,.doc gives 附件只能上传([.zip,
                        // .doc])格式的文件.
                        tip = fieldName + "只能上传(" + args + ")格式的文件";
                    }
                }
            }
        }
        if (!passFlag) {
            // On failure every uploaded item of the request is deleted, including items for other
            // fields, so no stored upload content from a rejected request is kept.
            for (FileItem item : fileItems) {
                item.delete();
            }
            docAndView = ViewUtil.getErrorView(tip);
        } else {
            docAndView = ViewUtil.getSuccessView("");
        }
        return docAndView;
    }
}

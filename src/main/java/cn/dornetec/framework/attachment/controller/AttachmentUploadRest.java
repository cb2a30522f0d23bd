/*
 * Exposes POST /rest/core/attachments/upload. It passes the app id, the owning document id, the
 * storage location and the current HTTP request to AttachmentUtil.uploadFile, then wraps whatever
 * that returns in a JSON view.
 */
package cn.dornetec.framework.attachment.controller;

import cn.dornetec.framework.attachment.service.AttachmentUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 附件上传服务: 把multipart/form-data请求中的文件交给附件上传实现类(IAttachmentUpload)保存,
 * 返回保存的附件记录列表, 记录的id即各导入、安装服务的fileList参数
 */
@BeanConfig(appId = "core", beanId = "AttachmentUploadRest", beanName = "附件上传服务", beanType = "Controller")
@RestConfig(url = "/rest/core/attachments")
public class AttachmentUploadRest {

	@RestConfig(configName = "上传附件", method = "POST", url = "/upload")
	@Params({
			@Param(id = "appId", name = "应用appId(带在url后面)", required = true),
			@Param(id = "parentDocId", name = "附件所属文档id(带在url后面)"),
			@Param(id = "baseDirId", name = "保存位置AttachmentsPath|ResourcePath|RootPath|MongoFile(带在url后面)", defaultValue = "AttachmentsPath")
	})
	public DocAndView upload(String appId, String parentDocId, String baseDirId) throws Exception {
		// A blank baseDirId (null, empty or only spaces, e.g. when the URL carries baseDirId= with
		// nothing after it) falls back to AttachmentUtil.ATTACHMENTSPATH. The upload therefore
		// always gets a storage location, whether or not the annotation default was applied.
		if (StringUtils.isBlank(baseDirId)) {
			baseDirId = AttachmentUtil.ATTACHMENTSPATH;
		}
		// The file content is read from AppContext.getRequest(), not from the method arguments, so
		// only the three query values are bound as parameters.
		return ViewUtil.getJsonView(AttachmentUtil.uploadFile(appId, parentDocId, AppContext.getRequest(), baseDirId));
	}
}

/*
 * Holds a view template definition, stored in P_ViewTemplateConfig in SYSDB per its annotations.
 * Its content comes either from a file path or from the inline body. templateFolderName alone
 * carries @NoStore, and its comment says it is filled in when listing.
 */
package cn.dornetec.framework.view.model;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.NoStore;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 类功能描述: 视图模板配置
 * templateType为显示模板的视图id; templateFilePath不为空时使用该模板文件, 否则使用body中的模板内容
 */
@DBName(name="SYSDB")
@Table(name="P_ViewTemplateConfig")
public class P_ViewTemplateConfigEntry extends BaseEntry {
	/**
	 * 属性说明: 模板id
	 */
	private String templateId;
	/**
	 * 属性说明: 模板名称
	 */
	private String templateName;
	/**
	 * 属性说明: 模板类型(视图id)
	 */
	private String templateType;
	/**
	 * 属性说明: 模板文件路径
	 */
	private String templateFilePath;
	/**
	 * 属性说明: 所在目录的节点id
	 */
	private String templateFolder;
	/**
	 * 属性说明: 所在目录名称,列表时填充
	 */
	@NoStore
	private String templateFolderName;
	/**
	 * 属性说明: 模板内容
	 */
	private String body;
	/**
	 * 属性说明: 是否缓存
	 */
	private boolean cacheFlag;

	public String getTemplateId() {
		return templateId;
	}
	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}
	public String getTemplateName() {
		return templateName;
	}
	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}
	/**
	 * templateType and templateFolder both hold ids. templateFolderName is only the folder's
	 * display text.
	 */
	public String getTemplateType() {
		return templateType;
	}
	public void setTemplateType(String templateType) {
		this.templateType = templateType;
	}
	/**
	 * A set path wins over body, so editing body has no effect on an entry that still has a path.
	 * Clear the path for body to count.
	 */
	public String getTemplateFilePath() {
		return templateFilePath;
	}
	public void setTemplateFilePath(String templateFilePath) {
		this.templateFilePath = templateFilePath;
	}
	public String getTemplateFolder() {
		return templateFolder;
	}
	public void setTemplateFolder(String templateFolder) {
		this.templateFolder = templateFolder;
	}
	/**
	 * templateFolderName is a display copy. Nothing here updates it when the folder is renamed, so
	 * it can drift from the folder's real name.
	 */
	public String getTemplateFolderName() {
		return templateFolderName;
	}
	public void setTemplateFolderName(String templateFolderName) {
		this.templateFolderName = templateFolderName;
	}
	public String getBody() {
		return body;
	}
	public void setBody(String body) {
		this.body = body;
	}
	/**
	 * cacheFlag defaults to false, so a template is not marked for caching unless the flag is set.
	 */
	public boolean getCacheFlag() {
		return cacheFlag;
	}
	public void setCacheFlag(boolean cacheFlag) {
		this.cacheFlag = cacheFlag;
	}
}

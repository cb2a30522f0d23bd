/*
 * SYSDB record for one application resource. Beyond BaseEntry it stores only folderId, which is
 * null until it is set.
 */
package cn.dornetec.designer.appres.model;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 应用资源, 资源文件以附件形式挂在本记录(parentDocId=id)下
 */
@DBName(name="SYSDB")
@Table(name="P_AppResources")
public class P_AppResourcesEntry extends BaseEntry {
	/**
	 * 属性说明: 所属资源分类(目录)id
	 */
	private String folderId;

	public String getFolderId() {
		return folderId;
	}

	public void setFolderId(String folderId) {
		this.folderId = folderId;
	}
}

/*
 * Single-field SYSDB record that ties a dependency row to its service. Any other data comes from
 * BaseEntry, and urlConfigId stays null until it is set.
 */
package cn.dornetec.designer.apidoc.model;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

/**
 * API依赖关系登记记录, 按所属服务的urlConfigId查询和删除
 */
@DBName(name="SYSDB")
@Table(name="P_APIDependentRecord")
public class P_APIDependentRecordEntry extends BaseEntry {
	/**
	 * 属性说明: 所属服务的url配置id
	 */
	private String urlConfigId;

	public String getUrlConfigId() {
		return urlConfigId;
	}

	public void setUrlConfigId(String urlConfigId) {
		this.urlConfigId = urlConfigId;
	}
}

/*
 * Holds a named mock response body stored in the SYSDB table P_MockResponseConfig;
 * MockConfigCacheUtil caches these entries by their id.
 */
package cn.dornetec.framework.mock.model;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

@DBName(name="SYSDB")
@Table(name="P_MockResponseConfig")
public class P_MockResponseConfigEntry extends BaseEntry {
	
	private String configName;
	
	/**
	 * Kept as plain text; nothing here parses or checks it.
	 */
	private String responseBody;

	public String getConfigName() {
		return configName;
	}

	public void setConfigName(String configName) {
		this.configName = configName;
	}

	public String getResponseBody() {
		return responseBody;
	}

	public void setResponseBody(String responseBody) {
		this.responseBody = responseBody;
	}
}

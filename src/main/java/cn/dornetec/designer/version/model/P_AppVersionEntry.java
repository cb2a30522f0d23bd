/*
 * Registers one packaged application build in SYSDB: the file name and size, the packaged
 * application's id and name, and a version number.
 */
package cn.dornetec.designer.version.model;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 应用版本: 应用打包文件的登记记录, 文件位于该应用的版本目录下
 */
@DBName(name="SYSDB")
@Table(name="P_AppVersion")
public class P_AppVersionEntry extends BaseEntry {
	/**
	 * 属性说明: 版本文件名称
	 */
	private String fileName;
	/**
	 * 属性说明: 文件大小(KB)
	 */
	private String fileSize;
	/**
	 * 属性说明: 打包的应用id
	 */
	private String packageAppId;
	/**
	 * 属性说明: 打包的应用名称
	 */
	private String packageAppName;
	/**
	 * 属性说明: 版本号
	 */
	private String versionNo;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * fileSize is text in KB, so callers convert to and from numbers. For example, a 2048-byte
	 * file is 2048 / 1024 = 2, stored as "2".
	 */
	public String getFileSize() {
		return fileSize;
	}

	public void setFileSize(String fileSize) {
		this.fileSize = fileSize;
	}

	public String getPackageAppId() {
		return packageAppId;
	}

	public void setPackageAppId(String packageAppId) {
		this.packageAppId = packageAppId;
	}

	public String getPackageAppName() {
		return packageAppName;
	}

	public void setPackageAppName(String packageAppName) {
		this.packageAppName = packageAppName;
	}

	/**
	 * versionNo is a String, so comparing versions by it is lexical rather than numeric.
	 */
	public String getVersionNo() {
		return versionNo;
	}

	public void setVersionNo(String versionNo) {
		this.versionNo = versionNo;
	}
}

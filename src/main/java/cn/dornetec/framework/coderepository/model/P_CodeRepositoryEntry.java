/*
 * Maps one row of P_CodeRepository in SYSDB: the Java source text stored for a bean id, plus the
 * BaseEntry fields. Only getters and setters.
 */
package cn.dornetec.framework.coderepository.model;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 类功能描述: JavaBean的代码仓库, 每个beanId一条记录
 */
@DBName(name="SYSDB")
@Table(name="P_CodeRepository")
public class P_CodeRepositoryEntry extends BaseEntry {
	/**
	 * 属性说明: Java Bean的id
	 */
	private String beanId;
	/**
	 * 属性说明: Java源代码
	 */
	private String code;

	public String getBeanId() {
		return beanId;
	}
	public void setBeanId(String beanId) {
		this.beanId = beanId;
	}
	/**
	 * The whole source is held as one String; nothing here parses it or checks its size.
	 */
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
}

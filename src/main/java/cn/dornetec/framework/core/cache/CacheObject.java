package cn.dornetec.framework.core.cache;

import java.util.Date;

/**
 * 缓存对象, 保存在 CacheTimeConfig 的缓存集合中
 * 每个缓存对象记录键、缓存的值以及最后更新时间(CacheManager 根据最后更新时间判断缓存是否过期)
 */
public class CacheObject {
	/**
	 * 属性说明: 缓存的键
	 */
	private String key;
	/**
	 * 属性说明: 缓存的值
	 */
	private Object value;
	/**
	 * 属性说明: 最后更新时间, 过期时间从该时间开始计算
	 */
	private Date updateDate;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public Date getUpdateDate() {
		return updateDate;
	}

	public void setUpdateDate(Date updateDate) {
		this.updateDate = updateDate;
	}
}

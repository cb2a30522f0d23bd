package cn.dornetec.framework.core.base;

import org.bson.Document;

/**
 * 事件处理接口
 */
public interface IBaseEventBean {
	/**
	 * 处理事件
	 * @param eventType	事件类型
	 * @param eventData	事件数据
	 * @param eventArgs	事件参数
	 */
	public String execute(String eventType, Document eventData,String eventArgs);

}

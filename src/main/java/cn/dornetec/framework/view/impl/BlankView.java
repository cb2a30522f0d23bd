/*
 * Does nothing: execute writes nothing and returns an empty string, and getData returns null
 * rather than an empty Document, so callers of getData must handle null.
 */
package cn.dornetec.framework.view.impl;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBaseView;
import cn.dornetec.framework.view.base.DocAndView;

import org.bson.Document;

/**
 * 空视图：不向客户端输出任何内容
 */
@BeanConfig(appId = "core", beanId = "BlankView", beanName = "空视图什么也不做", beanType = "View", autowired = false, singleton = true, hotMode = true)
public class BlankView implements IBaseView {

	public BlankView() {
		super();
	}
	
	@Override
	public String execute(DocAndView docAndView) throws Exception {
		return "";
	}


	@Override
	public Document getData(DocAndView docAndView) throws Exception {
		return null;
	}

}

/*
 * Contract for a view that renders a DocAndView to a string or returns a Document for it.
 */
package cn.dornetec.framework.core.base;

import cn.dornetec.framework.view.base.DocAndView;

import org.bson.Document;

public interface IBaseView {
	public String execute(DocAndView docAndView) throws Exception;
	public Document getData(DocAndView docAndView)throws Exception;

}

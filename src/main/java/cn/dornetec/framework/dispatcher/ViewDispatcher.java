/*
 * Turns a controller's DocAndView into output by choosing the view bean and template that handle
 * it. execute falls back to the error view when no view id is given and copies the response code
 * and cookies onto the servlet response. It then resolves the template id through file extensions,
 * template configs or model configs, and delegates to the IBaseView bean. getCopyData uses the
 * same bean lookup but returns the view's data instead of output.
 */
package cn.dornetec.framework.dispatcher;

import cn.dornetec.framework.core.base.IBaseView;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.dm.model.P_ModelConfigEntry;
import cn.dornetec.framework.dm.service.ModelDaoFactory;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.model.P_ViewTemplateConfigEntry;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.List;

import javax.servlet.http.Cookie;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

public class ViewDispatcher 
{	
	private static String NotFoundViewIdMsg = "错误提示 :找不到视图bean viewid=?";
	
	private static String ReturnViewErrormMsg = "Controller Bean返回的DocAndView对像为null或者没有指定ViewId";
	
	private static String NotFoundTemplateIdMsg = "错误提示 :找不到视图模板viewTemplateId=?";
	
	/**
	 * 移动模板引擎的FTL文件路径到DocAndView中的TemplateViewId
	 */
	public static String execute(DocAndView docAndView) throws Exception
	{
		String viewId = "";
		
		String tip = "";
		
		// A missing result or view id switches to the ErrorView bean with an explanatory tip; an
		// empty DocAndView is created so the steps below have an object.
		if(docAndView != null && docAndView.getViewId() != null)
		{
			viewId = docAndView.getViewId();
		}else{
			tip = ReturnViewErrormMsg;
			viewId = "ErrorView";
			if(docAndView == null)
			{
				docAndView = new DocAndView();
			}
		}
		
		/* 设置Respose状态吗 */
		RequestUtil.getResponse().setStatus(docAndView.getResponseCode());
		
		/* 设置Respose cookie*/
		List<Cookie> listCookie = docAndView.getCookie();
		if(listCookie != null)
		{
			/*如果添加了cookie则去除http response header中的cookie,以防重复列表*/
			if(docAndView != null && docAndView.getResponseHeader() != null)
			{
				// Cookies go onto the response directly, so the Set-Cookie header entry is dropped
				// to avoid repeats, and the list is cleared afterwards so they are not added
				// twice.
				docAndView.getResponseHeader().remove("Set-Cookie");
			}
			
			for(Cookie cookie : listCookie)
			{
				RequestUtil.getResponse().addCookie(cookie);
			}
			docAndView.setCookie(null);
		}
		
		String viewTemplateId = docAndView.getTemplateViewId();
		
		// Without an explicit template, the current service's configured view id is used, except
		// for the LoginView bean.
		if(StringUtils.isBlank(viewTemplateId) && !viewId.equals("LoginView"))
		{
			if(AppContext.getServiceConfig() != null)
			{
				viewTemplateId = AppContext.getServiceConfig().getViewId();
			}
		}
		
		if(StringUtils.isNotBlank(viewTemplateId))
		{
			String viewTemplateType = ConfigUtil.getConfig("ViewTemplateType");
			
			// A template path ending in .vm, .ftl, .jsp or .html is rendered by the bean named in
			// the ViewTemplateType setting.
			if(StringUtils.isNotBlank(viewTemplateType) 
					&& (viewTemplateId.endsWith(".vm") 
							|| viewTemplateId.endsWith(".ftl")
							|| viewTemplateId.endsWith(".jsp")
							|| viewTemplateId.endsWith(".html")))
			{
				viewId = viewTemplateType;
				docAndView.setViewId(viewId);
				docAndView.setTemplateViewId(viewTemplateId);
			}else{
				P_ViewTemplateConfigEntry tempConfigObj =  ViewUtil.getViewTemplateConfig(viewTemplateId);
				
				if(tempConfigObj != null)
				{
					viewId = tempConfigObj.getTemplateType();
					
					String templateFilePath = tempConfigObj.getTemplateFilePath();
					if(StringUtils.isNotBlank(templateFilePath))
					{
						viewTemplateId = templateFilePath;
					}
					
					docAndView.setTemplateViewId(viewTemplateId);
					docAndView.setViewId(viewId);
					
				}else{
					
					// As a last resort the id is accepted if it names a data model; otherwise the
					// not-found message is returned as the output string.
					P_ModelConfigEntry modelConfig = ModelDaoFactory.getModelConfig(viewTemplateId);
					
					if(modelConfig == null)
					{
						String tmpmsg = LogUtil.formatStr(NotFoundTemplateIdMsg, viewTemplateId);
						LogUtil.info(tmpmsg);
						return tmpmsg;
					}
					
					docAndView.setTemplateViewId(viewTemplateId);
				}
			}
		}
		
		// An unknown bean id yields the formatted message as the output rather than an exception.
		IBaseView view = (IBaseView)BeanFactory.getBean(viewId);
		
		if(view == null)
		{
			String msg = LogUtil.formatStr(NotFoundViewIdMsg,viewId);
			
			LogUtil.info(msg);
			
			return msg;
		}
		
		if(StringUtils.isNotBlank(tip))
		{
			docAndView.setTip(tip);
		}
		
		return view.execute(docAndView);
	}
	
	public static Document getCopyData(DocAndView docAndView) throws Exception
	{
		IBaseView view = (IBaseView)BeanFactory.getBean(docAndView.getViewId());
		
		if(view == null)
		{
			String msg = LogUtil.formatStr(NotFoundViewIdMsg,docAndView.getViewId());
			
			LogUtil.info(msg);
			
			return null;
		}
		
		return view.getData(docAndView);
	}
}

/*
 * Names the view kinds as string constants whose values match the viewId names listed on
 * DocAndView, so handlers can write setViewId(ViewType.JSONVIEW) instead of typing the string by
 * hand.
 */
package cn.dornetec.framework.view.base;

/**
 * Holds only static final String fields and has no methods or state. Each value is the exact text
 * stored in viewId, so renaming one changes what gets stored there.
 */
public class ViewType {
    /**
     * Json视图
     */
    public static final String JSONVIEW="JsonView";
    /**
     * 响应错误视图
     */
    public static final String ERRORVIEW="ErrorView";
    /**
     * 响应成功视图
     */
    public static final String SUCESSVIEW="SucessView";
    /**
     * 文件视图
     */
    public static final String FILEVIEW="FileView";
    /**
     * 文件流视图
     */
    public static final String FILESTREAMVIEW="FileStreamView";
    /**
     * FreeMarker模板视图
     */
    public static final String FREEMARKERVIEW="FreeMarkerView";
    /**
     * Velocity模板视图
     */
    public static final String VELOCITYVIEW="VelocityView";
    /**
     * Html模板视图
     */
    public static final String HTMLVIEW="HtmlView";
    /**
     * 登录视图
     */
    public static final String LOGINVIEW="LoginView";
    /**
     * 重定向视图
     */
    public static final String REDIRECTVIEW="RedirectView";

    /**
     * 网关视图
     * (外部的Http Rest服务接口返回视图)
     */
    public static final String GATEWAYVIEW="GatewayView";
    /**
     * 重定向到各个类型的API视图
     */
    public static final String APIREDIRECTVIEW="APIRedirectView";

    /**
     * 网关视图
     * (外部的Http Rest服务接口返回某种类型的二进制文件)
     */
    public static final String GATEWAYSTREAMVIEW="GatewayStreamView";

    /**
     * 空白视图 (方便用来当做跳转界面使用)
     */
    public static final String BLANKVIEW="BlankView";
}

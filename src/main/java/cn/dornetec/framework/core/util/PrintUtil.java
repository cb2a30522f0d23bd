/*
 * Sends an object's text to the client when a servlet response is bound to the current context,
 * otherwise to the log through LogUtil.logToFile. The o methods write straight to the log unless
 * the StopPrintUtilInfo setting is "true".
 */
package cn.dornetec.framework.core.util;

import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.context.ServletContext;

import javax.servlet.ServletOutputStream;

public class PrintUtil {

    public static void p(Object obj){
        p(obj,"utf-8");
    }

    /**
     * The response stream is flushed and closed after this single write. A later call on the same
     * response therefore writes to a closed stream and lands in the catch branch.
     */
    public static void p(Object obj,String charset){
        ServletOutputStream outs=null;
        try {
            if (ServletContext.getResponse() != null) {
                outs = ServletContext.getResponse().getOutputStream();
                if(outs!=null){
                    outs.write(obj.toString().getBytes(charset));
                }
            } else {
                o(obj.toString());
            }
        }catch (Exception e) {
            e.printStackTrace();
            String url="";
            if(AppContext.getRequest()!=null){
                url= RequestUtil.getRequestFullUrl(AppContext.getRequest());
            }
            o("API=>"+url+"=>"+e.getMessage()) ;
        }finally {
            if(outs!=null) {
                try {
                    outs.flush();
                    outs.close();
                } catch (Throwable e) {
                    e.printStackTrace();
                    o(e.getMessage()) ;
                }
            }
        }
    }

    /**
     * A null object is logged as the text "null" instead of throwing.
     */
    public static void o(Object obj){
        String outStr="";
        if(obj==null){
            outStr="null";
        }else{
            outStr=obj.toString();
        }
        String stopPrintUtilInfo= ConfigUtil.getConfig("StopPrintUtilInfo") ;
        if(!stopPrintUtilInfo.equals("true")) {
            LogUtil.logToFile(outStr);
        }
    }

    /**
     * Prefixes the class name. Besides the line logToFile prints, this also prints its own line to
     * the console.
     */
    public static void o(Class<?> clazz,Object obj){
        String outStr="";
        if(obj==null){
            outStr="null";
        }else{
            outStr=obj.toString();
        }
        String stopPrintUtilInfo= ConfigUtil.getConfig("StopPrintUtilInfo") ;
        if(!stopPrintUtilInfo.equals("true")) {
            LogUtil.logToFile(clazz.getName()+"->"+outStr);
            System.out.println("PrintUtil->"+clazz.getName()+"->"+outStr);
        }
    }
}

package cn.dornetec.connect.sap.base;

import cn.dornetec.framework.view.base.DocAndView;

import org.bson.Document;

public interface ISAPBaseEvent {

    /**
     * 请求JSON转化为RFC请求函数参数，并发送RFC请求到SAP服务器
     * @param params JSON参数
     * @return
     * @throws Exception
     */
    public DocAndView request(Document params) throws Exception;
    /**
     * 请求服务器返回JSON结构
     * @param params JSON参数
     * @return
     * @throws Exception
     */
    public DocAndView response(Document params) throws Exception;

}

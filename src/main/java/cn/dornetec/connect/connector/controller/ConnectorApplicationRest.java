/*
 * Serves GET /rest/connector/list, returning every application of type "2" with a service count
 * added to each. When the system connector list is non-empty and does not start with "*", only
 * applications enabled in that list are kept. Counts come from actionUrlConfigDao: the SAP and
 * Mongo connectors count routes of one specific bean, and all other applications count every route
 * under their appId.
 */
package cn.dornetec.connect.connector.controller;

import cn.dornetec.framework.config.dao.IActionUrlConfigDao;
import cn.dornetec.framework.config.dao.IApplicationConfigDao;
import cn.dornetec.framework.config.model.P_ApplicationConfigEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.context.SystemModulesUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import com.mongodb.client.model.Filters;

import java.util.Iterator;
import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

@BeanConfig(appId="connector",beanId="ConnectorApplicationRest",beanName="链接器管理服务类",beanType="Controller",autowired=true,singleton=true,hotMode=true)
@RestConfig(url="/rest/connector")
public class ConnectorApplicationRest {
    private IApplicationConfigDao dao;
    private IActionUrlConfigDao actionUrlConfigDao;

    @RestConfig(configName="首页所有链接器应用列表",method="GET",url="/list")
    public DocAndView listConnectorApps() throws Exception{
        List<P_ApplicationConfigEntry> listApps=dao.listByAppType("2");
        List<String> modules= SystemModulesUtil.getSystemConnector();
        // An empty module list, or one whose first entry is "*", means no filtering is applied.
        if(modules.size()>0&&!modules.get(0).equals("*")) {
            Iterator<P_ApplicationConfigEntry> it = listApps.iterator();
            while(it.hasNext()){
                P_ApplicationConfigEntry appConfig=it.next();
                String appId=appConfig.getAppId();
                // Only the local variable is renamed to the module name. For example, sapconnect
                // is checked as sap, and the entry keeps its original appId.
                if(appId.equals("sapconnect")) appId="sap";
                if(appId.equals("mongoconn"))appId="mongo";
                // Removing through the iterator avoids a ConcurrentModificationException while the
                // list is being walked.
                if(!modules.contains(appId)) it.remove();
            }
        }
        List<Document> appDocs=DocumentUtil.beans2Docs(listApps);
        for(Document appDoc:appDocs){
            String appId=DocumentUtil.getString(appDoc,"appId");
            // These checks use the stored appIds (sapconnect, mongoconn), not the module aliases
            // used above.
            if(appId.equals("sapconnect")){
                Bson filters= Filters.and(Filters.eq("appId",appId),Filters.eq("beanId","SAPRFC2APIRest"));
                appDoc.put("serviceCount",actionUrlConfigDao.getCountByFilters(filters));
            }else if(appId.equals("mongoconn")){
                Bson filters= Filters.and(Filters.eq("appId",appId),Filters.eq("beanId","MongoDataObjectRest"));
                appDoc.put("serviceCount",actionUrlConfigDao.getCountByFilters(filters));
            }else{
                appDoc.put("serviceCount", actionUrlConfigDao.getCountByAppId(appId));
            }
        }
        return ViewUtil.getJsonView(appDocs);
    }
}

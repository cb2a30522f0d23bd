/*
 * Backs the application designer's home page. checkAppAcl asks the application config dao whether
 * the caller may design a given app and returns the app's name and id. listAppResources builds
 * nine summary cards for one app. Each card holds an icon path, a label, a resource id and a count
 * taken from a different config dao, and the cards are returned as a JSON array. Fields without
 * initializers stay null until they are injected. The permission and org-role daos are instead
 * filled at construction from static factories.
 */
package cn.dornetec.designer.homepage;

import cn.dornetec.designer.appres.dao.IAppResourcesDao;
import cn.dornetec.designer.procedure.dao.IProcedureConfigEntryDao;
import cn.dornetec.framework.config.dao.IActionUrlConfigDao;
import cn.dornetec.framework.config.dao.IApplicationConfigDao;
import cn.dornetec.framework.config.dao.IBeanConfigDao;
import cn.dornetec.framework.config.model.P_ApplicationConfigEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.bean.IocBeanId;
import cn.dornetec.framework.core.annotation.bean.NotAutowired;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.dm.dao.IModelConfigDao;
import cn.dornetec.framework.dm.dao.IRdbSqlConfigDao;
import cn.dornetec.framework.mock.dao.IMockResponseConfigDao;
import cn.dornetec.framework.org.dao.IOrgRolesDao;
import cn.dornetec.framework.org.dao.OrgDaoBeanFactory;
import cn.dornetec.framework.permission.dao.IPermissionConfigDao;
import cn.dornetec.framework.permission.service.PermissionLogic;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.dao.IViewTemplateConfigDao;
import cn.dornetec.framework.view.util.ViewUtil;
import cn.dornetec.springboot.init.SpringbootUtil;

import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

@BeanConfig(appId = "core", beanId = "ApplicationDevRest", beanName = "应用开发服务类", beanType = "Controller", autowired = true, singleton = true, hotMode = true)
public class ApplicationDevRest {
    private IModelConfigDao modelConfigDao;
    private IActionUrlConfigDao actionUrlConfigDao;
    private IBeanConfigDao beanConfigDao;
    @NotAutowired
    private IPermissionConfigDao permissionConfigDao = PermissionLogic.getPermissionConfigDao();
    @IocBeanId(beanId = "NO")
    private IOrgRolesDao orgRolesDao = (IOrgRolesDao) OrgDaoBeanFactory.getBean("OrgRolesDao");
    private IAppResourcesDao appResourcesDao;
    private IMockResponseConfigDao mockDao;
    private IViewTemplateConfigDao templateDao;
    private IRdbSqlConfigDao sqlDao;
    private IApplicationConfigDao applicationConfigDao;
    private IProcedureConfigEntryDao procedureConfigEntryDao;

    @RestConfig(
            configName = "检测应用的开发权限",
            method = "GET",
            url = "/rest/core/apps/checkacl"
    )
    @Params(value = {
            @Param(id = "appId", name = "应用appId", required = true)
    })
    public DocAndView checkAppAcl(String appId) throws Exception{
        // The permission decision is made entirely by isDesignerUser, which receives the loaded
        // config.
        P_ApplicationConfigEntry appConfig = applicationConfigDao.getAppByAppId(appId);
        if(!applicationConfigDao.isDesignerUser(appConfig)){
            return ViewUtil.getErrorView("你没有对本应用的开发权限!");
        }
        // The success view echoes the app name and id so the client can show which application
        // passed the check.
        return ViewUtil.getSuccessView("").put("appName",appConfig.getAppName()).put("appId",appConfig.getAppId());
    }

    @RestConfig(
            configName = "获取应用的设计资源",
            method = "GET",
            url = "/rest/core/apps/resources/{appid}"
    )
    public DocAndView listAppResources() throws Exception{
        // The parameter name "appid" must match the {appid} placeholder in the URL template to be
        // found.
        String appId = RequestUtil.getString("appid");
        // The project name prefixes each icon path so the images resolve under the deployed web
        // context.
        String procjectName = SpringbootUtil.getWebappsProjectName();
        List<Document> dc = new ArrayList<>();
        Document doc = new Document();
        doc.put("icon",procjectName+"/res/images/designer/models.png");
        doc.put("resName","数据模型");
        doc.put("resId","DataModel");
        // Each count is converted to a String, so resNum appears as a JSON string rather than a
        // number.
        doc.put("resNum",String.valueOf(modelConfigDao.getCountByAppId(appId)));
        dc.add(doc);

        // A fresh Document is needed for each card because the list keeps references. Reusing one
        // object would make every entry show the last card's values.
        doc = new Document();
        doc.put("icon",procjectName+"/res/images/designer/models.png");
        // The SQL script and stored-procedure cards reuse the data model icon.
        doc.put("resName","脚本管理");
        doc.put("resId","SqlConfig");
        doc.put("resNum",String.valueOf(sqlDao.getCountByAppId(appId)));
        dc.add(doc);

        doc = new Document();
        doc.put("icon",procjectName+"/res/images/designer/models.png");
        doc.put("resName","存储过程");
        doc.put("resId","procedure");
        // The procedure dao is counted through a generic appId equality filter rather than a
        // getCountByAppId method.
        doc.put("resNum",String.valueOf(procedureConfigEntryDao.getCountByFilters(Filters.eq("appId",appId))));
        dc.add(doc);

        doc = new Document();
        doc.put("icon",procjectName+"/res/images/designer/bean.png");
        doc.put("resName","Java Bean");
        doc.put("resId","JavaBean");
        doc.put("resNum",String.valueOf(beanConfigDao.getCountByAppId(appId)));
        dc.add(doc);

        doc = new Document();
        doc.put("icon",procjectName+"/res/images/designer/rest.png");
        doc.put("resName","API管理");
        doc.put("resId","Rest");
        doc.put("resNum",String.valueOf(actionUrlConfigDao.getCountByAppId(appId)));
        dc.add(doc);

        doc = new Document();
        doc.put("icon",procjectName+"/res/images/designer/view.png");
        doc.put("resName","视图模板");
        doc.put("resId","View");
        doc.put("resNum",String.valueOf(templateDao.getCountByAppId(appId)));
        dc.add(doc);

        doc = new Document();
        doc.put("icon",procjectName+"/res/images/designer/permission.png");
        doc.put("resName","角色权限");
        doc.put("resId","Permission");
        // This card combines two sources: for example, 3 permission configs and 2 org roles give
        // resNum "5".
        doc.put("resNum",String.valueOf(permissionConfigDao.getCountByAppId(appId)+orgRolesDao.getCountByAppId(appId)));
        dc.add(doc);

        doc = new Document();
        doc.put("icon",procjectName+"/res/images/designer/resources.png");
        doc.put("resName","资源文件");
        doc.put("resId","Resources");
        // This card counts resource files through appResourcesDao.
        doc.put("resNum",String.valueOf(appResourcesDao.getCountByAppId(appId)));
        dc.add(doc);

        doc = new Document();
        doc.put("icon",procjectName+"/res/images/designer/mock.png");
        doc.put("resName","模拟数据");
        doc.put("resId","Mock");
        // Mock response configs are counted through mockDao.
        doc.put("resNum",String.valueOf(mockDao.getCountByAppId(appId)));
        dc.add(doc);

        // The order in which cards were added to dc is the order the client receives them in.
        return ViewUtil.getJsonView(JsonUtil.docs2Json(dc));
    }
}

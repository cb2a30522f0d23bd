/*
 * A thin REST front for the recycle bin: each endpoint hands straight to RecycleDocUtil, wraps the
 * outcome in a JSON or success view, and keeps no state. Reading is done over GET (a paged list,
 * or a single document by id), while restoring, deleting and clearing are POST.
 */
package cn.dornetec.monitor;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.util.RecycleDocUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

@BeanConfig(appId = "core", beanId = "RecycleDocRest", beanName = "回收站数据管理服务",
        beanType = "Controller", autowired = true, singleton = true, hotMode = true)
public class RecycleDocRest {


    @RestConfig(configName = "分页获取回收站数据列表",
            method = "GET", url = "/rest/core/recycle/list/page")
    public DocAndView listByPage() throws Exception {
        // This method passes no paging arguments; the page is produced by
        // RecycleDocUtil.listByPage on its own.
        return ViewUtil.getJsonView(RecycleDocUtil.listByPage());
    }

    @RestConfig(configName = "根据Id获取详细数据",
            method = "GET", url = "/rest/core/recycle/getbyid"
    )
    @Params({@Param(id = "id", name = "唯一id", required = true)
    })
    public DocAndView getById(String id) throws Exception {
        // id is declared required through @Params.
        return ViewUtil.getJsonView(RecycleDocUtil.getDocById(id));
    }

    @RestConfig(configName = "恢复数据",
            method = "POST", url = "/rest/core/recycle/restore"
    )
    @Params({@Param(id = "ids", name = "唯一id(多个用逗号分隔)", required = true)
    })
    public DocAndView restore(String ids) throws Exception {
        // ids may hold several ids separated by commas, as the parameter declaration says, and the
        // whole string is passed on at once.
        RecycleDocUtil.recovery(ids);
        return ViewUtil.getSuccessView("数据已成功恢复了一份数据!");
    }

    @RestConfig(configName = "删除数据",
            method = "POST", url = "/rest/core/recycle/delete")
    @Params({@Param(id = "ids", name = "唯一id(多个用逗号分隔)", required = true)
    })
    public DocAndView deleteDatas(String ids) throws Exception {
        // Takes the same comma-separated ids string as restore, but removes the documents instead
        // of bringing them back.
        RecycleDocUtil.deleteDocsByIds(ids);
        return ViewUtil.getSuccessView("数据已成功删除!");
    }

    @RestConfig(configName = "清空回收站数据",
            method = "POST", url = "/rest/core/recycle/clear")
    public DocAndView clear() throws Exception {
        // Takes no ids; the recycle bin is emptied in a single call.
        RecycleDocUtil.clear();
        return ViewUtil.getSuccessView("数据已清空!");
    }

}

/*
 * Declares the data-access contract for stored SAP RFC connector entries: lookups by id, function
 * id or id list, deletes, saves, paged listing and per-category counts. It also declares
 * readRFCInfo, which reads a function's parameter layout from SAP rather than from storage.
 */
package cn.dornetec.connect.sap.dao;

import cn.dornetec.connect.sap.model.ConnectSapRFCEntry;
import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * SAP RFC链接器Dao接口
 *
 */
public interface IConnectSapRFCDao extends IBaseDao<ConnectSapRFCEntry> {

    int getCountByCategoryId(String categoryId)throws  Exception;

    ConnectSapRFCEntry getById(String id)throws  Exception;

    ConnectSapRFCEntry getByFunctionId(String functionId)throws  Exception;

    List<ConnectSapRFCEntry> listByIds(String ids)throws  Exception;

    int delete(ConnectSapRFCEntry obj)throws  Exception;

    int deleteByIds(String ids)throws  Exception;

    int save(ConnectSapRFCEntry obj)throws  Exception;

    IBasePageBean<ConnectSapRFCEntry> listByPage(Bson bson)throws  Exception;

    /**
     * The shown implementation returns a Document holding inputParams, outputParams and
     * tableParams lists, or null when the function cannot be found.
     */
    Document readRFCInfo(ConnectSapRFCEntry obj)throws  Exception;

}

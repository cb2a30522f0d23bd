/*
 * Stores one record per user, service and serial number so that a repeated request carrying the
 * same serial number can be detected. The first check saves the number and later checks for it
 * report a duplicate. Records are removed either per service for the current user or by age. The
 * user comes from AppContext and the server from ServerContext, so calls must run inside a request
 * that has both set.
 */
package cn.dornetec.designer.base.dao.impl;

import cn.dornetec.designer.base.dao.IReSubmitSerialNumDao;
import cn.dornetec.designer.base.model.P_ReSubmitSerialNumEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.context.ServerContext;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.client.model.Filters;

import java.util.Date;
import java.util.List;

import org.bson.conversions.Bson;

@BeanConfig(appId = "core",beanId="ReSubmitSerialNumDao",autowired = true,beanType="Dao",beanName="防重复提交随机号Dao实现类")
public class ReSubmitSerialNumDaoImpl extends MongoBaseDao<P_ReSubmitSerialNumEntry> implements IReSubmitSerialNumDao{

    @Override
    public boolean isExistSerialNum(String serviceId, String serialNum) throws Exception {
        String serverId=ServerContext.getCurrentServerId();
        String userId=AppContext.getUserId();
        Bson filters = Filters.and(
                Filters.eq("userId",userId),
                Filters.eq("serviceId",serviceId),
                Filters.eq("serialNum", serialNum)
                );
        // The lookup matches user, service and serial number only. The stored serverId is not part
        // of the match, so the same number sent through another server still counts as already
        // seen.
        P_ReSubmitSerialNumEntry serialNumEntry=MongoUtil.getBean(getCollection(), filters,P_ReSubmitSerialNumEntry.class);
        // A miss both records the number and returns false. Calling twice with serial "A1" for the
        // same user and service gives false, then true.
        if(serialNumEntry==null){
            serialNumEntry=new P_ReSubmitSerialNumEntry();
            serialNumEntry.setServerId(serverId);
            serialNumEntry.setServiceId(serviceId);
            serialNumEntry.setUserId(userId);
            serialNumEntry.setSerialNum(serialNum);
            MongoUtil.save(getCollection(), serialNumEntry);
            return false;
        }
        return true;
    }
    @Override
    public void deleteSerivalNum(String serviceId) throws Exception {
        String userId=AppContext.getUserId();
        Bson filters = Filters.and(
                Filters.eq("userId",userId),
                Filters.eq("serviceId",serviceId)
                );
        // Every serial number the current user holds for this service is deleted, whatever its
        // value.
        MongoUtil.deleteByFilters(getCollection(), filters);
    }
    @Override
    public void deleteOverTimeSerialNum() throws Exception {
        // Cutoff time derived from now via DateTimeUtil.addDateTime. Entries created before it
        // count as expired.
        Date cancelDate=DateTimeUtil.addDateTime(DateTimeUtil.getNowDate(), 10,-2);
        // Loads the whole collection, not only expired entries. Each entry's createTime is then
        // parsed and compared in memory.
        List<P_ReSubmitSerialNumEntry> objs=MongoUtil.listAllBeans(getCollection(), P_ReSubmitSerialNumEntry.class);
        for(P_ReSubmitSerialNumEntry obj:objs){
            if(DateTimeUtil.string2Date(obj.getCreateTime(), "").getTime()<cancelDate.getTime()){
                // Deletes one entry at a time, matched by the bean itself.
                MongoUtil.deleteByBean(getCollection(), obj);
            }
        }
    }
}

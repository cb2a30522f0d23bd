/*
 * Checks a user's login credentials and looks up platform users for the login service. Lookups by
 * user id and by appkey go through the person Dao taken from orgPersonLogic. The lookup by vxUid
 * instead queries this Dao's own Mongo collection with an equality filter and maps the matching
 * document onto P_OrgPersonsEntry. validation builds on getUserInfo and expects the caller to pass
 * the password already MD5-hashed, comparing it with the stored value.
 */
package cn.dornetec.framework.login.dao.impl;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.login.dao.IValidatePersonDao;
import cn.dornetec.framework.org.dao.IOrgPersonsDao;
import cn.dornetec.framework.org.model.P_OrgPersonsEntry;
import cn.dornetec.framework.org.service.OrgPersonLogic;

import com.mongodb.client.model.Filters;

import org.bson.Document;
import org.bson.conversions.Bson;

/**
 *平台用户Dao mongodb实现
 */

@BeanConfig(appId="core", beanId = "ValidatePersonDao", beanName = "平台用户登录验证Dao实现类",beanType="Dao",autowired = true,singleton = true,hotMode = true)
public class ValidatePersonDaoImpl extends MongoBaseDao<P_OrgPersonsEntry> implements IValidatePersonDao {

    /**
     * Supplies the person Dao that getUserInfo and getUserInfoByAppkey fetch afresh on every call.
     */
    private OrgPersonLogic orgPersonLogic;

    @Override
    public boolean validation(String userId, String md5Pwd)
            throws Exception {
        // A user id with no person record is logged and rejected before any password comparison.
        P_OrgPersonsEntry userObj=this.getUserInfo(userId);
        if(userObj==null){
            LogUtil.info("提示:用户id不存在:"+userId);
            return false;
        }
        String pwd=userObj.getPassword();
        // Plain string equality against the stored hash, so md5Pwd must be non-null, and a null
        // stored password never matches.
        if(md5Pwd.equals(pwd)){
            return true;
        }else{
            LogUtil.info("提示:用户输入了错误的密码:"+userId);
            return false;
        }
    }

    @Override
    public P_OrgPersonsEntry getUserInfo(String userId) throws Exception {
        IOrgPersonsDao orgPersonsDao = orgPersonLogic.getPersonDao();
        return orgPersonsDao.getByUserId(userId);
    }

    @Override
    public P_OrgPersonsEntry getUserInfoByAppkey(String appKey) throws Exception {
        IOrgPersonsDao orgPersonsDao = orgPersonLogic.getPersonDao();
        return orgPersonsDao.getByAppKey(appKey);
    }

    @Override
    public P_OrgPersonsEntry getUserInfoByVxUid(String vxUid) throws Exception {
        Bson filter = Filters.eq("vxUid", vxUid);
        Document doc = MongoUtil.getDoc(getCollection(), filter);
        return DocumentUtil.doc2Bean(doc,P_OrgPersonsEntry.class);
    }
}

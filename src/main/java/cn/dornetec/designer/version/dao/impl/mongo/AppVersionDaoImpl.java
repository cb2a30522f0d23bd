package cn.dornetec.designer.version.dao.impl.mongo;

import cn.dornetec.designer.version.dao.IAppVersionDao;
import cn.dornetec.designer.version.model.P_AppVersionEntry;
import cn.dornetec.framework.attachment.service.AttachmentUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import org.bson.Document;

/**
 * 应用版本管理Dao实现类
 * @beanId AppVersionDao
 * @beanName  应用版本管理Dao实现类
 * @beanType Dao
 * @autowired false
 */
@BeanConfig(appId = "core", beanId = "AppVersionDao", beanName = "应用版本管理Dao实现类", beanType = "Dao", autowired = false)
public class AppVersionDaoImpl extends MongoBaseDao<P_AppVersionEntry> implements IAppVersionDao{
	/**
	 * 根据ID获取一篇应用版本管理信息
	 * @param id 主键id
	 * @return 一篇应用版本管理
	 * @throws Exception 异常
	 */
	public P_AppVersionEntry getById(String id) throws Exception{
		return MongoUtil.getBeanById(this.getCollection(), id,P_AppVersionEntry.class);
	}

	/**
	 * 保存一篇应用版本管理
	 * @param obj 应用版本管理
	 * @return Document对象
	 * @throws Exception 异常
	 */
	public  Document save(P_AppVersionEntry obj)throws Exception{
		return MongoUtil.save(getCollection(),obj);
	}

	/**
	 * 根据主键删除一篇应用版本管理
	 * @param _id 主键
	 * @return 删除的应用版本管理数量
	 * @throws Exception 异常
	 */
	public int deleteById(String _id)throws Exception{
		P_AppVersionEntry obj = getById(_id);
		return delete(obj);
	}

	/**
	 * 根据主键删除多篇应用版本管理
	 * @param _ids 多个主键
	 * @return 删除的应用版本管理数量
	 * @throws Exception 异常
	 */
	public int deleteByIds(String _ids)throws Exception{
		int i=0;
		String[] idArray = _ids.split(",");
		for(String id:idArray){
             deleteById(id);
             i++;
        }
		return i;
	}

	/**
	 * 根据bean删除一篇应用版本管理
	 * @param obj 应用版本管理
	 * @return 删除的应用版本管理数量
	 * @throws Exception 异常
	 */
	public int delete(P_AppVersionEntry obj)throws Exception{
		AttachmentUtil.deleteAttachmentByParentDocId(obj.getId());
		return MongoUtil.deleteByBean(this.getCollection(), obj);
	}
	
    /**
     * 分页获取应用版本管理数据
     * @return 应用版本管理数据
     * @throws Exception 异常
     */
    public IBasePageBean<P_AppVersionEntry> listByPage()throws Exception{
    	return MongoPageUtil.listByPage(this);
    }
}

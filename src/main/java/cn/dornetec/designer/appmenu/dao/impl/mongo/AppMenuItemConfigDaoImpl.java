/*
 * Stores menu items in a MongoDB collection, each tied to a category by categoryId and to its
 * parent by parentNodeId. The single-level queries filter on categoryId plus either parentNodeId
 * or nodeId. listAllSubMenusByNodeId builds a nested tree by recursing through
 * listSubMenusByNodeId and isLeafNode, setting each node's leaf flag and children. deleteAll
 * clears every item matching a categoryId and is called by the category DAO before it removes a
 * category.
 */
package cn.dornetec.designer.appmenu.dao.impl.mongo;

import cn.dornetec.designer.appmenu.dao.IAppMenuItemConfigDao;
import cn.dornetec.designer.appmenu.model.P_AppMenuItemConfigEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * Declared with autowired = false, while the category DAOs obtain their item DAO from AppMenuUtil.
 */
@BeanConfig(appId = "core",beanId ="AppMenuItemConfigDao",beanName = "应用菜单管理", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class AppMenuItemConfigDaoImpl extends MongoBaseDao<P_AppMenuItemConfigEntry> implements IAppMenuItemConfigDao {

	@Override
	public List<P_AppMenuItemConfigEntry> listByIds(String ids) throws Exception {
		return MongoUtil.listBeansByIds(getCollection(), ids, P_AppMenuItemConfigEntry.class);
	}

	@Override
	public P_AppMenuItemConfigEntry getById(String id) throws Exception {
		return MongoUtil.getBeanById(getCollection(), id, P_AppMenuItemConfigEntry.class);
	}
	
    @Override
    public Document save(P_AppMenuItemConfigEntry obj) throws Exception {
        return MongoUtil.save(getCollection(), obj);
    }
	
    @Override
	public List<P_AppMenuItemConfigEntry> listSubMenusByNodeId(String categoryId, String nodeId)
			throws Exception {
        Bson filters = Filters.and(
        		Filters.eq("categoryId", categoryId),
    			Filters.eq("parentNodeId", nodeId)
        );
		// Children come back ordered on sortNum with direction 1, ascending in MongoDB terms.
		return MongoUtil.listBeans(getCollection(), filters, "sortNum", 1, P_AppMenuItemConfigEntry.class);
	}

	//没有子菜单时返回true
	@Override
	public boolean isLeafNode(String categoryId, String nodeId) throws Exception {
		Bson filters = Filters.and(
			Filters.eq("categoryId", categoryId),
			Filters.eq("parentNodeId", nodeId)
			);
		// Fetching any one child is enough, because a single match means nodeId has children and
		// is not a leaf.
		P_AppMenuItemConfigEntry obj = MongoUtil.getBean(getCollection(),filters, P_AppMenuItemConfigEntry.class);
		if(obj==null) {
			return true;
		}
		return false;
	}
	
	@Override
	public P_AppMenuItemConfigEntry getByNodeId(String categoryId, String nodeId) throws Exception {
		Bson filters = Filters.and(
			Filters.eq("categoryId", categoryId),
			Filters.eq("nodeId", nodeId)
			);
		return MongoUtil.getBean(getCollection(), filters, P_AppMenuItemConfigEntry.class);
	}

	@Override
	public int deleteByNodeId(String categoryId, String nodeId) throws Exception {
		Bson filters = Filters.and(
			Filters.eq("categoryId", categoryId),
			Filters.eq("nodeId", nodeId)
			);
		// Both categoryId and nodeId must match, so items with the same nodeId in other categories
		// are untouched.
		return MongoUtil.deleteByFilters(getCollection(),filters);
	}

	@Override
	public int deleteByIds(String ids) throws Exception {
		return MongoUtil.deleteByIds(getCollection(), ids);
	}

	@Override
	public void deleteAll(String categoryId) throws Exception {
		Bson filters = Filters.eq("categoryId", categoryId);
		MongoUtil.deleteByFilters(getCollection(),filters);
	}

	@Override
	public int delete(P_AppMenuItemConfigEntry obj) throws Exception {
		return MongoUtil.deleteByBean(getCollection(), obj);
	}

	@Override
	public List<P_AppMenuItemConfigEntry> listAllSubMenusByNodeId(String categoryId, String nodeId)
			throws Exception {
		List<P_AppMenuItemConfigEntry> docColl = new ArrayList<>();
		// Example: under root R, suppose children A and B exist and only A has a child C. The
		// result is [A(leaf=false, children=[C(leaf=true)]), B(leaf=true)]. R itself is not
		// included, and leaves never get setChildren called. Every child costs one extra query for
		// its leaf check. The parentNodeId links must form a tree, because a cycle would recurse
		// until the stack overflows.
		List<P_AppMenuItemConfigEntry> objs = this.listSubMenusByNodeId(categoryId, nodeId);
		for(P_AppMenuItemConfigEntry obj : objs) {
			String subNodeId = obj.getNodeId();
			boolean isLeaf = this.isLeafNode(categoryId, subNodeId);
			obj.setLeafFlag(isLeaf);
			if(!isLeaf) {
				obj.setChildren(this.listAllSubMenusByNodeId(categoryId, subNodeId));
			}
			docColl.add(obj);
		}
		return docColl;
	}
	
	@Override
	public List<P_AppMenuItemConfigEntry> listAllSubMenusByCategoryId(String categoryId) throws Exception {
		Bson filters = Filters.eq("categoryId", categoryId);
		// Returns a flat list of the category's items with no tree building, so leafFlag and
		// children are not set here.
		return MongoUtil.listBeans(getCollection(), filters, P_AppMenuItemConfigEntry.class);
	}

}

/*
 * Stores menu items in a relational table. It uses SQL with ? placeholders for the queries on
 * category plus node, and RdbUtil key-column helpers for lookups and deletes by id or categoryId.
 * Items form a tree within each category through nodeId and parentNodeId. listAllSubMenusByNodeId
 * walks that tree recursively, marking leaves and attaching children. deleteAll removes rows by
 * categoryId and is called by the category DAO before a category row is deleted.
 */
package cn.dornetec.designer.appmenu.dao.impl.rdb;

import cn.dornetec.designer.appmenu.dao.IAppMenuItemConfigDao;
import cn.dornetec.designer.appmenu.model.P_AppMenuItemConfigEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.RdbBaseDao;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

@BeanConfig(appId = "core",beanId ="Rdb.AppMenuItemConfigDao",beanName = "应用菜单管理", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class AppMenuItemConfigDaoImpl extends RdbBaseDao<P_AppMenuItemConfigEntry> implements IAppMenuItemConfigDao {

	@Override
	public List<P_AppMenuItemConfigEntry> listByIds(String ids) throws Exception {
		return RdbUtil.listBeansByKeyIds(getTableName(),ids, "id", P_AppMenuItemConfigEntry.class);
	}

	@Override
	public P_AppMenuItemConfigEntry getById(String id) throws Exception {
		return RdbUtil.getBeanByKeyId(getTableName(),id, "id", P_AppMenuItemConfigEntry.class);
	}
	
    @Override
    public Document save(P_AppMenuItemConfigEntry obj) throws Exception {
		// A blank id marks a new item, so a document id is generated and set on obj before the row
		// is written.
		if(StringUtils.isBlank(obj.getId())) {
			obj.setId(DocumentUtil.getNewDocumentId());
		}
		RdbUtil.saveBean(getTableName(), obj);
        return DocumentUtil.bean2Doc(obj);
    }
	
    @Override
	public List<P_AppMenuItemConfigEntry> listSubMenusByNodeId(String categoryId, String nodeId)
			throws Exception {
		// No ORDER BY is given, so children come back in whatever order the database returns,
		// unlike the Mongo variant's sortNum ordering.
		String sql ="select * from "+getTableName()+" where categoryId=? and parentNodeId=?";
		return RdbUtil.listBeans(P_AppMenuItemConfigEntry.class, sql, categoryId,nodeId);
	}

	//没有子菜单时返回true
	@Override
	public boolean isLeafNode(String categoryId, String nodeId) throws Exception {
		String sql ="select * from "+getTableName()+" where categoryId=? and parentNodeId=?";
		// Any single child row means nodeId has children. Only when no row matches is the node
		// reported as a leaf.
		P_AppMenuItemConfigEntry obj = RdbUtil.getBean(P_AppMenuItemConfigEntry.class,sql, categoryId,nodeId);
		if(obj==null) {
			return true;
		}
		return false;
	}
	
	@Override
	public P_AppMenuItemConfigEntry getByNodeId(String categoryId, String nodeId) throws Exception {
		String sql ="select * from "+getTableName()+" where categoryId=? and nodeId=?";
		return RdbUtil.getBean(P_AppMenuItemConfigEntry.class,sql, categoryId,nodeId);
	}

	@Override
	public int deleteByNodeId(String categoryId, String nodeId) throws Exception {
		String sql ="delete from "+getTableName()+" where categoryId=? and nodeId=?";
		// Returns the row count reported by the update. Both categoryId and nodeId must match, so
		// the same nodeId in another category is kept.
		return RdbUtil.executeUpdateSql(sql, categoryId,nodeId);
	}

	@Override
	public int deleteByIds(String ids) throws Exception {
		// ids is handed to the key helper as one string, the same way listByIds passes it.
		return RdbUtil.deleteByKeyId(getTableName(),ids, "id");
	}

	@Override
	public void deleteAll(String categoryId) throws Exception {
		RdbUtil.deleteByKeyId(getTableName(),categoryId, "categoryId");
	}

	@Override
	public int delete(P_AppMenuItemConfigEntry obj) throws Exception {
		// Deletes by id alone, so obj needs its id set, and its other fields are ignored.
		return RdbUtil.deleteByKeyId(getTableName(), obj.getId(), "id");
	}

	@Override
	public List<P_AppMenuItemConfigEntry> listAllSubMenusByNodeId(String categoryId, String nodeId)
			throws Exception {
		List<P_AppMenuItemConfigEntry> docColl = new ArrayList<>();
		// Example: under root R, suppose children A and B exist and only A has a child C. The
		// result is [A(leaf=false, children=[C(leaf=true)]), B(leaf=true)], and R itself is not
		// included. Each child costs one extra query for its leaf check, and a cycle in
		// parentNodeId would recurse without end.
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
		// Returns a flat list of the category's rows with no tree building, so leafFlag and
		// children stay unset.
		return RdbUtil.listBeansByKeyIds(getTableName(),categoryId, "categoryId",P_AppMenuItemConfigEntry.class);
	}
	

}

/*
 * Person operations: building the cached login context, registering accounts and editing them.
 * getPersonContext reads through the cache. On a miss it builds a context from the person record,
 * roles, permissions, rate limits, super-app ids and an optional init hook, then stores it.
 * regNewPerson and editPerson save the person and keep the person-to-department mapping in step
 * through OrgPersonMapDeptLogic. Passwords pass through CommonUtil.md5 before saving.
 */
package cn.dornetec.framework.org.service;

import cn.dornetec.framework.config.dao.IApplicationConfigDao;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.org.base.IUserContextInitEvent;
import cn.dornetec.framework.org.dao.IOrgPersonsDao;
import cn.dornetec.framework.org.dao.OrgDaoBeanFactory;
import cn.dornetec.framework.org.model.P_OrgPersonContext;
import cn.dornetec.framework.org.model.P_OrgPersonsEntry;
import cn.dornetec.framework.permission.service.PermissionLogic;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

/**
 * 用户管理逻辑类
 */
@BeanConfig(appId="core", beanId="OrgPersonLogic", beanName="用户管理业务逻辑", beanType="Service", autowired=false, singleton=true, hotMode=false)
public class OrgPersonLogic {
	private IOrgPersonsDao personDao=(IOrgPersonsDao) OrgDaoBeanFactory.getBean("OrgPersonsDao");
	private OrgPersonMapDeptLogic orgPersonMapDeptLogic=(OrgPersonMapDeptLogic) BeanFactory.getBean("OrgPersonMapDeptLogic");
	private OrgRolesLogic orgRolesLogic=(OrgRolesLogic) BeanFactory.getBean("OrgRolesLogic");
	private IApplicationConfigDao appDao=(IApplicationConfigDao) BeanFactory.getBean("ApplicationConfigDao");
	
	/**
	 * 获取当前用户的登录上下文缓存
	 * @param userId
	 * @param tokenProps
	 * @return
	 * @throws Exception
	 */
	public P_OrgPersonContext getPersonContext(String userId,String tokenProps)  throws Exception
	{
		// A cached context is returned as it is, so tokenProps passed here are ignored on a hit.
		// Changes to person, role or permission data show only after OrgPersonCacheUtil evicts the
		// entry.
		P_OrgPersonContext personContext = OrgPersonCacheUtil.getPersonContextCache(userId);
		if(personContext==null)
		{
			//用户登录缓存，如果缓存中不存在，则从数据库中加载用户信息，并将用户各类信息初始化设置给personContext
			personContext=new P_OrgPersonContext();
			personContext.setUserId(userId);
			personContext.setTokenProps(tokenProps);
			P_OrgPersonsEntry personsEntry = personDao.getByUserId(userId);
			// With no person record, a context is still built and cached, holding only userId,
			// tokenProps, super-app ids and any fields the init hook adds.
			if(personsEntry != null)
			{
				personContext.setDepartmentCode(personsEntry.getDepartmentCode());
				personContext.setDepartmentName(personsEntry.getDepartmentName());
				personContext.setUserName(personsEntry.getUserName());
				personContext.setMail(personsEntry.getMail());
				personContext.setMobilePhone(personsEntry.getMobilePhone());
				personContext.setState(personsEntry.getState());
				personContext.setJobDesc(personsEntry.getJobDesc());
				personContext.setLanguage(personsEntry.getLanguage());
				personContext.setPwdChangeTime(personsEntry.getPwdChangeTime());
				personContext.setCurrentRoleCode(personsEntry.getCurrentRoleCode());
				personContext.setModules(personsEntry.getModules());
				personContext.setUserType(personsEntry.getUserType());
				personContext.setIp(personsEntry.getIp());
				personContext.setAclServiceNames(personsEntry.getAclServiceNames());
				personContext.setSecretkey(personsEntry.getSecretkey());
				personContext.setAppKey(personsEntry.getAppKey());
				personContext.setTokenExpiresTime(personsEntry.getTokenExpiresTime());
				personContext.setRequestAllowIP(personsEntry.getRequestAllowIP());
				personContext.setPassword(personsEntry.getPassword());
				personContext.setEditTime(DateTimeUtil.getNow());
				List<String> roles = orgRolesLogic.getRolesCodeByUserId(userId);
				personContext.setRolesCode(roles);
				//获取此用户拥有的权限id列表
				String userRolesCodes= StringUtils.join(roles,",");
				if(StringUtils.isNotBlank(personContext.getCurrentRoleCode()))
				{
					userRolesCodes=personContext.getCurrentRoleCode();
				}
				List<String> permissionIds = PermissionLogic.getPermissionsIdByUserId(userId, userRolesCodes);
				personContext.setPermissionId(permissionIds);
				// A stored QPS of zero means no personal value, so the minimum over the user's
				// roles is used instead; the same rule applies to maxreq below.
				if(personsEntry.getQps()==0)
				{
					personContext.setQps(RoleUtil.getMinRoleQPS(roles));
				}
				else
				{
					personContext.setQps(personsEntry.getQps());
				}
				if(personsEntry.getMaxreq()==0)
				{
					personContext.setMaxreq(RoleUtil.getMinRoleReq(roles));
				}
				else
				{
					personContext.setMaxreq(personsEntry.getMaxreq());
				}
			}
			
			//获得当前用户作为超级用户的服务ID列表
			List<String> superAppList=appDao.getAppIdsBySuperUserId(userId);
			personContext.setSuperAppIds(superAppList);
			//对登录会话对象进行扩展属性的设置
			if(BeanFactory.isExistsBean("UserContextInitEvent"))
			{
				// Existence is checked by bean id "UserContextInitEvent", but the lookup goes by
				// interface type. The hook runs after all fields above are set, so it can read and
				// change any of them before caching.
				IUserContextInitEvent userContextInitEvent=(IUserContextInitEvent) BeanFactory.getBean(IUserContextInitEvent.class);
				userContextInitEvent.initUserContext(personContext,tokenProps);
			}
			//放入缓存管理
			OrgPersonCacheUtil.setPersonContextCache(personContext);
		}
		return personContext;
	}

	/**
	 * 注册新用户，登录名不允许重复
	 * @param personObj
	 * @return
	 * @throws Exception
	 */
	public P_OrgPersonsEntry regNewPerson(P_OrgPersonsEntry personObj) throws Exception
	{
		//检查是否存在相同的用户名称，如果不存在，则注册
		P_OrgPersonsEntry oldObj=personDao.getByUserId(personObj.getUserId());
		// An existing userId leaves storage untouched; the argument comes back unchanged and no
		// error is raised.
		if(oldObj==null)
		{
			  // The password on personObj is replaced by its digest before saving, so the returned
			  // object carries the digest, not the input.
			  personObj.setPassword(CommonUtil.md5(personObj.getPassword()));
			  Document userDoc=personDao.save(personObj);
			  //注册用户对照关系
			  orgPersonMapDeptLogic.regMap(personObj.getUserId(),personObj.getUserName(),personObj.getDepartmentCode(),"1","1");
			  // The id assigned by save is copied back onto the returned object.
			  personObj.setId(DocumentUtil.getDocumentId(userDoc));
		}
		return personObj;
	}
	
   /**
	 * 修改用户信息
	 * @param personObj
	 * @return
	 * @throws Exception
	 */
	public P_OrgPersonsEntry editPerson(P_OrgPersonsEntry personObj) throws Exception
	{
		//只修改已存在的用户
		P_OrgPersonsEntry oldObj=personDao.getByUserId(personObj.getUserId());
		// An unknown userId saves nothing and returns the argument unchanged.
		if(oldObj!=null)
		{
			//密码为-号时保留原密码，否则对新密码进行加密
			String password=personObj.getPassword();
			// A password of "-" keeps the stored digest from oldObj, and any other value is
			// hashed. A null password throws here.
			if(!password.equals("-"))
			{
				personObj.setPassword(CommonUtil.md5(password));
			}
			else
			{
				personObj.setPassword(oldObj.getPassword());
			}
			Document userDoc=personDao.save(personObj);
			//更新用户对照关系
			orgPersonMapDeptLogic.updateMap(personObj.getUserId(),personObj.getUserName(),personObj.getDepartmentCode());
			personObj.setId(DocumentUtil.getDocumentId(userDoc));
		}
		  
		
		return personObj;
	}

	/**
	 * @return the personDao
	 */
	public IOrgPersonsDao getPersonDao()
	{
		return personDao;
	}

	/**
	 * @param personDao the personDao to set
	 */
	public void setPersonDao(IOrgPersonsDao personDao)
	{
		this.personDao = personDao;
	}
	
	
}

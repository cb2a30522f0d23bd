/*
 * Static role helpers that fetch OrgRolesLogic from BeanFactory on each lookup and read role
 * limits.
 */
package cn.dornetec.framework.org.service;

import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.org.model.P_OrgRolesEntry;

import java.util.List;

public class RoleUtil {
	public static P_OrgRolesEntry getByRoleCode(String roleCode) throws Exception {
		OrgRolesLogic orgRolesLogic = (OrgRolesLogic) BeanFactory.getBean("OrgRolesLogic");
		return orgRolesLogic.getRoleDao().getByRoleCode(roleCode);
	}
	/**
	 * Returns the smallest nonzero qps among roles that exist; zero means no limit was found.
	 * Missing roles and zero values are skipped, so qps 0, 50, 20 give 20.
	 */
	public static int getMinRoleQPS(List<String> roleCodes)throws Exception{
		int minqps = 0;
		if(roleCodes==null || roleCodes.size()==0)return minqps;
		for (String roleCode : roleCodes) {
			P_OrgRolesEntry roleEntry = getByRoleCode(roleCode);
			if(roleEntry!=null){
				int qps = roleEntry.getQps();
				if(qps !=0){
					if(minqps==0){
						minqps = qps;
						continue;
					}
					if(qps < minqps){
						minqps = qps;
					}
				}
			}
		}
		return minqps;
	}
	/**
	 * Uses the same rule on getMaxreq: values 100, 0, 30 give 30, and 0 comes back when no role
	 * has a nonzero value.
	 */
	public static int getMinRoleReq(List<String> roleCodes)throws Exception{
		int maxreq = 0;
		if(roleCodes==null || roleCodes.size()==0)return maxreq;
		for (String roleCode : roleCodes) {
			P_OrgRolesEntry roleEntry = getByRoleCode(roleCode);
			if(roleEntry!=null){
				int reqNum = roleEntry.getMaxreq();
				if(reqNum !=0){
					if(maxreq==0){
						maxreq = reqNum;
						continue;
					}
					if(reqNum < maxreq){
						maxreq = reqNum;
					}
				}
			}
		}
		return maxreq;
	}
}

/*
 * Generates the source of a data access interface and of its implementation class from platform
 * templates, returning the code and, if asked, writing it under the project's source path. Both
 * methods fetch a template by an id built from the caller's template id and return an empty string
 * when none is found. They then cut class and package names from dotted class paths and replace
 * brace tokens with those names, the model name, the current user id and the current time. Only
 * the implementation template id depends on the model's database type.
 */
package cn.dornetec.framework.dm.service;

import cn.dornetec.framework.core.classmonitor.ClassFileMonitor;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.dm.model.P_ModelConfigEntry;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

public class GenerateDaoBeanCode {
	public static String createDaoBeanInterface(String appId, String modelId,String fullClassPath,String modelBeanClassPath,
			String templateId,boolean createFile) throws Exception{
		// A blank template id falls back to Temp_DaoInterface_MVC; otherwise the id is prefixed,
		// e.g. X gives Temp_DaoInterface_X.
		if (StringUtils.isBlank(templateId)) {
			templateId = "Temp_DaoInterface_MVC";
		}else{
			templateId = "Temp_DaoInterface_"+ templateId;
		}
		String templateCode = ConfigUtil.getPlatformTemplateCode(templateId);
		if (StringUtils.isBlank(templateCode)) {
			return "";
		}
		// The model is loaded only after a template was found, so a missing template returns
		// before any model lookup.
		P_ModelConfigEntry modelConfig = ModelDaoFactory.getModelConfig(modelId);
		// fullClassPath must contain a dot: a.b.UserDao gives class UserDao in package a.b.
		int epos = fullClassPath.lastIndexOf(".");
		String className = fullClassPath.substring(epos + 1, fullClassPath.length());
		String packagePath = fullClassPath.substring(0, epos);
		epos = modelBeanClassPath.lastIndexOf(".");
		String modelBeanClassName = modelBeanClassPath.substring(epos + 1, modelBeanClassPath.length());
		String beanRemark = modelConfig.getModelName();
		String author = AppContext.getUserId();
		String ceatedTime = DateTimeUtil.getNow();
		templateCode = templateCode.replace("{PackagePath}", packagePath);
		templateCode = templateCode.replace("{ModelBeanClassPath}", modelBeanClassPath);
		templateCode = templateCode.replace("{ModelBeanClassName}", modelBeanClassName);
		templateCode = templateCode.replace("{BeanRemark}", beanRemark);
		templateCode = templateCode.replace("{Author}", author);
		templateCode = templateCode.replace("{CeatedTime}", ceatedTime);
		templateCode = templateCode.replace("{AppId}", appId);
		templateCode = templateCode.replace("{ModelId}", modelId);
		templateCode = templateCode.replace("{ClassName}", className);
		// Written as UTF-8 to the project source path plus the class path with dots turned into
		// slashes; the code is returned whether or not the file is written.
		if (createFile) {
			String projectSrcPath = ClassFileMonitor.getProjectSrcPath();
			projectSrcPath += "/"+fullClassPath.replace(".", "/")+".java";
			File javaFile = FileUtils.getFile(projectSrcPath);
			FileUtils.writeStringToFile(javaFile, templateCode, "utf-8");
			LogUtil.info("生成代码:"+projectSrcPath);
		}
		return templateCode;
	}
	public static String createDaoBeanImplClass(String appId, String modelId,String interfaceClassPath,String fullClassPath,String modelBeanClassPath,
			String templateId,boolean createFile) throws Exception{
		// Unlike the interface, the template id here always includes the database type, taken from
		// the entry model for type R models. The caller's id is appended as given, even when
		// blank.
		P_ModelConfigEntry modelConfig = ModelDaoFactory.getModelConfig(modelId);
		String dbType = modelConfig.getDbType();		
		if (modelConfig.getModelType().equals("R")) {//R类型的模型使用其关联实体模型所在的数据库类型
			P_ModelConfigEntry entryModelConfig = ModelDaoFactory.getModelConfig( modelConfig.getEntryModelId());
			dbType = entryModelConfig.getDbType();
		}
		templateId = "Temp_DaoImpl_"+ dbType +"_"+ templateId;
		String templateCode = ConfigUtil.getPlatformTemplateCode(templateId);
		if (StringUtils.isBlank(templateCode)) {
			return "";
		}
		int epos = fullClassPath.lastIndexOf(".");
		String className = fullClassPath.substring(epos + 1, fullClassPath.length());
		String packagePath = fullClassPath.substring(0, epos);
		epos = modelBeanClassPath.lastIndexOf(".");
		String modelBeanClassName = modelBeanClassPath.substring(epos + 1, modelBeanClassPath.length());
		epos = interfaceClassPath.lastIndexOf(".");
		String interfaceName = interfaceClassPath.substring(epos + 1, interfaceClassPath.length());
		// The bean id is the interface name without a leading I: IUserDao gives UserDao, and
		// UserDao stays UserDao.
		String beanId = "";
		if (interfaceName.startsWith("I")) {
			beanId = interfaceName.substring(1, interfaceName.length()) ;
		}else{
			beanId = interfaceName;
		}
		String beanRemark = modelConfig.getModelName();
		String author = AppContext.getUserId();
		String ceatedTime = DateTimeUtil.getNow();
		// Uses the same token replacement as the interface, plus InterfaceClassPath, InterfaceName
		// and BeanId; each replace swaps every occurrence.
		templateCode = templateCode.replace("{PackagePath}", packagePath);
		templateCode = templateCode.replace("{ModelBeanClassPath}", modelBeanClassPath);
		templateCode = templateCode.replace("{InterfaceClassPath}", interfaceClassPath);
		templateCode = templateCode.replace("{ModelBeanClassName}", modelBeanClassName);
		templateCode = templateCode.replace("{BeanRemark}", beanRemark);
		templateCode = templateCode.replace("{Author}", author);
		templateCode = templateCode.replace("{CeatedTime}", ceatedTime);
		templateCode = templateCode.replace("{InterfaceName}", interfaceName);
		templateCode = templateCode.replace("{AppId}", appId);
		templateCode = templateCode.replace("{ModelId}", modelId);
		templateCode = templateCode.replace("{BeanId}", beanId);
		
		templateCode = templateCode.replace("{BeanName}", beanRemark);
		templateCode = templateCode.replace("{ClassName}", className);
		// Uses the same target-file rule as the interface: a.b.impl.UserDaoImpl goes to
		// a/b/impl/UserDaoImpl.java under the project source path.
		if (createFile) {
			String projectSrcPath = ClassFileMonitor.getProjectSrcPath();
			projectSrcPath += "/"+fullClassPath.replace(".", "/")+".java";
			File javaFile = FileUtils.getFile(projectSrcPath);
			FileUtils.writeStringToFile(javaFile, templateCode, "utf-8");
			LogUtil.info("生成代码:"+projectSrcPath);
		}
		return templateCode;
	} 

}

/*
 * Generates the source of a controller class from a platform template and, if asked, writes it
 * into the project's source tree. The template id is built from the model's database type and the
 * caller's template id. Each brace token in the template is then replaced with names cut from the
 * given class paths, model data, the current user id and the current time.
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

public class GenerateControllerBeanCode {
	public static String createControllerClass(String appId, String modelId,String interfaceClassPath,String implClassPath,
			String fullClassPath,String modelBeanClassPath,String templateId,boolean createFile) throws Exception{
		P_ModelConfigEntry modelConfig = ModelDaoFactory.getModelConfig(modelId);
		String dbType = modelConfig.getDbType();
		// For models of type R, the database type of the model named by the entry model id is
		// used, so the template id becomes Temp_Controller_ plus that type, an underscore, and
		// templateId.
		if (modelConfig.getModelType().equals("R")) {//R类型的模型使用其关联实体模型所在的数据库类型
			P_ModelConfigEntry entryModelConfig = ModelDaoFactory.getModelConfig( modelConfig.getEntryModelId());
			dbType = entryModelConfig.getDbType();
		}
		templateId = "Temp_Controller_"+ dbType +"_"+ templateId;
		String templateCode = ConfigUtil.getPlatformTemplateCode(templateId);
		// If no template is found, there is no code to generate: an empty string is returned and
		// no file is written.
		if (StringUtils.isBlank(templateCode)) {
			return "";
		}
		// Each path is split at its last dot: com.x.web.UserController gives class name
		// UserController and package com.x.web. fullClassPath must contain a dot, or substring(0,
		// -1) throws.
		int epos = fullClassPath.lastIndexOf(".");
		String className = fullClassPath.substring(epos + 1, fullClassPath.length());
		String packagePath = fullClassPath.substring(0, epos);
		String beanId = className;
		epos = modelBeanClassPath.lastIndexOf(".");
		String modelBeanClassName = modelBeanClassPath.substring(epos + 1, modelBeanClassPath.length());
		epos = interfaceClassPath.lastIndexOf(".");
		String interfaceName = interfaceClassPath.substring(epos + 1, interfaceClassPath.length());
		epos = implClassPath.lastIndexOf(".");
		String implClassName = implClassPath.substring(epos + 1, implClassPath.length());
		String beanRemark = modelConfig.getModelName();
		String author = AppContext.getUserId();
		String ceatedTime = DateTimeUtil.getNow();
		// Takes the lower-cased last dot segment of the model id, e.g. App.Order gives order; an
		// id without a dot is only lower-cased.
		String lmodelId = modelId.toLowerCase();
		int spos = lmodelId.lastIndexOf(".");
		if (spos != -1) {
			lmodelId = lmodelId.substring(spos + 1, lmodelId.length());
		}
		// String.replace swaps every literal occurrence of a token. The model name fills both
		// BeanRemark and BeanName, and the controller's bean id is its class name.
		templateCode = templateCode.replace("{PackagePath}", packagePath);
		templateCode = templateCode.replace("{ModelBeanClassPath}", modelBeanClassPath);
		templateCode = templateCode.replace("{InterfaceClassPath}", interfaceClassPath);
		templateCode = templateCode.replace("{InterfaceImplClassPath}", implClassPath);
		templateCode = templateCode.replace("{ModelBeanClassName}", modelBeanClassName);
		templateCode = templateCode.replace("{BeanRemark}", beanRemark);
		templateCode = templateCode.replace("{Author}", author);
		templateCode = templateCode.replace("{CeatedTime}", ceatedTime);
		templateCode = templateCode.replace("{InterfaceName}", interfaceName);
		templateCode = templateCode.replace("{DaoImplClassName}", implClassName);
		templateCode = templateCode.replace("{AppId}", appId);
		templateCode = templateCode.replace("{LAppId}", appId.toLowerCase());
		templateCode = templateCode.replace("{BeanId}", beanId);
		templateCode = templateCode.replace("{ModelId}", modelId);
		templateCode = templateCode.replace("{LModelId}", lmodelId);
		templateCode = templateCode.replace("{BeanName}", beanRemark);
		templateCode = templateCode.replace("{ClassName}", className);
		// The target file is the project source path plus the class path with dots turned into
		// slashes, e.g. com/x/web/UserController.java. It is written as UTF-8 over any existing
		// file, and the code is returned either way.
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

/*
 * Describes how one bean is to be set up, as a plain mutable bean whose getters and setters read
 * and write private fields directly without checks. The class is annotated with database name
 * SYSDB and table name P_BeanConfig and extends BaseEntry. Most boolean options have explicit
 * defaults. Two fields carry @NoStore, lastLoadModified and initInstanceError, and
 * initInstanceError sits beside instanceError, which is not so marked, so a maintainer must pick
 * the right one when recording load state.
 */
package cn.dornetec.framework.config.model;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.NoStore;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

/**
 * @description: bean的配置信息
 */
@DBName(name="SYSDB")
@Table(name="P_BeanConfig")
public class P_BeanConfigEntry extends BaseEntry {
    /**
     * The identifying fields beanName, beanId, beanType and classPath have no initializer and stay
     * null until set.
     */
    private String beanName;
    private String beanId;
    private String beanType;
    private String classPath;
    /**
     * Defaults on a new entry are singleton false, useClassLoader true and lazyInit false;
     * useClassLoader is the only one of these three that starts true.
     */
    private boolean singleton=false;
    private boolean useClassLoader =true;
    private boolean lazyInit=false;
    private String remark;
    private boolean autowired;//是否自动注入
    private boolean refreshScope=false;//是否支持刷新
    @NoStore
    private String lastLoadModified;//最后加载更新时间
    private boolean instanceError=false;//加载实例后初始化是否成功的标记
    @NoStore
    private boolean initInstanceError=false;//是否初始化成功实例，不存储
    /**
     * syncAnnotation starts true while syncCodeRepository starts false, so a new entry opts in to
     * the first and out of the second.
     */
    private boolean syncAnnotation=true;//是否同步注解方式配置的属性到系统中
    private boolean syncCodeRepository=false;//是否同步代码仓库
    private String beanInfo;
    /**
     * basePath, tags and classBodyMd5Code start as empty strings rather than null, so their
     * getters return non-null values on a new entry; beanInfo, interfaces, categoryId and modelId
     * have no initializer and start null.
     */
    private String basePath="";//当前的servicePath
    private String tags="";
    /**
     * interfaces is a single String; this class does not interpret its inner format.
     */
    private String interfaces;
    private String categoryId;//代表分类
    private String modelId;
    private String classBodyMd5Code="";//代码变更的时候会变

    public String getClassBodyMd5Code() {
        return classBodyMd5Code;
    }

    public void setClassBodyMd5Code(String classBodyMd5Code) {
        this.classBodyMd5Code = classBodyMd5Code;
    }

    /**
     * Boolean accessors here use the get prefix, for example getSingleton and getLazyInit, not is;
     * reflective or name-based lookups must use these names.
     */
    public boolean getRefreshScope() {
        return refreshScope;
    }

    public void setRefreshScope(boolean refreshScope) {
        this.refreshScope = refreshScope;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getInterfaces() {
        return interfaces;
    }

    public void setInterfaces(String interfaces) {
        this.interfaces = interfaces;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getBasePath() {
        return basePath;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public String getBeanInfo() {
        return beanInfo;
    }

    public void setBeanInfo(String beanInfo) {
        this.beanInfo = beanInfo;
    }

    public boolean getSyncCodeRepository() {
        return syncCodeRepository;
    }

    public void setSyncCodeRepository(boolean syncCodeRepository) {
        this.syncCodeRepository = syncCodeRepository;
    }

    public boolean getSyncAnnotation() {
        return syncAnnotation;
    }

    public void setSyncAnnotation(boolean syncAnnotation) {
        this.syncAnnotation = syncAnnotation;
    }

    public boolean getInitInstanceError() {
        return initInstanceError;
    }

    public void setInitInstanceError(boolean initInstanceError) {
        this.initInstanceError = initInstanceError;
    }

    public boolean getInstanceError() {
        return instanceError;
    }

    public void setInstanceError(boolean instanceError) {
        this.instanceError = instanceError;
    }

    public String getLastLoadModified() {
        return lastLoadModified;
    }

    public void setLastLoadModified(String lastLoadModified) {
        this.lastLoadModified = lastLoadModified;
    }

    public boolean getAutowired() {
        return autowired;
    }

    public void setAutowired(boolean autowired) {
        this.autowired = autowired;
    }

    public String getBeanName() {
        return beanName;
    }

    public void setBeanName(String beanName) {
        this.beanName = beanName;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getBeanType() {
        return beanType;
    }

    public void setBeanType(String beanType) {
        this.beanType = beanType;
    }

    public boolean getUseClassLoader() {
        return useClassLoader;
    }

    public void setUseClassLoader(boolean useClassLoader) {
        this.useClassLoader = useClassLoader;
    }

    public boolean getLazyInit() {
        return lazyInit;
    }

    public void setLazyInit(boolean lazyInit) {
        this.lazyInit = lazyInit;
    }

    public String getBeanId() {
        return beanId;
    }

    public void setBeanId(String beanId) {
        this.beanId = beanId;
    }

    public String getClassPath() {
        return classPath;
    }

    public void setClassPath(String classPath) {
        this.classPath = classPath;
    }

    public boolean getSingleton() {
        return singleton;
    }

    public void setSingleton(boolean singleton) {
        this.singleton = singleton;
    }

}

/*
 * Builds sample parameter and return-value descriptions for a configured REST service by
 * reflecting on the bean method it names. getServiceAllInParamsConfig looks the bean up in
 * BeanFactory and matches methods by name. Each parameter of a match goes to the annotation helper
 * if it has annotations, or to the type helper if not. Both helpers write Documents into one
 * shared ordered map keyed by parameter or field id. Configured input parameters and an optional
 * request body are then written into the same map, so they can overwrite reflected entries.
 * getServiceReturnTypeParams separately renders the return type's fields as a JSON-like skeleton.
 */
package cn.dornetec.framework.core.params;

import cn.dornetec.framework.config.model.P_ActionUrlConfigEntry;
import cn.dornetec.framework.config.model.P_ActionUrlParamsConfigEntry;
import cn.dornetec.framework.config.model.P_BeanConfigEntry;
import cn.dornetec.framework.config.service.ServiceConfigUtil;
import cn.dornetec.framework.core.annotation.rest.GetBean;
import cn.dornetec.framework.core.classloader.ClassLoaderUtil;
import cn.dornetec.framework.core.container.BeanContainer;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.BeanUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.dm.model.P_ModelColumnConfigEntry;
import cn.dornetec.framework.dm.service.ModelDaoFactory;
import cn.dornetec.framework.view.base.DocAndView;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

public class ServiceParamsConfigUtil {

    /**
     * Used both as the map key and as the key inside the Document for list-shaped input, so the
     * map holds at most one such entry and each later put replaces it.
     */
    public static String LISTJSONARRAYKEY = "JsonArrayStr";//参数为List情况

    /**
     * Adds entries for a parameter that has no annotations. Types that BeanUtil.isBaseDataType
     * accepts add nothing. A List parameter stores its element bean as a one-element JSON array.
     * Any other parameter, except file and servlet types, adds one Document per field of a sample
     * bean.
     */
    private static void getParamsJsonByMethodParameterTypes(Type argType, Class<?> parameterTypesItem, LinkedHashMap<String,Document> docMap) throws Exception{
        String jsonStr = "";
        String paramType = parameterTypesItem.getSimpleName();
        // Field names in this list are skipped when a bean's fields are listed below, so audit
        // columns never appear as input parameters.
        List<String> defaultFields = new ArrayList<>();
        defaultFields.add("createTime");
        defaultFields.add("creator");
        defaultFields.add("creatorName");
        defaultFields.add("editTime");
        defaultFields.add("editor");
        defaultFields.add("editorName");
        defaultFields.add("HttpServletRequest");
        defaultFields.add("HttpServletResponse");
        if(!BeanUtil.isBaseDataType(parameterTypesItem)){
            if(paramType.equalsIgnoreCase("List")){
                String className = "";
                Type[] types = ((ParameterizedType)argType).getActualTypeArguments();
                // The simple name is cut after the last dot of the type argument's toString, so
                // "class com.x.User" gives "User". Only the last argument is kept, and List has
                // one.
                for (Type typeItem : types) {
                    String classPath = typeItem.toString();
                    int spos = classPath.lastIndexOf(".");
                    className = classPath.substring(spos+1,classPath.length());
                }
                // Lists of uploaded files get no sample entry; the element name is then used
                // directly as a bean id.
                if(!className.equalsIgnoreCase("fileitem")&&!className.equalsIgnoreCase("file")){
                    Object paramObj = BeanFactory.getBean(className);
                    jsonStr = JsonUtil.bean2Json(paramObj, true);
                    // A single bean serialized as {...} becomes [{...}] to show the array shape.
                    jsonStr = new StringBuilder("[").append(jsonStr).append("]").toString();
                    Document doc = new Document();
                    doc.put(LISTJSONARRAYKEY, jsonStr);
                    docMap.put(LISTJSONARRAYKEY,doc);
                }
            }else if(!paramType.equalsIgnoreCase("fileitem")&&!paramType.equalsIgnoreCase("file")
                    &&!paramType.equalsIgnoreCase("HttpServletRequest")
                    &&!paramType.equalsIgnoreCase("HttpServletResponse")){
                String beanId = paramType;
                Object paramObj;
                // A registered bean is preferred so that its configured values become sample
                // values. Otherwise the class is instantiated through its no-arg constructor,
                // which throws if no such constructor is accessible.
                if(BeanFactory.isExistsBean(beanId)){
                    paramObj = BeanFactory.getBean(beanId);
                }else{
                    paramObj = parameterTypesItem.newInstance();
                }
                List<Method> methods = BeanUtil.getAllMethods(paramObj);
                List<Field> fields = BeanUtil.getAllFields(paramObj.getClass());
                for (Field field : fields) {
                    String fieldName = field.getName();
                    if(defaultFields.contains(fieldName)){//过滤默认字段
                        continue;
                    }
                    Document doc = new Document();
                    Object paramsValue = null;
                    // Values come only through a getter; a field without a getter, or with a null
                    // value, is recorded as "".
                    Method method = BeanUtil.hasFieldMethod(methods, fieldName, "get");
                    if (method != null) {
                        paramsValue = method.invoke(paramObj);
                    }
                    if (paramsValue == null) {
                        paramsValue = "";
                    }
                    doc.put("paramsId", fieldName);
                    doc.put("paramsName", field.getName());
                    doc.put("paramsType", field.getType().getSimpleName());
                    doc.put("paramsValue", paramsValue);
                    doc.put("required", false);
                    doc.put("paramsDefaultValue", "");
                    // The key is the field name, so a field with the same name from a later
                    // parameter replaces this Document. A LinkedHashMap keeps the original
                    // position when a key is overwritten.
                    docMap.put(fieldName,doc);
                }
            }
        }
    }

    /**
     * Acts only on a GetBean annotation, matched by simple name ignoring case. The bean id is the
     * annotation value, or the parameter's simple type name if that value is blank. Unlike the
     * type path, default fields are not filtered and null values stay null. paramsType is "String"
     * for String fields and otherwise the full generic type string, e.g. "class java.lang.Integer"
     * or "java.util.List<java.lang.String>".
     */
    private static void getParamsJsonByMethodAnnotations(Annotation parameterAnnotationItem, Class<?> parameterTypesItem, LinkedHashMap<String,Document> docMap) throws Exception{
        String jsonStr = "";
        String annType = parameterAnnotationItem.annotationType().getSimpleName();
        String paramType = parameterTypesItem.getSimpleName();
        if(annType.equalsIgnoreCase(GetBean.class.getSimpleName())){
            GetBean getBeanParam = (GetBean)parameterAnnotationItem;
            if(getBeanParam!=null){
                String beanId = getBeanParam.value();
                if(StringUtils.isBlank(beanId)){
                    beanId = parameterTypesItem.getSimpleName();
                }
                Object paramObj = BeanFactory.getBean(beanId);
                // For a List parameter the bean itself is serialized and wrapped in brackets, and
                // the early return skips field listing.
                if(paramType.equalsIgnoreCase("List")){
                    jsonStr = JsonUtil.bean2Json(paramObj, true);
                    jsonStr = new StringBuilder("[").append(jsonStr).append("]").toString();
                    Document doc = new Document();
                    doc.put(LISTJSONARRAYKEY, jsonStr);
                    docMap.put(LISTJSONARRAYKEY,doc);
                    return ;
                }
                List<Method> methods = BeanUtil.getAllMethods(paramObj);
                List<Field> fields = BeanUtil.getAllFields(paramObj.getClass());
                for (Field field : fields) {
                    Document doc = new Document();
                    Object paramsValue = null;
                    String fieldName = field.getName();
                    Method method = BeanUtil.hasFieldMethod(methods, fieldName, "get");
                    if(method!=null){
                        paramsValue = method.invoke(paramObj);
                    }
                    doc.put("paramsId", fieldName);
                    doc.put("paramsName", field.getName());
                    doc.put("paramsType", field.getGenericType().toString().equalsIgnoreCase("class java.lang.String")?"String":field.getGenericType().toString());
                    doc.put("paramsValue", paramsValue);
                    doc.put("required", false);
                    doc.put("paramsDefaultValue", "");
                    docMap.put(fieldName,doc);
                }
            }
        }
    }

    /**
     * Entries go into the map in three stages: reflected method parameters, then configured
     * inParamsList entries, then the request body. A later stage replaces an earlier entry with
     * the same key but keeps its position. inParamsList must not be null, because it is iterated
     * without a check.
     */
    public static LinkedHashMap<String,Document> getServiceAllInParamsConfig(List<P_ActionUrlParamsConfigEntry> inParamsList, P_ActionUrlConfigEntry restServiceConfig) throws Exception{
        LinkedHashMap<String,Document> docMap = new LinkedHashMap<>();
        StringBuilder jsonStr = new StringBuilder();
        String beanId = restServiceConfig.getBeanId();
        Object beanObj = BeanFactory.getBean(beanId);
        if(beanObj!=null){
            String methodName = restServiceConfig.getBeanMethodName();
            List<java.lang.reflect.Method> ms = BeanUtil.getAllMethods(beanObj);
            for (java.lang.reflect.Method method : ms) {
                // Every overload with the configured name is processed, so the parameters of all
                // overloads merge into one map.
                if(methodName.equals(method.getName())){
                    Annotation[][] parameterAnnotations = method.getParameterAnnotations();
                    Type[] types = method.getGenericParameterTypes();//获取参数类型
                    Class<?>[] parameterTypes = method.getParameterTypes();
                    if(parameterAnnotations.length>0){
                        for(int j=0;j<parameterAnnotations.length;j++){
                            int length = parameterAnnotations[j].length;//注解长度
                            // An annotated parameter is never sent to the type path, so a
                            // parameter whose annotations include no GetBean adds nothing.
                            if(length>0){//如果长度大于 0 ，说明方法参数有注解
                                //取参数
                                for (int k = 0; k < length; k++) {
                                    getParamsJsonByMethodAnnotations(parameterAnnotations[j][k],parameterTypes[j],docMap);
                                }
                            }else{
                                getParamsJsonByMethodParameterTypes(types[j],parameterTypes[j],docMap);
                            }
                        }
                    }
                }
            }
        }
        // Scalar type names that need no sample lookup; any other non-blank fieldType is treated
        // as a model id or a bean id. contains is case-sensitive, so "datetime" would not match
        // "dateTime".
        Set<String> fieldTypes = new HashSet<>();
        fieldTypes.add("string");
        fieldTypes.add("integer");
        fieldTypes.add("boolean");
        fieldTypes.add("long");
        fieldTypes.add("double");
        fieldTypes.add("date");
        fieldTypes.add("dateTime");
        fieldTypes.add("password");
        fieldTypes.add("binary");//二进制数据（文件）
        fieldTypes.add("byte");//字节流
        for (P_ActionUrlParamsConfigEntry obj : inParamsList) {
            if(obj.getHidden()){//过滤隐藏参数
                continue;
            }
            // Unlike the helpers above, this check is case-sensitive, so "File" is not skipped
            // here.
            if(obj.getFieldType()!=null&&(obj.getFieldType().equals("file")||obj.getFieldType().equals("fileitem")
                    ||obj.getFieldType().equals("HttpServletRequest")
                    ||obj.getFieldType().equals("HttpServletResponse"))){
                continue;
            }
            if(jsonStr.length()>0){
                jsonStr.append(",");
            }
            String paramsValue = "";
            String sampleValue = obj.getSampleValue();
            String defaultValue = obj.getDefaultValue();
            // Precedence is the configured sample value, then JSON built from the model's column
            // configs, then JSON of the class registered for that bean id, and otherwise "".
            if(StringUtils.isBlank(sampleValue)) {
                String fieldType = obj.getFieldType();
                if (StringUtils.isNotBlank(fieldType) && !fieldTypes.contains(fieldType)) {
                    List<P_ModelColumnConfigEntry> modelColumnConfigs = ModelDaoFactory.getModelColumnConfigsByModelId(fieldType);
                    if (modelColumnConfigs != null) {
                        paramsValue = ModelDaoFactory.modelColumnConfigsToParamsJson(modelColumnConfigs);
                    } else {
                        P_BeanConfigEntry beanConfig = BeanContainer.getBeanConfig(fieldType);
                        if (beanConfig != null) {
                            String classPath = beanConfig.getClassPath();
                            Class<?> cls = ClassLoaderUtil.loadClass(classPath);
                            paramsValue = JsonUtil.class2Json(cls);
                        }
                    }
                }
            }else{
                paramsValue = sampleValue;
            }
            Document doc = new Document();
            doc.put("paramsId", obj.getFieldId());
            doc.put("paramsName", obj.getFieldName());
            doc.put("paramsType", obj.getFieldType());
            doc.put("paramsValue", paramsValue);
            doc.put("required",obj.getRequired());
            doc.put("paramsDefaultValue", defaultValue);
            doc.put("in",obj.getIn());
            // Keyed by fieldId, so a configured "name" parameter replaces a reflected "name" field
            // while keeping that field's place in the order.
            docMap.put(obj.getFieldId(),doc);
        }

        // The body sample comes from the explicit sample string if set. Otherwise a schema ref is
        // tried as a model id, then as a bean id, then as a class path. With no schema ref, the
        // sample is built from inParamsList. A ref such as "Order" that matches no model or bean
        // and has no dot leaves the value "".
        if(restServiceConfig.getRequestBodyFlag()){
            String requestBodyDataType = restServiceConfig.getRequestBodyDataType();
            String requestBodySchemaRef = restServiceConfig.getRequestBodySchemaRef();
            String requestBodySampleStr = restServiceConfig.getRequestBodySampleStr();
            String paramsValue = "";
            if (StringUtils.isBlank(requestBodySampleStr)) {
                if (StringUtils.isNotBlank(requestBodySchemaRef)) {
                    List<P_ModelColumnConfigEntry> modelColumnConfigs = ModelDaoFactory.getModelColumnConfigsByModelId(requestBodySchemaRef);
                    if (modelColumnConfigs != null) {
                        paramsValue = ModelDaoFactory.modelColumnConfigsToParamsJson(modelColumnConfigs);
                    } else {
                        String classPath = "";
                        P_BeanConfigEntry beanConfig = BeanContainer.getBeanConfig(requestBodySchemaRef);
                        if (beanConfig != null) {
                            classPath = beanConfig.getClassPath();
                        } else {
                            classPath = requestBodySchemaRef;
                        }
                        if (classPath.indexOf(".") != -1) {
                            Class<?> cls = ClassLoaderUtil.loadClass(classPath);
                            paramsValue = JsonUtil.class2Json(cls);
                        }
                    }
                } else {
                    paramsValue = ServiceConfigUtil.getApiInParamsJson(inParamsList);
                }
            } else {
                paramsValue = requestBodySampleStr;
            }
            Document doc = new Document();
            // requestBodyDataType must be non-null whenever the body flag is set, because equals
            // is called on it; "ARRAY" wraps the sample as [sample].
            if(requestBodyDataType.equals("ARRAY")){
                paramsValue = new StringBuilder("[").append(paramsValue).append("]").toString();
            }
            // Replaces any list entry added by reflection for a List parameter.
            doc.put(LISTJSONARRAYKEY, paramsValue);
            docMap.put(LISTJSONARRAYKEY,doc);
        }
        return docMap;
    }

    /**
     * Returns "" when the bean is missing, no method has the configured name, or the resolved
     * return type is not a registered bean. With overloads, the last matching method whose return
     * bean exists decides the result.
     */
    public static String getServiceReturnTypeParams(P_ActionUrlConfigEntry restServiceConfig) throws Exception{
        String jsonStr = "";
        String beanId = restServiceConfig.getBeanId();
        Object beanObj = BeanFactory.getBean(beanId);
        if(beanObj==null){
            return "";
        }
        String methodName = restServiceConfig.getBeanMethodName();
        List<java.lang.reflect.Method> ms = BeanUtil.getAllMethods(beanObj);
        for (java.lang.reflect.Method method : ms) {
            if(methodName.equals(method.getName())){
                boolean isList = false;
                Class<?> clazz = method.getReturnType();
                String returnBeanId = "";
                // For List<T> the bean id is T's simple name, taken after the last dot, and isList
                // marks that the result must be wrapped. A raw List has no type arguments, so the
                // bean id stays "".
                if(clazz.getSimpleName().equals("List")){
                    Type returnType = method.getGenericReturnType();
                    if(returnType instanceof ParameterizedType){
                        Type[] typetwos = ((ParameterizedType)returnType).getActualTypeArguments();
                        for (Type typeItem : typetwos) {
                            String classPath = typeItem.toString();
                            int spos = classPath.lastIndexOf(".");
                            returnBeanId = classPath.substring(spos+1,classPath.length());
                            isList = true;
                        }
                    }
                }else{
                    // A DocAndView return type keeps the bean id "", so it produces no skeleton
                    // unless a bean is registered under "".
                    if(!clazz.getSimpleName().equals(DocAndView.class.getSimpleName())){
                        returnBeanId = clazz.getSimpleName();
                    }
                }
                if(BeanFactory.isExistsBean(returnBeanId)){
                    // The reset discards output from an earlier matching overload.
                    jsonStr = "";
                    Object returnObj = BeanFactory.getBean(returnBeanId);
                    List<Field> fields = BeanUtil.getAllFields(returnObj.getClass());
                    // Keys are written without quotes and values are empty strings: fields id and
                    // name give {id:"",name:""}, and a list return gives [{id:"",name:""}].
                    for (Field field : fields) {
                        if(StringUtils.isNotBlank(jsonStr)){
                            jsonStr = new StringBuilder(String.valueOf(jsonStr)).append(",").toString();
                        }
                        jsonStr = new StringBuilder(String.valueOf(jsonStr)).append(field.getName()).append(":\"\"").toString();
                    }
                    jsonStr = new StringBuilder("{").append(jsonStr).append("}").toString();
                    if(isList){
                        jsonStr = new StringBuilder("[").append(jsonStr).append("]").toString();
                    }
                }
            }
        }
        return jsonStr;
    }
}

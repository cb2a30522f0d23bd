/*
 * Reads, writes and lists paths in fastjson JSON, and walks or builds nested BSON Document trees.
 * For those trees, a path is a list of segments in which "[name]" stands for a list of Documents
 * stored under key name. Loading the class changes fastjson's global serializer defaults, so later
 * JSON.toJSONString calls in the process also write null map values. setJsonLastNodeValue builds a
 * path one level per segment. It calls the level helper for each of the first five segments in
 * order, and each helper expects the containers that the earlier ones created.
 */
package cn.dornetec.framework.core.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONPath;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

@SuppressWarnings({ "unchecked",  "unused", "rawtypes" })
public class JsonPathUtil {
	
	
	static {
		// The change is global and happens once, when this class is first initialised.
		// Serialization that ran before that used the old defaults, and any other code that reads
		// JSON.DEFAULT_GENERATE_FEATURE afterwards sees the new mask.
		int features = JSON.DEFAULT_GENERATE_FEATURE;
		features |= SerializerFeature.WriteMapNullValue.getMask();
		// 1、全局修改，所有null都输出
		JSON.DEFAULT_GENERATE_FEATURE=features;
	}
	
	
	/**
	 * 读取key路径上的属性值
	 */
	public static Object  readJsonPath(String jsonStr,String key){
		// JSONPath.read parses jsonStr on every call, so reading several keys from one text parses
		// it again each time.
		return 	JSONPath.read(jsonStr, key);  
	}
	
	/**
	 * 设置key路径上的属性值
	 */
	public static void  setJsonPath(Object jsonObject,String key,Object value){
		    // Changes jsonObject in place and returns nothing, so the caller keeps the same object
		    // with the new value.
		    JSONPath.set(jsonObject, key,value); 
	}
	
	/**
	 * 移除key路径上的属性值
	 */
	public static void  removeJsonPath(Object jsonObject,String key){
		    // Like setJsonPath, this edits the caller's object in place.
		    JSONPath.remove(jsonObject, key); 
	}
	
	/**
	 * 列出json中所有属性的路径（以.分隔，已排序）
	 */
	public static List<String> getJsonPath(String jsonStr) {
		Object jsonObject;
		// Trimmed text that both starts and ends with a bracket is parsed as a JSON array, and any
		// other text as an object. A null jsonStr throws NullPointerException at trim.
		if (jsonStr.trim().startsWith("[") && jsonStr.trim().endsWith("]")) {
			jsonObject = JSON.parseArray(jsonStr);
		}else{
			jsonObject = JSON.parseObject(jsonStr);
		}
		// JSONPath.paths gives slash-separated paths for the root and for each nested member and
		// array element, such as "/", "/a", "/a/b" and "/list/0".
		List<String> jsonPaths = JSONPath.paths(jsonObject).keySet().stream().collect(Collectors.toList());
		List<String> parentNode = new ArrayList<String>();
		parentNode.add("/");
		for(int i = 0;i < jsonPaths.size();i++){
			if(jsonPaths.get(i).lastIndexOf("/") > 0 ){
				parentNode.add( jsonPaths.get(i).substring(0,jsonPaths.get(i).lastIndexOf("/")));
			}
		}
		List<String> jsonPathList = new ArrayList<String>();
		String itemPath;
		for (Iterator<String> jsonPath = jsonPaths.iterator(); jsonPath.hasNext();) {
			// Drops the leading slash and then turns the remaining slashes into dots, so "/a/b"
			// becomes "a.b" and "/list/0" becomes "list.0". The root "/" becomes empty and the
			// blank check skips it.
			itemPath = jsonPath.next().replaceFirst("/", "").replaceAll("/", ".");
			if(StringUtils.isNotBlank(itemPath)){
				jsonPathList.add(itemPath);
			}
		}
		// Sorting compares strings, so "list.10" comes before "list.2".
		Collections.sort(jsonPathList);
		return jsonPathList;
	}
	
	// Walks the path from doc. A segment written as "[name]" marks a list of Documents. A plain
	// segment holding a Document moves down into it. Any other plain segment is removed at the
	// current level when it is the last one, and otherwise ends the walk.
	public static void deleteJsonLastNodeValue(Document doc,List<String> fieldLists) { 
		String fieldId;
		Document subDoc = doc;
		int i=0;int max=fieldLists.size();
		for (Iterator iterator = fieldLists.iterator(); iterator.hasNext();) {
			fieldId = (String) iterator.next();
			boolean boolIsArray=fieldId.startsWith("[") && fieldId.endsWith("]");
			if(boolIsArray){
				fieldId=fieldId.substring(1,fieldId.length()-1);
				PrintUtil.o("i="+i+",max="+max);
				//删除当前节点的分组节点，重写
				if(i+1 != max){
					List<Document> itemDocs = subDoc.getList(fieldId, Document.class);
					// If the list is missing, doc is left unchanged.
					if(itemDocs == null){
						return;
					}
					//子节点的属性
					fieldId = fieldLists.get(i+1);
					PrintUtil.o("fieldId="+fieldId+",itemDocs======"+itemDocs);
					for(Document itemDoc : itemDocs){
						itemDoc.remove(fieldId);
					}	
					return;
				}else{
					// A bracketed segment in last place removes the whole list field from the
					// current level.
					subDoc.remove(fieldId);
				}
			}else{
				Object itemValue=subDoc.get(fieldId);
				if(itemValue instanceof Document){
					subDoc=(Document) itemValue;
				}else if(i+1 == max){
					subDoc.remove(fieldId);
				}else{
					return;
				}
			}
			i++;
		}
	}
	
	
	/**
	 * 从内嵌级别的数据行里取出指定路径的属性值
	 * fieldLists的最后一个节点肯定是非数组，不然需要用内嵌循环
	 * @param indoc
	 * @param fieldLists
	 */
	public static Object getJsonLastNodeValue(Document indoc,List<String> fieldLists) {
		Object value=null;
		String fieldId;
		Document subDoc = indoc;
		int i=0;int max=fieldLists.size();
		// An empty fieldLists skips the loop and returns null.
		for (String listField : fieldLists) {
			fieldId = listField;
			boolean boolIsArray=fieldId.startsWith("[") && fieldId.endsWith("]");
			if(boolIsArray){
				fieldId=fieldId.substring(1,fieldId.length()-1);
				// A bracketed segment ends the walk at once and returns the list stored under its
				// name, whatever segments come after it. For example, ["a","[items]","code"]
				// returns a.items itself, not the code values.
				return subDoc.getList(fieldId, Document.class);
			}else{
				Object itemValue=subDoc.get(fieldId);
				// The last plain segment's value is returned as stored, of any type, or null when
				// the key is absent.
				if(i+1 == max){
					value=itemValue;
				}else if(itemValue instanceof Document){
					subDoc=(Document) itemValue;
				}else{
					// An intermediate segment that is missing or does not hold a Document gives
					// null.
					return null;
				}
			}
			i++;
		}
		return value;
	}
	
	
	
	/**
	 * @desc 向源头doc的全路径位置(targetFieldLists)赋值
	 * @param targetDoc
	 * @param sourceFieldValue 源头节点属性值
	 * @param targetFieldLists 目标节点属性new path,如：[遗传家族史].父母[遗传家族史].药物过敏史
	 * @param lastSourceFieldId 源头节点属性值{eg:order_index}
	 */
	public static void setJsonLastNodeValue(Document targetDoc, 
			Object sourceFieldValue,List<String> targetFieldLists,String lastSourceFieldId) {

		int i=0;int max=targetFieldLists.size();
		// Only positions 0 to 4 go to a helper, so segments after the fifth are ignored. Each
		// helper reads the list again from the start to reach its own level. It relies on earlier
		// iterations of this loop, or earlier calls on the same targetDoc, having created the
		// levels above it.
		for (String fieldId : targetFieldLists) {
			if(i==0){/*处理可能存在的1级属性*/
				setFieldValue_1(targetDoc,sourceFieldValue,targetFieldLists,fieldId,i,max);
			}else if(i==1){/*处理可能存在的2级属性*/
				setFieldValue_2(targetDoc,sourceFieldValue,targetFieldLists,fieldId,i,max,lastSourceFieldId);
			}else if(i==2){/*处理可能存在的3级属性*/
				setFieldValue_3(targetDoc,sourceFieldValue,targetFieldLists,fieldId,i,max,lastSourceFieldId);
			}else if(i==3){/*处理可能存在的4级属性*/
				setFieldValue_4(targetDoc,sourceFieldValue,targetFieldLists,fieldId,i,max,lastSourceFieldId);
			}else if(i==4){/*处理可能存在的5级属性*/
				setFieldValue_5(targetDoc,sourceFieldValue,targetFieldLists,fieldId,i,max,lastSourceFieldId);
			}
			i++;
		}
	}




	// Repeats the fourth-level steps one layer lower, for the fifth segment. The first three
	// segments must name Documents already present under their names as written, and only the
	// fourth segment is checked for brackets.
	private static void setFieldValue_5(Document targetDoc, Object sourceFieldValue, List<String> targetFieldLists,
			String fieldId, int i, int max,String lastSourceFieldId) {
		boolean prvNodeIsArray=false;
		String fd_1,fd_2,fd_3,fd_4,fd_5;
		fd_1=targetFieldLists.get(0);//遗传家族史
		fd_2=targetFieldLists.get(1);//[父母].遗传疾病
		fd_3=targetFieldLists.get(2);//家族成员关系
		fd_4=targetFieldLists.get(3);//[遗传病].疾病编码
		fd_5=targetFieldLists.get(4);//疾病编码
		Document doc=null,doc1=null,doc2=null;
		doc1 = (Document)targetDoc.get(fd_1);
		doc2 = (Document)doc1.get(fd_2);
		doc=(Document)doc2.get(fd_3);
		String prvKeyId;
		
		/*----判断前一个节点是否为数组-----*/
		prvKeyId=fd_4;
		boolean prvNodeIsArray_temp=prvKeyId.startsWith("[") && prvKeyId.endsWith("]");
		if(prvNodeIsArray_temp){
			prvKeyId=prvKeyId.substring(1,prvKeyId.length()-1);//去掉[]，保留里面的值
			prvNodeIsArray=true;
		}
		fd_4=prvKeyId;
		
		
		boolean currentFdisExist=false;
		if(!prvNodeIsArray){
			//增加新属性到doc.doc1.doc2.doc
			Document doc4=(Document)doc.get(fd_4);
			currentFdisExist = doc4.containsKey(fd_5);
		}else{//是数组
			if(doc.containsKey(fd_4) && doc.getList(fd_4, Document.class).size() > 0 ){//已经增加第1层、2层、3层属性，并且第3层已经增加了数组属性
				List<Document> list = doc.getList(fd_4, Document.class);
				Document document = list.get(0);
				currentFdisExist=document.containsKey(fd_5);
			}
		}
		
		if(currentFdisExist){
			return;
		}
		
		//任意1个节点是数组
		if(prvNodeIsArray){// doc.doc1.doc2.doc[遗传病].疾病编码
			/*遗传病的疾病编码的父节点为array类型*/
			List<Document> srcValueDocs = (List<Document>)sourceFieldValue;
			List<Document> prvNodeDocs = doc.getList(prvKeyId, Document.class);
			if(prvNodeDocs.size() == 0){// doc.doc1.doc2.doc[遗传病].药物记录[i][处方药]  -----> doc.doc1[原.2级属性].doc2[原.3级属性].doc[  遗传病   ].doc4[原.4级属性].doc5[原.5级属性]=[{处方药:value}]
				List<Document> targetDocs=new ArrayList<Document>();
				Document itemDoc;
				for(Document srcDoc: srcValueDocs){
					itemDoc=new Document();
					itemDoc.put(fd_5, srcDoc.get(lastSourceFieldId));
					targetDocs.add(itemDoc);
				}
				doc.put(prvKeyId, targetDocs);
				return;
			}
			//doc.doc1.doc2.doc[遗传病].疾病编码
			int x=0;
			for(Document prvNodeDoc : prvNodeDocs){
				prvNodeDoc.put(fd_5, srcValueDocs.get(x).get(lastSourceFieldId));
				x++;
			}
			return;
		}
		
		//增加第1个节点
		Document doc4=(Document)doc.get(fd_4);//司机体检情况.目的主任医师.检查项目.过敏史.药物名称
		
		if(fd_5.startsWith("[") && fd_5.endsWith("]")){//药物名称是数组	
			fd_5=fd_5.substring(1,fd_5.length()-1);
			prvNodeIsArray=true;
		}
		if(!doc4.containsKey(fd_5)){
			if(i+1<max){//属性路径未到数组路径
				if(!prvNodeIsArray){
					doc4.put(fd_5, new Document());
				}else if(!doc4.containsKey(fd_5)){
					doc4.put(fd_5,new ArrayList<Document>());	
				}
			}else{//已经到了最后一个属性,则直接赋值源头属性值
				doc4.put(fd_5, sourceFieldValue);
			}
		}
	}


	// Repeats the third-level steps one layer lower. The first two segments must name Documents
	// already present, and only the third segment decides between filling a list and creating the
	// fourth segment directly.
	private static void setFieldValue_4(Document targetDoc, Object sourceFieldValue, List<String> targetFieldLists,
			String fieldId, int i, int max,String lastSourceFieldId) {
		boolean prvNodeIsArray=false;
		String fd_1,fd_2,fd_3,fd_4;
		fd_1=targetFieldLists.get(0);//遗传家族史
		fd_2=targetFieldLists.get(1);//[父母].遗传疾病
		fd_3=targetFieldLists.get(2);//[遗传病].疾病编码
		fd_4=targetFieldLists.get(3);//疾病编码
		Document doc1=null,doc2=null;
		doc1 = (Document)targetDoc.get(fd_1);
		doc2 = (Document)doc1.get(fd_2);
		String prvKeyId;
		
		/*----判断前一个节点是否为数组-----*/
		prvKeyId=fd_3;
		boolean prvNodeIsArray_temp=prvKeyId.startsWith("[") && prvKeyId.endsWith("]");
		if(prvNodeIsArray_temp){
			prvKeyId=prvKeyId.substring(1,prvKeyId.length()-1);//去掉[]，保留里面的值
			prvNodeIsArray=true;
		}
		fd_3=prvKeyId;
		
		
		boolean currentFdisExist=false;
		if(!prvNodeIsArray){
			//增加新属性到doc.doc1.doc2.doc
			Document doc3=(Document)doc2.get(fd_3);
			currentFdisExist = doc3.containsKey(fd_4);
		}else{//是数组
			if(doc2.containsKey(fd_3) && doc2.getList(fd_3, Document.class).size() > 0 ){//已经增加第1层、2层、3层属性，并且第3层已经增加了数组属性
				List<Document> list = doc2.getList(fd_3, Document.class);
				Document document = list.get(0);
				currentFdisExist=document.containsKey(fd_4);
			}
		}
		
		if(currentFdisExist){
			return;
		}
		
		//任意1个节点是数组
		if(prvNodeIsArray){// doc.doc1.doc2.doc[遗传病].疾病编码
			/*遗传病的疾病编码的父节点为array类型*/
			List<Document> srcValueDocs = (List<Document>)sourceFieldValue;
			List<Document> prvNodeDocs = doc2.getList(prvKeyId, Document.class);
			if(prvNodeDocs.size() == 0){// doc.doc1.doc2.doc[遗传病].药物记录[i][处方药]  -----> doc.doc1[原.2级属性].doc2[原.3级属性].doc[  遗传病   ].doc3[原.4级属性].doc4[原.5级属性]=[{处方药:value}]
				List<Document> targetDocs=new ArrayList<Document>();
				Document itemDoc;
				for(Document srcDoc: srcValueDocs){
					itemDoc=new Document();
					itemDoc.put(fd_4, srcDoc.get(lastSourceFieldId));
					targetDocs.add(itemDoc);
				}
				doc2.put(prvKeyId, targetDocs);
				return;
			}
			//doc.doc1.doc2.doc[遗传病].疾病编码
			int x=0;
			for(Document prvNodeDoc : prvNodeDocs){
				prvNodeDoc.put(fd_4, srcValueDocs.get(x).get(lastSourceFieldId));
				x++;
			}
			return;
		}
		
		//代码走到此处，前面三层的任何一个节点均没有数组。而后面的第4个节点可能是数组
		// item_1: doc.doc1.doc2.doc[遗传病].药名[i]   item_2: doc.doc1.doc2.doc[遗传病].疾病编码
		//增加第1个节点
		Document doc3=(Document)doc2.get(fd_3);//司机体检情况.目的主任医师.检查项目.过敏史.药物名称
		
		if(fd_4.startsWith("[") && fd_4.endsWith("]")){//药物名称是数组	
			fd_4=fd_4.substring(1,fd_4.length()-1);
			prvNodeIsArray=true;
		}
		if(!doc3.containsKey(fd_4)){
			if(i+1<max){//属性路径未到数组路径
				if(!prvNodeIsArray){
					doc3.put(fd_4, new Document());
				}else if(!doc3.containsKey(fd_4)){
					doc3.put(fd_4,new ArrayList<Document>());	
				}
			}else{//已经到了最后一个属性,则直接赋值源头属性值
				doc3.put(fd_4, sourceFieldValue);
			}
		}
	}


	// Handles the third segment. The first segment must already hold a Document under its name as
	// written. Only the second segment is checked for brackets, and when it is bracketed, the list
	// it names is filled the same way as at the second level.
	private static void setFieldValue_3(Document targetDoc, Object sourceFieldValue, List<String> targetFieldLists,
			String fieldId, int i, int max,String lastSourceFieldId) {
		boolean prvNodeIsArray=false;
		String fd_1,fd_2,fd_3;
		fd_1=targetFieldLists.get(0);//遗传家族史
		fd_2=targetFieldLists.get(1);//[父母].遗传疾病
		fd_3=targetFieldLists.get(2);//疾病编码
		Document doc1=null;
		doc1 = (Document)targetDoc.get(fd_1);
		String prvKeyId;
		
		/*----判断前一个节点是否为数组-----*/
		prvKeyId=fd_2;
		boolean prvNodeIsArray_temp=prvKeyId.startsWith("[") && prvKeyId.endsWith("]");
		if(prvNodeIsArray_temp){
			prvKeyId=prvKeyId.substring(1,prvKeyId.length()-1);//去掉[]，保留里面的值
			prvNodeIsArray=true;
		}
		fd_2=prvKeyId;
		
		boolean currentFdisExist=false;
		if(!prvNodeIsArray){
			//增加新属性到doc.doc1.doc
			Document doc2=(Document)doc1.get(fd_2);
			currentFdisExist = doc2.containsKey(fd_3);
		}else{//doc.doc1.[父母].中奖纪录
			if(doc1.containsKey(fd_2) && doc1.getList(fd_2, Document.class).size() > 0 ){//已经增加第1层、2层属性，并且第2层已经增加了数组属性
				List<Document> list = doc1.getList(fd_2, Document.class);
				Document document = list.get(0);
				currentFdisExist=document.containsKey(fd_3);
			}
		}
		
		if(currentFdisExist){
			return;
		}
		
		//doc.doc1.doc中，第1或者第2个节点是数组
		if(prvNodeIsArray){// doc.doc1.[父母].遗传疾病 
			List<Document> srcValueDocs = (List<Document>)sourceFieldValue;
			List<Document> prvNodeDocs = doc1.getList(prvKeyId, Document.class);
			// When the source list is null and the target list is empty, this branch is skipped
			// and the loop below runs zero times, so nothing is written.
			if(prvNodeDocs.size() == 0 && srcValueDocs != null){//doc.doc1.[父母].遗传疾病[i].疾病编码 
				List<Document> targetDocs=new ArrayList<Document>();
				Document itemDoc;
				for(Document srcDoc: srcValueDocs){
					itemDoc=new Document();
					itemDoc.put(fd_3, srcDoc.get(lastSourceFieldId));
					targetDocs.add(itemDoc);
				}
				doc1.put(prvKeyId, targetDocs);
				return;
			}
			//doc.doc1.[父母].遗传疾病[i].疾病编码
			int x=0;
			for(Document prvNodeDoc : prvNodeDocs){
				prvNodeDoc.put(fd_3, srcValueDocs.get(x).get(lastSourceFieldId));
				x++;
			}
			return;
		}
		
		//doc1= doc1.[父母].遗传疾病/doc1.遗传疾病
		Document doc2=(Document)doc1.get(prvKeyId);
		
		if(fd_3.startsWith("[") && fd_3.endsWith("]")){
			fd_3=fd_3.substring(1,fd_3.length()-1);
			prvNodeIsArray=true;
		}
		String currentFdName=fd_3;
		if(!doc2.containsKey(currentFdName)){
			if(i+1<max){//属性路径未到数组路径
				if(!prvNodeIsArray){
					doc2.put(currentFdName, new Document());
				}else if(!doc2.containsKey(currentFdName)){//doc.doc1.[父母].遗传疾病[中奖纪录].中奖期数
					doc2.put(currentFdName,new ArrayList<Document>());	
				}
			}else{//已经到了最后一个属性,则直接赋值源头属性值
				doc2.put(currentFdName, sourceFieldValue);
			}
		}
	}


	// Handles the second segment under the first-level container. When the first segment is a
	// list, sourceFieldValue must be a list of Documents. The value of lastSourceFieldId in each
	// of them is written as fd2 into the target list item at the same index.
	private static void setFieldValue_2(Document targetDoc, Object sourceFieldValue, List<String> targetFieldLists,
			String fieldId, int i, int max,String lastSourceFieldId) {
		boolean prvNodeIsArray=false;
		String fd1,fd2;
		fd1=targetFieldLists.get(0);
		fd2=targetFieldLists.get(1);
		String prvKeyId;
		
		/*----判断前一个节点是否为数组-----*/
		prvKeyId=fd1;
		if(prvKeyId.startsWith("[") && prvKeyId.endsWith("]")){
			prvKeyId=prvKeyId.substring(1,prvKeyId.length()-1);//去掉[]，保留里面的值
			prvNodeIsArray=true;
		}
		
		boolean currentFdisExist=false;
		if(!prvNodeIsArray){
			currentFdisExist=((Document)targetDoc.get(prvKeyId)).containsKey(fd2);
		}else if(targetDoc.containsKey(prvKeyId) && targetDoc.getList(prvKeyId, Document.class).size() > 0 ){//第1层已经增加了数组属性
			// Only the first list element is checked, so if the field is present there, the whole
			// list is skipped.
			currentFdisExist=targetDoc.getList(prvKeyId, Document.class).get(0).containsKey(fd2);
		}
		
		if(currentFdisExist){
			return;
		}
		
		//第1个节点是数组
		if(prvNodeIsArray){
			List<Document> srcValueDocs = (List<Document>)sourceFieldValue;
			List<Document> prvNodeDocs = targetDoc.getList(prvKeyId, Document.class);
			// An empty list, as created by the first level, is replaced with one new item per
			// source Document. Example: path ["[members]","name"], lastSourceFieldId "n" and
			// source [{n:"A"},{n:"B"}] give members=[{name:"A"},{name:"B"}].
			if(prvNodeDocs.size() == 0){
				List<Document> targetDocs=new ArrayList<Document>();
				Document itemDoc;
				for(Document srcDoc: srcValueDocs){
					itemDoc=new Document();
					itemDoc.put(fd2, srcDoc.get(lastSourceFieldId));
					targetDocs.add(itemDoc);
				}
				targetDoc.put(prvKeyId, targetDocs);
				return;
			}
			int x=0;
			// A later call for ["[members]","age"] gets here because the first item has no age,
			// and writes age into each existing item by position. The source list must have at
			// least as many items as the target list.
			for(Document prvNodeDoc : prvNodeDocs){
				prvNodeDoc.put(fd2, srcValueDocs.get(x).get(lastSourceFieldId));
				x++;
			}
			return;
		}
		
		Document doc1=(Document)targetDoc.get(prvKeyId);
		String key1=fd2;
		// If fd2 is not the last segment, a bracketed name gets an empty list and a plain one gets
		// an empty Document. If it is the last, sourceFieldValue is stored directly under the name
		// without brackets.
		if(fd2.startsWith("[") && fd2.endsWith("]")){
			key1=fd2.substring(1,fd2.length()-1);
			prvNodeIsArray=true;
		}
		if(!doc1.containsKey(key1)){
			if(i+1<max){//属性路径未到数组路径
				if(!prvNodeIsArray){
					doc1.put(key1, new Document());
				}else if(!doc1.containsKey(key1)){
					doc1.put(key1,new ArrayList<Document>());	
				}
			}else{//已经到了最后一个属性,则直接赋值源头属性值
				doc1.put(key1, sourceFieldValue);
			}
		}
	}



	// Creates the first level under targetDoc. A bracketed segment that is not last gets an empty
	// list, and a plain one gets an empty Document. A segment in last place gets sourceFieldValue,
	// stored under the name without brackets. An existing key is left alone, so later paths that
	// share the first segment reuse its container.
	private static void setFieldValue_1(Document targetDoc, Object sourceFieldValue, List<String> targetFieldLists,
			String fieldId, int i, int max) {
		boolean prvNodeIsArray=false;
		String key=fieldId;
		if(fieldId.startsWith("[") && fieldId.endsWith("]")){
			key=fieldId.substring(1,fieldId.length()-1);
			prvNodeIsArray=true;
		}
		if(targetDoc.containsKey(key)){//如：[中签记录].中签期数，若已经赋值，则继续赋值下一个属性
			return;
		}
		
		if(!prvNodeIsArray){//前一个属性不是数组但是不存在于目标doc
			if(i+1<max){//属性路径未到数组路径
				targetDoc.put(key, new Document());
			}else{//已经到了最后一个属性,则直接赋值源头属性值
				targetDoc.put(key, sourceFieldValue);
			}
		}else{//前一个属性是数组
			if(i+1<max){//属性路径未到数组路径
				targetDoc.put(key, new ArrayList<Document>());
			}else{//已经到了最后一个属性,则直接赋值源头属性值
				targetDoc.put(key, sourceFieldValue);
			}
		}
		
	}

}

/*
 * Builds mock documents from column rule strings and stores them. generateMockDataById loads a
 * P_MockDataConfigEntry, parses its column JSON, asks generateMockDocs for maxDocNum documents and
 * writes them either one by one or as a batch into a model. generateMockDocs reads each column's
 * colValue and applies the first matching prefix rule, handing off to the private helpers for
 * numbers, dates, increments, people and plugin rules. The person list and the plugin cache are
 * built once per call and shared by all documents in it.
 */
package cn.dornetec.framework.mock.service;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.classloader.ClassLoaderUtil;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.dm.service.ModelDaoFactory;
import cn.dornetec.framework.mock.base.IMockDataRulePlugin;
import cn.dornetec.framework.mock.dao.IMockDataConfigDao;
import cn.dornetec.framework.mock.dao.IMockDataObjectEntryDao;
import cn.dornetec.framework.mock.dao.IMockFieldRuleConfigDao;
import cn.dornetec.framework.mock.model.P_MockDataConfigEntry;
import cn.dornetec.framework.mock.model.P_MockFieldRuleConfigEntry;
import cn.dornetec.framework.org.dao.IOrgPersonsDao;
import cn.dornetec.framework.org.model.P_OrgPersonsEntry;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

@BeanConfig(appId = "core", beanId = "GenerateDataLogic", beanName = "模拟数据生成器", beanType = "Service", autowired = true, singleton = true, hotMode = true)
public class GenerateDataLogic {
	private IMockDataConfigDao mockDataConfigDao;
	private IOrgPersonsDao orgPersonsDao;
	private IMockDataObjectEntryDao mockDataObjectEntryDao;
	private IMockFieldRuleConfigDao fieldRuleDao;

	public int generateMockDataById(String id) throws Exception {
		P_MockDataConfigEntry mockDataConfigEntry = mockDataConfigDao.getById(id);
		String columnConfig = mockDataConfigEntry.getColumnConfig();
		int maxDocNum = mockDataConfigEntry.getMaxDocNum();
		List<Document> docColumns = JsonUtil.jsonArray2docs(columnConfig);
		List<Document> mockDocs = generateMockDocs(docColumns, maxDocNum);
		String entryModelId = mockDataConfigEntry.getEntryModelId();
		// Blank model id: each document is saved singly through the mock object DAO; otherwise the
		// whole list goes to that model's DAO in one batchInsert call.
		if (!StringUtils.isNotBlank(entryModelId)) {
			for (Document doc : mockDocs) {
				mockDataObjectEntryDao.save(doc);
			}
		} else {
			ModelDaoFactory.getModelDocDao(entryModelId).batchInsert(entryModelId, mockDocs, 0);
		}
		return mockDocs.size();

	}

	public List<Document> generateMockDocs(List<Document> docColumns, int maxDocNum) throws Exception {
		// Loaded once so every user column in every document draws from the same list; an empty
		// list makes getUserInfo fail on get.
		List<P_OrgPersonsEntry> listPersonObjs = orgPersonsDao.listAll();
		List<Document> docs = new ArrayList<Document>();
		// Plugin objects found by rule id are reused for the rest of this call.
		HashMap<String, IMockDataRulePlugin> filedMockRuleObjectMaps = new HashMap<String, IMockDataRulePlugin>();
		int i = 0;
		for (i = 0; i < maxDocNum; i++) {
			Document newMockDoc = new Document();
			// Reset per document and filled lazily, so @UserId, @UserName and @Department in one
			// document all describe the same random person.
			HashMap<String, String> userInfoMap = null;
			for (Document colDoc : docColumns) {
				String colId = colDoc.getString("colId");
				String colValueConfig = colDoc.getString("colValue");
				// Columns with a blank rule are left out of the document entirely.
				if (StringUtils.isBlank(colValueConfig)) {
					continue;
				}
				// Prefixes are tested in this order and the first match wins; matching is
				// case-sensitive, so "@ID" falls through to the literal case.
				if (colValueConfig.startsWith("@Random")) {
					int fdValue = getRandomValue(colValueConfig);
					newMockDoc.put(colId, fdValue);
					continue;
				}
				if (colValueConfig.startsWith("@id")) {
					String fdValue = DocumentUtil.getNewDocumentId();
					newMockDoc.put(colId, fdValue);
					continue;
				}
				if (colValueConfig.startsWith("@uuid")) {
					String fdValue = UUID.randomUUID().toString().replaceAll("-", "");
					newMockDoc.put(colId, fdValue);
					continue;
				}
				if (colValueConfig.startsWith("@Date")) {
					String fdValue = getDateValue(colValueConfig);
					newMockDoc.put(colId, fdValue);
					continue;
				}

				if (colValueConfig.startsWith("@Increment")) {
					// The loop index makes values consecutive: with "@Increment#100" and maxDocNum
					// 3 the documents get 100, 101, 102.
					int fdValue = getIncrement(colValueConfig, i);
					newMockDoc.put(colId, fdValue);
					continue;
				}
				if (colValueConfig.startsWith("@UserId")) {
					if (userInfoMap == null) {
						userInfoMap = getUserInfo(listPersonObjs);
					}
					String userId = userInfoMap.get("userId");
					newMockDoc.put(colId, userId);
					continue;
				}

				if (colValueConfig.startsWith("@UserName")) {
					if (userInfoMap == null) {
						userInfoMap = getUserInfo(listPersonObjs);
					}
					String userName = userInfoMap.get("userName");
					newMockDoc.put(colId, userName);
					continue;
				}

				if (colValueConfig.startsWith("@Department")) {
					if (userInfoMap == null) {
						userInfoMap = getUserInfo(listPersonObjs);
					}
					String deptName = userInfoMap.get("deptName");
					newMockDoc.put(colId, deptName);
					continue;
				}

				// "BeanId.<ruleId>#<params>": value produced by a configured rule plugin
				if (colValueConfig.startsWith("BeanId.")) {
					// Example: "BeanId.phone#138" gives beanId "phone" and paramsStr "138"; with
					// no '#' after the first character the whole remainder is the bean id and
					// params stay empty.
					String configId = StringUtils.substringAfter(colValueConfig, ".");
					String paramsStr = "";
					String beanId = configId;
					int spos = configId.indexOf("#");
					if (spos > 0) {
						paramsStr = configId.substring(spos + 1, configId.length());
						beanId = configId.substring(0, spos);
					}

					IMockDataRulePlugin dataMockRulePluginObj = filedMockRuleObjectMaps.get(beanId);
					if (dataMockRulePluginObj == null) {
						dataMockRulePluginObj = getFiledMockRuleBeanObj(beanId);
						filedMockRuleObjectMaps.put(beanId, dataMockRulePluginObj);
					}
					// A rule with a blank class path yields null, so the column is skipped for
					// this document.
					if (dataMockRulePluginObj != null) {
						newMockDoc.put(colId, dataMockRulePluginObj.execute(paramsStr));
					}
					continue;
				}

				if (colValueConfig.indexOf("#") == -1) {
					newMockDoc.put(colId, colValueConfig);
					continue;
				}
				// "a#b#c": pick one of the listed values at random
				String[] colValueConfigArray = StringUtils.split(colValueConfig, "#");
				// StringUtils.split drops empty pieces, so "A##B" offers only A and B; the index
				// comes from CommonUtil.getRandom over 0 to the piece count.
				String fdValue = colValueConfigArray[CommonUtil.getRandom(0, colValueConfigArray.length)];
				newMockDoc.put(colId, fdValue);
			}
			docs.add(newMockDoc);
		}

		return docs;
	}

	private IMockDataRulePlugin getFiledMockRuleBeanObj(String beanId) throws Exception {
		// An unknown rule id aborts the whole generation with an exception.
		P_MockFieldRuleConfigEntry configObj = fieldRuleDao.getByConfigId(beanId);
		if (configObj == null) {
			throw new Exception(new StringBuilder("错误:模拟规则(").append(beanId).append(")不存在!").toString());
		}
		IMockDataRulePlugin mockDataRulePlugin = null;
		String classPath = configObj.getClassPath();
		// Without a class path no plugin is built and null is returned.
		if (StringUtils.isNotBlank(classPath)) {
			String code = configObj.getCode();
			mockDataRulePlugin = (IMockDataRulePlugin) ClassLoaderUtil.getObjectByClassPathAndCode(classPath, code);
		}
		return mockDataRulePlugin;

	}

	private HashMap<String, String> getUserInfo(List<P_OrgPersonsEntry> listPersonObjs) throws Exception {
		HashMap<String, String> userInfoMap = new HashMap<String, String>();
		int maxNum = listPersonObjs.size();
		int randomSize = CommonUtil.getRandom(0, maxNum);
		P_OrgPersonsEntry personObj = listPersonObjs.get(randomSize);
		userInfoMap.put("userId", personObj.getUserId());
		userInfoMap.put("userName", personObj.getUserName());
		userInfoMap.put("deptName", personObj.getDepartmentName());
		return userInfoMap;
	}


	private int getIncrement(String colValueConfig, int i) {
		int spos = colValueConfig.indexOf("#");
		if (spos == -1) {
			return i;
		}
		// The text after '#' must be an integer, otherwise parseInt throws NumberFormatException.
		int startNum = Integer.parseInt(colValueConfig.substring(spos + 1, colValueConfig.length()));
		return i + startNum;
	}

	// "@Date#<pattern>": a random time in the past, formatted with the given pattern
	private String getDateValue(String colValueConfig) {
		int spos = colValueConfig.indexOf("#");
		if (spos == -1) {
			// Without a pattern the current time from DateTimeUtil.getNow() is used, so no random
			// offset applies.
			return DateTimeUtil.getNow();
		}
		String dateformat = colValueConfig.substring(spos + 1, colValueConfig.length());
		// The same number n shifts the time back n days and n hours, e.g. n = 5 gives five days
		// and five hours ago.
		int randomNum = CommonUtil.getRandom(1, 60);
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, (0 - randomNum));
		cal.add(Calendar.HOUR_OF_DAY, (0 - randomNum));
		SimpleDateFormat format = new SimpleDateFormat(dateformat);
		
		return format.format(cal.getTime());
	}

	// "@Random#<min>-<max>": random number in the given range
	private int getRandomValue(String colValueConfig) {
		int randomNum = 0;
		int spos = colValueConfig.indexOf("#");
		// No '#' yields a fixed 1; a range without '-' such as "@Random#7" yields 0.
		if (spos == -1) {
			return 1;
		}
		String randValue = colValueConfig.substring(spos + 1, colValueConfig.length());
		String strArray[] = randValue.split("-");
		if (strArray.length > 1) {
			int minRandom = Integer.parseInt(strArray[0]);
			int maxRandom = Integer.parseInt(strArray[1]);
			// Example: "@Random#10-20" passes 10 and 20 to CommonUtil.getRandom; extra parts after
			// a second '-' are ignored.
			randomNum = CommonUtil.getRandom(minRandom, maxRandom);
		}
		return randomNum;
	}
}

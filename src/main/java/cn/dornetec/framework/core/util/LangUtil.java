/*
 * Resolves a language label by tag id. On a cache miss, the tag's per-language JSON map is loaded
 * through the DAO, parsed and stored in CacheFactory under one shared group key, and then the
 * entry for the current language is returned. removeCache drops one tag's map, so the next getTag
 * loads it again.
 */
package cn.dornetec.framework.core.util;

import cn.dornetec.framework.core.cache.CacheFactory;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.setting.dao.IAppLangConfigDao;
import cn.dornetec.framework.setting.model.P_AppLangConfigEntry;

import java.util.HashMap;

import org.apache.commons.lang.StringUtils;

/**
 * <p>File：LangUtil.java</p>    
 * <p>Title: 国际化标签缓存工具类。 </p>    
 */
@SuppressWarnings({ "unused", "rawtypes", "unchecked" })
public class LangUtil {
	// Looked up once, when the class is initialised, so the bean must be registered before
	// LangUtil is first used.
	private static IAppLangConfigDao dao = (IAppLangConfigDao)BeanFactory.getBean(IAppLangConfigDao.class);
	private static String UserLanguageTagMapKey="UserLanguageTagMapKey";
	/**
	 *<p>Description: 删除标签的Cache</p>
	 */
	public static void removeCache(String tagId) throws Exception{
		CacheFactory.remove(UserLanguageTagMapKey, tagId);
	}
	
	/**
	 *<p>Description: 从cache中匹配预制标签的值</p>
	 */
	public static String getTag(String tagId) throws Exception{
		HashMap tagMap = (HashMap)CacheFactory.get(UserLanguageTagMapKey, tagId);
		if(tagMap == null){
			P_AppLangConfigEntry langObj = dao.getByTagId(tagId);
			String tagValue = langObj.getTagValue();
			tagMap = JsonUtil.json2map(tagValue);
			CacheFactory.put(UserLanguageTagMapKey, tagId, tagMap);
		}
		//读取语言设置
		String userLang = getUserLang(AppContext.getUserId());
		// Returns null when the map has no entry for the language, such as a stored JSON without a
		// "CN" key.
		return (String)tagMap.get(userLang);
	}
	
	/**
	 *<p>Description: 读取当前的语言设置</p>
	 */
	public static String getUserLang(String userId)throws Exception{
		String langStr = "";
		// Outside a request, or when the request value is blank, the language falls back to "CN".
		// The userId argument does not affect the result.
		if(AppContext.getRequest()!=null) langStr = RequestUtil.getString("language");
		if(StringUtils.isBlank(langStr)) langStr="CN";
		return langStr;
	}
}

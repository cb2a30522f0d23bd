/*
 * Calls an enterprise messaging HTTP API to obtain an access token, turn a login code into user
 * info, and then fetch that user's details. getAccessToken first looks in CacheFactory under a
 * fixed region and a corpid_secret key. On a miss it requests a token and caches it for
 * expireTime. getUserDetails depends on getUserInfo: it posts the user_ticket from that reply only
 * when the reply's errcode is zero.
 */
package cn.dornetec.Integration.weixin;

import cn.dornetec.framework.core.cache.CacheFactory;
import cn.dornetec.framework.core.util.HttpUtil;
import cn.dornetec.framework.core.util.JsonUtil;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class WeixinConnectorUtil {
    /**
     * The lifetime passed to CacheFactory.put, in whatever unit that cache uses.
     */
    private static int expireTime=7000;
    private static String weixinToenConfigCacheKey="Weixin.AccessToken";
    private static String getTokenUrl="https://qyapi.weixin.qq.com/cgi-bin/gettoken";
    private static String getUserInfoUrl="https://qyapi.weixin.qq.com/cgi-bin/user/getuserinfo";
    private static String postUserDetailsUrl="https://qyapi.weixin.qq.com/cgi-bin/user/getuserdetail";


    public static String getAccessToken(String corpid, String secrect) throws Exception {
        // Tokens are cached per corpid and secret pair, so each pair has its own token.
        String token=(String)CacheFactory.get(weixinToenConfigCacheKey,corpid+"_"+secrect);
        if(StringUtils.isNotBlank(token)){
            return token;
        }
        String url=getTokenUrl+"?corpid="+corpid+"&corpsecret="+secrect;
        String jsonStr= HttpUtil.get(url);
        Document doc=JsonUtil.json2doc(jsonStr);
        // Only errcode zero counts as success, and only then is the token cached.
        if(doc.getInteger("errcode")==0){
            String access_token=doc.getString("access_token");
            CacheFactory.put(weixinToenConfigCacheKey,corpid+"_"+secrect,access_token,expireTime);
            return access_token;
        }else{
            // On an error code, the whole error document is returned as a JSON string in place of
            // a token, so callers get that text back instead.
            return doc.toJson();
        }
    }
    public static Document getUserInfo(String code,String access_token)throws Exception{
        String url=getUserInfoUrl+"?access_token="+access_token+"&code="+code;
        String userInfoJson=HttpUtil.get(url);
        return JsonUtil.json2doc(userInfoJson);
    }
    public static Document getUserDetails(String code,String access_token)throws Exception{
        String url=postUserDetailsUrl+"?access_token="+access_token;
        // The details request needs the user_ticket from getuserinfo. If that first call reports
        // an error, its document is returned unchanged.
        Document userDoc=getUserInfo(code,access_token);
        if(userDoc.getInteger("errcode")==0){
            // The body is built by concatenating strings, with the ticket value inserted without
            // escaping.
            String resultJson=HttpUtil.post(url,"{\"user_ticket\": \""+userDoc.getString("user_ticket")+"\"}","contentType");
            return JsonUtil.json2doc(resultJson);
        }else{
            return userDoc;
        }
    }
    public static int getExpireTime() {
        return expireTime;
    }

    public static void setExpireTime(int expireTime) {
        WeixinConnectorUtil.expireTime = expireTime;
    }

    public static String getGetTokenUrl() {
        return getTokenUrl;
    }

    public static void setGetTokenUrl(String getTokenUrl) {
        WeixinConnectorUtil.getTokenUrl = getTokenUrl;
    }

    public static String getGetUserInfoUrl() {
        return getUserInfoUrl;
    }

    public static void setGetUserInfoUrl(String getUserInfoUrl) {
        WeixinConnectorUtil.getUserInfoUrl = getUserInfoUrl;
    }

    public static String getPostUserDetailsUrl() {
        return postUserDetailsUrl;
    }

    public static void setPostUserDetailsUrl(String postUserDetailsUrl) {
        WeixinConnectorUtil.postUserDetailsUrl = postUserDetailsUrl;
    }
}

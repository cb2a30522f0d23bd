/*
 * Builds, signs and sends GET requests to the HTTP API at the configured host, using HMAC-SHA1
 * over a canonical form of the query parameters. The static initializer loads the secret (with "&"
 * appended), the access id and the host from configuration; if that throws, the trace is printed
 * and the fields keep their empty defaults. exectueAction adds Action, and getUrlQueryStr fills in
 * the common parameters through getAllQueryParams. It then joins the query and appends the
 * signature from getSignatureStr. The JSON reply becomes a Document. The key, id, host, algorithm
 * and encoding are shared static state that the setters can replace for every later call.
 */
package cn.dornetec.Integration.aliyun;

import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.HttpUtil;
import cn.dornetec.framework.core.util.JsonUtil;

import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class AliyunSignatureUtil {
    public static String ALIYUNHOSTURL="";
    private static String SIGNATUEMETYPE ="HmacSHA1";
    private static String ENCODING = "UTF-8";
    private static String KEY="";
    private static String ACCESSKEYID="";


    static {

        try {
            // The HMAC key is the secret followed by "&", and getSignatureStr uses it exactly as
            // stored here.
            AliyunSignatureUtil.KEY=ConfigUtil.getConfig("aliyun.AccessKeySecret")+"&";
            AliyunSignatureUtil.ACCESSKEYID= ConfigUtil.getConfig("aliyun.AccessID");
            AliyunSignatureUtil.ALIYUNHOSTURL=ConfigUtil.getConfig("aliyun.host");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The caller's map is modified in place. Action is added before signing so that it is covered
     * by the signature.
     */
    public static Document exectueAction(String action, Map<String, String> parameters) throws Exception {
        parameters.put("Action", action);
        String url=getUrlQueryStr(parameters, "GET");
        String response=HttpUtil.get(url);
        if(StringUtils.isNotBlank(response)){
            try {
                // A reply that cannot be parsed yields the same empty Document as a blank reply,
                // so callers cannot tell a failure from an empty result.
                return JsonUtil.json2doc(response);
            }catch (Exception e){
                return new Document();
            }
        }else{
            return new Document();
        }
    }

    public static String getUrlQueryStr(Map<String, String> parameters, String method) throws Exception{
        // The common parameters go into the same map before both the query and the signature are
        // built, so both use one timestamp and one nonce.
        getAllQueryParams(parameters, "1.0", "2016-07-14");
        String queryStr="";
        // The query follows the map's iteration order, but the signature sorts its keys
        // independently, so this order does not have to match.
        for(String fdName:parameters.keySet()){
            if(StringUtils.isNotBlank(queryStr)){
                queryStr+="&";
            }
            String fdValue=parameters.get(fdName);
            queryStr+=CommonUtil.percentEncode(fdName)+"="+CommonUtil.percentEncode(fdValue);
        }
        // The signature is appended last and is already percent-encoded by getSignatureStr.
        return ALIYUNHOSTURL+"?"+queryStr+"&Signature="+getSignatureStr(parameters,method);
    }
    public static String  getSignatureStr(Map<String, String> parameters,String method) throws Exception{
        // Keys are sorted so the signed string does not depend on map order. For example, Version
        // and Action become Action first, then Version.
        String[] sortedKeys = parameters.keySet().toArray(new String[]{});
        Arrays.sort(sortedKeys);
        // The string to sign has the form method & encoded "/" & encoded query. Each key and value
        // is encoded once, and then the whole joined query is encoded again.
        String stringToSign=method + "&" + CommonUtil.percentEncode("/") + "&";
        StringBuilder queryString = new StringBuilder();
        for (String key : sortedKeys) { // 这里注意对key和value进行编码
            if (queryString.length() > 0) {
                queryString.append("&");
            }
            String fdName= CommonUtil.percentEncode(key);
            String fdValue= CommonUtil.percentEncode(parameters.get(key));
            queryString.append(fdName).append("=").append(fdValue);
        }
        stringToSign += CommonUtil.percentEncode(queryString.toString());

        // A new Mac instance is created on each call, so concurrent callers share no Mac state.
        Mac mac = Mac.getInstance(SIGNATUEMETYPE);
        mac.init(new SecretKeySpec(KEY.getBytes(ENCODING), SIGNATUEMETYPE));
        byte[] signData = mac.doFinal(stringToSign.getBytes(ENCODING));
        Base64.Encoder encoder = Base64.getEncoder();
        String signature=encoder.encodeToString(signData);
        // Base64 output can contain "+", "/" and "=", so it is encoded before being placed in the
        // URL.
        signature= CommonUtil.percentEncode(signature);
        return signature;
    }

    /**
     * Blank arguments fall back to the same values that getUrlQueryStr passes. Every key set below
     * overwrites any value the caller already put under that name.
     */
    public static Map<String,String> getAllQueryParams(Map<String, String> parameters,String signatureVersion,String version){
        if(StringUtils.isBlank(signatureVersion)) signatureVersion="1.0";
        if(StringUtils.isBlank(version)) version="2016-07-14";
        // The timestamp is taken from the UTC date and formatted with a literal Z suffix.
        String timestamp= DateTimeUtil.formatDateTime(DateTimeUtil.getUTCDate(),"yyyy-MM-dd'T'HH:mm:ss'Z'");
        parameters.put("AccessKeyId",getACCESSKEYID());// 设置访问阿里云的Key
        parameters.put("Format", "JSON");
        parameters.put("SignatureMethod", "HMAC-SHA1");
        parameters.put("SignatureNonce", String.valueOf(CommonUtil.getRandom(1000001, 2000001)));
        parameters.put("SignatureVersion", signatureVersion);
        parameters.put("Timestamp", timestamp); // 请求时间戳
        parameters.put("Version", version);
        return parameters;

    }



    public static String getALIYUNHOSTURL() {
        return ALIYUNHOSTURL;
    }

    public static void setALIYUNHOSTURL(String ALIYUNHOSTURL) {
        AliyunSignatureUtil.ALIYUNHOSTURL = ALIYUNHOSTURL;
    }

    public static String getSIGNATUEMETYPE() {
        return SIGNATUEMETYPE;
    }

    public static void setSIGNATUEMETYPE(String SIGNATUEMETYPE) {
        AliyunSignatureUtil.SIGNATUEMETYPE = SIGNATUEMETYPE;
    }

    public static String getENCODING() {
        return ENCODING;
    }

    public static void setENCODING(String ENCODING) {
        AliyunSignatureUtil.ENCODING = ENCODING;
    }

    public static String getKEY() {
        return KEY;
    }

    /**
     * Stores the value exactly as given, without appending the "&" that the static initializer
     * adds to the configured secret.
     */
    public static void setKEY(String KEY) {
        AliyunSignatureUtil.KEY = KEY;
    }

    public static String getACCESSKEYID() {
        return ACCESSKEYID;
    }

    public static void setACCESSKEYID(String ACCESSKEYID) {
        AliyunSignatureUtil.ACCESSKEYID = ACCESSKEYID;
    }
}

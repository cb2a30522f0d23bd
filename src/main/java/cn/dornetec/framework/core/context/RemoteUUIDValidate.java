package cn.dornetec.framework.core.context;

import cn.dornetec.framework.client.model.ClientRequestEntry;
import cn.dornetec.framework.client.model.ClientResponseEntry;
import cn.dornetec.framework.client.okhttp.ClientUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.login.service.JwtTokenService;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class RemoteUUIDValidate {
	public static boolean valdateUUID(String remoteHost,String currentUUID,String copyRight) {
		String tokenStr = "";
		HashMap<String, String> headersMap=new HashMap<String, String>();
        try {
            tokenStr = JwtTokenService.getSystemToken();
            // Without a token the request goes out with an empty header map.
            if(StringUtils.isNotBlank(tokenStr)) {
            	headersMap.put("identitytoken", tokenStr);
            }
          	HashMap<String,String> inParamsMap = new HashMap<>();
			inParamsMap.put("uuid", currentUUID);
			inParamsMap.put("copyRight", copyRight);
			//获取一个新的客户端请求对象
			ClientRequestEntry clientRequestEntry = ClientUtil.getClientRequestEntry();
			clientRequestEntry.setMethod("POST");
			clientRequestEntry.setUrl(remoteHost);
			clientRequestEntry.setRequestBodyFlag(false);
			clientRequestEntry.setHeadersMap(headersMap);
			clientRequestEntry.setReadTimeOut(60000);
			clientRequestEntry.setPostParamsMap(inParamsMap);
			clientRequestEntry.setAddTraceId(false);
			//发送HTTP请求。
			ClientResponseEntry responseEntry=ClientUtil.connectionUrl(clientRequestEntry);
			if(!responseEntry.getSuccessful()) {
				return false;
			}
			String body=responseEntry.getBody();
			Document doc=JsonUtil.json2doc(body);
			// A missing state field counts as false, so the remote answer must say true
			// explicitly.
			if(!doc.getBoolean("state", false)) {
            	return false;
            }
			return true;
        }
        catch (Exception e) {
        	LogUtil.info("spring start failed");
        	return false;
            
        }
	}
}

/*
 * Sends a GET or POST by filling a ClientRequestEntry from ClientUtil, passing it to
 * ClientUtil.connectionUrl and returning only the response body. Status and response headers are
 * not examined here. Both methods set the add-trace-id flag to false. POST additionally marks the
 * entry as carrying a raw string body.
 */
package cn.dornetec.framework.core.util;

import cn.dornetec.framework.client.model.ClientRequestEntry;
import cn.dornetec.framework.client.model.ClientResponseEntry;
import cn.dornetec.framework.client.okhttp.ClientUtil;

import okhttp3.MediaType;

/**
 * 简单的HTTP请求工具,用于调用外部平台(微信、阿里云等)的接口,请求通过ClientUtil发送
 */
public class HttpUtil {

	/**
	 * 发送GET请求
	 * 
	 * @param url 完整的请求地址(含参数)
	 * @return 响应体内容
	 * @throws Exception
	 */
	public static String get(String url) throws Exception {
		ClientRequestEntry clientRequestEntry = ClientUtil.getClientRequestEntry();
		clientRequestEntry.setUrl(url);
		clientRequestEntry.setMethod("GET");
		clientRequestEntry.setAddTraceId(false);
		ClientResponseEntry responseEntry = ClientUtil.connectionUrl(clientRequestEntry);
		return responseEntry.getBody();
	}

	/**
	 * 以RequestBody方式发送POST请求
	 * 
	 * @param url 请求地址
	 * @param body 请求体内容
	 * @param contentType 请求体的Content-Type,不是有效的类型时使用默认的application/json; charset=utf-8
	 * @return 响应体内容
	 * @throws Exception
	 */
	public static String post(String url, String body, String contentType) throws Exception {
		ClientRequestEntry clientRequestEntry = ClientUtil.getClientRequestEntry();
		clientRequestEntry.setUrl(url);
		clientRequestEntry.setMethod("POST");
		clientRequestEntry.setRequestBodyFlag(true);
		clientRequestEntry.setRequestBodyStr(body);
		clientRequestEntry.setAddTraceId(false);
		// MediaType.parse returns null for a string it cannot parse, so an invalid value such as
		// "json" leaves the header unset. A null contentType also skips the header.
		if (contentType != null && MediaType.parse(contentType) != null) {
			clientRequestEntry.getHeadersMap().put("Content-Type", contentType);
		}
		// Any exception from the client propagates to the caller through the throws clause.
		ClientResponseEntry responseEntry = ClientUtil.connectionUrl(clientRequestEntry);
		return responseEntry.getBody();
	}
}

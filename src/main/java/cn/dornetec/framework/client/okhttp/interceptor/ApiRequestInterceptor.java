/*
 * Records each outgoing OkHttp call's URL in AppContext's backend-URL list. When tracing is
 * enabled and both a trace id and span id exist, it forwards a copy of the request carrying trace
 * headers; otherwise it forwards the request unchanged. Failures are logged with the URL and
 * rethrown.
 */
package cn.dornetec.framework.client.okhttp.interceptor;

import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.context.ServerContext;
import cn.dornetec.framework.core.util.LogUtil;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class ApiRequestInterceptor implements Interceptor {

    private boolean addTraceId = false;

    public ApiRequestInterceptor(boolean addTraceId){
        this.addTraceId = addTraceId;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request originalRequest = chain.request();
        String traceId = AppContext.getTraceId();
        String serviceName = ServerContext.getCurrentServiceName();
        String url = originalRequest.url().toString();
        Response response = null;
        try {
            String spanId = AppContext.getSpanId();
            // The URL is added before proceeding, so calls that later fail are still listed.
            AppContext.getBackendRequestUrl().add(url);
            // The span id is only checked for presence, while the spanid header is filled from the
            // parent span id; header() replaces any value already set under each name.
            if(addTraceId && traceId != null && spanId != null){
                Request compressedRequest = originalRequest.newBuilder()
                        .header("traceid", traceId)
                        .header("spanid",AppContext.getRequestParentSpanId())
                        .header("servicename",serviceName)
                        .build();
                response = chain.proceed(compressedRequest);
            }else{
                response = chain.proceed(originalRequest);
            }
                return response;
        } catch (Exception e) {
            // The URL and message fill the two ? placeholders, then the same exception is rethrown
            // so callers still see the failure.
            LogUtil.info("调试:调用URL?时异常,原因:?!", url, e.getMessage());
            throw e;
        }
    }
}

/*
 * Adds CORS response headers, with values read from ConfigUtil, to every request passing through
 * the filter, then continues the chain. When credentials are configured as "true", the request's
 * Origin header is echoed back if it appears in the configured comma-separated origin list;
 * otherwise the configured origin value is sent unchanged.
 */
package cn.dornetec.framework.filters;

import cn.dornetec.framework.core.util.ConfigUtil;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class ServiceFilter implements Filter {

  public void init(FilterConfig filterConfig) throws ServletException {
  }

  public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse,FilterChain filterChain) throws IOException, ServletException {
    HttpServletResponse httpResponse=(HttpServletResponse)servletResponse;
    String origin = ConfigUtil.getConfig("Access-Control-Allow-Origin");
    String headers = ConfigUtil.getConfig("Access-Control-Allow-Headers");
    String maxAge = ConfigUtil.getConfig("Access-Control-Max-Age");
    // Max age falls back to 360000 when unset or blank, and methods default to
    // POST,GET,PUT,DELETE,OPTIONS.
    if(StringUtils.isBlank(maxAge)){ maxAge = "360000";}
    String credentials = ConfigUtil.getConfig("Access-Control-Allow-Credentials");
    String method = ConfigUtil.getConfig("Access-Control-Allow-Methods","POST,GET,PUT,DELETE,OPTIONS");
    if(credentials.equalsIgnoreCase("true")){
      String requestOrigin = ((HttpServletRequest)servletRequest).getHeader("Origin");
      // A missing or unlisted Origin leaves the configured value in the header.
      if(isAllowedOrigin(requestOrigin, origin)){ origin = requestOrigin; }
    }
    httpResponse.addHeader("Access-Control-Allow-Origin", origin);
    httpResponse.addHeader("Access-Control-Allow-Methods", method);
    httpResponse.addHeader("Access-Control-Allow-Headers", headers);
    httpResponse.addHeader("Access-Control-Max-Age", maxAge);
    httpResponse.addHeader("Access-Control-Allow-Credentials", credentials);
    filterChain.doFilter(servletRequest,servletResponse);
  }

  public void destroy(){

  }

  private static boolean isAllowedOrigin(String requestOrigin, String allowedOrigins) {
    // Matching ignores case and surrounding spaces on both sides, and a blank origin or a blank
    // list never matches.
    if(StringUtils.isBlank(requestOrigin) || StringUtils.isBlank(allowedOrigins)){ return false; }
    for(String allowed : allowedOrigins.split(",")){
      if(requestOrigin.trim().equalsIgnoreCase(allowed.trim())){ return true; }
    }
    return false;
  }
}

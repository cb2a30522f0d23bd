/*
 * String constants for where a request parameter sits: query string, header or path; Param.in
 * defaults to the query value.
 */
package cn.dornetec.framework.core.annotation.rest;

public class ParamIn {
    /**
     *  在请求的query字符串中
     */
    public static final String QUERY = "query";
    /**
     *  在请求的header参数中
     */
    public static final String HEAD = "head";
    /**
     *  在请求的path路径中
     */
    public static final String PATH = "path";
}

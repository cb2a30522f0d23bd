/*
 * String constants naming the shape of a body, used by RestRequestBody.type and RestResponse.type.
 */
package cn.dornetec.framework.core.annotation.rest;

public class BodyDataType {
    /**
     * json对象
     */
    public static final String JSON = "JSON";

    
    /**
     * json数组
     */
    public static final String JSONARRY = "ARRAY";
    
    /**
     * 字符串
     */
    public static final String STRING = "STRING";
    
}

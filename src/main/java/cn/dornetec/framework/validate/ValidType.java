/*
 * Bean id strings used to name validators. ISCARDNO, for example, equals the beanId declared on
 * ValidIsCardNo.
 */
package cn.dornetec.framework.validate;

public class ValidType {
    public final static String ISNUMERIC="ValidIsNumeric";		    //是否数字
    public final static String ISEMAIL="ValidIsEmail";	            //邮箱地址是否合法
    /**
     * The constant name is spelled ISEMOBILE, so callers must refer to it by that exact name.
     */
    public final static String ISEMOBILE="ValidIsMobile";	        //手机号码
    public final static String ISCHINESE="ValidIsChinese";	        //是否中文字符
    public final static String ISDATETIME="ValidIsDateTime";		//是否合法的日期格式
    public final static String ISCARDNO="ValidIsCardNo";	        //身份证号码
    public final static String ISENGLISH="ValidIsEnglish";	        //是否英文字符
    public final static String ISURL="ValidIsUrl";	                //是否URL地址
    public final static String BYREGEX="ValidByRegex";		        //正则表达式
    public final static String VALIDFILEUPLOAD="ValidFileUpload";   //高级类型是否能够上传
    public final static String VALIDBYENUM="ValidByEnum";           //是否是枚举里设定的值
}

package cn.dornetec.framework.core.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

/**
 *  根据时间类型获取对应时间。常用获取格式化的时间。UTC等相关日期时间的常用方法
 *
 */
public class DateTimeUtil {
	private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	/**
	 * One Calendar instance is shared by every static method that uses it. Each call overwrites
	 * its time with setTime.
	 */
	private static Calendar calendar = Calendar.getInstance();
	private static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");

	/**
	 * This returns the shared instance itself.
	 */
	public static SimpleDateFormat getSimpleDateFormat(){
		return simpleDateFormat;
	}
	
	/**
	 * 获取当前周数，以星期一作为一周的开始
	 * 
	 * @return 当前周数
	 */
	public static int getNowWeekOfYear() {
		Calendar calendar = Calendar.getInstance();
		calendar.setFirstDayOfWeek (Calendar.MONDAY );
		calendar.setTime(getNowDate());
		return calendar.get(Calendar.WEEK_OF_YEAR);
	}

	/**
	 * 将当前时间转换成UTC时间
	 * 
	 * @return 返回UTC时间
	 */
	public static Date getUTCDate() {
		Calendar calendar = Calendar.getInstance();
		// 1、取得本地时间：
		calendar.setTime(getNowDate());
		// 2、取得时间偏移量：
		int zoneOffset = calendar.get(java.util.Calendar.ZONE_OFFSET);
		// 3、取得夏令时差：
		int dstOffset = calendar.get(java.util.Calendar.DST_OFFSET);
		// 4、从本地时间里扣除这些差量，即可以取得UTC时间：
		calendar.add(java.util.Calendar.MILLISECOND, -(zoneOffset + dstOffset));
		// 之后调用cal.get(int x)或cal.getTime()
		// 等方法所取得的时间即是UTC标准时间。
		return calendar.getTime();
	}

	/**
	 * 将时间转换成字符串型( yyyy-MM-dd HH:mm:ss)
	 * 
	 * @param date date
	 * @param formatStr formatStr
	 * @return 将时间转换成字符串型( yyyy-MM-dd HH:mm:ss)
	 */
	public static String formatDateTime(Date date, String formatStr) {
		if (StringUtils.isBlank(formatStr)) formatStr = DATE_TIME_FORMAT;
		SimpleDateFormat sdf = new SimpleDateFormat(formatStr);
		return sdf.format(date);
	}

	/**
	 * 取系统当前时间
	 * 
	 * @return 取系统当前时间
	 */
	public static Date getNowDate() {
		return new Date();
	}


	

	/**
	 * 通过系统时间取指定格式化类型的时间字符串
	 * 
	 * @param format format
	 * @return 返回格式化时间
	 */
	public static String getNow(String format) {
		DateFormat insDateFormat = new SimpleDateFormat(format);
		return insDateFormat.format(new Date());
	}

	/**
	 * 得到当前系统的时间，并且一yyyy-MM-dd HH:mm:ss的格式显示
	 * 
	 * @return 返回当前系统的时间
	 */
	public static String getNow() {
		DateFormat insDateFormat = new SimpleDateFormat(DATE_TIME_FORMAT);
		return insDateFormat.format(new Date());
	}

	/**
	 * 获得两个时间之间的时间差(秒)
	 * 
	 * @param startTime startTime
	 * @param endTime endTime
	 * @return 返回两个时间的间隔
	 * @throws Exception 异常
	 */
	public static String getTimeDifference(String startTime, String endTime) throws Exception {
		Date begin = string2Date(startTime,"");
		Date end = string2Date(endTime,"");
		Long between = (end.getTime() - begin.getTime());
		BigDecimal millis = new BigDecimal(between);
		BigDecimal seconds = new BigDecimal(1000);
		// The result has three decimals, rounded half up, so 1500 ms gives "1.500". It is negative
		// when end is earlier than start.
		seconds = millis.divide(seconds, 3, RoundingMode.HALF_UP);
		return String.valueOf(seconds);
	}
	
	/**
	 * 获得两个时间之间的时间差(毫秒)
	 * 
	 * @param startTime startTime
	 * @param endTime endTime
	 * @return 返回两个时间的间隔
	 * @throws Exception 异常
	 */
	public static long getMillisecondDifference(String startTime, String endTime) throws Exception{
		Date begin = string2Date(startTime,"");
		Date end = string2Date(endTime,"");
		return end.getTime() - begin.getTime();
	}

	/**
	 * 时间比较，判断startTime<endTime
	 * @param startTime startTime
	 * @param endTime endTime
	 * @return 返回时间比较：startTime<endTime
	 * @throws Exception 异常
	 */
	public static boolean startTimeLessEndTime(String startTime,String endTime) throws Exception{
		Date begin = string2Date(startTime,"");
		Date end = string2Date(endTime,"");
		Long between = (end.getTime() - begin.getTime());
		// Equal times give false here and in startTimeGreaterEndTime.
		if(between>0){
			return true;
		}
		return false;
	}

	/**
	 * 时间比较，判断startTime>endTime
	 * @param startTime startTime
	 * @param endTime endTime
	 * @return 返回时间比较：startTime>endTime
	 * @throws Exception 异常
	 */
	public static boolean startTimeGreaterEndTime(String startTime,String endTime) throws Exception{
		Date begin = string2Date(startTime,"");
		Date end = string2Date(endTime,"");
		Long between = (begin.getTime() - end.getTime());
		if(between>0){
			return true;
		}
		return false;
	}
	
	/**
	 * 根据时间长度，自行判断则这块格式
	 * 
	 * @param timeValue timeValue
	 * @return 返回日期
	 * @throws Exception 异常
	 */
	public static Date string2Date(String timeValue) throws Exception {

		// An ISO "T" separator becomes a space, so "2020-03-15T10:20:30" matches the 19-character
		// pattern.
		timeValue = timeValue.replace("T", " ");
		int timeLength = timeValue.length();
		String formatDateTime = "yyyy-MM-dd HH:mm:ss.SSS";
		String symol = "SSSSSSSSSSSSSSSSSSSSSS";
		
		// The pattern is chosen by length first, and AM/PM and long fractions are only tried when
		// no length case matches.
		if (timeLength==8){//20200315这种格式
			formatDateTime = "yyyyMMdd";
		}else if(timeLength==10&&timeValue.contains("-")){//2020-03-15这种格式
			formatDateTime = "yyyy-MM-dd";
		}else if(timeLength==14){//20200315000000
			formatDateTime = "yyyyMMddHHmmss";
		}else if(timeLength==16&&timeValue.contains(":")){//2020-03-15 00：00
			formatDateTime = "yyyy-MM-dd HH:mm";
		}else if(timeLength==19&&timeValue.contains(":")){//2020-03-15 00：00：00
			formatDateTime = "yyyy-MM-dd HH:mm:ss";
		}else if(timeLength==23&&timeValue.contains(".")){//2020-03-15 00：00：00.000
			formatDateTime = "yyyy-MM-dd HH:mm:ss.SSS";
		}else if(timeValue.contains("AM")||timeValue.contains("PM")){
			// This expects text like "Mar 15, 2020 1:05:09 PM". An English locale is needed to
			// parse the month name and the AM/PM marker.
			SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy h:m:s a",Locale.ENGLISH);
			return sdf.parse(timeValue);
		}else if(timeLength>23&&timeValue.contains(".")){
			// One S is used per fraction digit. Digits past the third are dropped so the fraction
			// is read as milliseconds. A "+" offset is parsed as an ISO 8601 zone.
			String afterStr = StringUtils.substringAfterLast(timeValue, ".");
			
			if(afterStr.contains("+")){
				String[] strArray = StringUtils.split(afterStr, "+");
				
				int startCount = strArray[0].length();
				int endCount = strArray[1].length();
				if(startCount>3){
					timeValue = StringUtils.substringBeforeLast(timeValue, ".")+"."+strArray[0].substring(0,3)+"+"+strArray[1];
					startCount = 3;
				}
				
				String startStr = symol.substring(0,startCount);
				String endStr = endCount==5 ? "XXX" : (endCount==4 ? "XX" : "X");
				formatDateTime = "yyyy-MM-dd HH:mm:ss."+startStr+endStr;
			}else{
				int startCount = StringUtils.substringAfterLast(timeValue, ".").length();
				if(startCount>3){
					timeValue = timeValue.substring(0, timeValue.length()-startCount+3);
					startCount = 3;
				}
				String startStr = symol.substring(0,startCount);
				formatDateTime = "yyyy-MM-dd HH:mm:ss."+startStr;
			}			
		}
		
		SimpleDateFormat dfs = new SimpleDateFormat(formatDateTime);
		return dfs.parse(timeValue);
	}

	/**
	 * 字符转日期型，当format为空时，时间长度，自行判断则这块格式
	 * 
	 * @param str str
	 * @param format format
	 * @return 返回日期
	 * @throws Exception 异常
	 */
	public static Date string2Date(String str, String format) throws Exception {
		if (StringUtils.isBlank(format)) {

			// For example, "2020-03-15" and "2020-03-15 10:20" match these lengths, and anything
			// else is parsed as full seconds.
			if (str.length() == 10) {
				format = "yyyy-MM-dd";
			} else if(str.length() == 16){
				format = "yyyy-MM-dd HH:mm";
			}else{
				format = "yyyy-MM-dd HH:mm:ss";
			}
		}
		SimpleDateFormat dfs = new SimpleDateFormat(format);
		return dfs.parse(str);
	}

	/**
	 * 计算当前时间的加（减）值，addType为类型，addNum为计算数量
	 * 
	 * @param addType addType
	 * @param addNum addNum
	 * @return 返回一个新的时间
	 * @throws Exception  异常
	 */
	public static Date addDateTime(int addType, int addNum) throws Exception {
		Date nowDate = getNowDate();
		return addDateTime( nowDate, addType, addNum);
	}

	/**
	 * 在nowTime时间上做加（减）值，addType为类型，addNum为计算数量
	 * 
	 * @param nowTime nowTime
	 * @param addType addType
	 * @param addNum addNum
	 * @return 返回时间的加（减）值
	 * @throws Exception 异常
	 */
	public static Date addDateTime(String nowTime, int addType, int addNum) throws Exception {
		// nowTime must be in "yyyy-MM-dd HH:mm:ss" form, or parse throws.
		Date nowDate = string2Date( nowTime, "yyyy-MM-dd HH:mm:ss");
		return addDateTime( nowDate, addType, addNum);
	}

	/**
	 * 在nowDate时间上做加（减）值，addType为类型，addNum为计算数量
	 * 
	 * @param nowDate nowDate
	 * @param addType addType
	 * @param addNum addNum
	 * @return 返回时间的加（减）值
	 * @throws Exception 异常
	 */
	public static Date addDateTime(Date nowDate, int addType, int addNum) throws Exception {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(nowDate);
		// addType is a Calendar field constant, so DAY_OF_MONTH with -1 gives the same time one
		// day earlier.
		calendar.add(addType, addNum);
		return calendar.getTime();
	}

	/**
	 * 将1970-01-01 00:00:00 000到目前为止的毫秒数转换成时间格式
	 * 
	 * @param time time
	 * @param format format
	 * @return 返回
	 */
	public static String long2dateString(long time, String format) {
		// Zero and negative millis give "" instead of a 1970 or earlier date.
		if (time > 0) {
			Date date = new Date(time);
			return formatDateTime(date, format);
		}
		return "";
	}

	/**
	 * 将指定时间转换成1970-01-01 00:00:00 000到目前为止的毫秒数
	 * 
	 * @param datetimeStr datetimeStr
	 * @param format format
	 * @return 返回time
	 * @throws Exception 异常
	 */
	public static long dateString2long(String datetimeStr, String format) throws Exception {
		Date date = string2Date(datetimeStr, format);
		return date.getTime();
	}


}

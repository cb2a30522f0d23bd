/*
 * Checks user logins and reads the user id or token data that a request carries. validation hashes
 * the password with MD5 and refuses the attempt when recent failures reach the limit. It then
 * accepts a match against the cached person context or the person Dao, writing each outcome into
 * the login history. The history Dao chosen by UserLoginHistoryDaoUtil backs both the failure
 * count and the log, and the user.login.log.stop setting switches both off together. Token checks
 * are handed to JwtTokenService and appkey lookups to the person Dao.
 */
package cn.dornetec.framework.login.service;

import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.login.dao.IOrgUserLoginHistoryDao;
import cn.dornetec.framework.login.dao.IValidatePersonDao;
import cn.dornetec.framework.login.model.P_UserLoginHistoryEntry;
import cn.dornetec.framework.org.model.P_OrgPersonContext;
import cn.dornetec.framework.org.model.P_OrgPersonsEntry;
import cn.dornetec.framework.org.service.OrgPersonCacheUtil;
import cn.dornetec.framework.org.service.PersonUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

/**
 * 登录验证service
 */

public class LoginValidationService {
    /**
     * Both Daos and the stop flag are static fields assigned once when the class loads, and every
     * call uses those values.
     */
    private static IValidatePersonDao dao = (IValidatePersonDao) BeanFactory.getBean(IValidatePersonDao.class);

    private static IOrgUserLoginHistoryDao historyDao = UserLoginHistoryDaoUtil.getOrgUserLoginHistoryDao();

    private static String STOPUSERLOG = ConfigUtil.getConfig("user.login.log.stop");//停止对用户登录日志的记录(启用后,连续输入错误密码就可以多次尝试了)

    public static P_OrgPersonsEntry getPersonInfo(String userId)
            throws Exception {
        return dao.getUserInfo(userId);
    }

    public static P_OrgPersonsEntry getPersonInfoByVxUid(String vxUid)
            throws Exception {
        return dao.getUserInfoByVxUid(vxUid);
    }


    /**
     * 从token校验后得到当前的用户体信息
     *
     * @param request
     * @return
     */
    public static HashMap<String, String> getDataFromToken(HttpServletRequest request)
            throws Exception {
        if (request == null) {
            return null;
        }

        return JwtTokenService.checkTokenValid(request);
    }

    /**
     * 根据appkey返回得到当前的userId
     *
     * @param request
     * @return
     */
    public static String getUserIdFromAppKey(HttpServletRequest request)
            throws Exception {
        if (request == null) {
            return null;
        }

        // The name of the appkey parameter and header is configurable through token.appkey.keyid
        // and defaults to appkey; the parameter is checked before the header.
        String keyId = ConfigUtil.getConfig("token.appkey.keyid", "appkey");

        String userId = "";
        String appKey = request.getParameter(keyId);
        if (StringUtils.isBlank(appKey)) {
            appKey = request.getHeader(keyId);
        }
        if (StringUtils.isNotBlank(appKey)) {
            P_OrgPersonsEntry personsEntry = dao.getUserInfoByAppkey(appKey);

            if (personsEntry != null) {
                userId = personsEntry.getUserId();
            }
        }

        // An empty string, not null, is returned when no appkey is sent or no person matches it.
        return userId;
    }

    public static String validation(String userId, String pwd) throws Exception {
        // Hashing first means the cache and the Dao both compare MD5 values, never the plain
        // password.
        pwd = CommonUtil.md5(pwd);

        //防止暴力破解用户登录，只检测5分钟内的密码输入错误次数，达到5次则拒绝验证

        int errorLoginTotalCount = validationErrorCount(userId, 5);

        // The threshold of 5 equals the limit passed in, so rejection needs at least five failures
        // among at least five records in the last five minutes.
        if (errorLoginTotalCount >= 5) {
            LogUtil.info(userId + "在5分钟内输入的错误密码超过5次!");

            return "在5分钟内输入的错误密码达到5次,请稍后再试!";
        }

        // The anonymous user is excluded from the cache shortcut, so it can only pass through the
        // Dao check.
        P_OrgPersonContext userContext = OrgPersonCacheUtil.getPersonContextCache(userId);
        if (userContext != null && !userContext.getUserId().equalsIgnoreCase(PersonUtil.ANONYMOUS)
                && pwd.equals(userContext.getPassword())) {
            saveUserLoginLog(userId, userId, 1, "登录验证成功");
            return "ok";
        }

        // Falls back to the stored person record when the cache has no entry or its password
        // differs.
        if (dao.validation(userId, pwd)) {
            saveUserLoginLog(userId, userId, 1, "登录验证成功");
            return "ok";
        } else {
            saveUserLoginLog(userId, userId, 0, "登录验证失败");
        }

        // Success is signalled only by the exact string ok; every other return is a message meant
        // for the user.
        return "用户或密码错误!";
    }

    //查询5分钟内登录记录中的密码错误次数
    public static int validationErrorCount(String userId, int limit) throws Exception {
        // With logging stopped or no history Dao, the count is always 0 and the lockout in
        // validation never triggers.
        if (STOPUSERLOG.equals("true") || historyDao == null) {
            return 0;
        }
        int f = 0; //失败
        int s = 0; //成功

        Date prveDateTime = DateTimeUtil.addDateTime(DateTimeUtil.getNowDate(), Calendar.MINUTE, -5);//5分钟(将多次尝试错误密码视为暴力破解)
        String startTime = DateTimeUtil.formatDateTime(prveDateTime, "yyyy-MM-dd HH:mm:ss");

        List<P_UserLoginHistoryEntry> userHistorys = historyDao.listByUserId(userId, startTime, limit);
        // 5分钟内的登录记录数量小于限制数量时无需计算
        if (userHistorys.size() < limit) {
            return 0;
        }

        for (P_UserLoginHistoryEntry userLoginHistoryEntry : userHistorys) {
            // Only result 0 counts as a failure; any other value is treated as a success.
            if (userLoginHistoryEntry.getResult() == 0) {//0是失败
                f++;
            } else {
                s++;
            }
        }

        return f;
    }

    //历史登录记录
    public static void saveUserLoginLog(String userId, String userName, int result, String resultMsg) throws Exception {
        // Skipped under the same conditions as validationErrorCount, so the log and the failure
        // count are switched on or off together.
        if (STOPUSERLOG.equals("true") || historyDao == null) {
            return;
        }

        P_UserLoginHistoryEntry userLoginHistoryEntry = new P_UserLoginHistoryEntry();
        userLoginHistoryEntry.setUserId(userId);
        userLoginHistoryEntry.setUserName(userName);
        userLoginHistoryEntry.setResult(result);//0是失败  1是成功
        userLoginHistoryEntry.setResultMsg(resultMsg);
        userLoginHistoryEntry.setIp(RequestUtil.getRemoteAddr());
        // loginTime is the field that validationErrorCount's five-minute window compares against a
        // yyyy-MM-dd HH:mm:ss string.
        userLoginHistoryEntry.setLoginTime(DateTimeUtil.getNow());

        historyDao.save(userLoginHistoryEntry);
    }
}

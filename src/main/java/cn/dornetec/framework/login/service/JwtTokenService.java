/*
 * Issues and verifies HMAC-SHA256 signed JWTs that carry a user id, an expiry time and a free-form
 * props string. getToken reads a secret by JWT type through getSecretKey and writes the type into
 * the typ header as JWT followed by the type. checkTokenValid later searches the decoded token
 * text for JWT2 or JWT3 to choose the same secret before verifying. getTokenFromRequest finds the
 * token in a request header, cookie or parameter, and the request overload of checkTokenValid
 * chains that lookup with verification. Type 2 tokens are issued for the admin user, and type 1 is
 * used for ordinary users by default.
 */
package cn.dornetec.framework.login.service;

import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.context.ServletContext;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.org.service.PersonUtil;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTVerifier;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.Claim;
import com.auth0.jwt.interfaces.DecodedJWT;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public class JwtTokenService {
    /**
     * Single name shared by the header, the cookie and the request parameter that carry the token.
     */
    public static final String TOKENKEY = "identitytoken";
    private static String identityTokenExpiresConfigId = "token.expires.time";//有效时长 默认单位小时
    private static String identityTokenPwdConfigId = "token.password";//token加密用的密码
    private static String identityTokenPwdSystemConfigId = "token.password.sys";//token加密用的密码
    private static String marketTokenPwdSystemConfigId = "token.password.apimarket";//token加密用的密码

    /**
     * keyType must be non-null, since equals is called on it. Type 2 reads token.password.sys from
     * the local file when the discovery config center is enabled, and from the general config
     * otherwise. Type 3 reads token.password.apimarket, and every other type shares
     * token.password. A blank key for types 2 and 3 only prints an error, and the value is still
     * returned.
     */
    public static String getSecretKey(String keyType) {
        String secretKey = "";
        if (keyType.equals("2")) {//平台内部生成的token用
            boolean isUserConfigCenter = false;

            String configEnable = ConfigUtil.getLocalConfig("discovery.config.enable");

            if (configEnable != null && configEnable.equals("true")) {
                isUserConfigCenter = true;
            }
            if (isUserConfigCenter) {
                //使用配置中心后,需要在本地application.properties中配置token.password.sys
                secretKey = ConfigUtil.getLocalConfig(identityTokenPwdSystemConfigId);
                if (StringUtils.isBlank(secretKey)) {
                    System.out.println("错误:启用配置中心时必须在本地application.properties中配置token.password.sys的值");
                }
            } else {
                secretKey = ConfigUtil.getConfig(identityTokenPwdSystemConfigId);
            }
        } else if (keyType.equals("3")) {//平台内部生成的APIMarket token用
            secretKey = ConfigUtil.getConfig(marketTokenPwdSystemConfigId);
            if (StringUtils.isBlank(secretKey)) {
                System.out.println("错误:必须配置token.password.apimarket的值");
            }
        } else {//APP调用生成的token用
            secretKey = ConfigUtil.getConfig(identityTokenPwdConfigId);
        }

        return secretKey;
    }

    /**
     * 从请求参数、请求头、Cookie中获取token信息
     *
     * @param request
     * @return
     */
    public static String getTokenFromRequest(HttpServletRequest request) {
        // A null request gives null, while a request without any token gives an empty string.
        if (request == null) {
            return null;
        }

        //优先级:header,cookie,param
        //从消息头中获取
        String token = request.getHeader(TOKENKEY);
        if (StringUtils.isNotBlank(token)) {
            return token;
        }

        //从cookie中获取
        token = ServletContext.getCookie(request, TOKENKEY);
        if (StringUtils.isNotBlank(token)) {
            return token;
        }

        //从请求参数中获取
        token = request.getParameter(TOKENKEY.toLowerCase());
        if (StringUtils.isNotBlank(token)) {
            return token;
        }

        return "";

    }

    public static String getSystemToken() throws Exception {
        // Issued as type 2, so it is signed with the platform secret rather than the one used for
        // app tokens.
        return getToken(PersonUtil.ADMIN, "", "2");
    }

    public static String getCurrentUserIdToken() throws Exception {
        return getToken(AppContext.getUserId(), "", "1");
    }

    /**
     * 生成指定用户id的token
     *
     * @param userId
     * @return
     * @throws Exception
     */
    public static String getToken(String userId) throws Exception {
        return getToken(userId, "", "1");
    }

    /**
     * 根据给定的用户ID和扩展信息createToken
     *
     * @param userId
     * @param customProps
     * @param jwttype     JWT type,1:客户端类型(应用登录用),2:平台生成的JWT  2/3为保留给平台使用的,1 dashboard、小程序等(默认)，4/5等其他字符
     * @return
     */
    public static String getToken(String userId, String customProps, String jwttype) throws Exception {
        return getToken(userId, customProps, jwttype, "");
    }

    /**
     * 根据给定的用户ID和扩展信息createToken
     *
     * @param userId
     * @param customProps
     * @param jwttype     JWT type,1:客户端类型(应用登录用),2:平台生成的JWT  2/3为保留给平台使用的,1 dashboard、小程序等(默认)，4/5等其他字符
     * @return
     */
    public static String getToken(String userId, String customProps, String jwttype, String tokenExpiresTime) throws Exception {
        // The secret depends on the type, and checkTokenValid must later derive the same type from
        // the typ header to verify the signature.
        String secretKey = getSecretKey(jwttype);

        //获取有效时长
        if (StringUtils.isBlank(tokenExpiresTime)) {
            // An explicit tokenExpiresTime wins, then the token.expires.time config, then the
            // default of 2 hours set just below.
            tokenExpiresTime = ConfigUtil.getConfig(identityTokenExpiresConfigId);//默认单位小时
        }
        Calendar cal = Calendar.getInstance();

        if (StringUtils.isBlank(tokenExpiresTime)) {//默认2个小时
            tokenExpiresTime = "2";
        }

        // token.expires.time设置为minute#5，表示token有限期5分钟
        if (tokenExpiresTime.startsWith("minute#")) {
            int identityTokenExpires = Integer.parseInt(StringUtils.substringAfter(tokenExpiresTime, "#"));
            cal.add(Calendar.MINUTE, identityTokenExpires);//expiration time
        } else {
            int identityTokenExpires = Integer.parseInt(tokenExpiresTime);
            cal.add(Calendar.HOUR, identityTokenExpires);//expiration time
        }
        LogUtil.debug("token有效期设置值(" + tokenExpiresTime + "),到期时间:" + DateTimeUtil.formatDateTime(cal.getTime(), "yyyy-MM-dd HH:mm:ss"));

        Map<String, Object> map = new HashMap<>();
        map.put("alg", "*");
        // The type goes into typ as JWT1, JWT2 and so on, and checkTokenValid relies on this
        // marker to pick the verification key.
        map.put("typ", "JWT" + jwttype);
        // exp is written as a date claim, which checkTokenValid reads back as the token's end
        // time.
        String token = JWT.create()
                .withHeader(map)
                .withClaim("userId", userId)
                .withClaim("exp", cal.getTime())
                .withClaim("props", customProps)
                .sign(Algorithm.HMAC256(secretKey));


        return token;
    }

    /**
     * 检测TOKEN是否合法合法返回TOKEN中的用户ID用于后续处理
     *
     * @param request
     * @return
     */
    public static HashMap<String, String> checkTokenValid(HttpServletRequest request) {
        // 获取到当前用户的IP
        String currentIP = request.getRemoteAddr();
        // The token is looked up in getTokenFromRequest's header, cookie, parameter order before
        // being verified.
        return checkTokenValid(getTokenFromRequest(request), currentIP);
    }

    /**
     * 校验Token是否有效
     *
     * @param tokenStr
     * @param currentIP
     * @return
     */

    public static HashMap<String, String> checkTokenValid(String tokenStr, String currentIP) {
        // A blank token returns null before any decoding.
        if (StringUtils.isBlank(tokenStr)) {
            return null;
        }
        HashMap<String, String> tokenMap = new HashMap<>();
        String userId = "";

        try {
            String jwttype = "1";

            String decodeTokenStr = CommonUtil.unBase64(tokenStr);
            // Type 1 is assumed unless the decoded text contains JWT2 or JWT3. This matches
            // getSecretKey, which gives every type other than 2 and 3 the token.password key.
            if (decodeTokenStr.indexOf("JWT2") != -1) {
                jwttype = "2";
            } else if (decodeTokenStr.indexOf("JWT3") != -1) {
                jwttype = "3";
            }

            String secretKey = getSecretKey(jwttype);

            JWTVerifier verifier = JWT.require(Algorithm.HMAC256(secretKey)).build();
            // verify throws if the signature does not match the chosen secret, the token cannot be
            // parsed, or its exp has passed, and the catch below turns any of these into a null
            // result.
            DecodedJWT jwt = verifier.verify(tokenStr);
            //解密之后的Payload对象
            Map<String, Claim> claims = jwt.getClaims();
            // claims.get returns null for a missing claim, so a token lacking userId, exp or props
            // ends in the catch and yields null.
            userId = claims.get("userId").asString();

            //jwt签名中已经验证 token的有效期结束时间，超过的抛出异常
            Date tokenEndDate = claims.get("exp").asDate();

            String props = claims.get("props").asString();
            tokenMap = new HashMap<>();
            tokenMap.put("userId", userId);//记住用户ID
            tokenMap.put("validTime", DateTimeUtil.formatDateTime(tokenEndDate, ""));//有效时间
            tokenMap.put("props", props);//props
            Date nowDate = DateTimeUtil.getNowDate();
            // The end time is compared with a point two minutes before now. For example, an end of
            // 10:00 checked at 10:01 gives a positive difference, and at 10:03 a negative one.
            nowDate = DateTimeUtil.addDateTime(nowDate, Calendar.MINUTE, -2);//允许2分钟的误差

            Long between = tokenEndDate.getTime() - nowDate.getTime();

            if (between < 0) {
                LogUtil.info(userId + "的token已超时失效,需要重新登录");
                // An emptied map, not null, is what this time check hands back.
                tokenMap.clear();
            }
        } catch (Exception e) {
            LogUtil.debug(userId + "传入了过期的token");
            tokenMap.put("userId", userId);//记住用户ID
            // Any exception returns null rather than a map.
            return null;
        }
        return tokenMap;
    }

}

/*
 * Self-service profile endpoints under /rest/base for the signed-in user, who is identified
 * through AppContext. getUserInfo returns the person record with the password cleared.
 * updateUserInfo rejects application system accounts. It can optionally change the password, after
 * verifying the old one and checking the new one against a configured rule, and can replace the
 * app key. It then overwrites the contact fields from the request and saves the record.
 */
package cn.dornetec.designer.homepage;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.org.model.P_OrgPersonsEntry;
import cn.dornetec.framework.org.service.PersonUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import org.apache.commons.lang3.StringUtils;

@BeanConfig(appId = "base", beanId = "ChangeUserProfileInfoRest", beanName = "修改个人信息", beanType = "Controller", autowired = true, singleton = true, hotMode = true)
@RestConfig(url = "/rest/base")
public class ChangeUserProfileInfoRest {
    @RestConfig(configName = "获取个人信息",method = "GET",url="/userinfo")
    public DocAndView getUserInfo() throws Exception{
        P_OrgPersonsEntry personsEntry = PersonUtil.getByUserId(AppContext.getUserId());
        if (personsEntry == null){
            return ViewUtil.getErrorView("用户未登录或用户不存在!");
        }
        // The hash is cleared only on the returned object and no save follows, so the stored
        // password is unaffected.
        personsEntry.setPassword(null);
        return ViewUtil.getJsonView(personsEntry);
    }
    @RestConfig(configName = "更新个人信息",method = "POST",url = "/userinfo/update")
    public DocAndView updateUserInfo() throws Exception{
        P_OrgPersonsEntry personsEntry = PersonUtil.getByUserId(AppContext.getUserId());
        if (personsEntry == null){
            return ViewUtil.getErrorView("用户未登录或用户不存在!");
        }
        // user type 2 marks an application system account
        if(personsEntry.getUserType() == 2){
            return ViewUtil.getErrorView("此帐号为应用系统帐号,不允许修改帐号信息!");
        }

        // Only the exact string "true" starts a password change; any other value leaves the
        // password as it is.
        if(RequestUtil.getString("changePassword").equals("true")){
            // Stored passwords are MD5 hashes, so the old password is hashed before it is
            // compared.
            String oldPassword = CommonUtil.md5(RequestUtil.getString("oldPassword"));
            if(!oldPassword.equals(personsEntry.getPassword())){
                return ViewUtil.getErrorView("旧密码错误!");
            }
            String newPassword = RequestUtil.getString("newPassword");
            if(!newPassword.equals(RequestUtil.getString("newPassword2"))){
                return ViewUtil.getErrorView("两次密码不相等!");
            }
            // The rule is a regex read from configuration. With the empty default, both the
            // pattern check and the 30-character limit are skipped, so any new password is
            // accepted.
            String passwordRules = ConfigUtil.getConfig("user.password.rule","");
            if(StringUtils.isNotBlank(passwordRules)){
                boolean r = newPassword.matches(passwordRules);
                // For example, with a rule configured, a 31-character password that matches the
                // pattern is still rejected.
                if(!r || newPassword.length() > 30){
                    return ViewUtil.getErrorView("密码由字母数字组成，大于4位小于20位!");
                }
            }
            personsEntry.setPassword(CommonUtil.md5(newPassword));
        }


        if(RequestUtil.getString("changeAppKey").equals("true")){
            // A newly generated document id replaces the old app key.
            personsEntry.setAppKey(DocumentUtil.getNewDocumentId());
        }

        // These five fields are overwritten on every update, whether or not the password or app
        // key branches ran. The client must resend all of them to keep the current values.
        personsEntry.setUserName(RequestUtil.getString("userName"));
        personsEntry.setMail(RequestUtil.getString("mail"));
        personsEntry.setMobilePhone(RequestUtil.getString("mobilePhone"));
        personsEntry.setEnterpriseName(RequestUtil.getString("enterpriseName"));
        personsEntry.setIp(RequestUtil.getString("ip"));

        // One save stores the new password hash, app key and contact fields together, and an early
        // return above leaves the record unchanged.
        PersonUtil.getPersonDao().save(personsEntry);
        return ViewUtil.getSuccessView("用户信息修改成功,请刷新页面查看新的信息!");
    }
}

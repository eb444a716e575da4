package com.sellalia.common.bean;

/** A password change: old password pwd, new password newPwd; pwdType 4 is the command password. */
public class ModfiyPwdBean extends TradeBaseBean {
    public String pwd;
    public String newPwd;
    public int pwdType;
}

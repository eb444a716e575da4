package com.sellalia.common.bean;

/** A trade login, kept as JSON under "gplogin_info" / "qqlogin_info" for the reconnectors. */
public class TradeLoginBean {
    public int type;
    public int att;
    public int market;
    public int safeType;
    public String account;
    public String tradePwd;
    public String phone;
    public String ip;
    public String mac;
    public String imei;
    public String imsi;
    public String iccid;
    public String lineNumber;
    public String version;
    public String code_yyb;
    public String phoneOs;
    public String safePwd;
    public String fileVersion;
    /** Battery level in percent when logging in (pingan's login screen sends it). */
    public int batteryPercentage;
    /** Device fingerprint, process id and thread id of the login (zhongxinjiantou's login screen sends them). */
    public String app_sys_info;
    public String tfi_1_pid;
    public String tfi_1_thread_id;
    /** The host app's token (SDK option-trade login); accounts then log in without a password. */
    public String token;
}

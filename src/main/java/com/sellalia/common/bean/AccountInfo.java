package com.sellalia.common.bean;

import java.util.ArrayList;
import java.util.List;

/** A logged-in trade account (qqAccountInfo / gpAccountInfo of QlMobileApp). */
public class AccountInfo {

    public BasicInfo mBasicInfo = new BasicInfo();
    /** Shareholder accounts, from the login reply. */
    public List<StockHolderInfo> gdzhList = new ArrayList<>();
    /** Functions of the stock account, from the login reply. */
    public List<FunctionInfo> gpFunctionList = new ArrayList<>();

    /** The first shareholder account of the market, "" when there is none. */
    public String getMainAccount(byte market) {
        for (StockHolderInfo holder : gdzhList) {
            if (holder.market == market) return holder.gdzh;
        }
        return "";
    }

    public static class BasicInfo {
        /** 资金账号 */
        public String ZJZH = "";
        public String PassWord = "";
        /** Written by the login screens: the command password and the types used to log in. */
        public String CommandPassWord = "";
        public int safeType;
        public int accountType;
        /** From the login reply (TradeNetClient): "1" = command password must be changed. */
        public String loginType = "";
        public String AccountHint = "";
        public String RiskInfo = "";
        public String MutualInfo = "";
        public String ForceRiskBJ = "";
        public String MutualBJ = "";
        public String QQBIniURL = "";
        public String Compwdforcmodiflag = "";
        public String echoInfo = "";
        public String HaveCheckBox = "";
        public String LetterContentOne = "";
        public String LetterContentTwo = "";
        public String RiskMark = "";
    }

    public static class StockHolderInfo {
        /** 股东账号 */
        public String gdzh;
        /** 1 Shanghai, 2 Shenzhen, 18 Shanghai options. */
        public int market;
    }

    /** A function of the account; 0x0300 lists the buy/sell categories (mmlb) that go through the order check. */
    public static class FunctionInfo {
        public int intFuncID;
        public int[] bstypes = new int[0];
    }
}

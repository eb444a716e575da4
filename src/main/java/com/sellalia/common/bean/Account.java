package com.sellalia.common.bean;

import java.util.ArrayList;
import java.util.List;

/** A saved trade account with its shareholder accounts; the password is not written with it. */
public class Account {
    public String accName;
    public transient String accPwd;
    public List<Shares> lst = new ArrayList<>();
}

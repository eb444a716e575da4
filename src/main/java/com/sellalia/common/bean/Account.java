package com.sellalia.common.bean;

import java.util.ArrayList;
import java.util.List;

/** A saved trade account with its shareholder accounts. */
public class Account {
    public String accName;
    public String accPwd;
    public List<Shares> lst = new ArrayList<>();
}

package com.sellalia.common.bean;

/** One entry of the T menu: a code and its name. */
public class TypeTmenu {
    public String code;
    public String name;
}

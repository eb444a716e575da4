package com.sellalia.common.bean;

import java.util.ArrayList;
import java.util.List;

/** The option contract menu (T型菜单), stored as JSON under "txbj_menu". */
public class TMenu {
    public List<TypeTmenu> menuList = new ArrayList<>();
}

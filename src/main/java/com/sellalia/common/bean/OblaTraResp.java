package com.sellalia.common.bean;

import java.util.ArrayList;
import java.util.List;

/** One market's security code table from the server, with its checksum. */
public class OblaTraResp {
    public int market;
    public String md5Flag;
    public List<OblaTraItem> mDictList = new ArrayList<>();
}

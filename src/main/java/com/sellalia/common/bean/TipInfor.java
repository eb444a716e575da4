package com.sellalia.common.bean;

/** One document of the privacy consent dialog. */
public class TipInfor {
    public String title;
    public String detailPageTitle;
    public boolean isUrl;
    /** A web address, or the name of an asset text. */
    public String urlOrFileName;
    public boolean isChecked;
}

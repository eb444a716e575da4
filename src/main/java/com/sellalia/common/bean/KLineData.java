package com.sellalia.common.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * K-line bars in ascending time, as the quote server answers them: pagerId tags the request.
 */
public class KLineData {
    public List<KLineInfo> mKLineInfos = new ArrayList<>();
    public int pagerId;
}

package com.sellalia.common.bean;

/** Suitability (risk questionnaire) request: protocol index, or the mutual value sent back. */
public class SdxInfo extends TradeBaseBean {
    public String ProtocalIndex;
    public String mutualValue;
}

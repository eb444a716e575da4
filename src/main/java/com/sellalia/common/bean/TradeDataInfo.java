package com.sellalia.common.bean;

/** Trade data of the session. */
public class TradeDataInfo {
}

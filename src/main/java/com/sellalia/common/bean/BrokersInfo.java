package com.sellalia.common.bean;

/** A broker entry of brokers.cfg. */
public class BrokersInfo {
    /** Broker code; its trade config is trade_server&lt;qsdm&gt;.ini. */
    public int qsdm;
    public String qsName;
}

package com.sellalia.common.bean;

/** Posted by QLSelectBrokersActivity when the user picks a broker. */
public class BrokersEvent {
    private final BrokersInfo brokers;

    public BrokersEvent(BrokersInfo brokers) {
        this.brokers = brokers;
    }

    public BrokersInfo getBrokers() {
        return brokers;
    }
}

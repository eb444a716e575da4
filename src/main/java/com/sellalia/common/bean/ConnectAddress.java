package com.sellalia.common.bean;

/** The addresses in use. */
public class ConnectAddress {
    /** The stock-trade server address, "host|port". */
    public String gpAddress;
}

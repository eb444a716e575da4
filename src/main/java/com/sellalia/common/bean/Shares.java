package com.sellalia.common.bean;

/** A shareholder account of a saved trade account. */
public class Shares {
    public String shaName;
}

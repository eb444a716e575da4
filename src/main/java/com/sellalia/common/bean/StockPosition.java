package com.sellalia.common.bean;

/** A held position. */
public class StockPosition {
}

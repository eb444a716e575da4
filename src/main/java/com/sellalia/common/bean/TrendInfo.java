package com.sellalia.common.bean;

/** A point of an intraday trend. */
public class TrendInfo {
}

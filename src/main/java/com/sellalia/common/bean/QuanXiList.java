package com.sellalia.common.bean;

/**
 * Ex-rights records of a contract, handed to KLineView.setKLineData.
 */
public class QuanXiList {
}

package com.sellalia.login;

/** Named by the broker login screens for their log tag only. */
public class TradeLoginFragment {
}

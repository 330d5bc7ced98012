package com.weltevan.jsy.wxapi;

/**
 * Where WeChat answers a payment; WXEntryActivity hands the answer on.
 */
public class WXPayEntryActivity extends WXEntryActivity {
}

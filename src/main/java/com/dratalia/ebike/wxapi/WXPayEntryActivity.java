package com.dratalia.ebike.wxapi;

/**
 * WeChat hands its payment answer to this activity, which passes it on as WXEntryActivity does.
 */
public class WXPayEntryActivity extends WXEntryActivity {
}

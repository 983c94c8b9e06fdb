package com.dratalia.ebike.weex.Utils;

/**
 * A page for a route: the host page, rendering the intent's "url" for its "router" with its
 * "data".
 */
public class WXPageActivity extends WXMainPageActivity {
}

/*
 * A second concrete subclass; all handling comes unchanged from WechatCallbackActivity.
 */
package com.zenlelix.mobile.wxapi

class WXPayEntryActivity : WechatCallbackActivity()

/*
 * Adds no behavior of its own; everything is inherited from WechatCallbackActivity.
 */
package com.zenlelix.mobile.wxapi

class WXEntryActivity : WechatCallbackActivity()

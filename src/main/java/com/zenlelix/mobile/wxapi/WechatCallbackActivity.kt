/*
 * Turns WeChat SDK callback intents into events on the app's auth and pay buses. Each launch or
 * new intent goes to handleWechatIntent, which passes it to the IWXAPI with this activity as
 * handler, so the SDK calls back onReq or onResp. onResp publishes a WechatAuthResponse and brings
 * MainActivity forward for auth responses, or a WechatPayResponse for null or pay responses. Both
 * onReq and onResp finish the activity.
 */
package com.zenlelix.mobile.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.zenlelix.mobile.MainActivity
import com.zenlelix.mobile.data.auth.WechatAuthEventBus
import com.zenlelix.mobile.data.auth.WechatAuthResponse
import com.zenlelix.mobile.data.payment.WechatPayEventBus
import com.zenlelix.mobile.data.payment.WechatPayResponse
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

abstract class WechatCallbackActivity : Activity(), IWXAPIEventHandler {
    /**
     * Built on first access, which happens inside handleWechatIntent.
     */
    private val api: IWXAPI by lazy {
        WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleWechatIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Makes later getIntent calls return this callback instead of the intent that first
        // started the activity.
        setIntent(intent)
        handleWechatIntent(intent)
    }

    override fun onReq(req: BaseReq?) {
        finish()
    }

    override fun onResp(resp: BaseResp?) {
        // A response whose type is COMMAND_SENDAUTH but which is not a SendAuth.Resp also takes
        // this branch, leaving code and state null.
        if (resp is SendAuth.Resp || resp?.type == ConstantsAPI.COMMAND_SENDAUTH) {
            val authResp = resp as? SendAuth.Resp
            WechatAuthEventBus.publish(
                WechatAuthResponse(
                    errCode = resp!!.errCode,
                    errStr = resp.errStr,
                    code = authResp?.code,
                    state = authResp?.state,
                ),
            )
            openMainActivityForAuthCallback()
        } else if (resp == null || resp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // A null response is reported as a pay result with errCode -1 and no errStr; other
            // types publish nothing.
            WechatPayEventBus.publish(
                WechatPayResponse(
                    errCode = resp?.errCode ?: -1,
                    errStr = resp?.errStr,
                ),
            )
        }
        finish()
    }

    // Closes the activity when there is no intent or the SDK did not handle it.
    private fun handleWechatIntent(intent: Intent?) {
        if (intent == null) {
            finish()
            return
        }

        // An exception from the SDK counts as not handled.
        val handled = runCatching {
            api.handleIntent(intent, this)
        }.getOrDefault(false)

        if (!handled) {
            finish()
        }
    }

    private fun openMainActivityForAuthCallback() {
        val mainIntent = Intent(this, MainActivity::class.java).apply {
            // Together these flags reuse an existing MainActivity, removing activities above it,
            // instead of stacking a new copy.
            addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP,
            )
        }
        // A failure to start MainActivity is ignored; the auth result was already published.
        runCatching {
            startActivity(mainIntent)
        }
    }
}

// Stand-in for the WeChat app (NOT WeChat), for runs under Robolectric, where no WeChat is installed.
// It does the host's part of the WeChat OpenSDK's handoffs and no more: it is installed as package
// com.tencent.mm with the certificate that the SDK compares, serves the SDK's two content providers,
// and answers each login or pay request that the app started by starting the app's own
// .wxapi entry activity, as WeChat does. Logins succeed with a new code; payments are never paid.
package com.zenlelix.stubs.wechat

import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.constants.Build
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp
import java.util.UUID
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

object WechatAppStub {
    const val PACKAGE = MMessageActV2.MM_ENTRY_PACKAGE_NAME
    private const val PAY_ENTRY = "$PACKAGE.stub.PayEntryActivity"

    /** One mini program launch as the SDK handed it over. */
    data class MiniProgramLaunch(val appId: String, val userName: String, val path: String, val type: String, val extData: String?)

    val miniProgramLaunches = mutableListOf<MiniProgramLaunch>()

    /** Installs the stand-in into [app]'s Robolectric package manager and content resolver. */
    fun install(app: Application) {
        val signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm")
            .getDeclaredField("WX_APP_SIGNATURE").apply { isAccessible = true }.get(null) as String
        val info = PackageInfo().apply {
            packageName = PACKAGE
            @Suppress("DEPRECATION")
            signatures = arrayOf(Signature(signature))
            applicationInfo = ApplicationInfo().apply {
                packageName = PACKAGE
                metaData = Bundle().apply {
                    putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", Build.SDK_INT)
                    putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", PAY_ENTRY)
                }
            }
        }
        shadowOf(app.packageManager).installPackage(info)
        Robolectric.setupContentProvider(CommProvider::class.java, "com.tencent.mm.sdk.comm.provider")
        Robolectric.setupContentProvider(PluginProvider::class.java, "com.tencent.mm.sdk.plugin.provider")
    }

    /**
     * Answers each WeChat handoff that [app] has started since the last call, in order; other
     * started activities are passed over. Returns how many handoffs were answered.
     */
    fun answerHandoffs(app: Application): Int {
        var answered = 0
        while (true) {
            val request = shadowOf(app).nextStartedActivity ?: return answered
            val component = request.component ?: continue
            if (component.packageName != PACKAGE) continue
            val extras = request.extras ?: Bundle()
            when {
                component.className == PAY_ENTRY -> {
                    val pay = PayReq().apply { fromBundle(extras) }
                    reply(app, ".wxapi.WXPayEntryActivity", PayResp().apply {
                        errCode = BaseResp.ErrCode.ERR_USER_CANCEL
                        prepayId = pay.prepayId
                        extData = pay.extData
                        transaction = pay.transaction
                    })
                }
                extras.getInt("_wxapi_command_type") == ConstantsAPI.COMMAND_SENDAUTH -> {
                    val auth = SendAuth.Req(extras)
                    val code = "stubcode_" + UUID.randomUUID().toString().replace("-", "")
                    reply(app, ".wxapi.WXEntryActivity", SendAuth.Resp().apply {
                        errCode = BaseResp.ErrCode.ERR_OK
                        this.code = code
                        state = auth.state
                        transaction = auth.transaction
                    })
                }
                else -> continue
            }
            answered++
        }
    }

    /** Starts the app's entry activity [entry] with [response], signed as the SDK checks it. */
    private fun reply(app: Application, entry: String, response: BaseResp) {
        val content = "weixin://stub/response?transaction=${response.transaction.orEmpty()}"
        val intent = Intent().setClassName(app.packageName, app.packageName + entry)
            .putExtras(Bundle().apply { response.toBundle(this) })
            .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
            .putExtra("_mmessage_content", content)
            .putExtra("_mmessage_sdkVersion", Build.SDK_INT)
            .putExtra("_mmessage_appPackage", PACKAGE)
            .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, Build.SDK_INT, PACKAGE))
        @Suppress("UNCHECKED_CAST")
        val activity = Class.forName(intent.component!!.className) as Class<out Activity>
        Robolectric.buildActivity(activity, intent).setup()
    }

    /** content://com.tencent.mm.sdk.comm.provider: tokens for the SDK, and mini program launches. */
    class CommProvider : ContentProvider() {
        override fun onCreate() = true

        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor? =
            when (uri.lastPathSegment) {
                "genTokenForOpenSdk" -> MatrixCursor(arrayOf("token")).apply { addRow(arrayOf(UUID.randomUUID().toString())) }
                "launchWXMiniprogram" -> {
                    val a = args.orEmpty()
                    miniProgramLaunches += MiniProgramLaunch(a[0], a[1], a[2], a[3], a.getOrNull(4))
                    null
                }
                else -> null
            }

        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    /** content://com.tencent.mm.sdk.plugin.provider/sharedpref: WeChat's shared settings, none set. */
    class PluginProvider : ContentProvider() {
        override fun onCreate() = true

        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
            MatrixCursor(arrayOf("_id", "key", "type", "value"))

        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }
}

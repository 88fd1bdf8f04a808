package com.zenlelix.mobile

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.printToString
import com.zenlelix.stubs.wechat.WechatAppStub
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app the way Android does (ZenlelixApplication, then MainActivity) with Robolectric as
 * the host and the WeChat app stand-in installed, lets it talk to the server that
 * `zenlelix.apiBaseUrl` names, and writes what the screen shows: the text of each window's Compose
 * semantics tree to the console and the main window to target/app-screen.png. Run by hand (README); not part of the test suite.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h851dp-xxhdpi")
class AppScreenRun {
    // The WeChat app stand-in, so that with `zenlelix.wechatAppId` set 微信登录 is offered on 我的.
    init {
        WechatAppStub.install(RuntimeEnvironment.getApplication())
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun showTheStartScreen() {
        // A few seconds of the app's clock, so its first requests (account, connection) come back.
        repeat(30) {
            rule.mainClock.advanceTimeBy(100)
            Thread.sleep(50)
        }
        rule.waitForIdle()
        rule.onAllNodes(isRoot()).fetchSemanticsNodes().indices.forEach { index ->
            println(rule.onAllNodes(isRoot())[index].printToString(maxDepth = Int.MAX_VALUE))
        }
        val file = File(System.getProperty("user.dir"), "target/app-screen.png")
        rule.runOnUiThread {
            val view = rule.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("screenshot: $file")
    }
}

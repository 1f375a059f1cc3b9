/*
 * The app's start (README): the backend stand-in on loopback, Server pointed at it by its setting, and
 * MainActivity opened under Robolectric as the launcher opens it, so App.load runs. It leaves
 * target/screen.png and prints the screen's text. Not part of the test run: surefire excludes it.
 */
package com.ralvevik.ai

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import backend.Backend
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        val backend = Backend()
        System.setProperty("ralvevik.server", backend.start())
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            Thread.sleep(1500)   // App.load asks the server on its own thread
            compose.waitForIdle()
            scenario.onActivity { a ->
                val view = a.window.decorView
                val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                PixelCopy.request(a.window, shot, {}, Handler(Looper.getMainLooper()))
                shadowOf(Looper.getMainLooper()).idle()
                File("target/screen.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println(compose.onRoot().printToString(Int.MAX_VALUE))
        }
        backend.stop()
    }
}

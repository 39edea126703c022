package com.renvoro.android

import android.widget.Button
import android.widget.ImageView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The start (README, start.sh): the host's part and no more. Builds MainActivity, the manifest's launcher,
 * in Robolectric, runs the main looper as a device would and prints the screens it reaches. It asserts
 * nothing, and the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val hello = main.findViewById<ImageView>(R.id.imgHello)
        println("Splash screen (MainActivity) opened")
        runLooper(15000) { hello.drawable != null || ShadowToast.getTextOfLatestToast() != null }
        ShadowToast.getTextOfLatestToast()?.let { println("Toast: $it") }
        hello.drawable?.let { println("Splash picture loaded from the quiz server: ${it.intrinsicWidth}x${it.intrinsicHeight}") }
        runLooper(15000) { main.isFinishing }
        val next = shadowOf(main).nextStartedActivity ?: return println("The app stays on the splash screen")
        val user = Robolectric.buildActivity(UserActivity::class.java, next).setup().get()
        val buttons = listOf(R.id.btnPlay, R.id.btnExit).map { user.findViewById<Button>(it).text }
        println("Menu (UserActivity) opened after the splash: toolbar '${user.supportActionBar?.title}', buttons $buttons and the feedback button")
    }
}

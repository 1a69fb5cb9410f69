/*
 * Starts MainActivity under Robolectric, waits with settle() until the app's own threads have
 * stopped, then follows each activity the app launched in turn until none is left. The last
 * activity reached is the one whose window is walked by printTexts for visible text and WebView
 * URLs.
 */
package com.eldavik.gallery

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The README's start command: starts MainActivity as the launcher does or, given -Dgallery=FILE,
 * with that HTML file shared into it, then prints what is on the screen in front.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val file = System.getProperty("gallery")
        val intent = if (file.isNullOrBlank()) {
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        } else {
            Intent(Intent.ACTION_SEND).setType("text/html")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(file).absoluteFile))
        }
        // setup() takes the activity through create, start, resume and becoming visible before its
        // background work is awaited.
        var front: Activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        settle()
        while (true) {
            // nextStartedActivity consumes one recorded start intent per call, so each launch is
            // followed once; the loop stops when none is left.
            val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: break
            // An intent without an explicit component cannot be mapped to a class here, so
            // following stops there.
            val cls = next.component?.className ?: break
            @Suppress("UNCHECKED_CAST")
            front = Robolectric.buildActivity(Class.forName(cls) as Class<Activity>, next).setup().get()
            settle()
        }
        println("Activity in front: ${front.javaClass.simpleName}")
        printTexts(front.window.decorView)
    }

    private fun printTexts(view: View) {
        // A view that is INVISIBLE or GONE hides its whole subtree, so nothing below it is
        // printed.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println("  ${view.text}")
        if (view is WebView) println("  WebView loaded: ${shadowOf(view).lastLoadedUrl}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }

    companion object {
        /** Runs the main looper until the app's background threads have ended. */
        fun settle() {
            // The wait is capped at 60 seconds, so app code that never ends cannot hang the run.
            val deadline = System.currentTimeMillis() + 60_000
            while (System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                // A thread counts as busy while any frame of its stack is in the app's package;
                // the calling thread is left out because it is running this check.
                val busy = Thread.getAllStackTraces().any { (thread, stack) ->
                    thread != Thread.currentThread() && stack.any { it.className.startsWith("com.eldavik.gallery.") }
                }
                if (!busy) break
                Thread.sleep(10)
            }
            // One more idle runs main-looper tasks posted by threads that ended just before the
            // last check.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}

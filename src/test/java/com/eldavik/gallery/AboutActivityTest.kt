/*
 * Checks AboutActivity under Robolectric by clicking its views and taking the intent each click
 * starts from the shadow application's queue of started activities.
 */
package com.eldavik.gallery

import android.content.Intent
import android.view.View
import com.eldavik.gallery.Galleries.app
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AboutActivityTest {
    private val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()

    /**
     * Returns null when the click starts nothing.
     */
    private fun click(id: Int): Intent? {
        activity.findViewById<View>(id).performClick()
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun eachControlFiresItsIntent() {
        val site = click(R.id.visitWebsiteButton)!!
        assertEquals(Intent.ACTION_VIEW, site.action)
        assertEquals("https://gallery.example/", site.dataString)
        // The number text and the call button must both start the same dial intent.
        for (id in listOf(R.id.contactNumber, R.id.callUsButton)) {
            val dial = click(id)!!
            assertEquals(Intent.ACTION_DIAL, dial.action)
            assertEquals("tel:5550100000", dial.dataString)
        }
        val video = click(R.id.playVideoButton)!!
        assertEquals(VideoPlayerActivity::class.java.name, video.component!!.className)
        assertEquals(R.raw.selection_video, video.getIntExtra("video_res", 0))

        click(R.id.footerTermsButton)
        assertEquals("Terms & Privacy", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        // Tapping the title finishes the screen rather than starting anything.
        click(R.id.appTitle)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun websiteWithNoAppSaysSo() {
        // With activity checking on, a start that no installed activity can handle fails, so the
        // screen shows a toast instead.
        shadowOf(app).checkActivities(true)
        click(R.id.visitWebsiteButton)
        assertEquals("Unable to open website.", ShadowToast.getTextOfLatestToast())
    }
}

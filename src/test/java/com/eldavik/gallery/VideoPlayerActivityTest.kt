/*
 * Robolectric tests for VideoPlayerActivity, each building it through player() with or without the
 * "video_res" extra. The tests stand in for the media system by calling the prepared and error
 * listeners that the activity set on its video view, which ShadowVideoView exposes. They check
 * that it finishes without a clip, on error and on back, where the back button sits, how window
 * insets turn into padding, and that the seek position survives a recreate.
 */
package com.eldavik.gallery

import android.content.Intent
import android.graphics.Insets
import android.media.MediaPlayer
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.WindowInsets
import android.widget.FrameLayout
import com.eldavik.gallery.Galleries.app
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowVideoView
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class VideoPlayerActivityTest {
    /**
     * A null videoRes leaves the extra out entirely, which is the case withoutAClipItFinishes
     * relies on.
     */
    private fun player(videoRes: Int?): ActivityController<VideoPlayerActivity> {
        val intent = Intent(app, VideoPlayerActivity::class.java)
        if (videoRes != null) intent.putExtra("video_res", videoRes)
        return Robolectric.buildActivity(VideoPlayerActivity::class.java, intent).setup()
    }

    private fun videoShadow(activity: VideoPlayerActivity): ShadowVideoView =
        Shadow.extract(activity.findViewById<View>(R.id.videoView))

    /** Prepares the clip in Robolectric's media player, as the decoder would, and hands it over. */
    private fun prepare(activity: VideoPlayerActivity) {
        val clip = Uri.parse("android.resource://${app.packageName}/${R.raw.selection_video}")
        // Registers a 2000 ms duration with no preparation delay for this clip, so the shadow
        // player prepares at once and a 1500 ms seek falls inside the clip.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, clip), ShadowMediaPlayer.MediaInfo(2000, 0))
        val mediaPlayer = MediaPlayer().apply { setDataSource(app, clip); prepare() }
        // Calling the listener the activity installed stands in for the system reporting that
        // preparation has finished.
        videoShadow(activity).onPreparedListener.onPrepared(mediaPlayer)
    }

    private fun backButtonParams(activity: VideoPlayerActivity) =
        activity.findViewById<View>(R.id.backButton).layoutParams as FrameLayout.LayoutParams

    @Test
    fun withoutAClipItFinishes() {
        assertTrue(player(null).get().isFinishing)
    }

    @Test
    fun backButtonSitsAtTheBottomEndForTheDemoOnly() {
        // The demo clip gets END or BOTTOM gravity; every other clip is expected at the top start
        // with a 16 px top margin.
        assertEquals(Gravity.END or Gravity.BOTTOM, backButtonParams(player(R.raw.demo).get()).gravity)

        val other = player(R.raw.selection_video).get()
        val params = backButtonParams(other)
        assertEquals(Gravity.TOP or Gravity.START, params.gravity)
        assertEquals(16, params.topMargin)
        // The phone's status bar and navigation bar, as the system hands them to the screen.
        val root = other.findViewById<View>(R.id.videoRoot)
        root.dispatchApplyWindowInsets(
            WindowInsets.Builder()
                .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 24, 0, 0))
                .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, 48))
                .build()
        )
        // Top padding takes the 24 px status bar, and bottom padding takes the 48 px navigation
        // bar plus 12, giving 60.
        assertEquals(listOf(24, 48 + 12), listOf(root.paddingTop, root.paddingBottom))
    }

    @Test
    fun preparedClipPlaysAndKeepsItsPositionAcrossARecreate() {
        val controller = player(R.raw.selection_video)
        prepare(controller.get())
        val video = videoShadow(controller.get())
        assertEquals(ShadowVideoView.START, video.currentVideoState)
        // The seek happens after preparation, so the recreate has a position of 1500 to carry
        // over.
        controller.get().findViewById<FitCenterVideoView>(R.id.videoView).seekTo(1500)

        controller.recreate()
        // The recreated activity has a new video view, so it needs its own prepare before the
        // restored position can apply.
        prepare(controller.get())
        assertEquals(1500, controller.get().findViewById<FitCenterVideoView>(R.id.videoView).currentPosition)
        // START again shows that the restored clip resumes playing and is not left paused.
        assertEquals(ShadowVideoView.START, videoShadow(controller.get()).currentVideoState)
    }

    @Test
    fun playbackErrorAndBackCloseIt() {
        val failing = player(R.raw.selection_video).get()
        // An unknown error with extra 0 is enough to make the activity finish.
        videoShadow(failing).onErrorListener.onError(MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)
        assertTrue(failing.isFinishing)

        val backed = player(R.raw.selection_video).get()
        // performClick runs the back button's click listener exactly as a tap would.
        backed.findViewById<View>(R.id.backButton).performClick()
        assertTrue(backed.isFinishing)
    }
}

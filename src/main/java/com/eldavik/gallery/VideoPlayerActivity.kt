/*
 * Plays a raw video resource, passed by id in the "video_res" extra, full screen with a
 * MediaController seek bar. The activity closes when the id is missing, when playback fails, or
 * when the back button is tapped. onCreate compares the id with the raw resource named "demo" to
 * choose a layout. The demo video gets status-bar padding only, a back button moved to the bottom
 * end above the navigation bar, and a hidden navigation bar. Other videos get padding for both
 * bars. The lifecycle callbacks record the position in playPosition, and onSaveInstanceState
 * stores it so a recreated activity seeks back once the player is prepared.
 */
package com.eldavik.gallery

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.MediaController
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

class VideoPlayerActivity : Activity() {
    private lateinit var videoView: FitCenterVideoView
    /**
     * Set only by the prepared listener, and checked by the lifecycle callbacks before they read
     * the player's position.
     */
    private var isPrepared = false
    /**
     * Position in milliseconds, read when the player is prepared; 0 means playback starts from the
     * beginning.
     */
    private var playPosition = 0
    private var isDemoVideo = false

    companion object {
        private const val STATE_POSITION = "video_position"
        private const val HOME_PAGE_DEMO_VIDEO_RAW = "demo"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keep screen on during video playback
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        setContentView(R.layout.activity_video_player)

        videoView = findViewById(R.id.videoView)

        // A missing extra gives 0, which never names a resource, so the activity closes at once.
        val videoRes = intent.getIntExtra("video_res", 0)
        if (videoRes == 0) {
            finish()
            return
        }

        isDemoVideo = isHomePageDemoVideo(videoRes)
        if (isDemoVideo) {
            applyDemoVideoInsets()
            applyDemoBackButtonPlacement()
            hideSystemNavigationBar()
        } else {
            applySystemBarInsets()
        }

        // Restore playback position if restarting
        if (savedInstanceState != null) {
            playPosition = savedInstanceState.getInt(STATE_POSITION, 0)
        }

        // Refers to the raw resource by its numeric id inside this package.
        val uri = Uri.parse("android.resource://${packageName}/$videoRes")
        videoView.setVideoURI(uri)

        // Add media controller with seek bar
        val mediaController = MediaController(this)
        mediaController.setAnchorView(videoView)
        videoView.setMediaController(mediaController)

        videoView.setOnPreparedListener { mediaPlayer ->
            isPrepared = true
            mediaPlayer.isLooping = false
            videoView.setVideoSize(mediaPlayer.videoWidth, mediaPlayer.videoHeight)

            // Seek to saved position or start from beginning
            if (playPosition > 0) {
                videoView.seekTo(playPosition)
            }
            videoView.start()
        }

        // Returning true marks the error as handled, so the VideoView shows no error dialog of its
        // own.
        videoView.setOnErrorListener { _, _, _ ->
            finish()
            true
        }

        findViewById<View>(R.id.backButton).setOnClickListener {
            finish()
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Only the demo hides the navigation bar, and a swipe or a dialog can bring it back, so it
        // is hidden again whenever focus returns.
        if (hasFocus && isDemoVideo) {
            hideSystemNavigationBar()
        }
    }

    private fun isHomePageDemoVideo(videoRes: Int): Boolean {
        val demoVideoRes = resources.getIdentifier(
            HOME_PAGE_DEMO_VIDEO_RAW,
            "raw",
            packageName
        )
        // getIdentifier returns 0 when there is no raw "demo" resource, and the check keeps that
        // case from ever matching.
        return demoVideoRes != 0 && videoRes == demoVideoRes
    }

    private fun hideSystemNavigationBar() {
        // Content must draw behind the system bars, so the inset listeners do the padding
        // themselves.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.navigationBars())
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    private fun applyDemoVideoInsets() {
        val videoRoot = findViewById<View>(R.id.videoRoot)
        ViewCompat.setOnApplyWindowInsetsListener(videoRoot) { view, insets ->
            val statusInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            view.setPadding(0, statusInsets.top, 0, 0)
            insets
        }
        ViewCompat.requestApplyInsets(videoRoot)
    }

    private fun applyDemoBackButtonPlacement() {
        val backButton = findViewById<View>(R.id.backButton)
        // Converts dp to pixels; at density 2.75, 12 becomes 33 px and 56 becomes 154 px.
        val rightMargin = (12 * resources.displayMetrics.density).toInt()
        val bottomMargin = (56 * resources.displayMetrics.density).toInt()

        // Assumes the button's parent is a FrameLayout; any other parent makes this cast throw.
        val layoutParams = backButton.layoutParams as FrameLayout.LayoutParams
        layoutParams.gravity = Gravity.END or Gravity.BOTTOM
        layoutParams.topMargin = 0
        layoutParams.marginStart = 0

        ViewCompat.setOnApplyWindowInsetsListener(backButton) { view, insets ->
            val navInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
            val buttonLayoutParams = view.layoutParams as FrameLayout.LayoutParams

            buttonLayoutParams.marginEnd = rightMargin
            // With a 48 px navigation inset and 154 px of margin, the bottom margin becomes 202
            // px.
            buttonLayoutParams.bottomMargin = navInsets.bottom + bottomMargin
            view.layoutParams = buttonLayoutParams

            insets
        }
        ViewCompat.requestApplyInsets(backButton)
    }

    private fun applySystemBarInsets() {
        val videoRoot = findViewById<View>(R.id.videoRoot)
        val backButtonGap = (12 * resources.displayMetrics.density).toInt()
        ViewCompat.setOnApplyWindowInsetsListener(videoRoot) { view, insets ->
            val statusInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            val navInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
            // Clears both bars and adds a 12 dp gap below for the back button.
            view.setPadding(0, statusInsets.top, 0, navInsets.bottom + backButtonGap)
            insets
        }
        ViewCompat.requestApplyInsets(videoRoot)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (isPrepared) {
            // If the player was never prepared, nothing is stored and a restore starts from 0.
            outState.putInt(STATE_POSITION, videoView.currentPosition)
        }
    }

    override fun onPause() {
        super.onPause()
        // This only records the position while the video is playing; onStop records it again in
        // any state.
        if (isPrepared && videoView.isPlaying) {
            playPosition = videoView.currentPosition
            videoView.pause()
        }
    }

    override fun onStop() {
        if (isPrepared) {
            playPosition = videoView.currentPosition
            videoView.pause()
        }
        super.onStop()
    }

    override fun onDestroy() {
        // videoView is assigned before onCreate can finish early, so it is always initialized
        // here.
        videoView.stopPlayback()
        super.onDestroy()
    }
}

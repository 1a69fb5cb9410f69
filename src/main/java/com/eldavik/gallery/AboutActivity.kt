/*
 * Shows an about screen where each widget starts one thing. The app title closes the screen, and
 * one button opens a video player activity with a raw resource id looked up by name. Other widgets
 * open the website or the dialer with the fixed number, and a footer button shows a terms dialog.
 * Each activity start is wrapped so that a failure shows a short toast, and the root view is
 * padded by the navigation bar height.
 */
package com.eldavik.gallery

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

class AboutActivity : Activity() {

    private val websiteUrl = "https://gallery.example/"
    private val phoneNumber = "5550100000"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        // Tapping the title ends this activity and returns to whatever started it.
        findViewById<View>(R.id.appTitle).setOnClickListener { finish() }

        findViewById<Button>(R.id.playVideoButton).setOnClickListener {
            // getIdentifier returns 0 when no raw resource of that name is packaged, and the check
            // below turns that into a not-available toast instead of a player start.
            val resId = resources.getIdentifier("selection_video", "raw", packageName)
            if (resId != 0) {
                try {
                    val intent = Intent(this, VideoPlayerActivity::class.java)
                    intent.putExtra("video_res", resId)
                    startActivity(intent)
                } catch (_: Exception) {
                    Toast.makeText(this, "Unable to play video.", Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(this, "Video not available.", Toast.LENGTH_SHORT).show()
            }
        }

        findViewById<Button>(R.id.visitWebsiteButton).setOnClickListener {
            try {
                // startActivity throws when no app handles ACTION_VIEW for this URI, and the catch
                // turns that into a toast.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(websiteUrl))
                startActivity(intent)
            } catch (_: Exception) {
                Toast.makeText(this, "Unable to open website.", Toast.LENGTH_SHORT).show()
            }
        }

        findViewById<View>(R.id.contactNumber).setOnClickListener {
            try {
                val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phoneNumber"))
                startActivity(intent)
            } catch (_: Exception) {
                Toast.makeText(this, "Unable to start dialer.", Toast.LENGTH_SHORT).show()
            }
        }

        // This builds the same dial intent as the contact number; ACTION_DIAL only opens the
        // dialer with the number filled in and needs no call permission.
        findViewById<Button>(R.id.callUsButton).setOnClickListener {
            try {
                val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phoneNumber"))
                startActivity(intent)
            } catch (_: Exception) {
                Toast.makeText(this, "Unable to start dialer.", Toast.LENGTH_SHORT).show()
            }
        }

        findViewById<Button>(R.id.footerTermsButton).setOnClickListener {
            showTermsDialog()
        }

        // Only the bottom navigation bar inset is applied, so content stays above the bar, while
        // top and side padding are set to zero; returning the insets unconsumed lets child views
        // see them too.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content)) { v, insets ->
            val s = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
            v.setPadding(0, 0, 0, s.bottom)
            insets
        }
    }

    private fun showTermsDialog() {
        AlertDialog.Builder(this)
            .setTitle("Terms & Privacy")
            .setMessage(
                "SELECTO AI GALLERY is an offline photo selection application. Gallery files are processed locally on the user's device for photo selection. The application does not require uploading gallery content to a third-party cloud service for photo selection. Users can use the application for offline photo selection, including while the device is in Airplane Mode. © SELECTO AI GALLERY™ All Rights Reserved."
            )
            .setPositiveButton("OK", null)
            .show()
    }
}

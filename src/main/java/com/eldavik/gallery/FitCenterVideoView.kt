/*
 * Sizes a VideoView to the largest box that keeps the video's aspect ratio inside the space its
 * parent offers. Until setVideoSize receives positive sizes, the view takes the full default size.
 */
package com.eldavik.gallery

import android.content.Context
import android.util.AttributeSet
import android.widget.VideoView

class FitCenterVideoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : VideoView(context, attrs) {

    private var videoWidth = 0
    private var videoHeight = 0

    /**
     * Zero or negative sizes are ignored, so onMeasure never divides by a zero video height.
     */
    fun setVideoSize(width: Int, height: Int) {
        if (width > 0 && height > 0) {
            videoWidth = width
            videoHeight = height
            requestLayout()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var viewWidth = getDefaultSize(0, widthMeasureSpec)
        var viewHeight = getDefaultSize(0, heightMeasureSpec)

        if (videoWidth > 0 && videoHeight > 0) {
            val viewAspect = viewWidth.toFloat() / viewHeight.toFloat()
            val videoAspect = videoWidth.toFloat() / videoHeight.toFloat()

            // For a 1080x1920 view and a 1920x1080 video, the video aspect of 1.78 is greater than
            // the view aspect of 0.56, so the height becomes 1080/1.78 = 607 and the width stays
            // 1080.
            if (videoAspect > viewAspect) {
                // Video is wider than the view, constrain by width
                viewHeight = (viewWidth / videoAspect).toInt()
            } else {
                // Video is taller than the view, constrain by height
                viewWidth = (viewHeight * videoAspect).toInt()
            }
        }

        setMeasuredDimension(viewWidth, viewHeight)
    }
}

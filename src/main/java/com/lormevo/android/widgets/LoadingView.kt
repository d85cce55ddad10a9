/*
 * FrameLayout spinner of two stacked full-size images: a still fork under a circle that rotates
 * while loading. startLoading and stopLoading start and clear an endlessly repeating rotation that
 * is loaded once and cached, and keep isLoading in step. The look comes from the hasDarkLoading
 * attribute, dark by default, and setDarkLoading can later switch to white-tinted images.
 */
package com.lormevo.android.widgets

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.AttributeSet
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import com.lormevo.android.widgets.drawables.DrawableFactory

class LoadingView : FrameLayout {

    var isLoading = false
        private set
    private lateinit var circleView: ImageView
    private lateinit var forkView: ImageView

    private var cachedRotateAnimation: Animation? = null
    private var darkLoading = true


    private val rotateAnimation: Animation?
        get() {
            // Loaded once and reused; repeatCount is forced to INFINITE whatever the resource
            // declares.
            if (cachedRotateAnimation == null) {
                val animation = AnimationUtils.loadAnimation(context, R.anim.rotate)
                animation.repeatCount = Animation.INFINITE
                cachedRotateAnimation = animation
            }
            return cachedRotateAnimation
        }


    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs) {
        if (attrs != null) {
            val attributes = context.obtainStyledAttributes(attrs, R.styleable.LoadingView)
            if (attributes != null) {
                darkLoading = attributes.getBoolean(R.styleable.LoadingView_hasDarkLoading, true)
            }
            attributes!!.recycle()
        }

        // Runs after the attributes are read so initViews applies the chosen dark or light images.
        initViews()
    }

    fun startLoading() {
        circleView.startAnimation(rotateAnimation)
        isLoading = true
    }

    fun stopLoading() {
        isLoading = false
        circleView.clearAnimation()
    }

    fun setDarkLoading(darkLoading: Boolean) {
        this.darkLoading = darkLoading
        if (darkLoading) {
            circleView.setImageResource(R.drawable.generic_fade_loading_circle)
            forkView.setImageResource(R.drawable.generic_fade_loading_fork)
        } else {
            // Light mode decodes and tints both bitmaps white on each call instead of using the
            // resources directly.
            circleView.setImageBitmap(DrawableFactory.tintBitmap(BitmapFactory.decodeResource(resources, R.drawable
                    .generic_fade_loading_circle), Color.WHITE, true))
            forkView.setImageBitmap(DrawableFactory.tintBitmap(BitmapFactory.decodeResource(resources, R.drawable
                    .generic_fade_loading_fork), Color.WHITE, true))
        }
    }

    private fun initViews() {
        circleView = ImageView(context)
        forkView = ImageView(context)

        setDarkLoading(darkLoading)

        // Fork added first so it lies beneath the rotating circle.
        addView(forkView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(circleView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }
}

/*
 * A FrameLayout control that the user drags to the right to trigger an action, with an optional
 * loading spinner. The touch listener from updateSlidingMode moves sliderButton and handlerImage
 * together by the drag offset. A long enough release calls moveRight, which sets FINISHED and
 * notifies the ActionListener; a tiny drag plays animatePeek, and any other release slides back.
 * showLoading removes the listener and runs the rotating circle, and hideLoading reinstalls the
 * listener and fades the circle out. The touch handler, the loading methods and the animation end
 * callbacks all share state, isMoved and isLoading, and the callbacks reset them later.
 */
package com.lormevo.android.widgets.buttons

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.lormevo.android.widgets.R
import com.lormevo.android.widgets.util.Dimens

class SlideInPlaceButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

    private var state = ButtonState.REGULAR
    private var actionListener: ActionListener? = null
    // Horizontal distance the slider has been dragged so far
    private var lastSlideOffset = 0f
    // Touch x of the previous touch event
    private var slideOffset = 0f
    /**
     * moveRight sets isMoved, and the end of the slide-back animation or hideCircleContainer
     * clears it. While it is true, a release cannot call moveRight again.
     */
    private var isMoved = false
    private var isDragging = false
    private var slidingMode = false
    private var slideAnimSet: AnimatorSet? = null
    private var isDismissed = false
    private var isLoading = false
    /**
     * On detach and at the start of every touch event, these runnables are removed from this
     * view's queue and the list is emptied.
     */
    private val pendingCallbacks = ArrayList<Runnable>()
    private var circleAnimation: CircleAnimation? = null
    private var rotateAnimation: ObjectAnimator? = null

    /**
     * Defaults come from resources in init, and the btnMask and btnHandle attributes can replace
     * them.
     */
    private var maskImage: Drawable
    private var handlerIcon: Drawable

    private var foregroundColor: Int = 0
    private var backgroundColor: Int = 0
    private var containerBackgroundColor: Int = 0
    private val screenWidth: Int
    private val slideAreaWidth: Int
    private var marginSize: Int = 0
    private val handlerSize: Int
    private var startXPos: Int = 0

    private val contentView: TextView
    private val sliderButton: LoadingButton
    private val handlerImage: ImageView
    private val circleView: CircleView
    private val circleContainer: ViewGroup

    private fun setLoading(p: Boolean) {
        this.isLoading = p
    }

    fun isLoading(): Boolean = isLoading

    /**
     * Detaching stops the rotation but keeps isLoading, so reattaching while loading starts the
     * animator again from its beginning.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (isLoading) {
            rotateAnimation?.start()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        cancelPendingCallbacks()
        rotateAnimation?.cancel()
    }

    init {
        inflate(context, R.layout.slide_in_place, this)

        maskImage = resources.getDrawable(R.drawable.slider_mask)
        handlerIcon = resources.getDrawable(R.drawable.slider_handle)
        foregroundColor = resources.getColor(R.color.slider_fg)
        backgroundColor = resources.getColor(R.color.slider_bg)
        containerBackgroundColor = resources.getColor(R.color.slider_container_bg)
        marginSize = resources.getDimensionPixelSize(R.dimen.large_margin)

        // Each attribute falls back to the resource default loaded above, and the TypedArray is
        // recycled after the last read.
        attrs?.let {
            val styles = context.obtainStyledAttributes(it, R.styleable.SlideInPlaceButton)
            if (styles != null) {
                marginSize = styles.getDimensionPixelSize(R.styleable.SlideInPlaceButton_btnMargin, marginSize)
                styles.getDrawable(R.styleable.SlideInPlaceButton_btnMask)?.let { maskImage = it }
                styles.getDrawable(R.styleable.SlideInPlaceButton_btnHandle)?.let { handlerIcon = it }
                foregroundColor = styles.getColor(R.styleable.SlideInPlaceButton_btnForegroundColor, foregroundColor)
                backgroundColor = styles.getColor(R.styleable.SlideInPlaceButton_btnBackgroundColor, backgroundColor)
                containerBackgroundColor = styles.getColor(R.styleable.SlideInPlaceButton_containerBackgroundColor, containerBackgroundColor)
                styles.recycle()
            }
        }

        val container = findViewById<FrameLayout>(R.id.sip_container)
        // The margins are written directly into the inflated container's layout params, before
        // this view is laid out.
        val params = container!!.layoutParams as FrameLayout.LayoutParams
        params.leftMargin = marginSize
        params.rightMargin = marginSize

        screenWidth = Dimens.screenWidth
        handlerSize = resources.getDimensionPixelOffset(R.dimen.handler_height)
        // Example: screenWidth 1080, marginSize 32 and handlerSize 96 give slideAreaWidth 1080 −
        // 64 − 192 = 824 and startXPos −1080 + 64 + 96 = −920. slideAreaWidth always equals
        // −startXPos − handlerSize, which is the release offset needed to complete.
        slideAreaWidth = screenWidth - (marginSize * 2) - (handlerSize * 2)
        startXPos = -screenWidth + (marginSize * 2) + handlerSize

        contentView = findViewById<View>(R.id.sip_content) as TextView
        sliderButton = findViewById<View>(R.id.sip_slider) as LoadingButton
        handlerImage = findViewById<View>(R.id.sip_image_handler) as ImageView
        circleView = findViewById<View>(R.id.sip_circle) as CircleView
        circleContainer = findViewById<View>(R.id.sip_circle_container) as ViewGroup

        // With clipChildren false, children stay visible where they extend past this view's bounds
        // while they move.
        clipChildren = false
        bringChildToFront(handlerImage)

        sliderButton.x = startXPos.toFloat()

        // This runs updateSlidingMode with resetState true, so construction also hides the circle
        // container and animates the slider to startXPos.
        setSlidingMode(true)
        applyStyle(handlerIcon, maskImage, backgroundColor, foregroundColor, containerBackgroundColor)
    }

    fun setSlidingMode(enabled: Boolean) {
        slidingMode = enabled
        updateSlidingMode(slidingMode, true)
    }

    fun showLoading() {
        if (slidingMode) {
            // With resetState false this only removes the touch listener. slidingMode stays true,
            // so hideLoading knows to reinstall the listener.
            updateSlidingMode(false, false)
        }

        state = ButtonState.LOADING

        circleContainer.let {
            it.visibility = VISIBLE
            it.alpha = 0f
            // With a single value the animator starts from the current alpha, which was just set
            // to 0, so the container fades in over 200 ms.
            ObjectAnimator.ofFloat(it, "alpha", 1f).setDuration(200).start()
        }

        // The old listener is cleared before cancel so that the end callback fired by cancelling
        // does not restart the sweep. The view is then cleared and reset for the new animation.
        circleAnimation?.let {
            it.setAnimationListener(null)
            it.cancel()
            circleView.clearAnimation()
            circleView.reset()
        }

        // The rotation animator repeats forever; it is cancelled and dropped when its container is
        // hidden, so the next call creates a new one.
        if (rotateAnimation == null) {
            // With only an end value, each 2500 ms cycle turns the container from its current
            // rotation to 360 degrees.
            rotateAnimation = ObjectAnimator.ofFloat(circleContainer, "rotation", 360f).setDuration(2500).apply {
                repeatMode = ObjectAnimator.RESTART
                repeatCount = ObjectAnimator.INFINITE
                start()
            }
        }

        circleAnimation = CircleAnimation(circleView, 360).apply {
            duration = 2000
            setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}

                // Restarting on end keeps the 2000 ms sweep looping until a later showLoading
                // clears this listener before cancelling.
                override fun onAnimationEnd(animation: Animation) {
                    // Restart the circle sweep from the beginning
                    circleView.startAngle = 0f
                    circleView.endAngle = 1f
                    circleView.startAnimation(circleAnimation)
                }

                override fun onAnimationRepeat(animation: Animation) {}
            })
            circleView.startAnimation(this)
        }

        isLoading = true
    }

    fun hideLoading() {
        // The listener is reinstalled at once, but isLoading and state return to idle only after
        // the 200 ms handle fade ends. A release during that fade still fails the completion check
        // and slides back.
        if (slidingMode) {
            updateSlidingMode(true, false)
        }

        handlerImage.animate().alpha(1f).setDuration(200).withEndAction {
            isLoading = false
            state = ButtonState.REGULAR
        }.start()

        hideCircleContainer()
    }

    /**
     * The text size is fitted to slideAreaWidth, between text_size_medium_small and
     * text_size_nano.
     */
    fun setText(text: CharSequence) {
        contentView.text = text
        Dimens.fitTextViewSize(
            slideAreaWidth.toFloat(),
            contentView,
            resources.getDimension(R.dimen.text_size_medium_small),
            resources.getDimension(R.dimen.text_size_nano),
            true
        )
    }

    fun setOnActionInterface(listener: ActionListener?) {
        this.actionListener = listener
    }

    private fun applyStyle(handler: Drawable, mask: Drawable, bg: Int, fg: Int, container: Int) {
        handlerImage.setImageDrawable(handler)
        (findViewById<View>(R.id.sip_slider_mask) as ImageView).setImageDrawable(mask)

        // Passing bg for all four states with strokes off gives the content view the same rounded
        // background in every state.
        ButtonStyler.applyBackground(
            bg, bg, bg, bg,
            resources.getDimensionPixelSize(R.dimen.slider_radius),
            contentView, false
        )

        sliderButton.setColors(fg, fg)
        setBackgroundColor(container)
        findViewById<View>(R.id.sip_left_margin)!!.setBackgroundColor(container)
    }

    private fun resetSlider() {
        animateSlideBack()
        handlerImage.animate().alpha(1f).setDuration(200).start()
    }

    private fun hideCircleContainer() {
        // Dropping the rotation animator makes the next showLoading build a new one. GONE is
        // applied only when the 200 ms fade ends.
        isMoved = false
        rotateAnimation?.cancel()
        rotateAnimation = null
        ObjectAnimator.ofFloat(circleContainer, "alpha", 0f).setDuration(200).apply {
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    circleContainer.let { it.visibility = GONE }
                }
            })
            start()
        }
    }

    private fun cancelPendingCallbacks() {
        for (callback in pendingCallbacks) {
            removeCallbacks(callback)
        }
        pendingCallbacks.clear()
    }

    /**
     * resetState true returns state and isLoading to idle, hides the circle and slides back before
     * the listener is installed. With false, only the listener is swapped.
     */
    private fun updateSlidingMode(enabled: Boolean, resetState: Boolean) {
        if (enabled) {
            if (resetState) {
                state = ButtonState.REGULAR
                isLoading = false
                hideCircleContainer()
                resetSlider()
            }

            setOnTouchListener { v, event ->
                cancelPendingCallbacks()

                when {
                    // A FINISHED slider ignores the gesture: any event animates it back and
                    // returns false, so the event is not consumed.
                    state == ButtonState.FINISHED -> {
                        resetSlider()
                        false
                    }
                    event.action == MotionEvent.ACTION_DOWN -> {
                        // Returning true on down is what keeps the move and up events of this
                        // gesture arriving here.
                        isDragging = true
                        lastSlideOffset = 0f
                        slideOffset = event.x
                        true
                    }
                    event.action == MotionEvent.ACTION_MOVE -> {
                        // Example with startXPos −920: moving from x 100 to 130 gives a delta of
                        // 30, which puts the slider at −890 and the handle at 30. Offsets below
                        // zero are ignored, and the slider stops following once startXPos plus the
                        // offset would reach 0.
                        val delta = event.x - slideOffset
                        val newOffset = lastSlideOffset + delta
                        if (newOffset > 0f) {
                            // Follow the finger until the slider reaches its end position
                            if (startXPos + lastSlideOffset + delta < 0f) {
                                lastSlideOffset = lastSlideOffset + delta
                                sliderButton.x = (startXPos + lastSlideOffset)
                                handlerImage.x = lastSlideOffset
                                sliderButton.setText("")
                            } else if (!isMoved && isDismissed && !isLoading()) {
                                moveRight()
                            }
                        }
                        // slideOffset is updated on every move, even ignored ones, so delta is
                        // always measured from the previous event.
                        slideOffset = event.x
                        true
                    }
                    else -> {
                        // Any other action, such as up or cancel, ends the drag.
                        isDragging = false
                        // A short drag counts as a tap and only hints at the slide
                        if (Math.abs(lastSlideOffset) < swipeThresholdPx) {
                            animatePeek()
                        } else if (!isMoved) {
                            // With startXPos −920 and handlerSize 96, this completes only for an
                            // offset over 824 (slideAreaWidth). A shorter drag, or one while
                            // loading, finished or dismissed, slides back.
                            if (Math.abs(startXPos + lastSlideOffset) < handlerSize && !isDismissed && !isLoading() && state == ButtonState.REGULAR) {
                                moveRight()
                            } else {
                                resetSlider()
                            }
                        }
                        true
                    }
                }
            }
        } else {
            setOnTouchListener(null)
        }
    }

    private fun moveRight() {
        // state becomes FINISHED before the listener runs, so the next touch resets the slider.
        // isMoved is set only after the listener returns.
        sliderButton.x = 0f

        // This lines up the handle's right edge with the slider's: a 600 px slider and a 96 px
        // handle put the handle at x 504.
        val rightPos = sliderButton.width - handlerImage.width
        handlerImage.x = rightPos.toFloat()

        state = ButtonState.FINISHED
        actionListener?.onSlideComplete()
        isMoved = true
    }

    private fun animateSlideBack() {
        // Animates both views from their current positions to rest in 200 ms. Only the end
        // callback restores REGULAR and clears isMoved, so completion stays blocked until then.
        slideAnimSet = AnimatorSet().also { set ->
            val animator1 = ObjectAnimator.ofFloat(sliderButton, "X", sliderButton.x, startXPos.toFloat())
            val animator2 = ObjectAnimator.ofFloat(handlerImage, "X", handlerImage.x, 0f)
            set.playTogether(animator1, animator2)
            set.interpolator = AccelerateInterpolator(0.7f)
            set.duration = 200
            set.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    state = ButtonState.REGULAR
                    isMoved = false
                }
            })
            set.start()
        }
    }

    private fun animatePeek() {
        AnimatorSet().also { set ->
            val animator1 = ObjectAnimator.ofFloat(sliderButton, "X", startXPos.toFloat(), startXPos.toFloat() + (width / 5))
            val animator2 = ObjectAnimator.ofFloat(handlerImage, "X", 0f, (width.toFloat() / 5))
            set.playTogether(animator1, animator2)
            set.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    resetSlider()
                }
            })
            set.duration = resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
            set.start()
        }
    }

    interface ActionListener {
        fun onSlideComplete()
    }

    private enum class ButtonState {
        REGULAR, LOADING, FINISHED
    }

    companion object {
        /**
         * A drag whose absolute offset is below this many pixels counts as a tap. Because it lives
         * in the companion, all instances share the value.
         */
        private var swipeThresholdPx = 10f
    }
}

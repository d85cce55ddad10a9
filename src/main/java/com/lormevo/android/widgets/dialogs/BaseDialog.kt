package com.lormevo.android.widgets.dialogs

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import com.lormevo.android.widgets.BooleanHolder
import com.lormevo.android.widgets.util.Dimens
import java.util.ArrayList

/**
 * Full-size overlay that slides up from below the screen when shown and slides back down before
 * removing itself from its parent.
 */
open class BaseDialog @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    private val onCloseListeners = ArrayList<OnCloseListener>()
    private val locker = BooleanHolder()

    private var disableAnimation: Boolean = false
    private var disableBackKeyHandling: Boolean = false

    /**
     * Taking focus lets this view receive key events, so the back key reaches
     * dispatchKeyEventPreIme.
     */
    init {
        isFocusable = true
        isFocusableInTouchMode = true
        requestFocus()
    }

    /**
     * In some cases we need to disable closing animation.
     */
    fun setDisableAnimation(disableAnimation: Boolean) {
        this.disableAnimation = disableAnimation
    }

    /**
     * By default, on click back button close dialog.
     *
     *
     * In case if we don't need this behavior we can disable by this trigger.
     */
    fun setDisableBackKeyHandling(disableBackKeyHandling: Boolean) {
        this.disableBackKeyHandling = disableBackKeyHandling
    }

    @JvmOverloads
    fun show(container: ViewGroup, runnable: Runnable? = null) {
        show(container, null, runnable)
    }

    /**
     * Function for showing dialog view
     *
     * @param container view in which we will show dialog
     * @param runnable  some action which we want to do after showing
     */
    fun show(container: ViewGroup, params: ViewGroup.LayoutParams?, runnable: Runnable?) {
        if (params == null) {
            container.addView(this)
        } else {
            container.addView(this, params)
        }
        if (runnable != null) {
            openingAnimation.withEndAction(runnable).start()
        } else {
            openingAnimation.start()
        }
    }

    fun addOnCloseListener(onCloseListener: OnCloseListener) {
        onCloseListeners.add(onCloseListener)
    }

    /**
     * Function to implement closing animation for dialog view
     */
    protected open val closingAnimation: ViewPropertyAnimator
        get() {
            return animate().y(Dimens.screenHeight.toFloat()).setDuration(resources.getInteger(android.R.integer.config_mediumAnimTime).toLong())
        }

    /**
     * Function to implement opening animation for dialog view
     */
    protected val openingAnimation: ViewPropertyAnimator
        get() {
            // Reading this property moves the view below the screen as a side effect, so every
            // access restarts the slide from the bottom.
            y = Dimens.screenHeight.toFloat()
            return animate().y(0f).setDuration(resources.getInteger(android.R.integer.config_mediumAnimTime).toLong())
        }


    override fun dispatchKeyEventPreIme(event: KeyEvent): Boolean {
        val im = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Only handled while no input method is taking text, so back first dismisses the keyboard.
        // Only ACTION_UP counts, so one press closes once; returning true consumes it.
        if (!im.isAcceptingText && !disableBackKeyHandling && event.action == KeyEvent.ACTION_UP && event.keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed()
            return true
        }

        return super.dispatchKeyEventPreIme(event)
    }

    protected open fun onBackPressed(): Boolean {
        return close()
    }

    /**
     * Function for close this dialog
     *
     * @return boolean value in case when dialog view is closed
     * Sometimes we can have situation, when we try close dialog two or more times
     */
    open fun close(): Boolean {
        // Locker stays true from here until removeSelf runs, so repeated calls during the closing
        // animation return false and do nothing.
        if (locker.value!!) {
            // Closing action is in progress
            return false
        } else {
            locker.value = true
        }
        Dimens.hideKeyboard(this)
        // Listeners fire once and are then cleared; a dialog shown again needs its listeners added
        // again.
        if (!onCloseListeners.isEmpty()) {
            for (onCloseListener in onCloseListeners) {
                onCloseListener.onClose()
            }
        }
        onCloseListeners.clear()

        // The lock is released before removal so a dialog that is shown again can be closed again.
        val removeSelf = Runnable {
            locker.value = false
            // The parent may already be gone if the view was detached elsewhere.
            if (parent != null) {
                (parent as ViewGroup).removeView(this@BaseDialog)
            }
        }
        if (!disableAnimation) {
            closingAnimation.setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    animate().setListener(null)
                    // Removal is posted rather than done inside the animator callback, so the view
                    // leaves the hierarchy on a later pass of the message loop.
                    post(removeSelf)
                }
            }).start()
        } else {
            // Removal is still posted, so close() returns before the view is detached in both
            // paths.
            post(removeSelf)
        }
        return true
    }


    interface OnCloseListener {

        fun onClose()

    }

}

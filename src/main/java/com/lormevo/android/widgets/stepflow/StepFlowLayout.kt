/*
 * Runs an ordered flow of step pages inside an inflated layout with a title, a close button and a
 * tappable footer holding a continue label. Subclasses fill screens, map each enum to its page
 * through getScreenView, and react to changes in setScreenVisible. Navigation finds
 * currentScreen's index in screens and slides between pages with animateTransition before moving
 * currentScreen. currentScreen must be set, listed and backed by a page before navigating. While
 * loading, the continue label shows progress.
 */
package com.lormevo.android.widgets.stepflow

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.lormevo.android.widgets.LoadingController
import com.lormevo.android.widgets.R
import com.lormevo.android.widgets.TextLoadingHelper
import com.lormevo.android.widgets.drawables.DrawableFactory
import com.lormevo.android.widgets.util.Dimens
import com.lormevo.android.widgets.util.FontFace
import com.lormevo.android.widgets.util.FontLoader

abstract class StepFlowLayout @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0)
    : AnimatedFrameLayout(context, attrs, defStyleAttr),
        LoadingController {
    /**
     * May return null, but navigateTo and goBack force the result to be non-null, so every screen
     * reached there needs a page.
     */
    protected abstract fun getScreenView(screen: Enum<*>): StepFlowPage?
    protected abstract fun setScreenVisible(screen: Enum<*>, current: Boolean)
    /**
     * The order here is the flow order, since every step is found by index; an unlisted screen
     * gives index -1.
     */
    protected var screens: MutableList<Enum<*>> = mutableListOf()
    protected var currentScreen: Enum<*>? = null
    /**
     * Read on each navigateTo, so changing it affects later transitions only.
     */
    protected var vertical = false
    /**
     * Returns null on the last screen, and when currentScreen is not
     * in screens (index -1).
     */
    protected val nextScreen: Enum<*>?
        get() {
            val index = screens.indexOf(currentScreen)
            return if (index >= 0 && index < screens.size - 1)
                screens[index + 1] else null
        }
    private val container: ViewGroup
    private val footer: View
    /**
     * Slide distance in pixels used when hiding the footer.
     */
    private val footerHeight: Int
    private val continueButton: TextView
    private val titleView: TextView
    private val closeButton: ImageView
    /**
     * Set by showLoading and cleared by hideLoading; calling hideButtonLoading on its own leaves
     * it unchanged.
     */
    open var loading: Boolean = false

    init {
        // Inflation must come first because every lookup below reads views from the inflated
        // layout; the footer starts invisible until animateFooter(true).
        View.inflate(context, R.layout.step_flow, this)
        container = findViewById<View>(R.id.sf_container) as ViewGroup
        footer = findViewById<View>(R.id.sf_footer)!!
        continueButton = findViewById<View>(R.id.sf_continue) as TextView
        titleView = findViewById<View>(R.id.sf_title) as TextView
        closeButton = findViewById<View>(R.id.sf_close) as ImageView
        footerHeight = resources.getDimensionPixelSize(R.dimen.footer_height)
        FontLoader.instance.applyFont(FontFace.MAIN_REGULAR, titleView)
        FontLoader.instance.applyFont(FontFace.SANS_LIGHT, continueButton)
        closeButton.setImageDrawable(
                DrawableFactory.resourceStateDrawable(R.drawable.ic_close))
        footer.setVisibility(View.INVISIBLE)
    }

    protected fun setTitle(title: String) {
        titleView.setVisibility(View.VISIBLE)
        titleView.setText(title)
    }

    protected fun hideTopBar() {
        val topBar: View = findViewById<View>(R.id.sf_top_bar)!!
        topBar.setVisibility(View.GONE)
        // Edits the container's existing params in place so pages can use the space the top bar
        // had.
        val params = container.layoutParams as FrameLayout.LayoutParams
        params.topMargin = 0
    }

    /**
     * Pages go into sf_container rather than into this layout, hidden until a transition shows
     * them.
     */
    override protected fun addPage(view: View) {
        view.setVisibility(View.GONE)
        container.addView(view, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    protected fun animateFooter(visible: Boolean) {
        if (visible) {
            // Cancelling drops any pending hide action from an unfinished slide-down.
            footer.animate().cancel()
            footer.setVisibility(View.VISIBLE)
            if (footer.getTranslationY() > 0) {
                footer.animate().translationY(0f).start()
            }
        } else {
            // Slides down by footerHeight from the current offset, then hides. For example, with
            // footerHeight 120, offset 0 ends at 120 and offset 60 would end at 180; an offset
            // already at or beyond footerHeight just hides.
            if (footer.getTranslationY() < footerHeight) {
                footer.animate().translationYBy(footerHeight.toFloat()).withEndAction {
                    footer.visibility = View.INVISIBLE
                }.start()
            } else {
                footer.visibility = View.INVISIBLE
            }
        }
    }

    override fun showLoading() {
        loading = true
        TextLoadingHelper.startLoadingFull(continueButton, true, false, false, true, false, null)
    }

    /**
     * The observer is called once loading is hidden.
     */
    override fun hideLoading(observer: Runnable?) {
        loading = false
        hideButtonLoading()
        observer?.run()
    }

    open fun goBack(): Boolean {
        // The current page may handle the back action itself.
        val currentScreenView: StepFlowPage = getScreenView(currentScreen!!)!!
        // True means the page consumed back, so no navigation happens; otherwise this delegates to
        // navigateBack, which returns false on the first screen.
        if (currentScreenView.canProceed()) {
            return true
        }
        return navigateBack(null)
    }

    protected fun hideButtonLoading() {
        TextLoadingHelper.stopLoading(continueButton)
    }

    protected fun setOnCloseListener(listener: View.OnClickListener) {
        closeButton.setOnClickListener(listener)
    }

    protected fun setOnFooterListener(listener: View.OnClickListener) {
        footer.setOnClickListener(listener)
    }

    protected fun setFooterText(text: String) {
        // The fitted size returned is not used.
        continueButton.setText(Dimens.letterSpaced(text.uppercase()))
        Dimens.fitTextViewSize(
                localWidth,
                continueButton,
                resources.getDimension(R.dimen.text_size_medium_small),
                resources.getDimension(R.dimen.text_size_micro),
                false)
    }

    /**
     * Moves to the previous listed screen; index 0, or an unlisted current at -1, returns false
     * with no change.
     */
    protected open fun navigateBack(onemoreAnimation: Runnable?): Boolean {
        val index = screens.indexOf(currentScreen)
        if (index > 0) {
            navigateTo(screens[index - 1], onemoreAnimation)
            return true
        }
        return false
    }

    /**
     * Animates before updating currentScreen because the distance and the outgoing view come from
     * the old screen. Example: with screens [A, B, C], current A and next C, the distance is 2 and
     * the slide is forward; a distance of 0 or less slides backward. setScreenVisible receives
     * whether next is the last listed screen.
     */
    protected fun navigateTo(next: Enum<*>, onemoreAnimation: Runnable?) {
        val distance: Int = distanceTo(next)
        val nextScreen = getScreenView(next)
        val currentScreenView = getScreenView(currentScreen!!)
        animateTransition(nextScreen!!, currentScreenView!!, distance, vertical, onemoreAnimation)
        currentScreen = next
        setScreenVisible(next, isLastScreen(next))
    }

    protected open fun advance(onemoreAnimation: Runnable?) {
        // An unlisted current yields position 0, so navigation goes to the first screen; on the
        // last screen nothing happens.
        val position = screens.indexOf(currentScreen) + 1
        if (position < screens.size) {
            navigateTo(screens[position], onemoreAnimation)
        }
    }

    protected fun goNext() {
        advance(null)
    }

    protected fun distanceTo(next: Enum<*>): Int {
        return screens.indexOf(next) - screens.indexOf(currentScreen)
    }

    /**
     * A page is detached only if the screen is still listed. The page is removed from the
     * container that addPage uses.
     */
    protected fun removeScreen(screen: Enum<*>) {
        val page = getScreenView(screen)
        if (screens.contains(screen)) {
            if (page != null) {
                container.removeView(page)
            }
            screens.remove(screen)
        }
    }

    /**
     * Same index rule as advance, but it calls navigateTo directly, so any override of advance is
     * bypassed.
     */
    protected fun skipToNext() {
        val index = screens.indexOf(currentScreen)
        if (index < screens.size - 1) {
            navigateTo(screens[index + 1], null)
        }
    }

    private fun isLastScreen(screen: Enum<*>): Boolean {
        return screens.indexOf(screen) == screens.size - 1
    }

    fun setIsVertical(isVertical: Boolean) {
        this.vertical = isVertical
    }
}

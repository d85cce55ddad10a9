/*
 * Gathers helpers for screen metrics, dp conversion, text styling and sizing, date formatting,
 * keyboard control and a cross-fade animation, all reached through one singleton object. Most
 * metric helpers go through getDisplayMetrics, which fetches the WindowManager from
 * Widgets.widgets.getApplication() on first use and refreshes one shared DisplayMetrics on every
 * call. The date formatters are created on first use and then reused. Showing the keyboard is
 * handed to ShowKeyboardOnFocusListener, and the fade's visibility changes are handed to
 * TextViewStyler.
 */
package com.lormevo.android.widgets.util

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Paint
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.ScaleXSpan
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import com.lormevo.android.widgets.Widgets
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Date
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

object Dimens {
    private val nextId = AtomicInteger(1)
    private val minTime = AtomicLong(Long.MAX_VALUE)
    private var timeFormat: DateFormat? = null
    private var dateFormat: DateFormat? = null
    val screenWidth: Int
        get() = getDisplayMetrics().widthPixels

    val screenHeight: Int
        get() = getDisplayMetrics().heightPixels

    /**
     * Reads the platform status_bar_height dimen; when that identifier is not found, it falls back
     * to a fixed pixel value picked by densityDpi, with 50 for any density not listed.
     */
    val statusBarHeight: Int
        get() {
            val res = Widgets.widgets.getApplication().resources
            val resourceId = res.getIdentifier("status_bar_height", "dimen", "android")
            if (resourceId > 0) {
                return res.getDimensionPixelSize(resourceId)
            } else {
                return when (getDisplayMetrics().densityDpi) {
                    120 -> 19
                    160 -> 25
                    240 -> 38
                    320 -> 50
                    480 -> 75
                    640 -> 100
                    else -> 50
                }
            }
        }

    /**
     * Only the status bar is subtracted; an action bar is not taken into account.
     */
    val contentHeight: Int
        get() = screenHeight - statusBarHeight

    /**
     * Allocated once together with windowManager in getDisplayMetrics and overwritten on every
     * call, so all callers share this one instance.
     */
    private lateinit var displayMetrics: DisplayMetrics
    private var windowManager: WindowManager? = null


    fun letterSpaced(src: CharSequence): Spannable? {
        return letterSpaced(src, 0.5f)
    }

    // Inserts a non-breaking space between every pair of characters
    // and scales each inserted space horizontally.
    fun letterSpaced(src: CharSequence?, scaleX: Float): Spannable? {
        if (src == null) {
            return null
        }
        // Fewer than two characters leave no gap to fill, so the input is returned as is, wrapped
        // in a SpannableString only if it is not already Spannable.
        if (src.length < 2) {
            if (src is Spannable) {
                return src
            } else {
                return SpannableString(src)
            }
        }
        // A SpannableStringBuilder argument is edited in place and returned, so the caller's
        // object changes.
        val spannable = if (src is SpannableStringBuilder) src else SpannableStringBuilder(src)
        // Walking from the end keeps the lower indices valid while inserting; for "abc", i=2 gives
        // "ab c" and then i=1 gives "a b c", and each scaled span shifts right with the text after
        // it.
        for (i in spannable.length - 1 downTo 1) {
            spannable.insert(i, "" + '\u00A0')
            spannable.setSpan(ScaleXSpan(scaleX), i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return spannable
    }

    fun appendColoredText(original: Spannable, text: String, color: Int): SpannableStringBuilder {
        val builder = SpannableStringBuilder(original)
        builder.append(" ").append(text)
        // The colour span starts at original.length and covers both the separating space and text;
        // for original "ab" and text "cd", the result is "ab cd" coloured from 2 to 5.
        builder.setSpan(ForegroundColorSpan(color), original.length, original.length + text.length + 1, 0)
        return builder
    }

    fun twoColorText(firstText: String, firstColor: Int, secondText: String, secondColor: Int): SpannableStringBuilder {
        val builder = SpannableStringBuilder(firstText)
        builder.append(" ").append(secondText)
        builder.setSpan(ForegroundColorSpan(firstColor), 0, firstText.length, 0)
        // The second span begins at the separating space, so the space also takes secondColor.
        builder.setSpan(ForegroundColorSpan(secondColor), firstText.length, firstText.length + secondText.length + 1, 0)
        return builder
    }



    /**
     * The WindowManager is fetched on the first call only, and the metrics are re-read from the
     * default display on every call, so a reference that an earlier caller holds changes
     * underneath it.
     */
    fun getDisplayMetrics(): DisplayMetrics {
        if (windowManager == null) {
            windowManager = Widgets.widgets.getApplication().getSystemService(Context.WINDOW_SERVICE) as WindowManager?
            displayMetrics = DisplayMetrics()
        }
        windowManager!!.defaultDisplay.getMetrics(displayMetrics)
        return displayMetrics
    }

    fun hideKeyboard(view: View?) {
        if (view != null) {
            val imm = Widgets.widgets.getApplication().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    fun showKeyboardOnFocus(view: View) {
        val listener = view.onFocusChangeListener
        // Wraps any existing listener so that it can be restored once the keyboard has been
        // requested.
        view.onFocusChangeListener = ShowKeyboardOnFocusListener(view, listener)
        view.requestFocus()
    }

    fun dpToPxFloat(dp: Float): Float {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getDisplayMetrics())
    }

    /**
     * Rounds density times dp to the nearest pixel; at density 2.625, 10 dp gives 26.25 and so 26,
     * while dpToPxFloat keeps the fraction.
     */
    fun dpToPx(dp: Float): Int {
        return Math.round(getDisplayMetrics().density * dp)
    }



    /**
     * Shrinks the paint's text size one unit at a time from maxTextSize until the measured text is
     * no wider than maxWidth, and leaves textPaint set to that size; with uppercase set, the
     * uppercased form is the one measured.
     */
    fun fitTextSize(textIn: String, maxWidth: Float, textPaint: Paint, maxTextSize: Float, minTextSize: Float, uppercase: Boolean): Float {
        var text = textIn
        if (uppercase) {
            text = text.uppercase()
        }

        var textSize = maxTextSize
        textPaint.textSize = textSize
        while (textPaint.measureText(text) > maxWidth) {
            textSize -= 1f
            if (textSize < minTextSize) {
                break
            }
            textPaint.textSize = textSize
        }
        return textSize
    }

    fun fitTextViewSize(maxWidth: Float, textView: TextView, maxTextSize: Float, minTextSize: Float, uppercase: Boolean): Float {
        val text = if (uppercase) textView.text.toString().uppercase() else textView.text

        var textSize = maxTextSize
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        // The text fits when ellipsizing it at maxWidth returns it unchanged; each step also
        // resizes the TextView itself in pixels.
        while (text != TextUtils.ellipsize(text, textView.paint, maxWidth, TextUtils.TruncateAt.END)) {
            textSize -= 1f
            if (textSize < minTextSize) {
                break
            }
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        }
        return textSize
    }

    /**
     * Each view is first fitted on its own, which already resizes it, and then all of them share
     * the smallest size. For fitted sizes 18, 14 and 16, newTextSize ends at 14 and all three
     * views are set to 14. An empty list returns 0.
     */
    fun fitTextViews(maxWidth: Int, maxTextSize: Float, minTextSize: Float, textViews: List<TextView>): Float {
        val toResize = ArrayList<TextView>()
        var newTextSize = 0f
        var changed = false
        for (tv in textViews) {
            val optimalSize = fitTextViewSize(maxWidth.toFloat(), tv, maxTextSize, minTextSize, false)
            // Keeps the smallest size that any view needed. changed is set when a later view
            // needs a different size than the smallest so far.
            if (newTextSize != 0f && optimalSize != newTextSize) {
                changed = true
            }
            if (optimalSize < newTextSize || newTextSize == 0f) {
                newTextSize = optimalSize
            }
        }
        // When no size differed, every view already holds newTextSize from its own fit.
        if (changed) {
            for (tv in textViews) {
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize)
            }
        }
        return newTextSize
    }

    fun fitTextViews(maxWidth: Int, maxTextSize: Float, minTextSize: Float, vararg textViews: TextView): Float {
        return fitTextViews(maxWidth, maxTextSize, minTextSize, Arrays.asList(*textViews))
    }

    fun getDrawableSize(resId: Int): IntArray {
        val d = Widgets.widgets.getApplication().resources.getDrawable(resId)
        // Width comes first and height second; a drawable with no intrinsic size reports -1.
        return intArrayOf(d.intrinsicWidth, d.intrinsicHeight)
    }

    /**
     * Created on first use from the application context, so it follows the device's time format
     * setting as it was at that moment.
     */
    private fun getTimeFormat() : DateFormat {
        if (timeFormat == null) {
            timeFormat = android.text.format.DateFormat.getTimeFormat(Widgets.widgets.getApplication())
        }
        return timeFormat!!
    }

    fun formatDayMonth(date: Date): String {
        val format = SimpleDateFormat("d MMMM")
        return format.format(date)
    }

    /**
     * When TimeUtils.isSameDay(date) is true, only the time is shown; otherwise the date prefix,
     * which ends in ", ", is joined to the time, giving for example "5 March, 14:30".
     */
    fun formatDateTime(date: Date): String {
        var result:String

        if (TimeUtils.isSameDay(date)) {

            result = getTimeFormat().format(date.time)

        } else {

            result = TextUtils.concat(getDateFormat().format(date), getTimeFormat().format(date.time)).toString()
        }
        return result
    }

    private fun getDateFormat(): DateFormat {

        if (dateFormat == null) {

            // The pattern ends with ", " so that formatDateTime can join it directly to the time.
            dateFormat = SimpleDateFormat("d MMMM, ")

        }

        return dateFormat!!
    }

    fun underline(txView:TextView) {
        // OR-ing sets only the underline bit and keeps the paint's other flags; removeUnderline
        // clears that bit by AND-ing with its inverse.
        txView.paint.flags = txView.paint.flags or Paint.UNDERLINE_TEXT_FLAG
    }

    fun removeUnderline(txView: TextView) {
        txView.paint.flags = txView.paint.flags and Paint.UNDERLINE_TEXT_FLAG.inv()

    }


    private const val MAX_CACHE_BYTES = 30 * 1024 * 1024

    /**
     * Both alphas animate together, while TextViewStyler shows enterView at the start and hides
     * exitView at the end. A negative duration selects the platform's medium animation time.
     */
    fun crossFade(exitView: View?, enterView: View, runnable: Runnable?, duration: Int) {
        val animatorSet = AnimatorSet()
        animatorSet.addListener(TextViewStyler(enterView, exitView, runnable))
        if (exitView != null) {
            animatorSet.playTogether(
                ObjectAnimator.ofFloat(exitView, "alpha", 1.0f, 0.0f),
                ObjectAnimator.ofFloat(enterView, "alpha", 0.0f, 1.0f)
            )
        } else {
            animatorSet.playTogether(ObjectAnimator.ofFloat(enterView, "alpha", 0.0f, 1.0f))
        }
        animatorSet.setDuration(
            if (duration >= 0) duration.toLong() else enterView.resources.getInteger(
                android.R.integer.config_mediumAnimTime
            ).toLong()).start()
    }

    /**
     * Only the first character is upper-cased and the rest is left as is; an empty string is
     * returned unchanged.
     */
    fun capitalize(name: String): String {
        if (TextUtils.isEmpty(name)) {
            return name
        }
        val str = StringBuilder(name)
        str.setCharAt(0, Character.toUpperCase(str[0]))
        return str.toString()
    }

    /**
     * A null context falls back to the application, whose theme is then used to resolve
     * actionBarSize; if that attribute does not resolve, the result is 50 dp converted with
     * dpToPx.
     */
    fun getActionBarHeight(context: Context?): Int {
        var context: Context? = context
        if (context == null) {
            context = Widgets.widgets.getApplication()
        }
        val tv = TypedValue()
        if (context.theme.resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            return TypedValue.complexToDimensionPixelSize(tv.data, context.resources.displayMetrics)
        }
        return dpToPx(50f)
    }

    /**
     * Width is capped at the screen width and height is left unconstrained, which gives the view's
     * natural height at that width; the view keeps this measurement afterwards.
     */
    fun measureHeight(view: View): Int {
        val w = View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST)
        val h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        view.measure(w, h)
        return view.measuredHeight
    }


}

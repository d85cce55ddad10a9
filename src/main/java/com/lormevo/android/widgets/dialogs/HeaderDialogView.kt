/*
 * Wraps caller-supplied content in a dialog whose inflated layout has a header with a title and
 * either a cancel label or a close icon, and both of these close the dialog. The primary
 * constructor's init runs first, inflating the layout and binding the views. The secondary
 * constructors then style the cancel text and icon and may add the content. Subclasses can instead
 * add content later with addToContainer and adjust the header through the protected setters.
 */
package com.lormevo.android.widgets.dialogs

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.lormevo.android.widgets.R
import com.lormevo.android.widgets.util.DebouncedClickListener
import com.lormevo.android.widgets.util.FontFace
import com.lormevo.android.widgets.util.FontLoader

/**
 * Default dialog view with close tools bars
 */
open class HeaderDialogView @JvmOverloads constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int = 0) : BaseDialog(context, attrs, defStyleAttr) {

    private val txTitle: TextView
    protected val container: ViewGroup
    private val txCancel: TextView
    private val btnClose: ImageView

    /**
     * Views are looked up right after inflating into this layout; a missing id makes the !! throw
     * during construction.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.view_dialog_container, this)

        container = findViewById<ViewGroup>(R.id.vdc_container)!!
        txTitle = findViewById<TextView>(R.id.vdc_title)!!
        txCancel = findViewById<TextView>(R.id.vdc_left_cancel)!!
        btnClose = findViewById<ImageView>(R.id.vdc_close)!!

        FontLoader.instance.applyFont(FontFace.MAIN_LIGHT, txTitle)

        // The close icon and the cancel label both call close(), which returns false without
        // acting while an earlier close is still in progress.
        btnClose.setOnClickListener(object : DebouncedClickListener() {
            override fun doOnClick(v: View) {
                close()
            }
        })

        txCancel.setOnClickListener(object : DebouncedClickListener() {
            override fun doOnClick(v: View) {
                close()
            }
        })
    }

    /**
     * Chains through the colour constructor and then the primary one with null attrs, so the views
     * exist before the header and title are set.
     */
    constructor(context: Context, viewToAdd: View, title: String, showCancel: Boolean, textColor: Int, closeDrawable: Drawable) : this(context, textColor, closeDrawable) {
        updateHeader(showCancel)
        txTitle.text = title
        container.addView(viewToAdd)
    }

    constructor(context: Context, textColor: Int, closeDrawable: Drawable) : this(context, null) {
        txCancel.setTextColor(textColor)
        btnClose.setImageDrawable(closeDrawable)
    }

    /**
     * Default implementation of dialog
     *
     * @param showCancel  one of most common cases to show cancel button
     * @param params      in default implementation we can pass params in order to change dialog position etc
     */
    fun addToContainer(viewToAdd: View, showCancel: Boolean, params: ViewGroup.LayoutParams?) {
        updateHeader(showCancel)

        // Null params lets the container supply its default layout params.
        if (params == null) {
            container.addView(viewToAdd)
        } else {
            container.addView(viewToAdd, params)
        }
    }

    protected fun setCloseDrawable(closeDrawable: Drawable) {
        btnClose.setImageDrawable(closeDrawable)
    }

    protected fun toggleHeader(visible: Boolean) {
        findViewById<View>(R.id.vdc_header)!!.visibility = if (visible) View.VISIBLE else View.GONE
    }

    protected fun setTitle(title: String) {
        txTitle.text = title
    }

    /**
     * Exactly one of the cancel label and the close icon is visible, and GONE also frees its
     * header space.
     */
    protected fun updateHeader(showCancel: Boolean) {
        if (showCancel) {
            txCancel.visibility = View.VISIBLE
            btnClose.visibility = View.GONE
        } else {
            txCancel.visibility = View.GONE
            btnClose.visibility = View.VISIBLE
        }
    }

}

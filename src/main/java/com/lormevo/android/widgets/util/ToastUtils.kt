package com.lormevo.android.widgets.util

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.Toast
import com.lormevo.android.widgets.ToastTextView

/**
 * toast utils.
 *
 */
object ToastUtils {

    /**
     * show some text in a toast.
     *
     * @param ctx     your context
     * @param message the text for the toast
     * @param isError should be styled as error?
     * @param wholeScreen should toast cover status bar?
     */
    fun showMessageToast(ctx: Context, message: String,
                         isError: Boolean, wholeScreen: Boolean) {
        // Errors use ToastTextView's error styling. Both kinds use the long duration and no extra
        // offset.
        val ttv = ToastTextView(ctx)
        if (isError) {
            ttv.showError(message)
        } else {
            ttv.text = message
        }
        showToast(ctx, ttv, Toast.LENGTH_LONG, 0, wholeScreen)
    }

    /**
     * shows a view in a toast at the top of the screen.
     *
     * @param context  main
     * @param view     the view to bring that toast to life
     * @param duration [Toast.LENGTH_LONG] , [Toast.LENGTH_SHORT]
     * @param offset   vertical offset
     * @param wholeScreen should the toast cover the hud/status bar?
     */
    fun showToast(context: Context, view: View, duration: Int,
                  offset: Int, wholeScreen: Boolean) {
        var vertOffsetToUse = offset
        // Unless covering the whole screen, the toast is pushed down by the status bar height.
        if (!wholeScreen) {
            //no, position below the status bar
            vertOffsetToUse = offset + Dimens.statusBarHeight
        }
        val toast = Toast(context)
        toast.duration = duration
        toast.view = view
        // Pins the toast to the top, stretched across the width. The offset is measured from the
        // top edge.
        toast.setGravity(Gravity.TOP or Gravity.FILL_HORIZONTAL, 0, vertOffsetToUse)
        toast.show()
    }
}

/*
 * Base for the app's dialogs. It builds a titled frame with no system title bar, sized to the
 * screen width minus two big margins. It exposes an inner container, which subclasses fill either
 * by inflating a layout in the constructors or through addView. Dismissal is forwarded to the
 * single listener set with setDismissListener.
 */
package com.evleto.android.core.ui.widgets.container;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.evleto.android.core.utils.CoreUtils;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

public class BaseDialog extends Dialog {
    private ViewGroup root;
    private ViewGroup container;
    private OnDismissListener dismissListener;

    public BaseDialog(Context context, String title) {
        this(context, title, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public BaseDialog(Context context, String title, int height) {
        super(context, R.style.ChooserTheme);

        root = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.custom_dialog, null);
        TextView tvTitle = (TextView) root.findViewById(R.id.cd_title);
        tvTitle.setText(title);
        tvTitle.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.MAIN_REGULAR));

        container = (ViewGroup) root.findViewById(R.id.cd_container);

        // Must come before setContentView below, as Android rejects window features requested
        // after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        int width = CoreUtils.getScreenWidth() - (int)getContext().getResources().getDimension(R.dimen.big_margin)*2;
        setContentView(root, new ViewGroup.LayoutParams(width, height));
    }

    protected View findContainerView(int resourceId) {
        if (container != null) {
            return container.findViewById(resourceId);
        }
        return null;
    }

    /**
     * Chains to the title constructor first, so container exists before the layout is inflated
     * into it.
     */
    public BaseDialog(Context context, int layoutId, String title) {
        this(context, title, ViewGroup.LayoutParams.WRAP_CONTENT);
        LayoutInflater.from(getContext()).inflate(layoutId, container);
    }

    public BaseDialog(Context context, int layoutId, String title, int height) {
        this(context, title, height);
        LayoutInflater.from(getContext()).inflate(layoutId, container);
    }

    protected void addView(View view) {
        container.addView(view);
    }

    @Override
    public void show() {
        super.show();

        // Installed on every show, replacing any dismiss listener set on the dialog before, so
        // outside code should use setDismissListener.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                notifyDismiss();
            }
        });
    }

    @Override
    public void hide() {
        // Hiding fully dismisses the dialog, which in turn fires the forwarded dismiss listener.
        super.hide();
        dismiss();
    }

    protected void notifyDismiss() {
        if (dismissListener != null) {
            dismissListener.onDismiss(this);
        }
    }

    public void setDismissListener(OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }
}

/*
 * Cart footer with two panes, one confirmed and one unconfirmed, that it cross-fades between. bind
 * fills the banner and labels. It then wires the unconfirmed pane to start confirmation and the
 * button to cancel it, and shows the pane that matches the given state. Both handlers call
 * ConfirmationActions, which returns a bolts Task<Boolean>, and both share actionLock so that only
 * one request runs at a time. The confirmed flag changes only after a request returns true, and
 * isUnconfirmed reports its negation. showLoading and hideLoading swap the button for the loading
 * spinner.
 */
package com.evleto.android.core.ui.cart;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evleto.android.core.R;
import com.evleto.android.core.utils.CoreUtils;
import com.evleto.android.core.utils.DisplayUtils;
import com.lormevo.android.widgets.BooleanHolder;
import com.lormevo.android.widgets.LoadingController;
import com.lormevo.android.widgets.LoadingView;
import com.lormevo.android.widgets.util.DebouncedClickListener;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

public class CartFooterConfirmed extends FrameLayout implements CartFooter, LoadingController {

    private TextView bannerView;
    private TextView confirmedText;
    private View button;
    private LoadingView loadingView;
    private TextView buttonText;
    /**
     * Set by bind, set to true after a successful start and set to false after a successful
     * cancel; isUnconfirmed returns its negation.
     */
    private boolean confirmed;
    private View confirmedView;
    private View unconfirmedView;
    /**
     * Shared by both click handlers. It is true from the tap until the task fails, returns false,
     * or its cross-fade ends, and any tap in that time is ignored.
     */
    private BooleanHolder actionLock;

    public CartFooterConfirmed(Context context) {
        this(context, null);
    }

    public CartFooterConfirmed(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CartFooterConfirmed(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(getContext()).inflate(R.layout.cart_footer_confirmed, this);
        bannerView = (TextView) findViewById(R.id.cfc_banner);
        confirmedText = (TextView) findViewById(R.id.cfc_text);
        button = findViewById(R.id.cfc_button);
        loadingView = (LoadingView) findViewById(R.id.cfc_loading);
        buttonText = (TextView) findViewById(R.id.cfc_text_unconfirmed);
        // Default label for the unconfirmed button; bind overwrites it on each call.
        buttonText.setText(CoreUtils.spaceOutText(getResources().getString(R.string.cart_confirm).toUpperCase()));

        FontLoader.Companion.getInstance().applyFont(FontFace.SANS_LIGHT, bannerView, confirmedText, buttonText);

        confirmedView = findViewById(R.id.cfc_confirmed);
        unconfirmedView = findViewById(R.id.cfc_unconfirmed);
        actionLock = new BooleanHolder();
    }

    @Override
    public void setClickable(boolean clickable) {
        // The button and the unconfirmed pane have their own click listeners, so the flag is
        // passed on to each of them as well as to this container.
        super.setClickable(clickable);
        button.setClickable(clickable);
        unconfirmedView.setClickable(clickable);
    }

    /**
     * Precedence of the label: organiser first, then already confirmed, then stock issues, then
     * custom text, then the default. Only the already-confirmed case writes confirmedText, and it
     * needs a non-null listener to choose between paid and confirmed. For example, with organiser
     * and alreadyConfirmed both true, only buttonText gets the organiser label and confirmedText
     * keeps its earlier value.
     */
    public void bind(boolean alreadyConfirmed, final CartCallbacks listener, final ConfirmationActions actions, String banner, boolean hasStockIssues, String text, boolean organiser) {
        confirmed = alreadyConfirmed;
        // A null or empty banner is set to GONE, so it takes no space and adds no height.
        if (!TextUtils.isEmpty(banner)) {
            bannerView.setText(banner);
            bannerView.setVisibility(View.VISIBLE);
        } else {
            bannerView.setVisibility(View.GONE);
        }

        if (organiser) {
            buttonText.setText(CoreUtils.spaceOutText(getContext().getString(R.string.cart_organiser)));
        } else if (alreadyConfirmed) {
            confirmedText.setText(CoreUtils.spaceOutText(getContext().getString(listener.isConfirmedPayed() ? R.string.cart_paid : R.string.cart_confirmed)));
        } else if (hasStockIssues) {
            buttonText.setText(CoreUtils.spaceOutText(getContext().getString(R.string.cart_stockIssues)));
        } else if (!TextUtils.isEmpty(text)) {
            buttonText.setText(CoreUtils.spaceOutText(text.toUpperCase()));
        } else {
            buttonText.setText(CoreUtils.spaceOutText(getResources().getString(R.string.cart_confirm).toUpperCase()));
        }
        // The cancel handler is attached on every bind whatever the flags are; a null actions
        // makes each tap do nothing.
        button.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View v) {
                if (actions != null && !actionLock.getValue()) {
                    actionLock.setValue(true);
                    // Cancellation runs at most once at a time: the lock is set before the request
                    // and cleared on every path of the continuation.
                    actions.cancelConfirmation(CartFooterConfirmed.this).continueWith(new bolts.Continuation<Boolean, Void>() {
                        @Override
                        public Void then(bolts.Task<Boolean> task) {
                            // A task that is not completed, is faulted, or is cancelled frees the
                            // lock. Only a fault also shows the server error toast.
                            if (!task.isCompleted() || task.isFaulted() || task.isCancelled()) {
                                if (task.isFaulted()) {
                                    actionLock.setValue(false);
                                    Toast.makeText(getContext(), R.string.error_serverDown, Toast.LENGTH_SHORT).show();
                                } else {
                                    actionLock.setValue(false);
                                }
                            } else {
                                // On true, the confirmed flag is cleared and the panes fade back
                                // to unconfirmed. The lock is freed in the fade's end callback, so
                                // a tap during the fade is still ignored.
                                boolean b = task.getResult();
                                if (b) {
                                    confirmed = false;
                                    CoreUtils.crossFadeViews(confirmedView, unconfirmedView, new Runnable() {
                                        @Override
                                        public void run() {
                                            actionLock.setValue(false);
                                        }
                                    }, -1);
                                } else {
                                    // On false the confirmed flag and the panes stay as they are,
                                    // and only the lock is freed.
                                    actionLock.setValue(false);
                                }

                            }
                            return null;
                        }
                    });
                }
            }
        });

        // Confirming is only wired when there are no stock issues and the user is not the
        // organiser. Otherwise the area is styled grey and any listener from an earlier bind is
        // removed.
        if (!hasStockIssues && !organiser) {
            // Green background with white text marks the pane as a live confirm control, unlike
            // the grey, black-text style in the other branch.
            unconfirmedView.setBackgroundResource(R.drawable.btn_green_dark_green_footer);
            buttonText.setTextColor(getResources().getColor(R.color.white));
            unconfirmedView.setOnClickListener(new DebouncedClickListener() {
                @Override
                protected void doOnClick(View v) {
                    if (actions != null && !actionLock.getValue()) {
                        actionLock.setValue(true);
                        // Mirrors the cancel handler: on a true result the confirmed flag is set
                        // and the view fades from the unconfirmed pane to the confirmed one, and
                        // the lock is freed when the fade ends.
                        actions.startConfirmation().continueWith(new bolts.Continuation<Boolean, Void>() {
                            @Override
                            public Void then(bolts.Task<Boolean> task) {
                                if (!task.isCompleted() || task.isFaulted() || task.isCancelled()) {
                                    if (task.isFaulted()) {
                                        actionLock.setValue(false);
                                        Toast.makeText(getContext(), R.string.error_serverDown, Toast.LENGTH_SHORT).show();
                                    } else {
                                        actionLock.setValue(false);
                                    }
                                } else {
                                    boolean b = task.getResult();
                                    if (b) {
                                        confirmed = true;
                                        CoreUtils.crossFadeViews(unconfirmedView, confirmedView, new Runnable() {
                                            @Override
                                            public void run() {
                                                actionLock.setValue(false);
                                            }
                                        }, -1);
                                    } else {
                                        actionLock.setValue(false);
                                    }

                                }
                                return null;
                            }
                        });
                    }
                }
            });
        } else {
            unconfirmedView.setOnClickListener(null);
            unconfirmedView.setBackgroundColor(getResources().getColor(R.color.gray_bg));
            buttonText.setTextColor(getResources().getColor(R.color.text_black));
        }

        // Last step of bind: it shows the pane that matches alreadyConfirmed, passing 0 and no end
        // callback, so actionLock is left untouched.
        if (alreadyConfirmed) {
            CoreUtils.crossFadeViews(unconfirmedView, confirmedView, null, 0);
        } else {
            CoreUtils.crossFadeViews(confirmedView, unconfirmedView, null, 0);
        }
    }

    @Override
    public boolean isUnconfirmed() {
        return !confirmed;
    }

    @Override
    public boolean isHidden() {
        // Always false, because this footer kind has no hidden state.
        return false;
    }

    public int getBannerHeight() {
        return DisplayUtils.measureHeight(bannerView);
    }

    @Override
    public void showLoading() {
        // The button is set to GONE while the spinner runs, so no cancel tap can arrive during
        // loading.
        button.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        loadingView.startLoading();
    }

    @Override
    public void hideLoading(Runnable animationEnd) {
        button.setVisibility(View.VISIBLE);
        loadingView.stopLoading();
        loadingView.setVisibility(View.GONE);
    }
}

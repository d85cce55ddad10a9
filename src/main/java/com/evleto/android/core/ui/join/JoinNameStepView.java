/*
 * Name-entry page of the join flow: an editable name with a live initials avatar, plus a terms
 * notice shown until an overview preference is set. bindUser seeds the photo key and the name.
 * Each text change rebuilds the avatar from the typed name, and the keyboard's Done action fires
 * the page's done callback. JoinFlowView calls validateName, getName and getTermsShown when the
 * user leaves the page.
 */
package com.evleto.android.core.ui.join;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.format.PersonHelper;
import com.evleto.android.core.model.Labelled;
import com.evleto.android.core.ui.cart.CartItemInfo;
import com.evleto.android.core.ui.cart.DinerAvatarView;
import com.evleto.android.core.utils.BitmapUtils;
import com.evleto.android.core.utils.CoreUtils;
import com.evleto.android.core.utils.DisplayUtils;
import com.lormevo.android.widgets.stepflow.StepFlowPage;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

public class JoinNameStepView extends StepFlowPage {
    private DinerAvatarView avatarView;
    private TextView titleView;
    private TextView subtitleView;
    private EditText nameField;
    private TextView termsView;
    /**
     * Photo key kept from bindUser, so avatars rebuilt on each keystroke still load the same
     * bitmap.
     */
    private String avatarKey;
    /**
     * Stays null unless the constructor shows the terms notice, in which case it becomes true; it
     * is passed unchanged to JoinListener.submitName.
     */
    private Boolean termsShown = null;

    public JoinNameStepView(Context context) {
        this(context, null, 0);
    }

    public JoinNameStepView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(context, R.layout.join_name_step, this);

        setBackgroundColor(Color.WHITE);

        View fillParent = findViewById(R.id.jns_container);
        // Example: a 1920 px display and a 150 px footer give a 1770 px minimum, so the container
        // fills the screen above the flow footer.
        fillParent.setMinimumHeight(DisplayUtils.getDisplayHeight(context)
                - getResources().getDimensionPixelSize(R.dimen.ri_footer_height));

        avatarView = (DinerAvatarView) findViewById(R.id.jsn_avatar);
        titleView = (TextView) findViewById(R.id.jsn_title);
        subtitleView = (TextView) findViewById(R.id.jsn_subtitle);
        nameField = (EditText) findViewById(R.id.jsn_name);
        termsView = (TextView) findViewById(R.id.jsn_terms);
        FontLoader.Companion.getInstance().applyFont(FontFace.SANS_LIGHT, titleView, termsView);
        FontLoader.Companion.getInstance().applyFont(FontFace.MAIN_LIGHT, subtitleView);

        // afterTextChanged also fires for setText, so the name set in bindUser goes through
        // updateAvatar as well.
        nameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                updateAvatar(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        nameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Returning true consumes the Done action even when no callback is set, so the
                    // keyboard's default handling for it does not run.
                    if (getDoneInterface() != null) getDoneInterface().done();
                    return true;
                }
                return false;
            }
        });

        // Missing preferences count as false, so the notice shows unless one of the two keys was
        // stored as true.
        boolean overviewShown = CoreManager.getBooleanPref("overview_displayed", false) ||
                CoreManager.getBooleanPref("join_overview_displayed", false);
        if (!overviewShown) {
            termsShown = true;
            String link = getContext().getString(R.string.checkout_terms_actionLink);
            String subtitle = getContext().getString(R.string.checkout_terms_action, link);
            // The link word is inserted into the action sentence, then made a link inside
            // termsView in the text_black color.
            CoreUtils.linkifyTerms(termsView, link, subtitle, termsView.getResources().getColor(R.color.text_black));
        }
    }

    /**
     * avatarKey is assigned before setText. The text watcher that setText triggers calls
     * updateAvatar, which reads avatarKey and replaces this header item with one built from the
     * same name.
     */
    public void bindUser(final String photoKey, final Labelled user) {
        avatarKey = photoKey;
        avatarView.setHeaderItem(new CartItemInfo() {
            @Override
            public String getTitle() {
                return PersonHelper.getInitials(user, getContext());
            }

            @Override
            public Drawable getIcon() {
                return null;
            }

            @Override
            public boolean isChecked() {
                return false;
            }

            @Override
            public String getSubtitle() {
                return null;
            }

            @Override
            public Bitmap getBitmap() {
                // A null or empty key means no photo; otherwise the bitmap file name is the key
                // with "_c.png" appended.
                return TextUtils.isEmpty(photoKey) ? null : BitmapUtils.loadBitmap(getContext(), photoKey + "_c.png");
            }
        });
        nameField.setText(user.getName());
    }

    public String getName() {
        return nameField.getText().toString();
    }

    public Boolean getTermsShown() {
        return termsShown;
    }

    /**
     * Whitespace-only names fail, since "  " trims to empty. The field error is set on failure and
     * cleared on success, so a corrected name removes the old message.
     */
    public boolean validateName() {
        boolean valid = !TextUtils.isEmpty(nameField.getText().toString().trim());
        if (!valid) {
            nameField.setError(getResources().getString(R.string.error_requiredField));
        } else {
            nameField.setError(null);
        }
        return valid;
    }

    /**
     * Wraps only the typed name in a Labelled so PersonHelper.getInitials can derive initials from
     * it, and reuses the stored photo key for the bitmap.
     */
    private void updateAvatar(final String name) {
        avatarView.setHeaderItem(new CartItemInfo() {
            @Override
            public String getTitle() {
                return PersonHelper.getInitials(new Labelled() {
                    @Override
                    public String getCode() {
                        return null;
                    }

                    @Override
                    public String getName() {
                        return name;
                    }

                    @Override
                    public String getDescription() {
                        return null;
                    }
                }, getContext());
            }

            @Override
            public Drawable getIcon() {
                return null;
            }

            @Override
            public boolean isChecked() {
                return false;
            }

            @Override
            public String getSubtitle() {
                return null;
            }

            @Override
            public Bitmap getBitmap() {
                return TextUtils.isEmpty(avatarKey) ? null : BitmapUtils.loadBitmap(getContext(), avatarKey + "_c.png");
            }
        });
    }
}

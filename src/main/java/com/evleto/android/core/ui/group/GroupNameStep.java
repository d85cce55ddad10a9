/*
 * Page where the group is named: an avatar, a name field and a coupon row. setGroupHeader fills
 * these from a person and coupon, and records the avatar key and a flag. After that, every edit of
 * the name rebuilds the avatar through setHeaderTitle, using the initials of the typed text and
 * the stored key. The Done key on the keyboard is forwarded to the flow's done interface.
 * validateName marks an empty field with an error.
 */
package com.evleto.android.core.ui.group;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.evleto.android.core.format.PersonHelper;
import com.evleto.android.core.model.Labelled;
import com.evleto.android.core.ui.cart.CartItemInfo;
import com.evleto.android.core.ui.cart.DinerAvatarView;
import com.evleto.android.core.ui.home.LormevoActionButton;
import com.evleto.android.core.utils.BitmapUtils;
import com.lormevo.android.widgets.stepflow.StepFlowPage;
import com.lormevo.android.widgets.util.Dimens;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

public class GroupNameStep extends StepFlowPage {

    private DinerAvatarView avatar;
    private EditText nameInput;
    private TextView couponName, title, subtitle, removeCouponLink;
    private LormevoActionButton couponLink;
    /**
     * avatarKey prefixes the avatar image file; currentKey is the flag from the last
     * setGroupHeader call, used to spot repeat calls.
     */
    private String avatarKey, currentKey;

    public GroupNameStep(Context context) {
        this(context, null, 0);
    }

    public GroupNameStep(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(context, R.layout.group_name_step, this);
        setBackgroundColor(0xffffffff);

        avatar = (DinerAvatarView) findViewById(R.id.gsn_avatar);
        title = (TextView) findViewById(R.id.gsn_title);
        subtitle = (TextView) findViewById(R.id.gsn_subtitle);
        nameInput = (EditText) findViewById(R.id.gsn_name);
        couponLink = (LormevoActionButton) findViewById(R.id.gsn_coupon_link);
        removeCouponLink = (TextView) findViewById(R.id.gsn_remove_coupon_link);
        couponName = (TextView) findViewById(R.id.gsn_coupon_name);

        FontLoader.Companion.getInstance().applyFont(FontFace.MAIN_LIGHT, title);
        FontLoader.Companion.getInstance().applyFont(FontFace.SANS_LIGHT, subtitle, couponName);
        FontLoader.Companion.getInstance().applyFont(FontFace.SANS_REGULAR, removeCouponLink);

        Dimens.INSTANCE.underline(removeCouponLink);

        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit rebuilds the avatar so its initials follow the typed name.
                setHeaderTitle(s.toString());
            }
        });

        nameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action is consumed; other actions return false and keep their
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (getDoneInterface() != null)
                        getDoneInterface().done();

                    return true;
                }
                return false;
            }
        });
    }

    public void setGroupHeader(final String key, final Labelled person, String coupon, boolean disableCoupon, String flag, OnClickListener editClickListener, OnClickListener removeClickListener) {

        // flag must be non-null because equals is called on it; currentKey starts null, so the
        // first call always resets the avatar and name.
        boolean sameAvatar = flag.equals(currentKey);
        avatarKey = key;
        currentKey = flag;

        // A repeat call with the same flag leaves the avatar and the typed name alone, so user
        // edits survive; for example, a second call with the same flag only refreshes the coupon
        // row.
        if (!sameAvatar) {
            avatar.setHeaderItem(new CartItemInfo() {
                @Override
                public String getTitle() {
                    return PersonHelper.getInitials(person, getContext());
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
                    // The image is loaded from key plus "_c.png" only when it is requested; a null
                    // or empty key gives no bitmap.
                    return !TextUtils.isEmpty(key) ? BitmapUtils.loadBitmap(getContext(), key + "_c.png") : null;
                }

                @Override
                public Drawable getIcon() {
                    return null;
                }
            });

            // Setting the text fires the TextWatcher, which at once replaces this header with one
            // built from the name's initials, using the avatarKey just stored.
            nameInput.setText(person.getName());
        }

        // The coupon row has three states: disabled hides all three views and leaves the listeners
        // unchanged; a coupon shows its name and the remove link; no coupon shows only the add
        // link.
        if (disableCoupon) {
            couponName.setVisibility(GONE);
            couponLink.setVisibility(GONE);
            removeCouponLink.setVisibility(GONE);
        } else {

            if (!TextUtils.isEmpty(coupon)) {
                couponName.setText(coupon);
                couponName.setVisibility(VISIBLE);
                removeCouponLink.setVisibility(VISIBLE);
                couponLink.setVisibility(GONE);
            } else {
                couponName.setVisibility(GONE);
                removeCouponLink.setVisibility(GONE);
                couponLink.setVisibility(VISIBLE);
            }

            couponLink.setOnClickListener(editClickListener);
            removeCouponLink.setOnClickListener(removeClickListener);
        }
    }

    public String getName() {
        return nameInput.getText().toString();
    }

    public boolean validateName() {
        // Trimmed first, so a name of only spaces fails and gets the required-field error; a valid
        // name clears any earlier error.
        boolean valid = !TextUtils.isEmpty(nameInput.getText().toString().trim());

        if (!valid) {
            nameInput.setError(getResources().getString(R.string.error_requiredField));
        } else {
            nameInput.setError(null);
        }

        return valid;
    }

    /**
     * The typed text is wrapped in a Labelled that carries only a name, so PersonHelper can derive
     * initials from it.
     */
    private void setHeaderTitle(final String s) {
        avatar.setHeaderItem(new CartItemInfo() {
            @Override
            public String getTitle() {
                return PersonHelper.getInitials(new Labelled() {
                    @Override
                    public String getName() {
                        return s;
                    }

                    @Override
                    public String getCode() {
                        return null;
                    }

                    @Override
                    public String getDescription() {
                        return null;
                    }
                }, getContext());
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
                return !TextUtils.isEmpty(avatarKey) ? BitmapUtils.loadBitmap(getContext(), avatarKey + "_c.png") : null;
            }

            @Override
            public Drawable getIcon() {
                return null;
            }
        });
    }
}

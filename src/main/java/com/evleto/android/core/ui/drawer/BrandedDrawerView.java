/*
 * Concrete drawer that inflates home_drawer, shows the signed-in user and wires each menu row.
 * Most rows follow one pattern: the click stores a Runnable that calls the matching DrawerListener
 * method, then calls onActionRequested, leaving execution to runPendingAction. The contact, terms
 * and privacy links instead call the listener at once. Whether the nutrition row, the hidden
 * settings row and the powered-by footer are shown is decided once, in initViews, from settings, a
 * preference and the selected restaurant.
 */
package com.evleto.android.core.ui.drawer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.view.GestureDetectorCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.format.PersonHelper;
import com.evleto.android.core.model.UserInfo;
import com.evleto.android.core.ui.cart.CartItemInfo;
import com.evleto.android.core.ui.cart.DinerAvatarView;
import com.evleto.android.core.utils.BitmapUtils;
import com.evleto.android.core.utils.DisplayUtils;
import com.evleto.android.core.utils.SettingsLoader;
import com.lormevo.android.widgets.util.DebouncedClickListener;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

import java.util.ArrayList;

public class BrandedDrawerView extends BaseDrawerView {

    /**
     * Fields filled in initViews carry no initializer, because initializers here run after the
     * super constructor has already called initViews and would reset them to null.
     */
    private TextView nameText;
    private TextView emailText;
    private DinerAvatarView avatarView;
    private ViewGroup userContainer;

    /**
     * Time of the last double tap in milliseconds; it starts at 0, so the first double tap never
     * fires the listener. Example: double taps at 10000 and 11500 give 1500 < 2000 and fire on the
     * second.
     */
    private long lastTapTime;
    /**
     * Created by this field's initializer, so it exists only after the super constructor returns;
     * that is why the touch listener is attached in the constructor body and not in initViews.
     */
    private GestureDetectorCompat gestureDetector = new GestureDetectorCompat(getContext(),
            new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    // fires when two double taps come within two seconds
                    if (System.currentTimeMillis() - lastTapTime < 2000L) {
                        drawerListener.onDoubleTap();
                    }
                    lastTapTime = System.currentTimeMillis();
                    return true;
                }

                @Override
                public boolean onDown(MotionEvent e) {
                    return true;
                }
            }
    );

    public BrandedDrawerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // double tap listener
        findViewById(R.id.hd_empty_view).setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                // Returns true for every event, so the empty view keeps receiving the rest of each
                // gesture after the down event and the detector can see whole taps.
                return true;
            }
        });
    }

    @Override
    public void setUser(final UserInfo user) {
        // Non-new users get the name row and its stroke, with the company shown in emailText only
        // when non-empty. New users hide both and clear emailText, but nameText keeps its previous
        // text.
        if (!user.isNewUser()) {
            userContainer.setVisibility(View.VISIBLE);
            findViewById(R.id.nd_name_stroke).setVisibility(View.VISIBLE);

            nameText.setText(user.getName());
            if (TextUtils.isEmpty(user.getCompany())) {
                emailText.setVisibility(View.GONE);
            } else {
                emailText.setVisibility(View.VISIBLE);
                emailText.setText(user.getCompany());
            }
        } else {
            userContainer.setVisibility(View.GONE);
            findViewById(R.id.nd_name_stroke).setVisibility(View.GONE);

            emailText.setText("");
            emailText.setVisibility(View.GONE);
        }

        // The avatar gets a fresh CartItemInfo on every call; its title and bitmap are computed
        // from user inside the getters, each time they are called.
        avatarView.setHeaderItem(new CartItemInfo() {
            @Override
            public String getTitle() {
                return PersonHelper.getInitials(user, getContext());
            }

            @Override
            public Bitmap getBitmap() {
                // The file name is the nickname plus "_c.png", e.g. nickname "guest" loads
                // "guest_c.png"; a null nickname yields no bitmap.
                return user.getNickname() != null ? BitmapUtils.loadBitmap(CoreManager.getInstance().getApplication(), user.getNickname() + "_c.png") : null;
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
            public Drawable getIcon() {
                return null;
            }
        });

    }

    @Override
    protected void initViews() {
        super.initViews();

        // Inflates home_drawer into this view, so every findViewById below and in setUser relies
        // on ids from that layout.
        LayoutInflater.from(getContext()).inflate(R.layout.home_drawer, this);
        nameText = (TextView) findViewById(R.id.nd_user_name);
        emailText = (TextView) findViewById(R.id.nd_user_email);
        avatarView = (DinerAvatarView) findViewById(R.id.nd_avatar);
        userContainer = (ViewGroup) findViewById(R.id.nd_user_container);

        setClickable(true);
        setBackgroundColor(getResources().getColor(R.color.black_light));

        // Order of adding decides the order of menuItems: restaurants, scan a code, order history,
        // settings, feedback, share the app, and hidden settings only when enabled. Nutrition is
        // never added.
        menuItems = new ArrayList<>();
        // Shared by the user container and the settings row, so both lead to onAccountSelected.
        DebouncedClickListener onAccountClick = new DebouncedClickListener() {
            @Override
            protected void doOnClick(View v) {
                // Only the latest click is kept: clicking another row before runPendingAction
                // replaces this Runnable.
                pendingAction = new Runnable() {
                    @Override
                    public void run() {
                        drawerListener.onAccountSelected();
                    }
                };
                // The listener is only told that an action waits; the Runnable itself runs when
                // runPendingAction is called.
                drawerListener.onActionRequested();
            }
        };

        userContainer.setOnClickListener(onAccountClick);

        // Every row and link is looked up before fonts and icons are applied, including the
        // nutrition and hidden settings rows that may be hidden further down.
        TextView myRestaurantsItem = (TextView) findViewById(R.id.nd_restaurants);
        TextView scanItem = (TextView) findViewById(R.id.nd_scan_code);
        TextView orderHistoryItem = (TextView) findViewById(R.id.nd_order_history);
        TextView settingsItem = (TextView) findViewById(R.id.nd_settings);
        TextView feedbackItem = (TextView) findViewById(R.id.nd_feedback);
        TextView shareItem = (TextView) findViewById(R.id.nd_share_app);
        TextView nutritionalItem = (TextView) findViewById(R.id.nd_nutritional_info);
        TextView hiddenSettingsItem = (TextView) findViewById(R.id.nd_hidden_settings);

        TextView contactLink = (TextView) findViewById(R.id.nd_contact_link);
        TextView termsLink = (TextView) findViewById(R.id.nd_terms_link);
        TextView privacyLink = (TextView) findViewById(R.id.nd_privacy_link);

        // The name uses MAIN_LIGHT; all other texts, hidden rows included, get SANS_LIGHT in one
        // call.
        nameText.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.MAIN_LIGHT));
        FontLoader.Companion.getInstance().applyFont(FontFace.SANS_LIGHT, emailText,
                myRestaurantsItem, scanItem, orderHistoryItem, settingsItem, feedbackItem, shareItem, nutritionalItem, hiddenSettingsItem,
                contactLink, termsLink, privacyLink);

        // Each row passes the same resource twice, so its two icons differ only by tint.
        setMenuIcon(myRestaurantsItem, R.drawable.mh_home, R.drawable.mh_home);
        setMenuIcon(scanItem, R.drawable.sm_scan_flat, R.drawable.sm_scan_flat);
        setMenuIcon(orderHistoryItem, R.drawable.sm_order_history_flat, R.drawable.sm_order_history_flat);
        setMenuIcon(settingsItem, R.drawable.sm_settings_flat, R.drawable.sm_settings_flat);
        setMenuIcon(feedbackItem, R.drawable.sm_feedback_flat, R.drawable.sm_feedback_flat);
        setMenuIcon(shareItem, R.drawable.sm_share_flat, R.drawable.sm_share_flat);
        setMenuIcon(nutritionalItem, R.drawable.sm_nutrition_flat, R.drawable.sm_nutrition_flat);
        setMenuIcon(hiddenSettingsItem, R.drawable.sm_hidden_settings_flat, R.drawable.sm_hidden_settings_flat);

        menuItems.add(myRestaurantsItem);
        myRestaurantsItem.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View v) {
                pendingAction = new Runnable() {
                    @Override
                    public void run() {
                        drawerListener.onRestaurantsSelected();
                    }
                };
                drawerListener.onActionRequested();
            }
        });

        menuItems.add(scanItem);
        scanItem.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View v) {
                pendingAction = new Runnable() {
                    @Override
                    public void run() {
                        drawerListener.onScanSelected();
                    }
                };
                drawerListener.onActionRequested();
            }
        });

        menuItems.add(orderHistoryItem);
        orderHistoryItem.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View v) {
                pendingAction = new Runnable() {
                    @Override
                    public void run() {
                        drawerListener.onOrderHistorySelected();
                    }
                };
                drawerListener.onActionRequested();
            }
        });

        // Without a selected restaurant the powered-by footer is hidden and the action container
        // gets no bottom margin; with one, the footer is shown and the container is lifted by the
        // navigation bar height.
        if (!CoreManager.getInstance().hasRestaurantSelected()) {
            findViewById(R.id.nd_powered_by).setVisibility(View.GONE);
            ((FrameLayout.LayoutParams) findViewById(R.id.nd_action_container).getLayoutParams()).bottomMargin = 0;
        } else {
            findViewById(R.id.nd_powered_by).setVisibility(View.VISIBLE);
            ((FrameLayout.LayoutParams) findViewById(R.id.nd_action_container).getLayoutParams()).bottomMargin = DisplayUtils.getNavigationBarHeight(getContext());
        }

        menuItems.add(settingsItem);
        settingsItem.setOnClickListener(onAccountClick);

        menuItems.add(feedbackItem);
        feedbackItem.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View v) {
                pendingAction = new Runnable() {
                    @Override
                    public void run() {
                        drawerListener.onFeedbackSelected();
                    }
                };
                drawerListener.onActionRequested();
            }
        });

        menuItems.add(shareItem);
        shareItem.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View v) {
                pendingAction = new Runnable() {
                    @Override
                    public void run() {
                        drawerListener.onShareSelected();
                    }
                };
                drawerListener.onActionRequested();
            }
        });

        // Links call the listener directly instead of through pendingAction, so runPendingAction
        // returns false after them unless a row click is also pending.
        contactLink.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View v) {
                drawerListener.onContactSelected();
            }
        });

        termsLink.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View v) {
                drawerListener.onTermsSelected();
            }
        });

        privacyLink.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View v) {
                drawerListener.onPrivacySelected();
            }
        });

        // A null or empty nutritional info URL hides the row and leaves it without a click
        // listener; it never joins menuItems either way.
        if (TextUtils.isEmpty(SettingsLoader.getSettings().getNutritionalInfoUrl())) {
            nutritionalItem.setVisibility(View.GONE);
        } else {
            nutritionalItem.setOnClickListener(new DebouncedClickListener() {
                @Override
                protected void doOnClick(View v) {
                    pendingAction = new Runnable() {
                        @Override
                        public void run() {
                            drawerListener.onNutritionSelected();
                        }
                    };
                    drawerListener.onActionRequested();
                }
            });
            nutritionalItem.setVisibility(View.VISIBLE);
        }

        // The hidden_settings preference, default false, decides both the row's visibility and
        // whether it joins menuItems; it is read here when the view is built.
        if (CoreManager.getBooleanPref("hidden_settings", false)) {
            hiddenSettingsItem.setVisibility(View.VISIBLE);
            menuItems.add(hiddenSettingsItem);
            hiddenSettingsItem.setOnClickListener(new DebouncedClickListener() {
                @Override
                protected void doOnClick(View v) {
                    pendingAction = new Runnable() {
                        @Override
                        public void run() {
                            drawerListener.onHiddenSettingsSelected();
                        }
                    };
                    drawerListener.onActionRequested();
                }
            });
        } else {
            hiddenSettingsItem.setVisibility(View.GONE);
        }
    }

}

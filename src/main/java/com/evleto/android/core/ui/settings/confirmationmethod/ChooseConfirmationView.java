/*
 * Shows push and email notification switches, plus an optional email text, for a UserInfo object.
 * The constructor inflates the layout and sets up listeners, but bind must run before any click,
 * because every listener reads settings, settingsStore or callback. Switch clicks write their
 * state straight into settings; turning push off calls disablePush, and turning it on calls
 * isDataGenerated on the session. Turning email on opens EmailEntryDialog when the callback says a
 * prompt is needed. The dialog's listener either turns the switch back off on cancel, or stores
 * the value through setCompany, saves the current user and notifies the callback.
 */
package com.evleto.android.core.ui.settings.confirmationmethod;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.model.NotificationType;
import com.evleto.android.core.model.UserInfo;
import com.evleto.android.core.presenter.SessionService;
import com.evleto.android.core.utils.CurrencySymbols;
import com.lormevo.android.widgets.util.DebouncedClickListener;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

/**
 * View for the user to choose what confirmation methods they want to use
 */
public class ChooseConfirmationView extends LinearLayout {

    /**
     * Set only in bind; the email switch listener and the dialog listener both call it, so it must
     * not be null when the user clicks.
     */
    private ConfirmationCallback callback;
    private SessionService settingsStore;

    private Switch pushSwitch;
    private Switch emailSwitch;
    private TextView emailText;
    /**
     * The UserInfo being edited; switch clicks change its flags directly rather than a copy.
     */
    private UserInfo settings;

    /**
     * The email flag as it was when populate last ran; hasEmailChanged compares against this.
     */
    boolean savedEmailEnabled       = false;
    /**
     * Decides whether the stored value appears under the email switch and whether the dialog
     * starts prefilled with it.
     */
    boolean showEmailAddress;

    public ChooseConfirmationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupListeners();
    }

    public void bind(UserInfo settings, SessionService settingsStore, ConfirmationCallback callback, boolean showEmailAddress) {
        this.settingsStore = settingsStore;
        this.callback = callback;
        this.showEmailAddress = showEmailAddress;
        // populate reads settingsStore.getCurrentUser(), so settingsStore has to be assigned
        // before this call, as it is above.
        populate(settings);
    }

    /**
     * Fill the switches and the email text from the given settings
     */
    public void populate(UserInfo settings) {
        this.settings = settings;
        pushSwitch.setChecked(settings.hasPushFlag());
        emailSwitch.setChecked(settings.hasEmailFlag());

        savedEmailEnabled = settings.hasEmailFlag();

        //If the user has an email entered and it should be shown, display it
        if ((CurrencySymbols.isNullOrEmpty(settings.getCompany()) == false) && showEmailAddress) {
            emailText.setText(settings.getCompany());
            emailText.setVisibility(VISIBLE);
            // The text actually shown is the store's current user getCompany value, which replaces
            // the settings value set just above.
            String email = settingsStore.getCurrentUser().getCompany();
            emailText.setText(email);

            // A logged-in user gets a disabled text with no underline, so its click listener does
            // not reopen the dialog; otherwise the text is enabled and underlined green to show it
            // can be edited.
            if (settings.isLoggedIn()) {
                emailText.setEnabled(false);
                emailText.setBackgroundDrawable(null);
            } else {
                emailText.setEnabled(true);
                emailText.setBackgroundDrawable(getResources().getDrawable(R.drawable.underline_green));
            }
        } else {
            //Otherwise hide the email text
            emailText.setText("");
            // GONE also removes the text from the layout, so it takes up no space under the
            // switch.
            emailText.setVisibility(GONE);
        }
    }

    /**
     *
     * @return True if the current state of the email toggle is different than what was set before
     */
    public boolean hasEmailChanged() {
        // Example: the baseline is false and the user turns email on, so the flag becomes true and
        // this returns true; if a cancelled prompt turns it back off, it returns false again.
        return savedEmailEnabled != settings.hasEmailFlag();
    }

    /**
     * Setup view listeners
     */
    private void setupListeners() {

        setOrientation(VERTICAL);
        LayoutInflater.from(getContext()).inflate(R.layout.choose_confirmation, this);

        pushSwitch = findViewById(R.id.cc_cb_push_notification);
        emailSwitch = findViewById(R.id.cc_cb_email);
        emailText = findViewById(R.id.cc_tx_email);

        pushSwitch.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View v) {
                // The flag is taken from the switch state after the click has toggled it.
                settings.setFlag(NotificationType.PUSH, pushSwitch.isChecked());
                if (!pushSwitch.isChecked()) {
                    CoreManager.getInstance().getSession().disablePush();
                } else {
                    CoreManager.getInstance().getSession().isDataGenerated();
                }
            }
        });

        //Check if the user has to add an email address
        emailSwitch.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View v) {
                // The flag is written before any prompt appears; if the prompt is then cancelled,
                // onCancelled clears it again.
                settings.setFlag(NotificationType.EMAIL, emailSwitch.isChecked());

                // The dialog opens only when the callback asks for a prompt and the switch was
                // just turned on; turning email off never opens it.
                if (callback.isEmailPromptNeeded()) {
                    if (emailSwitch.isChecked()) {
                        showEmailDialog();
                    }
                }
            }
        });

        ((LinearLayout.LayoutParams) emailText.getLayoutParams()).leftMargin = emailSwitch.getCompoundPaddingLeft();
        emailText.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View v) {
                // Tapping the shown email opens the same dialog so the value can be edited.
                showEmailDialog();
            }
        });

        pushSwitch.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.SANS_LIGHT));
        emailSwitch.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.SANS_LIGHT));
    }

    /**
     * Open the dialog to add an email address
     */
    private void showEmailDialog() {
        // A new listener is made for each dialog; it reads callback, settings and settingsStore as
        // they are when the dialog finishes.
        EmailEntryListener listener = new EmailEntryListener() {
            @Override
            public void onCancelled() {
                // A cancelled prompt turns the email switch and the settings email flag back off.
                if (callback.isEmailPromptNeeded()) {
                    emailSwitch.setChecked(false);
                    settings.setFlag(NotificationType.EMAIL, false);
                }
            }

            @Override
            public void onEmailSubmitted(String email) {
                UserInfo currentUser = settingsStore.getCurrentUser();
                // For a logged-in user, the entered text is shown but not written to the user
                // object.
                if (!currentUser.isLoggedIn()) {
                    currentUser.setCompany(email); //Only store the email if the user is not logged in
                }
                //Save the settings straight away
                settingsStore.saveUserAndTrack(settingsStore.getCurrentUser(), true, 2);

                // The callback is told only after saveUserAndTrack has been called.
                callback.onSettingsSaved();
                if (showEmailAddress) {
                    emailText.setText(email);
                    emailText.setVisibility(View.VISIBLE);
                }
            }
        };

        // The dialog starts empty unless showEmailAddress is set, in which case it starts with the
        // current user's getCompany value.
        String startText = "";
        if (showEmailAddress) {
            startText = settingsStore.getCurrentUser().getCompany();
        }

        EmailEntryDialog emailDialog = new EmailEntryDialog(getContext(), listener, startText);
        emailDialog.show();
    }
}

/*
 * Shows and edits the user's profile screen: name, email, phone, avatar, confirmation method,
 * delivery addresses, languages, payment cards, account deletion and account-data download.
 * onCreate binds the views once. After that, update() refills every section from the session's
 * UserInfo on each resume and on profile-update or logout signals from the session's SignalBus.
 * save() writes edits back on pause and on back. It reports changed parts to the presenter as bit
 * flags and persists the user store every time. Card fetches and user refreshes are Bolts tasks:
 * before a new one starts, the previous one is cancelled through its CancellationTokenSource.
 */
package com.evleto.android.core.ui.settings;

import bolts.CancellationTokenSource;
import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Pair;
import android.util.Patterns;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;
import com.evleto.android.connectivity.ApiException;
import com.evleto.android.connectivity.ErrorType;
import com.evleto.android.core.AppConfig;
import com.evleto.android.core.DrawerBaseActivity;
import com.evleto.android.core.R;
import com.evleto.android.core.format.PersonHelper;
import com.evleto.android.core.presenter.EventType;
import com.evleto.android.core.presenter.SignalBus;
import com.evleto.android.core.presenter.ValueListener;
import com.evleto.android.core.model.CardDetails;
import com.evleto.android.core.model.Address;
import com.evleto.android.core.model.Address3;
import com.evleto.android.core.model.LanguageSetting;
import com.evleto.android.core.model.NotificationType;
import com.evleto.android.core.model.UserInfo;
import com.evleto.android.core.ui.cart.CartItemInfo;
import com.evleto.android.core.ui.cart.DinerAvatarView;
import com.evleto.android.core.ui.edit.DisplayViewActivity;
import com.evleto.android.core.ui.home.Reloadable;
import com.evleto.android.core.ui.language.TranslationList;
import com.evleto.android.core.ui.login.FacebookLoginCallback;
import com.evleto.android.core.ui.login.LoginAccountView;
import com.evleto.android.core.ui.settings.confirmationmethod.ChooseConfirmationView;
import com.evleto.android.core.ui.settings.confirmationmethod.ConfirmationCallback;
import com.evleto.android.core.ui.settings.deleteAccount.DeleteAccountDialog;
import com.evleto.android.core.ui.settings.deleteAccount.DeleteAccountPresenter;
import com.evleto.android.core.ui.settings.downloadData.DownloadDataView;
import com.evleto.android.core.ui.settings.downloadData.DownloadDataController;
import com.evleto.android.core.ui.settings.downloadData.DownloadDataDialog;
import com.evleto.android.core.ui.widgets.address.AddressChosenListener;
import com.evleto.android.core.ui.widgets.address.AddressListView;
import com.evleto.android.core.ui.widgets.address.EditAddressLauncher;
import com.evleto.android.core.ui.widgets.PhotoEditor;
import com.evleto.android.core.ui.widgets.payment.CreditCardsListView;
import com.evleto.android.core.utils.BitmapUtils;
import com.evleto.android.core.utils.CoreUtils;
import com.evleto.android.core.utils.CurrencySymbols;
import com.evleto.android.core.utils.CvvViewFactory;
import com.evleto.android.core.utils.FileDownloader;
import com.evleto.android.core.utils.analytics.Analytics;
import com.evleto.android.core.utils.analytics.AnalyticsEvent;
import com.evleto.android.core.utils.analytics.EventCategory;
import com.evleto.android.core.utils.analytics.EventParams;
import com.evleto.android.core.utils.analytics.gtm.AnalyticsTracker;
import com.lormevo.android.widgets.Updatable;
import com.lormevo.android.widgets.dialogs.BaseDialog;
import com.lormevo.android.widgets.util.DebouncedClickListener;
import com.lormevo.android.widgets.util.Dimens;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;
import com.lormevo.android.widgets.util.Transition;
import com.lormevo.android.widgets.util.TransitionHelper;

import java.util.List;

/**
 * Serves as the card list's delete listener, a ValueListener through deliver, a SignalBus
 * listener, and an Updatable whose update() reloads every section of the screen.
 */
public class SettingsActivity extends DrawerBaseActivity implements CreditCardsListView.CardDeleteListener, ValueListener, SignalBus.SignalListener, Updatable {

    private static final String TAG = SettingsActivity.class.getSimpleName();
    private TextView defaultAddressView;
    private View dataContainer;
    private EditText nameField;
    private EditText emailField;
    private EditText phoneField;
    private PhotoEditor avatarPicker;
    private DinerAvatarView avatarView;
    /**
     * onBackPressed sets this just before its own save, so the onPause that follows does not save
     * a second time; onResume clears it again.
     */
    private boolean leaving = false;
    private ChooseConfirmationView confirmationView;
    private AddressListView addressListView;
    private TextView addCardView;
    private CreditCardsListView cardsListView;
    /**
     * Token source of the card fetch in flight. loadCards cancels it before it starts the next
     * fetch, so the earlier request receives a cancellation.
     */
    private CancellationTokenSource cardsRequest;
    private TextView deleteAccountLink;
    /**
     * Non-null only while the delete dialog is open. Its close listener resets it, and
     * onBackPressed offers the back key to it first.
     */
    private DeleteAccountDialog deleteAccountDialog = null;
    private CallbackManager callbackManager;
    private TextView paymentCardsTitle;
    DownloadDataView downloadDataView;
    /**
     * Follows the same lifecycle as the delete dialog: the download controller creates it, and its
     * close listener sets it back to null.
     */
    DownloadDataDialog downloadDialog = null;
    DownloadDataController downloadListener;
    /**
     * Registered with the Facebook LoginManager in onCreate. Its pending work is cancelled when
     * the screen is left through onBackPressed.
     */
    private FacebookLoginCallback loginCallback = new FacebookLoginCallback(this, this, false);
    /**
     * Loading overlay inflated on FACEBOOK_LOGIN_STARTING. update() removes it from the content
     * view, and so does the next such signal.
     */
    private ViewGroup loadingContainer;
    private LoginAccountView loginAccountView;
    /**
     * Last non-null bitmap delivered to the avatar picker. The header item reads it lazily through
     * getBitmap().
     */
    private Bitmap avatarBitmap;

    @Override
    protected boolean hasSavedSession() {
        return false;
    }

    /**
     * bindViews must run before populateFields, which reads the fields it assigns. The picker must
     * exist before populateFields as well, because populateFields calls avatarPicker.setup().
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings);

        // The manager created here receives activity results in onActivityResult. It gets them
        // only while isLoggedIn() holds.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, loginCallback);

        AnalyticsTracker.getInstance().trackScreenOpened("user_account", "Settings");

        Toolbar toolbar = (Toolbar) findViewById(R.id.sl_action_bar);
        setSupportActionBar(toolbar);

        // restartPending is inherited from the base activity. The enter transition is skipped
        // while a restart is pending.
        if (!restartPending) {
            TransitionHelper.INSTANCE.applyTransition(this, true);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.side_settings));

        bindViews();

        // This picker subclass wires each photo outcome to the screen by replacing the avatar
        // view's header item. That item's title is the user's initials, and its bitmap is either
        // the photo or null.
        avatarPicker = new PhotoEditor(this) {
            @Override
            protected void initViews() {
                // Assigns the activity's avatarView as well as the picker's own view fields. The
                // callbacks below still look the avatar view up again if it is null.
                SettingsActivity.this.avatarView = findViewById(R.id.profile_picture_view);
                pictureView = findViewById(R.id.settings_avatar_layout);
                nameView = findViewById(R.id.settings_change_avatar_btn);
            }

            @Override
            protected void resetPhoto() {
                save();
            }

            @Override
            protected void onBitmapReady(final Bitmap bmp, String path) {
                // A null bitmap falls through to onPhotoCleared, which shows the initials only.
                if (bmp != null) {
                    CoreUtils.logDebug(TAG, " profilePictureView is " + SettingsActivity.this.avatarView);
                    if (SettingsActivity.this.avatarView == null) {
                        SettingsActivity.this.avatarView = findViewById(R.id.profile_picture_view);
                    }
                    avatarBitmap = bmp;
                    if (avatarBitmap != null) {
                        // getTitle is evaluated each time the view asks for it, so the initials
                        // follow later changes to the session user's name.
                        SettingsActivity.this.avatarView.setHeaderItem(new CartItemInfo() {
                            @Override
                            public Bitmap getBitmap() {
                                return avatarBitmap;
                            }

                            @Override
                            public String getTitle() {
                                return PersonHelper.getInitials(getSession().getUser(), SettingsActivity.this);
                            }

                            @Override
                            public String getSubtitle() {
                                return null;
                            }

                            @Override
                            public Drawable getIcon() {
                                return null;
                            }

                            @Override
                            public boolean isChecked() {
                                return false;
                            }
                        });
                    } else {
                        onPhotoCleared();
                    }
                } else {
                    onPhotoCleared();
                }
            }

            // Shows the initials-only header, with a null bitmap, when no photo is available.
            @Override
            protected void onPhotoCleared() {
                if (SettingsActivity.this.avatarView == null) {
                    SettingsActivity.this.avatarView = findViewById(R.id.profile_picture_view);
                }

                SettingsActivity.this.avatarView.setHeaderItem(new CartItemInfo() {
                    @Override
                    public Bitmap getBitmap() {
                        return null;
                    }

                    @Override
                    public String getTitle() {
                        return PersonHelper.getInitials(getSession().getUser(), SettingsActivity.this);
                    }

                    @Override
                    public String getSubtitle() {
                        return null;
                    }

                    @Override
                    public Drawable getIcon() {
                        return null;
                    }

                    @Override
                    public boolean isChecked() {
                        return false;
                    }
                });
            }

            // Passes the picker's value straight to setVisibility on the data container, so it
            // must be one of View.VISIBLE, View.INVISIBLE or View.GONE.
            @Override
            protected void onStepChanged(int hideValue) {
                findViewById(R.id.settings_data_container).setVisibility(hideValue);
            }

            @Override
            public void onImageLoaded() {
                // Loads the cached copy named after the picker state's fileName plus "_c.png"; for
                // example, "avatar" gives "avatar_c.png". If nothing loads, the header and
                // hasPicture are left unchanged.
                final Bitmap cachedAvatar = BitmapUtils.loadBitmap(SettingsActivity.this, state.fileName + "_c.png");
                if (cachedAvatar != null) {
                    SettingsActivity.this.avatarView.setHeaderItem(new CartItemInfo() {
                        @Override
                        public Bitmap getBitmap() {
                            return cachedAvatar;
                        }

                        @Override
                        public String getTitle() {
                            return PersonHelper.getInitials(getSession().getUser(), SettingsActivity.this);
                        }

                        @Override
                        public String getSubtitle() {
                            return null;
                        }

                        @Override
                        public Drawable getIcon() {
                            return null;
                        }

                        @Override
                        public boolean isChecked() {
                            return false;
                        }
                    });
                    // hasPicture is set only after a cached image has actually been shown.
                    state.hasPicture = true;
                }
            }
        };

        populateFields();
        // Paired with onItemStop in onDestroy.
        getSession().getPresenter().onItemStart(this);

        // The existing registration of this object for these two events is dropped before the new
        // one is added. UPDATE_TRANSLATION is subscribed only here and released in onDestroy.
        getSession().getSignalBus().unsubscribeObject(EventType.FACEBOOK_LOGIN_STARTING, this);
        getSession().getSignalBus().unsubscribeObject(EventType.LOGOUT, this);
        getSession().getSignalBus().subscribeObject(EventType.FACEBOOK_LOGIN_STARTING, this, this);
        getSession().getSignalBus().subscribeObject(EventType.LOGOUT, this, this);
        getSession().getSignalBus().subscribeObject(EventType.UPDATE_TRANSLATION, this, this);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Lets the picker add its photo options. onContextItemSelected hands every chosen item
        // back to the picker.
        avatarPicker.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow goes through onBackPressed, so open dialogs and the email check
        // apply to it too.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back is offered in turn to the download dialog, the delete dialog and the login wizard.
        // Each returns true when it consumed the key. Only when none of them did does the screen
        // save and close.
        if (downloadDialog == null || !downloadDialog.handleBack()) {
            if (deleteAccountDialog == null || !deleteAccountDialog.handleBack()) {
                if (loginAccountView == null || !loginAccountView.dismissWizard()) {
                    // Set before save, so the onPause that runs while the activity finishes skips
                    // its own save.
                    leaving = true;
                    // save returns false only for an invalid email. In that case the toast is
                    // shown, the screen stays open, and leaving stays true until the next
                    // onResume. An empty name alone never blocks leaving.
                    if (save()) {
                        // The up-down exit animation is stored in the intent before the activity
                        // finishes.
                        TransitionHelper.INSTANCE.putExitAnimation(getIntent(), Transition.UP_DOWN);
                        if (loginCallback != null) {
                            loginCallback.cancelPending();
                        }
                        super.onBackPressed();
                    } else {
                        Toast.makeText(this, R.string.settings_invalidEmail, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Every item is passed to the picker and reported as handled, so the base class never sees
        // it.
        avatarPicker.onMenuItemClicked(item);

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        Analytics.getInstance().track(AnalyticsEvent.OPEN_SETTINGS, EventCategory.CUSTOM, new EventParams());
        CoreUtils.hideKeyboard(dataContainer);
        leaving = false;
        // Rebinds the confirmation view to the current session user on every resume.
        confirmationView.populate(getSession().getUser());

        // args[0] is forwarded as update's extra, which update does not read. A null args array
        // passes null instead.
        getSession().getSignalBus().subscribeObject(EventType.PROFILE_UPDATE, this, new SignalBus.SignalListener() {
            @Override
            public void onSignalTriggered(EventType eventType, Object... args) {
                SettingsActivity.this.update(args != null ? args[0] : null);
            }
        });

        // Refreshes all sections right away, because PROFILE_UPDATE signals sent while paused
        // reach no subscription here.
        update(null);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Matches the subscription made in onResume, so profile updates are not handled while
        // paused.
        getSession().getSignalBus().unsubscribeObject(EventType.PROFILE_UPDATE, this);

        // Skips the save when onBackPressed already saved. Otherwise edits are persisted each time
        // the screen is paused, even with an invalid email, because save still writes the name,
        // phone and user store.
        if (!leaving) {
            save();
        }

        TransitionHelper.INSTANCE.applyTransition(this, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases the presenter and signal registrations made in onCreate.
        getSession().getPresenter().onItemStop(this);
        getSession().getSignalBus().unsubscribeObject(EventType.FACEBOOK_LOGIN_STARTING, this);
        getSession().getSignalBus().unsubscribeObject(EventType.LOGOUT, this);
        getSession().getSignalBus().unsubscribeObject(EventType.UPDATE_TRANSLATION, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request code 769, a result other than RESULT_OK drops the picker's temporary
        // preferences. In either case the fields and the avatar image are reloaded.
        if (requestCode == 769) {
            if (resultCode != RESULT_OK) {
                avatarPicker.clearTempPrefs();
            }

            populateFields();
            avatarPicker.refreshImage();
        } else {
            // Every other result goes to the picker first. Code 515 then saves and sets up the
            // picker again; any other code reaches the Facebook callback manager only while
            // isLoggedIn() holds.
            avatarPicker.onActivityResult(requestCode, resultCode, data);

            if (requestCode == 515) {
                avatarPicker.save();
                avatarPicker.setup();
            } else if (isLoggedIn()) {
                callbackManager.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /** Handle permission for the avatar picker */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only request code 5 is handled. Results [GRANTED, DENIED] leave allGranted false, so no
        // photo is taken. An empty array does nothing either.
        if (requestCode == 5) {
            if (grantResults.length > 0) {
                boolean allGranted = true;
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                    }
                }

                if (allGranted) {
                    avatarPicker.takePhoto();
                }
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Regaining focus resets the picker's menu-open flag.
        if (hasFocus) {
            avatarPicker.setMenuOpened(false);
        }
    }

    @Override
    public void deliver(UserInfo object) {
        phoneField.setText(object.getPhone());
        avatarPicker.setup();
    }

    @Override
    public void update(Object extra) {
        populateFields();
        refreshAccountSection();
        loadAddresses();
        loadTranslations();
        loadCards();
        phoneField.setText(getSession().getUser().getPhone());

        ViewGroup root = (ViewGroup) findViewById(android.R.id.content);

        // Removes the Facebook loading overlay, if any, once the screen has refreshed.
        if (loadingContainer != null) {
            root.removeView(loadingContainer);
            loadingContainer = null;
        }

        // The download section is shown only when the user has a pending token or is logged in and
        // no restaurant is selected. For example, a logged-in user with a restaurant selected gets
        // GONE.
        if (getSession().getUser().hasPendingToken() || getSession().getUser().isLoggedIn()) {
            if (!AppConfig.getInstance().hasRestaurantSelected()) {
                downloadDataView.setVisibility(View.VISIBLE);
            } else {
                downloadDataView.setVisibility(View.GONE);
            }
        } else {
            downloadDataView.setVisibility(View.GONE);
        }
    }

    /**
     * Copies the edited fields into the session user and reports the changed parts to the
     * presenter. Returns false only when an enabled email field holds text that is neither empty
     * nor an email address.
     */
    private boolean save() {
        boolean emailValid = true;
        // Bit flags of the changed profile parts: 1 name, 2 email, 4 phone, 0x10 confirmation method
        int whatChanged = 0;
        UserInfo user = getSession().getUser();
        final String phone = phoneField.getText().toString();
        final String name = nameField.getText().toString();
        final String email = emailField.getText().toString();

        // A blank name keeps the stored one. Example: stored "Ann Lee" and field "  " show the
        // empty-name toast and leave the name and bit 1 unchanged. A stored empty name shows no
        // toast.
        if (!TextUtils.isEmpty(name.trim())) {
            if (!name.equals(user.getName())) {
                // The pair's first value becomes the first name and its second the last name. Bit
                // 1 is set only when the text differs from user.getName().
                Pair<String, String> first_last = CurrencySymbols.splitAmountAndCurrency(name);

                user.setFirstName(first_last.first);
                user.setLastName(first_last.second);

                whatChanged |= 1;
            }
        } else {
            if (!TextUtils.isEmpty(user.getName())) {
                Toast.makeText(this, R.string.settings_emptyNameError, Toast.LENGTH_LONG).show();
            }
        }

        // A disabled field is neither validated nor saved; refreshAccountSection disables it for
        // users with tokens.
        if (emailField.isEnabled()) {
            // A valid or empty email is stored through setCompany, and bit 2 is set even when the
            // text equals the stored value. An empty email also turns the EMAIL notification flag
            // off. Invalid text puts an error on the field, and only the return value reflects it.
            if ((Patterns.EMAIL_ADDRESS.matcher(email).matches() || TextUtils.isEmpty(email))) {
                if (TextUtils.isEmpty(email)) {
                    getSession().getUser().setFlag(NotificationType.EMAIL, false);
                }
                user.setCompany(email);
                whatChanged |= 2;
            } else {
                emailField.setError(getResources().getString(R.string.accounts_signup_invalidEmail));
                emailValid = false;
            }
        }

        // No phone stored reads as the empty field.
        if (!phone.equals(user.getPhone() != null ? user.getPhone() : "")) {
            // Clears marketing opt-in when the phone changes while the user had a phone.
            if ((user.getPhone() == null && TextUtils.isEmpty(phone)) ||
                (user.getPhone() != null && !user.getPhone().equals(phone))) {
                // Stored "555" with field "556" clears the opt-in and sets bit 4. Stored null with
                // field "556" satisfies neither clause, so the opt-in is kept, while the phone is
                // still stored and bit 4 is set.
                user.setMarketingOptIn(false);
            }
            user.setPhone(phone);
            whatChanged |= 4;
        }

        // The confirmation view tracks its own email change, which is reported as bit 0x10.
        if (confirmationView.hasEmailChanged()) {
            whatChanged |= 0x10;
        }

        // Example: a changed name and phone give 1 | 4 = 5 as the third argument. When nothing
        // changed, the presenter call is skipped.
        if (whatChanged != 0) {
            getSession().getPresenter().saveUserAndTrack(getSession().getUser(), true, whatChanged);
        }

        // The store is saved and flushed on every call, including when nothing changed or the
        // email was invalid.
        getSession().getUserStore().saveUser(getSession().getUser());
        getSession().getUserStore().flush();

        return emailValid;
    }

    /**
     * A stub's views cannot be found until it is inflated, so it is inflated before any lookup.
     */
    private void bindViews() {
        ((ViewStub) findViewById(R.id.sett_name_email_container)).inflate();

        loginAccountView = findViewById(R.id.sett_account_container);
        loginAccountView.setActivity(this);

        dataContainer = findViewById(R.id.settings_data_container);

        nameField = findViewById(R.id.sett_name);
        emailField = findViewById(R.id.sett_email);
        defaultAddressView = findViewById(R.id.settings_default_address);
        defaultAddressView.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View v) {
                // Tapping the default-address row opens the editor for a new address. The
                // debounced listener stops rapid repeat taps from opening it twice.
                EditAddressLauncher.launchNew(v.getContext());
            }
        });

        TextView about = findViewById(R.id.settings_about);
        about.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View v) {
                openAbout();
            }
        });
        phoneField = findViewById(R.id.sett_phone);
        // Sets the initial phone text here. populateFields never touches the phone, so only update
        // and deliver refresh it later.
        phoneField.setText(getSession().getUser().getPhone());

        confirmationView = findViewById(R.id.settings_confirmation_method);

        addressListView = findViewById(R.id.settings_delivery_address_list);

        addCardView = findViewById(R.id.settings_add_card);
        addCardView.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View v) {
                // Tells the card form whether the list already holds cards.
                CvvViewFactory.openCardForm(SettingsActivity.this, cardsListView.hasCards());
            }
        });

        paymentCardsTitle = findViewById(R.id.sett_payment_cards_title);
        cardsListView = findViewById(R.id.settings_cards_list);
        // Delete requests from the card list come back to onDeleteCardRequested.
        cardsListView.setOperationListener(this);

        deleteAccountLink = findViewById(R.id.settings_delete_account_link);
        Dimens.INSTANCE.underline(deleteAccountLink);
        deleteAccountLink.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View v) {
                // Each tap builds a fresh dialog. Its close listener clears the field so
                // onBackPressed stops routing to it.
                deleteAccountDialog = new DeleteAccountDialog(SettingsActivity.this);
                deleteAccountDialog.addOnCloseListener(new BaseDialog.OnCloseListener() {
                    @Override
                    public void onClose() {
                        deleteAccountDialog = null;
                    }
                });
                // The dialog is shown first and then given the presenter that supplies its checks
                // and actions.
                deleteAccountDialog.show((ViewGroup) findViewById(android.R.id.content));
                deleteAccountDialog.setPresenter(new DeleteAccountPresenter() {
                    @Override
                    public boolean isPasswordRequired() {
                        // A password is asked exactly when the user is a Facebook login. A confirm
                        // step is required when UserInfo reports the user logged in.
                        return getSession().getUser().isFacebookLogin();
                    }

                    @Override
                    public boolean isConfirmRequired() {
                        return getSession().getUser().isLoggedIn();
                    }

                    @Override
                    public Task<Boolean> verifyPassword(String password) {
                        return getSession().getPresenter().checkPassword(password);
                    }

                    @Override
                    public Task<Boolean> requestDeletion(final String password) {
                        return getSession().getPresenter().removeAccount(password);
                    }

                    @Override
                    public void onMessageDone() {
                        SettingsActivity.this.onAccountDeleted();
                    }

                    @Override
                    public void onBrandedContinue() {
                        // Requests removal with a null password without waiting for the result,
                        // then closes the dialog and refreshes the screen at once.
                        getSession().getPresenter().removeAccount(null);

                        deleteAccountDialog.close();
                        update(null);
                    }

                    @Override
                    public boolean isBrandedWarning() {
                        // The branded warning applies when a restaurant is selected and no last
                        // accessed location is stored.
                        return AppConfig.getInstance().hasRestaurantSelected() &&
                               !AppConfig.getInstance().hasLastAccessedLocation();
                    }
                });
            }
        });

        downloadDataView = findViewById(R.id.settings_download_data);
        // Shared by the download section and its dialogs. password holds the last password
        // confirmed by checkPassword and feeds the token and data requests. cancellationSource
        // belongs to the newest observeState refresh.
        downloadListener = new DownloadDataController() {
            String password = null;
            private CancellationTokenSource cancellationSource;

            @Override
            public void onStartGenerating() {
                // Each start builds a new dialog, in the flow without the password step.
                downloadDialog = new DownloadDataDialog(SettingsActivity.this);
                downloadDialog.addOnCloseListener(new BaseDialog.OnCloseListener() {
                    @Override
                    public void onClose() {
                        downloadDialog = null;
                    }
                });
                // The second startFlow argument tells the dialog whether to ask for a password. It is
                // false when generation starts and true in onRequestPassword.
                downloadDialog.startFlow(downloadListener, false);
                downloadDialog.show((ViewGroup) findViewById(android.R.id.content));
            }

            @Override
            public void onRequestPassword() {
                downloadDialog = new DownloadDataDialog(SettingsActivity.this);
                downloadDialog.addOnCloseListener(new BaseDialog.OnCloseListener() {
                    @Override
                    public void onClose() {
                        downloadDialog = null;
                    }
                });
                // Same as onStartGenerating, but the dialog flow includes the password step.
                downloadDialog.startFlow(downloadListener, true);
                downloadDialog.show((ViewGroup) findViewById(android.R.id.content));
            }

            @Override
            public void onCancelGenerating() {
                // The view moves to READY_TO_GENERATE only when the server reports true. A fault
                // shows its message. A false or cancelled result leaves the view as it was.
                getSession().getPresenter().cancelAccountDataRequest().continueWith(new Continuation<Boolean, Void>() {
                    @Override
                    public Void then(Task<Boolean> task) {
                        if (task.isCompleted() && !task.isFaulted() && !task.isCancelled() && task.getResult()) {
                            downloadDataView.setState(DownloadDataView.DownloadDataState.READY_TO_GENERATE);
                        } else if (task.isFaulted()) {
                            Toast.makeText(SettingsActivity.this, task.getError().getMessage(), Toast.LENGTH_SHORT).show();
                        }

                        return null;
                    }
                });
            }

            @Override
            public void onDeleteData() {
                getSession().getPresenter().deleteGeneratedAccountData().continueWith(new Continuation<Boolean, Void>() {
                    @Override
                    public Void then(Task<Boolean> task) {
                        if (task.isCompleted() && !task.isFaulted() && !task.isCancelled() && task.getResult()) {
                            // After a successful delete, the state is derived from a fresh user
                            // fetch rather than assumed.
                            observeState().continueWith(new Continuation<DownloadDataView.DownloadDataState, Void>() {
                                @Override
                                public Void then(Task<DownloadDataView.DownloadDataState> task) {
                                    downloadDataView.setState(task.getResult());
                                    return null;
                                }
                            });
                        } else if (task.isFaulted()) {
                            Toast.makeText(SettingsActivity.this, task.getError().getMessage(), Toast.LENGTH_SHORT).show();
                        }

                        return null;
                    }
                });
            }

            @Override
            public void onDownloadData(boolean shouldCloseAfter) {
                // The token is requested with the verified password, or null when none was
                // checked. On success, "exampleData.zip" is downloaded from a URL built from the
                // display name and the token.
                getSession().getPresenter().getAccountDataToken(password).continueWith(new Continuation<String, Void>() {
                    @Override
                    public Void then(Task<String> task) {
                        if (task.isCompleted() && !task.isFaulted() && !task.isCancelled()) {
                            FileDownloader.download(SettingsActivity.this,
                                                    CoreUtils.buildDownloadAccountUrl(getSession().getUser().getDisplayName(), task.getResult()),
                                                    "exampleData.zip");
                        } else if (task.isFaulted()) {
                            Toast.makeText(SettingsActivity.this, task.getError().getMessage(), Toast.LENGTH_SHORT).show();
                        }

                        return null;
                    }
                });

                // The dialog closes right away when asked, before the token task finishes.
                if (shouldCloseAfter) {
                    downloadDialog.close();
                }
            }

            @Override
            public boolean hasPassword() {
                // A password step applies only to users who are logged in without Facebook.
                return getSession().getUser().isLoggedIn() && !getSession().getUser().isFacebookLogin();
            }

            @Override
            public Task<Boolean> checkPassword(final String enteredPassword) {
                // The entered password is kept only when the check returns true. The check's
                // Boolean result is passed through unchanged.
                return getSession().getPresenter().checkPassword(enteredPassword)
                        .continueWith(new Continuation<Boolean, Boolean>() {
                            @Override
                            public Boolean then(Task<Boolean> task) {
                                if (task.getResult()) {
                                    password = enteredPassword;
                                }

                                return task.getResult();
                            }
                        });
            }

            @Override
            public boolean isPasswordVerified() {
                // A null or empty stored password counts as not verified.
                return !TextUtils.isEmpty(password);
            }

            @Override
            public void finishFlow() {
                // Requests generation with the stored password and switches the view to GENERATING
                // on success. The dialog is closed immediately, without waiting for the request.
                getSession().getPresenter().requestAccountData(this.password).continueWith(new Continuation<Boolean, Void>() {
                    @Override
                    public Void then(Task<Boolean> task) {
                        if (task.isCompleted() && !task.isFaulted() && !task.isCancelled() && task.getResult()) {
                            downloadDataView.setState(DownloadDataView.DownloadDataState.GENERATING);
                        } else if (task.isFaulted()) {
                            Toast.makeText(SettingsActivity.this, task.getError().getMessage(), Toast.LENGTH_SHORT).show();
                        }
                        return null;
                    }
                });

                downloadDialog.close();
            }

            @Override
            public Task<DownloadDataView.DownloadDataState> observeState() {
                // Wraps the refresh in its own task source. Success maps the user through
                // stateFor, cancellation makes the returned task cancelled, and a fault passes the
                // error on.
                final TaskCompletionSource<DownloadDataView.DownloadDataState> taskSource = new TaskCompletionSource<>();

                // The previous refresh's token is cancelled, and only the newest source is kept.
                if (cancellationSource != null) {
                    cancellationSource.cancel();
                }

                cancellationSource = new CancellationTokenSource();

                getSession().getPresenter().refreshUser(cancellationSource.getToken())
                        .continueWith(new Continuation<UserInfo, Void>() {
                            @Override
                            public Void then(Task<UserInfo> task) {
                                if (task.isCompleted() && !task.isFaulted() && !task.isCancelled()) {
                                    taskSource.setResult(stateFor(task.getResult()));
                                } else if (task.isCancelled()) {
                                    taskSource.setCancelled();
                                } else if (task.isFaulted()) {
                                    taskSource.setError(task.getError());
                                }
                                return null;
                            }
                        });

                return taskSource.getTask();
            }

            @Override
            public DownloadDataView.DownloadDataState getState() {
                // Uses the session's current user without a network call.
                return stateFor(getSession().getUser());
            }

            // Generated account data is ready to download. A pending request means it is still
            // being generated. Otherwise generation can be started.
            private DownloadDataView.DownloadDataState stateFor(UserInfo user) {
                // Order matters: a user with both flags set gives READY_TO_DOWNLOAD, because
                // isDataGenerated is checked first.
                if (user.isDataGenerated()) {
                    return DownloadDataView.DownloadDataState.READY_TO_DOWNLOAD;
                } else if (user.isDataRequested()) {
                    return DownloadDataView.DownloadDataState.GENERATING;
                } else {
                    return DownloadDataView.DownloadDataState.READY_TO_GENERATE;
                }
            }
        };
        downloadDataView.setController(downloadListener);

        // With a restaurant selected, the avatar background uses the main color, and the delete
        // container, others title and download section are hidden.
        if (AppConfig.getInstance().hasRestaurantSelected()) {
            findViewById(R.id.sett_avatar_bg).setBackgroundColor(getResources().getColor(R.color.main_color));
            hideDeleteSection();
        } else {
            findViewById(R.id.sett_avatar_bg).setBackgroundResource(R.drawable.avatar_background);
        }

        // Section titles share the semi-bold face; the delete label is light and the link regular.
        FontLoader.Companion.getInstance().applyFont(FontFace.SANS_SEMI_BOLD,
                findViewById(R.id.sett_account_title),
                findViewById(R.id.sett_name_email_title),
                findViewById(R.id.sett_confirmation_title),
                findViewById(R.id.sett_delivery_address_title),
                findViewById(R.id.sett_languages_title),
                paymentCardsTitle,
                findViewById(R.id.sett_others_title));
        FontLoader.Companion.getInstance().applyFont(FontFace.SANS_LIGHT, findViewById(R.id.settings_delete_account_label));
        FontLoader.Companion.getInstance().applyFont(FontFace.SANS_REGULAR, deleteAccountLink);
    }

    private void loadCards() {
        // Cards are shown only when restarts are allowed and UserInfo reports the user logged in.
        // Otherwise the title, list and add button are all hidden.
        UserInfo user = getSession().getUser();
        boolean visible = AppConfig.getInstance().isRestartAllowed()
                          && user.isLoggedIn();

        paymentCardsTitle.setVisibility(visible ? View.VISIBLE : View.GONE);
        cardsListView.setVisibility(visible ? View.VISIBLE : View.GONE);

        if (visible) {
            // Cancels the earlier fetch's token before a new source replaces it.
            if (cardsRequest != null) {
                cardsRequest.cancel();
            }

            cardsRequest = new CancellationTokenSource();
            getSession().getPaymentService().fetchRegisteredCards(cardsRequest.getToken())
                    .continueWith(new Continuation<List<CardDetails>, Object>() {
                        @Override
                        public Object then(Task<List<CardDetails>> task) {
                            if (task.isFaulted()) {
                                // The error is cast to ApiException. Only a server communication
                                // error changes the UI: it hides the add button and shows a retry
                                // that hides the notice and calls loadCards again. Other faults
                                // leave the views unchanged.
                                ApiException exception = (ApiException) task.getError();
                                if (exception.getErrorType() == ErrorType.SERVER_COMMUNICATION_ERROR) {
                                    addCardView.setVisibility(View.GONE);
                                    cardsListView.showNoConnection(new Reloadable() {
                                        @Override
                                        public void reload() {
                                            cardsListView.hideNoConnection();
                                            loadCards();
                                        }
                                    });
                                }
                            } else if (!task.isCancelled() && task.isCompleted()) {
                                // A completed, non-cancelled fetch fills the list and shows the
                                // add button.
                                cardsListView.setCards(task.getResult());
                                addCardView.setVisibility(View.VISIBLE);
                            }

                            return null;
                        }
                    });
        } else {
            addCardView.setVisibility(View.GONE);
        }
    }

    private void loadAddresses() {
        // Fills the list from the presenter's getOrders result with no preselected entry. Tapping
        // an address opens its editor.
        List<Address3> addresses = getSession().getPresenter().getOrders();

        addressListView.populate(addresses, null, new AddressChosenListener() {
            @Override
            public void onAddressChosen(Address3 address) {
                EditAddressLauncher.launchEdit(SettingsActivity.this, address);
            }
        });
    }

    private void loadTranslations() {
        // Uses the presenter's getCards result. An empty list hides both the languages title and
        // the list.
        List<LanguageSetting> languages = getSession().getPresenter().getCards();
        TranslationList list = findViewById(R.id.settings_translation_list);

        if (languages.isEmpty()) {
            findViewById(R.id.sett_languages_title).setVisibility(View.GONE);
            list.setVisibility(View.GONE);
        } else {
            findViewById(R.id.sett_languages_title).setVisibility(View.VISIBLE);
            list.setVisibility(View.VISIBLE);
            list.setList(languages);
        }
    }

    private void openAbout() {
        // The about screen is hosted by DisplayViewActivity. It receives the view class, the
        // source activity and the title as extras.
        Intent intent = new Intent(this, DisplayViewActivity.class);
        intent.putExtra("ViewClass", AboutView.class);
        intent.putExtra("ViewSource", SettingsActivity.class);
        intent.putExtra("ViewTitle", getResources().getString(R.string.about_title));
        startActivity(intent);
    }

    private void populateFields() {
        final UserInfo user = getSession().getUser();

        // The name comes from getName, and the email field shows getCompany, which is where save
        // writes it. Any earlier validation error is cleared.
        nameField.setText(user.getName());
        emailField.setText(user.getCompany());
        emailField.setError(null);

        avatarPicker.setup();

        // onSettingsSaved turns the EMAIL flag on and calls populateFields again, which rebinds
        // the view and resets the name and email text from the user. An email prompt is needed
        // when the field is empty and the user is not logged in.
        confirmationView.bind(user, getSession().getPresenter(), new ConfirmationCallback() {
            @Override
            public void onSettingsSaved() {
                user.setFlag(NotificationType.EMAIL, true);
                populateFields();
            }

            @Override
            public boolean isEmailPromptNeeded() {
                return TextUtils.isEmpty(emailField.getText()) && !user.isLoggedIn();
            }
        }, false);

        // Logged-in users, as UserInfo reports them, do not see the email field.
        if (getSession().getUser().isLoggedIn()) {
            emailField.setVisibility(View.GONE);
        } else {
            emailField.setVisibility(View.VISIBLE);
        }
    }

    private boolean isGuestSession() {
        // Returns true whenever the app config holds a last accessed location.
        return AppConfig.getInstance().hasLastAccessedLocation();
    }

    private void refreshAccountSection() {
        // Runs only while isLoggedIn() holds. Users with tokens get a greyed, disabled email
        // field, which save then skips. Otherwise the field is black and enabled. When
        // isLoggedIn() is false, the field's state is left as it was.
        if (isLoggedIn()) {
            if (getSession().getUser().hasTokens()) {
                emailField.setTextColor(getResources().getColor(R.color.h_description));
                emailField.setEnabled(false);
            } else {
                emailField.setTextColor(getResources().getColor(R.color.text_black));
                emailField.setEnabled(true);
            }
        }

        // The login view's account state is refreshed on every call.
        loginAccountView.updateAccountState();
    }

    private boolean isLoggedIn() {
        // Depends only on the app config, unlike UserInfo.isLoggedIn, which other methods here
        // consult.
        return isGuestSession() == false;
    }

    private void hideDeleteSection() {
        findViewById(R.id.settings_delete_container).setVisibility(View.GONE);
        findViewById(R.id.sett_others_title).setVisibility(View.GONE);
        findViewById(R.id.settings_download_data).setVisibility(View.GONE);
    }

    @Override
    public void onSignalTriggered(EventType eventType, Object... args) {
        switch (eventType) {
            case FACEBOOK_LOGIN_STARTING:
                ViewGroup root = (ViewGroup) findViewById(android.R.id.content);

                // Removes any earlier overlay so that only one stays attached.
                if (loadingContainer != null) {
                    root.removeView(loadingContainer);
                    loadingContainer = null;
                }

                LayoutInflater infl = LayoutInflater.from(SettingsActivity.this);

                // Inflating into root attaches the layout to the content view. Its container is
                // kept so that update can remove it later.
                infl.inflate(R.layout.login_loading, root);
                loadingContainer = root.findViewById(R.id.ll_container);
                break;
            case LOGOUT:
                update(null);
                break;
            case UPDATE_TRANSLATION:
                loadTranslations();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDeleteCardRequested(CardDetails card) {
        // The list reloads only when removal completes with true. A false result leaves the list
        // unchanged.
        getSession().getPaymentService().removeCard(card).continueWith(new Continuation<Boolean, Object>() {
            @Override
            public Object then(Task<Boolean> task) {
                if (task.isCompleted() && task.getResult()) {
                    loadCards();
                }

                return null;
            }
        });
    }
}

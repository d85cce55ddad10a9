package com.evleto.android.core.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.data.Branch;
import com.evleto.android.core.model.Address3;
import com.evleto.android.core.model.KeyValue;
import com.evleto.android.core.model.OrderLine;
import com.evleto.android.core.model.OrderType;
import com.evleto.android.core.model.UserInfo;
import com.evleto.android.core.ui.MenuOptionsActivity;
import com.evleto.android.core.utils.analytics.Analytics;
import com.evleto.android.core.utils.analytics.AnalyticsEvent;
import com.evleto.android.core.utils.analytics.CallSource;
import com.evleto.android.core.utils.analytics.EventCategory;
import com.lormevo.android.widgets.util.Transition;
import com.lormevo.android.widgets.util.TransitionHelper;

import java.io.Serializable;
import java.util.List;

/**
 * Intents for the screens and outside apps (browser, store, maps, dialer, e-mail) the app opens.
 */
public class IntentFactory {

    /**
     * Extras of the restaurant screen; the same keys as the arguments of RestaurantPageFragment.
     */
    public static final String EXTRA_BRANCH = "nearby_place";
    public static final String EXTRA_LOCATION = "location_address";
    public static final String EXTRA_ORDER_TYPE = "order_type";
    public static final String EXTRA_SOURCE = "source";

    private IntentFactory() {}

    public static Intent createBrowserIntent(String url) {
        // The app's own pages (contact, terms, privacy) are given as paths on the API host.
        if (url != null && url.startsWith("/")) {
            url = (SettingsLoader.getSettings().getBoolean("app.useSsl", true) ? "https://" : "http://")
                    + CoreUtils.getApiBaseUrl() + url;
        }
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    public static void openUrl(Context context, String url) {
        start(context, createBrowserIntent(url));
    }

    /**
     * The store page of the given package.
     */
    public static Intent createIntent(String packageName) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
    }

    public static void openStorePage(Activity activity) {
        start(activity, createIntent(activity.getPackageName()));
    }

    /**
     * The restaurant screen (the session's home class) for the branch, the user's location and
     * the order type; source tells where the restaurant was picked.
     */
    public static Intent createRestaurantIntent(Context context, Branch branch, Serializable location, OrderType orderType, String source) {
        Intent intent = new Intent(context, CoreManager.getInstance().getSession().getHomeClass());
        intent.putExtra(EXTRA_BRANCH, (Serializable) branch);
        intent.putExtra(EXTRA_LOCATION, location);
        intent.putExtra(EXTRA_ORDER_TYPE, orderType);
        intent.putExtra(EXTRA_SOURCE, source);
        return intent;
    }

    /**
     * Opens the item of the line so that a new selection of it can be made.
     */
    public static void openItemDetails(Context context, OrderLine line) {
        context.startActivity(createItemIntent(context, line));
    }

    /**
     * Opens the item of the line with the line's choices, to order it again.
     */
    public static void reorder(Context context, OrderLine line) {
        Intent intent = createItemIntent(context, line);
        intent.putExtra("selection", line);
        context.startActivity(intent);
    }

    private static Intent createItemIntent(Context context, OrderLine line) {
        Intent intent = new Intent(context, MenuOptionsActivity.class);
        TransitionHelper.INSTANCE.putEnterAnimation(intent, Transition.UP_DOWN);
        TransitionHelper.INSTANCE.putExitAnimation(intent, Transition.UP_DOWN);
        intent.putExtra("itemId", line.getMenuItem().getId());
        return intent;
    }

    /**
     * The place on a map.
     */
    public static Intent createLocationIntent(Context context, Address3 address) {
        // The parsers keep a place's position in accuracy (latitude) and altitude (longitude).
        String position = address.getAccuracy() + "," + address.getAltitude();
        String label = address.getLabel() != null ? "(" + Uri.encode(address.getLabel()) + ")" : "";
        return new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + position + "?q=" + position + label));
    }

    /**
     * Directions to the place for the signed-in user: the map of the place, where the maps app
     * offers the route from the user's position.
     */
    public static Intent createOrderIntent(Context context, UserInfo user, Address3 address) {
        return createLocationIntent(context, address);
    }

    /**
     * Opens the dialer with the number and records the call with where it was made from.
     */
    public static void startPhoneCall(Context context, String phoneNumber, CallSource source) {
        Analytics.getInstance().track(AnalyticsEvent.CALL_RESTAURANT, EventCategory.CALL, source.toParams());
        start(context, new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneNumber, null)));
    }

    /**
     * Lets the user pick one of the numbers (values of the list), then calls it.
     */
    public static void openOrderList(final Context context, final List<KeyValue> phones, final CallSource source) {
        final String[] labels = new String[phones.size()];
        for (int i = 0; i < labels.length; i++) {
            KeyValue phone = phones.get(i);
            labels[i] = phone.getKey() != null && !phone.getKey().isEmpty()
                    ? phone.getKey() + ": " + phone.getValue() : phone.getValue();
        }
        new AlertDialog.Builder(context)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        startPhoneCall(context, phones.get(which).getValue(), source);
                    }
                })
                .show();
    }

    public static void sendEmail(Context context, String address, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address != null ? address : "", null));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        start(context, Intent.createChooser(intent, subject));
    }

    /**
     * An e-mail with the subject and body; the user picks the recipient.
     */
    public static void sendFeedbackEmail(Context context, String subject, String body) {
        sendEmail(context, null, subject, body);
    }

    /**
     * App and device details for a feedback e-mail, after blank lines for the user's text.
     */
    public static String getDeviceInfo(Context context) {
        String version = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = info.versionName + " (" + info.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            // the version stays empty
        }
        return "\n\n\n----\n"
                + context.getString(R.string.app_name) + " " + version + "\n"
                + "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n"
                + Build.MANUFACTURER + " " + Build.MODEL;
    }

    private static void start(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}

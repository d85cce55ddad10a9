package com.evleto.android.core.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ScaleXSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evleto.android.connectivity.utils.Settings;
import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.format.ServiceHours;
import com.evleto.android.core.image.ItemImage;
import com.evleto.android.core.model.Address3;
import com.evleto.android.core.model.CardDetails;
import com.evleto.android.core.model.Currency;
import com.evleto.android.core.model.OrderType;
import com.evleto.android.core.model.Product;
import com.evleto.android.core.payment.CheckoutScreen;

import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class CoreUtils
{
    private static final AtomicInteger idCounter = new AtomicInteger(1);
    private static final AtomicLong negativeIdSource = new AtomicLong(Long.MAX_VALUE);

    public static long nextNegativeId()
    {
        // Not atomic as a whole: get and set are separate steps, so two threads racing here can
        // both compute the same value. The first call returns Long.MAX_VALUE - 1, and each later
        // call returns one less.
        long next = negativeIdSource.get() - 1;
        negativeIdSource.set(next);
        return next;
    }

    /*** @return True if current Android version is older than Honeycomb.
     */
    public static boolean isBeforeHoneycomb ()
    {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
    }

    /*** @return True if current Android version is before Ice Cream Sandwich*/
    public static boolean isBeforeIceCreamSandwich()
    {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /**
     * Space out the characters in a given text.
     *
     * @param text The text to space out.
     *
     * @return The spaced out text. If the given text is null, null will be returned.
     */
    public static Spannable spaceOutText(CharSequence text)
    {
        return spaceOutText(text, 0.5f);
    }

    /**
     * Space out the characters in a given text.
     *
     * @param text The text to space out.
     * @param scaleXValue The amount to space between characters.
     *
     * @return The spaced out text. If the given text is null, null will be returned.
     */
    public static Spannable spaceOutText(CharSequence text, float scaleXValue)
    {
        if (text == null)
        {
            return null;
        }else if (text.length() < 2) {
            // Text shorter than two characters has no gap to fill and is returned unchanged,
            // wrapped only when it is not already Spannable.
            return (text instanceof Spannable) ? (Spannable) text : new SpannableString(text);
        }

        // When the input is already a SpannableStringBuilder it is edited in place and returned,
        // so the caller's object changes.
        SpannableStringBuilder span = (text instanceof SpannableStringBuilder)
                ? (SpannableStringBuilder) text
                : new SpannableStringBuilder(text);

        // Walks backwards so each insert happens before text that has already been processed, and
        // indexes below i stay valid. For "abc": a space goes after "b", then after "a", giving "a
        // b c" with each space at index i.
        for(int i = text.length() - 1; i >= 1; i--)
        {
            span.insert(i, "\u00A0"); // non-breaking space
            ScaleXSpan textWidSpan = new ScaleXSpan(scaleXValue);
            // Only the inserted space at [i, i+1) is scaled, so the gap is scaleXValue of a normal
            // space wide and the letters keep their width.
            span.setSpan(textWidSpan, i, (i + 1), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return span;
    }

    public static void setHardwareLayerEnabled(View view, boolean enabled)
    {
        view.setLayerType(enabled ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE, null);
    }

    private static WindowManager windowManager;
    private static DisplayMetrics displayMetrics;

    public static DisplayMetrics getDisplayMetrics()
    {
        // The window manager and the metrics object are created once and reused. Every call
        // refreshes the same DisplayMetrics instance, so a returned reference changes on the next
        // call.
        if (windowManager == null)
        {
            windowManager = (WindowManager) CoreManager.getInstance().getApplication().getSystemService(Context.WINDOW_SERVICE);
            displayMetrics = new DisplayMetrics();
        }
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics;
    }

    public static int getScreenWidth()
    {
        return getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight()
    {
        return getDisplayMetrics().heightPixels;
    }

    /**
     * Hide the keyboard for a view.
     *
     * @param view The View to hide keyboard for
     */
    public static void hideKeyboard(View view)
    {
        if (view != null)
        {
            InputMethodManager imm = (InputMethodManager) CoreManager.getInstance().getApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Show keyboard when the view gains focus.
     *
     * @param target The view to show the keyboard for.
     */
    public static void showKeyboardOnFocus(final View target)
    {
        // Save the listener for the target view
        final View.OnFocusChangeListener previousListener = target.getOnFocusChangeListener();

        // Replaces the current focus listener for one focus event. The previous listener is put
        // back after that event, whether focus was gained or lost.
        target.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Restore the previous focus change listener
                if (hasFocus)
                {
                    // Show the keyboard via the view's message queue
                    final Runnable reattachRunner = new Runnable()
                    {
                        @Override
                        public void run() {
                            InputMethodManager inputMgr = (InputMethodManager) target.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputMgr.showSoftInput(target, InputMethodManager.SHOW_IMPLICIT);
                            target.setOnFocusChangeListener(previousListener);
                        }
                    };
                    // Posting defers showSoftInput until the view's queued work has run. The
                    // previous listener is restored only once the keyboard request has been made.
                    target.post(reattachRunner);
                }
                else
                {
                    target.setOnFocusChangeListener(previousListener);
                }
            }
        });

        // Request focus so the listener gets called
        target.requestFocus();
    }

    /**
     * @return The asset suffix matching the current display density.
     */
    public static String getDensitySuffix()
    {
        float density = getDisplayMetrics().density;

        // Bands are inclusive at the top: 1.5 maps to "15x" and 2.0 to "20x". A density above 2.0
        // and up to 2.5 matches no band and falls through to "40x".
        if (density <= 1.0) // mdpi and lower
            return "10x";
        else if (density > 1.0 && density <= 1.5) // hdpi
            return "15x";
        else if (density > 1.5 && density <= 2.0) // xhdpi
            return "20x";
        else if (density > 2.5 && density <= 3.0) // xxhdpi
            return "30x";
        else // all other densities
            return "40x";
    }

    public static String buildDownloadAccountUrl(String userId, String token)
    {
       return "https://" +
                CoreUtils.getApiBaseUrl() +
                "/downloadAccountData?userId=" +
                userId +
                "&token=" +
                token;
    }

    /**
     * Build URL to send to domain to get a reward badge image.
     */
    public static String buildBadgeUrl(String icon)
    {
        StringBuilder builder = new StringBuilder();
        Settings settings = SettingsLoader.getSettings();

        String suffix = getDensitySuffix();

        // Insert the density suffix before the extension
        String icon_ext = icon;
        String num = "";
        // Uses the last dot, so for "badge.v2.png" the suffix goes before ".png", giving
        // "badge.v2_20x.png". A name without a dot gets the suffix appended at the end.
        int dotIndx = icon.lastIndexOf('.');
        if (dotIndx > -1)
        {
            icon_ext = icon.substring(0, dotIndx);
            num = icon.substring(dotIndx);
        }

        builder.append(settings.getNonBlankProperty("resource.domain"));
        builder.append("/");
        builder.append(settings.getNonBlankProperty("resource.section.badge"));
        builder.append("/");
        builder.append(icon_ext);
        builder.append("_");
        builder.append(suffix);
        builder.append(num);

        return builder.toString();
    }

    public static String buildMobileBadgeUrl(String icon)
    {
        Settings settings = SettingsLoader.getSettings();

        String densitySuffix = getDensitySuffix();
        String lang = CoreManager.getInstance().getApplication().getResources().getString(R.string.misc_lang);

        return settings.getNonBlankProperty("resource.domain") +
                "/" +
                settings.getNonBlankProperty("resource.section.badge") +
                "/" +
                icon +
                "-mobile" +
                "-" +
                lang +
                "_" +
                densitySuffix +
                ".png";
    }

    /**
     * Helper method to concatenate two names with a space between.
     */
    public static String joinWithSpace(String one, String two)
    {
        // Null parts count as empty strings. Trimming removes the separator when one side is
        // missing, so (null, "Ann") gives "Ann".
        return TextUtils.concat((one == null) ? "" : one, " ", (two == null) ? "" : two).toString().trim();
    }

    /**
     * Convert a value to pixels (px) based on the current display's density
     * @param value
     * @return
     */
    public static float toPixels(float value)
    {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getDisplayMetrics());
    }

    public static int dpToPx(float dp)
    {
        // Rounds to the nearest pixel, for example 10dp at density 1.5 gives 15.
        return Math.round(dp * getDisplayMetrics().density);
    }

    /**
     * Tries to fit the specified text to the provided width. Note: Supports one line only.
     *
     * @param width Width to fit the text in.
     * @param tv TextView to apply capital and font size to.
     * @param defaultSize Original size of the text provided by the text view.
     * @param minSize The min size the text can be scaled to.
     * @param forceCaps Should we forcefully convert the string to all capital letters?
     *
     * @return Returns the resulting text size (modifies textView parameter).
     */
    public static float fitTextSize(float width, TextView tv, float defaultSize, float minSize, boolean forceCaps)
    {
        String str;
        if (forceCaps)
        {
            str = tv.getText().toString().toUpperCase();
        }
        else
        {
            str = tv.getText().toString();
        }

        // Always starts from defaultSize, so any shrink applied to the view by an earlier call is
        // undone first.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultSize);
        float stringSize = defaultSize;

        // Text is considered to fit when ellipsizing at the given width leaves it unchanged.
        if (str.equals(TextUtils.ellipsize(str, tv.getPaint(), width, TextUtils.TruncateAt.END)))
        {
            return stringSize;
        }

        // Reduce the size one unit at a time until the text fits
        while (true)
        {
            // Reduce text size
            stringSize -= 1;

            // Bail-out if that's already too small
            if (stringSize < minSize)
            {
                // On bail-out the returned size is one below the last size tried, and it is below
                // minSize. The view is left at the last size that was set, which is at least
                // minSize.
                break;
            }

            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, stringSize);
            if (str.equals(TextUtils.ellipsize(str, tv.getPaint(), width, TextUtils.TruncateAt.END)))
            {
                break;
            }
        }

        return stringSize;
    }

    /**
     * Fits all text sizes of all the TextViews to specified width.
     *
     * @param availableWidth The max width to fit for the TextViews.
     * @param defaultSize The default text size to start with.
     * @param minSize Minimum text size to set for the TextViews.
     * @param views List of TextViews to adjust font size for.
     *
     * @return Returns the new text size used for all the TextViews.
     */
    public static float fitTextSizeToAll(int availableWidth, float defaultSize, float minSize, List<? extends TextView> views)
    {
        boolean fitRequired = false;
        float newSize = 0;

        for (TextView v : views)
        {
            // Calculate the new text size for this view
            float fitSize = fitTextSize(availableWidth, v, defaultSize, minSize, false);
            // newSize stays 0 when every view fits at defaultSize. The return value is then 0, not
            // defaultSize, and the views are left at defaultSize.
            if (fitSize < defaultSize)
            {
                fitRequired = true;

                // Keeps the smallest size any view needed, so all views end up sharing one size.
                if (fitSize < newSize || newSize == 0)
                {
                    newSize = fitSize;
                }
            }
        }

        if (fitRequired)
        {
            // Force all views to the new text size
            for (TextView v : views)
            {
                v.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
            }
        }

        return newSize;
    }

    public static float fitTextSizeToAll(int availableWidth, float defaultSize, float minSize, TextView... views)
    {
        return fitTextSizeToAll(availableWidth, defaultSize, minSize, Arrays.asList(views));
    }

    public static int[] getDrawableSize(int resourceId)
    {
        Resources resources = CoreManager.getInstance().getApplication().getResources();
        Drawable drawable = resources.getDrawable(resourceId);
        return new int[]{drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()};
    }

    /**
     * Get the language specific ribbon closed drawable resource.
     */
    public static int getRibbonClosedDrawable(Context context, String languageCode)
    {
        if ("ro".equals(languageCode))
            return R.drawable.h_ribbon_closed_ro;
        else if ("sk".equals(languageCode))
            return R.drawable.h_ribbon_closed_sk;
        else
            return R.drawable.h_ribbon_closed_en;
    }

    /**
     * Crossfade a white background with the given bitmap. Please note that this
     * will set an image drawable to the view.
     *
     * @param targetView The target image view to cross fade background and image.
     * @param bitmap The target bitmap.
     *
     * @return The transition drawable.
     */
    public static TransitionDrawable crossFadeImage(ImageView targetView, Bitmap bitmap, int imageInset, int cornerRadius)
    {
        return crossFadeImage(Color.WHITE, targetView, bitmap, imageInset, cornerRadius);
    }

    /**
     * Crossfade a background of the given color with the given bitmap. Please note that this
     * will set an image drawable to the view.
     *
     * @param targetView
     * @param bitmap
     * @param imageInset How much to inset the background layer (pixels). Will inset all four sides.
     * @param cornerRadius Optional radius for rounded corners of the background.
     *
     * @return
     */
    public static TransitionDrawable crossFadeImage(int randomColor, ImageView targetView, Bitmap bitmap, int imageInset, int cornerRadius)
    {
        // Add background (a filled rectangle)
        PaintDrawable background = new PaintDrawable(randomColor);

        // Apply rounded corners if wanted
        if (cornerRadius > 0)
        {
            // RoundRectShape takes eight values, an x and y radius for each of the four corners.
            background.setShape(new RoundRectShape(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius}, null, null));
        }
        else
        {
            background.setShape(new RectShape());
        }
        background.setPadding(1, 0, 0, 0);
        Drawable[] layers = new Drawable[2];
        layers[0] = background;
        layers[1] = new BitmapDrawable(targetView.getResources(), bitmap);

        final TransitionDrawable transitionDrawable =  new TransitionDrawable(layers);

        if (imageInset > 0)
        {
            // Only the background layer, layer 0, is inset. The bitmap layer keeps the full
            // bounds.
            transitionDrawable.setLayerInset(0, imageInset, imageInset, imageInset, imageInset);
        }
        targetView.setImageDrawable(transitionDrawable);

        // The TransitionDrawable fades from layer 0 to layer 1 over 250 ms.
        transitionDrawable.startTransition(250);
        return transitionDrawable;
    }


    /**
     * Builds menu item image URL. When no suffix is given, the current device's
     * density identifier suffix (10x, 15x, etc) is applied.
     *
     * @param suffix Ex. 10x.
     */
    public static String buildSizedMenuItemImageUrl(String googlePlacesId, String suffix)
    {
        String returnUrl = buildMenuItemImageUrl(googlePlacesId);

        // An empty or null suffix falls back to the device density suffix, giving for example
        // ".../id_20x".
        if (!TextUtils.isEmpty(suffix)){
            returnUrl += "_" + suffix;
        } else {
            returnUrl += "_" + getDensitySuffix();
        }

        return returnUrl;
    }

    /**
     * @param view Any view of the hierarchy.
     * @return the parent of the content view in the view's root
     */
    public static ViewGroup getContentRoot(View view)
    {
        View v = view.getRootView();
        // Returns the parent of android.R.id.content. This throws if the root has no content view.
        return (ViewGroup) v.findViewById(android.R.id.content).getParent();
    }

    public static void startBounceAnimation(View view)
    {
        TranslateAnimation anim = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, -0.5f
        );
        anim.setDuration(view.getResources().getInteger(android.R.integer.config_mediumAnimTime));
        anim.setRepeatMode(Animation.REVERSE);
        // Runs until cleared. REVERSE makes the view move up by half its own height and then back
        // down, over and over.
        anim.setRepeatCount(Animation.INFINITE);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        view.startAnimation(anim);
    }

    private static Set<String> timeZoneIds;

    public static TimeZone resolveTimeZone(String tz)
    {
        // get system default timezone
        TimeZone timezone = TimeZone.getDefault();

        // try to resolve timezone based on user config
        if(tz != null && tz.length() > 0)
        {
            String[] split_tz = tz.split("\\|");

            // if timezone has been splitted successfully and is not default
            if (split_tz.length > 0 && (! timezone.getID().equals(split_tz[0])))
            {
                TimeZone tz_form_id = null;

                // if can be resolved directly
                if (getAvailableTimeZoneIds().contains(split_tz[0]))
                {
                    tz_form_id = TimeZone.getTimeZone(split_tz[0]);
                }

                // get by timezone name
                else if (split_tz.length > 1)
                {
                    // The fallback name is not checked against the known set. An unknown name
                    // therefore resolves to GMT, not to the default.
                    tz_form_id = TimeZone.getTimeZone(split_tz[1]);
                }

                // if timezone was resolved successfully
                if (tz_form_id != null)
                {
                    timezone = tz_form_id;
                }
            }
        }

        return timezone;
    }

    public static Set<String> getAvailableTimeZoneIds()
    {
        // Built lazily without synchronization. Concurrent first calls may each build the set, and
        // the result is the same either way.
        if(timeZoneIds == null)
        {
            timeZoneIds = new HashSet<String>(Arrays.asList(TimeZone.getAvailableIDs()));
        }
        return timeZoneIds;
    }

    public static String buildAvatarUrl(String avatar)
    {
        StringBuilder builder = new StringBuilder();
        Settings settings = SettingsLoader.getSettings();

        builder.append(settings.getNonBlankProperty("resource.domain"));
        builder.append("/");
        builder.append(settings.getNonBlankProperty("resource.avatars.base_dir"));
        builder.append("/");
        builder.append(avatar);

        logDebug("HP-Avatar", builder.toString());

        return builder.toString();
    }

    public static String buildItemImageUrl(ItemImage image, String size)
    {
        String url;

        if (image.hasMiId())
        {
            url = buildSizedMenuItemImageUrl(image.getImage(), size);
        }
        else
        {
            Settings settings = SettingsLoader.getSettings();

            url = settings.getNonBlankProperty("resource.featured_images") + "/" +
                    settings.getNonBlankProperty("resource.featured_images.base_dir") + "/" + image.getImage();
        }

        return url;
    }

    public static String getApiBaseUrl()
    {
        Settings settings = SettingsLoader.getSettings();

        String context = settings.getNonBlankProperty("http.server.context");
        // A missing context path is treated as an empty string, so the result is just the server
        // name.
        context = TextUtils.isEmpty(context) ? "" : context;

        return settings.getNonBlankProperty("http.server.name") + context;
    }

    public static String buildRestaurantLogoUrl(String logo)
    {
        StringBuilder builder = new StringBuilder();
        Settings settings = SettingsLoader.getSettings();

        builder.append(settings.getNonBlankProperty("resource.domain"));
        builder.append("/");
        builder.append(settings.getNonBlankProperty("resource.restaurant_logo.base_dir"));
        builder.append("/");
        builder.append(logo);

        logDebug("HP-RestauratLogo", builder.toString());

        return builder.toString();
    }

    public static boolean isLaunchedFromExternalLink(Activity activity)
    {
        CheckoutScreen checkoutScreen = CoreManager.getInstance().getSession();

        // Counts as an external launch only when the activity was brought to front and none of the
        // internal entry markers are set, neither intent extras nor session start flags.
        return ((activity.getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0 && // brought to front
                !activity.getIntent().hasExtra("OrderHistoryId") &&
                !activity.getIntent().hasExtra("FromTranslation") &&
                !checkoutScreen.getCacheStore().getBoolean("startFromEmail", false) &&
                !checkoutScreen.getCacheStore().getBoolean("DeepLinking", false));
    }

    /**
     * Builds the restaurant menu item image URL for the given image name.
     */
    private static String buildMenuItemImageUrl(String googlePlacesId)
    {
        StringBuilder builder = new StringBuilder();
        Settings settings = SettingsLoader.getSettings();

        builder.append(settings.getNonBlankProperty("resource.domain"));
        builder.append("/");
        builder.append(settings.getNonBlankProperty("resource.restaurant_menu_items_images.base_dir"));
        builder.append("/");
        builder.append(googlePlacesId);

        logDebug("HP-MenuItemImage", builder.toString());

        return builder.toString();
    }

    public static void logDebug(String tag, String msg)
    {
        if (CoreManager.debugLogsEnabled)
        {
            Log.d("EvleTo", String.format("%s: %s", tag, msg));
        }
    }

    public static int measureTextWidth(TextView view, String text)
    {
        TextPaint textPaint = view.getPaint();
        Rect bounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        int height = bounds.height();
        int width = bounds.width();

        return width;
    }

    public static CharSequence formatRelativeTime(Time time)
    {
        Context context = CoreManager.getInstance().getApplication();

        Time stDate = new Time();
        stDate.setToNow();

        // The time since the given moment, in whole seconds. A time in the future gives a negative
        // value, which falls into the "moments ago" branch.
        long delta = ((long) Math.floor((stDate.toMillis(false) - time.toMillis(false)) / 1000f));
        int minutes = (int) Math.floor((float) (delta) / 60f);
        int hours = (int) Math.floor((float) (delta) / 3600f);
        // Days are rounded up, so any part of a day counts as a full day. For example, 1.2 days
        // gives 2.
        int days = (int) Math.ceil(((float) (delta) / 86400f));
        boolean was_yesterday = ServiceHours.getInstance().isYesterday(new Date(time.toMillis(false)));

        // Rounds hours to the nearest hour. A delta of 90 minutes gives hours 1, and because 90 %
        // 60 = 30, this becomes 2.
        if ((minutes % 60) >= 30) ++hours;
        // Clamps to at least 1 so the plural strings never show zero. Deltas that would give zero
        // are handled by earlier branches anyway.
        if (minutes == 0) minutes = 1;
        if (hours == 0) hours = 1;
        if(days == 0) days = 1;

        if (delta < 60)
        {
            // Less than a minute -> moments ago
            return context.getString(R.string.misc_time_momentsAgo);
        }

        if (minutes < 60)
        {
            // Less than a hour -> '{n} min(s) ago'
            return String.format(
                    context.getString(R.string.misc_time_timeAgo),
                    context.getResources().getQuantityString(R.plurals.misc_time_minute, minutes, minutes));
        }

        // An event from yesterday shows hours only when it is under 8 hours old. Otherwise it
        // reads "yesterday", which keeps late-evening events from showing, for example, "15 hours
        // ago".
        if (hours < 24 && !was_yesterday || hours < 8 && was_yesterday)
        {
            // Less than a day -> '{n} hour(s) ago
            return String.format(
                    context.getString(R.string.misc_time_timeAgo),
                    context.getResources().getQuantityString(R.plurals.misc_time_hour, hours, hours));
        }

        if (was_yesterday)
        {
            return context.getString(R.string.misc_time_yesterday);
        }

        // Up to 90 days: date without year
        if (days <= 90)
        {
            return DateFormat.format("MMM d (EEE)", time.toMillis(false));
        }

        return DateFormat.format("MMM d, yyyy", time.toMillis(false));
    }

    public static CharSequence formatTimeOfDay(int minutesOfDay, Resources resources)
    {
        // Values above 1440 wrap, but exactly 1440 is kept so it can be shown as midnight. 0 is
        // shown as "0:00", not midnight. Negative values are not handled.
        minutesOfDay = (minutesOfDay > 1440) ? (minutesOfDay % 1440) : minutesOfDay;
        int hours = minutesOfDay / 60;

        if(minutesOfDay == 1440){
            return resources.getString(R.string.misc_time_midnight);
        } else if (minutesOfDay == 720){
            return resources.getString(R.string.misc_time_noon);
        } else {
            int minutes = minutesOfDay % 60;
            // Minutes are zero-padded to two digits, so 545 gives "9:05".
            return TextUtils.concat(String.valueOf(hours), ":", (minutes < 10) ? "0" : "", String.valueOf(minutes));
        }
    }

    public static String formatDateTime(Date date) {

        String dateStr = SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM).format(date);

        return TextUtils.concat(dateStr, " ", DateFormat.getTimeFormat(CoreManager.getInstance().getApplication()).format(date.getTime())).toString();
    }

    public static String formatDate(Date date) {
        return SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM).format(date);
    }

    public static String formatWeekdayName(Date date) {
        return (date != null)
                ? DateFormat.format("EEEE", date).toString()
                : "";
    }

    public static String formatTime(Date date) {
        return DateFormat.getTimeFormat(CoreManager.getInstance().getApplication()).format(date.getTime());
    }

    /**
     * Gets a suggested image cache size in bytes based on available memory.
     */
    public static int getImageCacheSize() {
        Context context = CoreManager.getInstance().getApplication();
        ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));

        boolean largeHeap = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_LARGE_HEAP) != 0;
        int memClass = am.getMemoryClass();
        // The large-heap memory class only exists from Honeycomb on, so it is used only when the
        // manifest requests a large heap and the device supports it.
        if (largeHeap && !CoreUtils.isBeforeHoneycomb()) {
            memClass = am.getLargeMemoryClass();
        }
        // Use 1/8th of the available memory for this memory cache.
        int cacheSize = 1024 * 1024 * memClass / 8;
        // Set an upper bound of 30 MB
        cacheSize = Math.min(cacheSize, 1024 * 1024 * 30);
        return cacheSize;
    }

    /**
     * Check if the given amount is positive at the 2nd decimal level. E.g. 0.001 is not
     * positive.
     *
     * @param amount
     *
     * @return True if amount has a numeric value other than 0 at the 2nd decimal level.
     */
    public static boolean isPositiveAmount(double amount)
    {
        // Rounds to whole cents. 0.004 rounds to 0 and is not positive, while 0.005 rounds to 1
        // and is.
        long value = Math.round(amount * 100);
        return value > 0;
    }

    /**
     * Check if the given two amounts are approximately equal, i.e. less than 0.1 apart.
     *
     * @param amount1
     * @param amount2
     *
     * @return True if the given two amounts are approximately equal.
     */
    public static boolean isApproximatelyEqual(double amount1, double amount2)
    {
        return Math.abs(amount1 - amount2) < 0.1;
    }

    public static int getDayOfWeekIndex()
    {
        // Map Calendar's day of week to 1 (Monday) .. 7 (Sunday)
        Calendar calendar = ServiceHours.getInstance().getCalendar();
        calendar.setTime(ServiceHours.getInstance().getCurrentDate());
        // Converts Calendar's Sunday-first numbering (Sunday is 1) to Monday = 1 through Sunday =
        // 7. The default value 0 is not reachable for a valid calendar.
        switch(calendar.get(java.util.Calendar.DAY_OF_WEEK)) {
            case java.util.Calendar.MONDAY:
                return 1;
            case java.util.Calendar.TUESDAY:
                return 2;
            case java.util.Calendar.WEDNESDAY:
                return 3;
            case java.util.Calendar.THURSDAY:
                return 4;
            case java.util.Calendar.FRIDAY:
                return 5;
            case java.util.Calendar.SATURDAY:
                return 6;
            case java.util.Calendar.SUNDAY:
                return 7;
            default:
                return 0;
        }

    }

    public static String formatRelativeDay(long timeInMillis) {

        Calendar cal = ServiceHours.getInstance().createCalendar();
        cal.setTimeInMillis(timeInMillis);

        String dateText;

        Calendar today = ServiceHours.getInstance().getNowCalendar(); // Use service hours as day tester

        if (isSameDay(cal, today)) {
            dateText = CoreManager.getInstance().getApplication().getString(R.string.misc_time_today);
        }
        else
        {
            // Moving the date back one day and then matching today means the timestamp is
            // tomorrow. The day is added back before formatting, so the shown date is the original
            // one.
            cal.add(Calendar.DATE, -1);
            if (isSameDay(cal, today)) {
                cal.add(Calendar.DATE, 1);
                dateText = CoreManager.getInstance().getApplication().getString(R.string.misc_time_tomorrow);
            }
            else
            {
                cal.add(Calendar.DATE, 1);
                dateText = DateFormat.format("EEEE, d MMM", cal).toString();
            }
        }

        return dateText;

    }

    /**
     * Checks if the given two Calendar's is on the same day.
     */
    public static boolean isSameDay(Calendar first, Calendar other)
    {
        // Comparing both day-of-year and year keeps the same day number in different years from
        // matching. The result is only meaningful when both calendars use the same time zone.
        return (first.get(Calendar.DAY_OF_YEAR) == other.get(Calendar.DAY_OF_YEAR) &&
                first.get(Calendar.YEAR) == other.get(Calendar.YEAR));
    }

    /**
     * Returns the current time in hhmm format.
     */
    public static int getCurrentTimeHhmm()
    {
        Calendar calendar = ServiceHours.getInstance().getCalendar();
        calendar.setTime(ServiceHours.getInstance().getCurrentDate());

        // Encodes the time as hours * 100 + minutes, so 14:05 becomes 1405.
        int currentTime = calendar.get(Calendar.HOUR_OF_DAY) * 100 + calendar.get(Calendar.MINUTE);

        return currentTime;
    }

    /**
     * Calculates the time in given milliseconds into hhmm format.
     */
    public static int getTimeHhmm(long timeInMillis)
    {
        Calendar calendar = ServiceHours.getInstance().getCalendar();
        calendar.setTimeInMillis(timeInMillis);

        int currentTime = calendar.get(Calendar.HOUR_OF_DAY) * 100 + calendar.get(Calendar.MINUTE);

        return currentTime;
    }

    public static double distanceMeters(Address3 addr1, Address3 addr2)
    {
        if (addr1 != null && addr2 != null) {
            // A place read from the server holds its coordinates in accuracy and altitude; a
            // location of the user holds them in latitude and longitude.
            double latitude1  = (addr1.hasCoordinates() ? addr1.getAccuracy() : addr1.getLatitude())  * Math.PI / 180.0;
            double longitude1 = (addr1.hasCoordinates() ? addr1.getAltitude() : addr1.getLongitude())  * Math.PI / 180.0;
            double latitude2  = (addr2.hasCoordinates() ? addr2.getAccuracy() : addr2.getLatitude())  * Math.PI / 180.0;
            double longitude2 = (addr2.hasCoordinates() ? addr2.getAltitude() : addr2.getLongitude())  * Math.PI / 180.0;

            double earthRadiusInMeters = 6371000;


            // An equirectangular approximation. Longitude is scaled by the cosine of the mean
            // latitude, which is accurate for short distances and drifts over long ones.
            double x = (longitude2 - longitude1) * Math.cos((latitude2 + latitude1) / 2);
            double y = (latitude2 - latitude1);
            double distance = Math.sqrt(x * x + y * y) * earthRadiusInMeters;
            return distance;
        }

        // -1 is the sentinel for a missing address. Callers must not treat it as a distance.
        return -1;
    }

    /**
     * Returns a string without accents from a string containing accents(for sorting purpose only).
     *
     * @param string String containing accents.
     *
     * @return String without accents.
     */
    public static String stripDiacritics(String string)
    {
        if (string != null)
        {
            string = Normalizer.normalize(string, Normalizer.Form.NFD);
            // NFD splits accented letters into a base letter plus combining marks, which are then
            // removed. For example, "é" becomes "e".
            string = string.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
        }
        return string;
    }

    public static CharSequence formatTime12h(int minutesOfDay, Context context)
    {
        minutesOfDay = (minutesOfDay > 1440) ? (minutesOfDay % 1440) : minutesOfDay;
        int hours = minutesOfDay / 60;
        int minutes = minutesOfDay % 60;

        if(minutesOfDay == 1440){
            return context.getString(R.string.misc_time_midnight);
        } else if (minutesOfDay == 720) {
            return context.getString(R.string.misc_time_noon);
        } else {
            // 12-hour clock shows 12 instead of 0
            int displayHours = (hours % 12 == 0) ? 12 : hours % 12;
            return TextUtils.concat(String.valueOf(displayHours), ":", (minutes < 10) ? "0" : "", String.valueOf(minutes), " ", hours < 12 ? "AM" : "PM");
        }
    }

    public static String formatAmount(double value, Currency currency, boolean auto) {

        // In auto mode the amount is rounded to a whole number, for example 12.5 with "%.0f".
        // String.format uses the default locale, so the decimal separator can be a comma.
        String format_mask = auto ? "%.0f" : "%.2f";
        String amount =  String.format(format_mask, value);

        if (currency != null)
        {
            return currency.format(amount);
        }

        return amount;
    }

    public static String formatMinutesLabel(int minutes, boolean plural, Context context)
    {
        return TextUtils.concat(String.valueOf(minutes), " ", context.getString(plural ? R.string.misc_time_minutes : R.string.misc_time_minute_short)).toString();
    }

    /**
     * Capture a picture of a view
     * @param context : context to use
     * @param view : view to capture
     * @return Bitmap capture
     */
    public static Bitmap captureView(Context context, View view)
    {
        // Build the drawing cache
        view.buildDrawingCache();
        // Uses the measured size, so the view must already have been measured. A zero width or
        // height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Remove a check out warning
     *
     * @param parent containing view
     */
    public static void removeCheckoutWarning(ViewGroup parent)
    {
        // find the currently shown warning
        View view = parent.findViewWithTag("CHECKOUT_WARNING");

        // if there is a warning shown
        if (view != null)
        {
            parent.removeView(view);
        }
    }

    /**
     * Cross fades two views. The views can be of different dimensions as the animation simply
     * changes the opacity of the given views.
     *
     * @param from The view to fade from. Optional, set null to do a normal fade.
     * @param to The view to fade to.
     * @param listener Called after cross fading is done.
     * @param animationLength How long the crossfade should be in millis.
     */
    public static void crossFadeViews(final View from, final View to, final Runnable listener, int animationLength)
    {
        // Animate the two layouts
        AnimatorSet set = new AnimatorSet();
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // The target is made visible only when the animation starts, so it is not shown at
                // full alpha before the fade begins.
                to.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (from != null) {
                    // The source is hidden only after the fade ends. It is set to GONE, so it also
                    // stops taking up layout space.
                    from.setVisibility(View.GONE);
                }
                if (listener != null) {
                    listener.run();
                }
            }
        });

        if (from != null)
        {
            set.playTogether(
                    ObjectAnimator.ofFloat(from, "alpha", 1.0f, 0f),
                    ObjectAnimator.ofFloat(to, "alpha", 0f, 1.0f));
        }
        else
        {
            set.playTogether(
                    ObjectAnimator.ofFloat(to, "alpha", 0f, 1.0f));
        }

        // Use default length if not defined
        set.setDuration(animationLength < 0 ? to.getResources().getInteger(android.R.integer.config_mediumAnimTime) : animationLength).start();
    }

    public static String capitalize(String value)
    {
        if (! TextUtils.isEmpty(value))
        {
            // Everything after the first character is lowercased, so "mcDONALD" becomes
            // "Mcdonald".
            return Character.toUpperCase(value.charAt(0)) + value.substring(1).toLowerCase();
        }
        return value;
    }

    /**
     * Check if the given order type is available for the given restaurant.
     */
    public static boolean isOrderTypeAvailable(OrderType orderType, Product restaurant)
    {
        // Order types not listed below leave the flag false. A null order type throws in the
        // switch.
        boolean flag = false;

        switch (orderType)
        {
            case DELIVERY:
                flag = restaurant.isDeliveryAvailable();
                break;
            case PICKUP:
                flag = restaurant.isPickupAvailable();
                break;
            case IN_PERSON:
                flag = restaurant.isInPersonAvailable();
                break;
            case AT_TABLE:
                flag = restaurant.isAtTableAvailable();
                break;
        }

        return flag;
    }

    /**
     * Set the on done action for an EditText element (via keyboard action "Done").
     */
    public static void setOnDoneAction(final EditText editText, final View.OnClickListener action)
    {
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Careful with multi-line text views. (text submits instead of new line)
                boolean doneKeyPressed = actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER);
                // Enter with Shift held is passed on, which keeps a way to type a new line in
                // multi-line fields. The event still counts as handled when action is null.
                if (doneKeyPressed && (event == null || !event.isShiftPressed()))
                {
                    if (action != null)
                    {
                        action.onClick(v);
                    }

                    return true; // consume
                }
                return false; // pass on to other listeners.
            }
        });
    }

    public static void linkifyTerms(final TextView termsText, String termsChunk, String fullTermsText, int color)
    {
        setClickableSpan(termsText, termsChunk, fullTermsText, color, new ClickableSpan()
        {
            @Override
            public void onClick(View view) {
                Intent intent = IntentFactory.createBrowserIntent(buildTermsUrl());
                termsText.getContext().startActivity(intent);
            }
        });
    }

    public static void setClickableSpan(TextView textView, String actionKeyword, String actualText, int linkColor, ClickableSpan clickableSpan)
    {
        // The keyword must occur in actualText. If it does not, indexOf returns -1 and setSpan
        // throws.
        int startIndex = actualText.indexOf(actionKeyword);
        Spannable span = new SpannableString(actualText);
        span.setSpan(clickableSpan, startIndex, startIndex + actionKeyword.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setLinkTextColor(linkColor);
        textView.setText(span, TextView.BufferType.SPANNABLE);
        // LinkMovementMethod is needed for ClickableSpan to receive taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public static String buildContactUrl()
    {
        StringBuilder builder = new StringBuilder("/contact?");

        //Add mandatory language parameter
        builder.append("l=").append(Locale.getDefault().getLanguage());

        //Add optional restaurant parameter
        if(CoreManager.getInstance().hasRestaurantSelected())
        {
            builder.append("&appId=").append(CoreManager.getInstance().getRestaurantId());
        }

        return builder.toString();
    }

    public static String buildTermsUrl()
    {
        StringBuilder builder = new StringBuilder("/terms?");

        //Add mandatory language parameter
        builder.append("l=").append(Locale.getDefault().getLanguage());

        //Add optional restaurant parameter
        if(CoreManager.getInstance().hasRestaurantSelected())
        {
            builder.append("&appId=").append(CoreManager.getInstance().getRestaurantId());
        }

        return builder.toString();
    }

    public static  String buildPrivacyUrl()
    {
        StringBuilder builder = new StringBuilder("/privacy?");

        //Add mandatory language parameter
        builder.append("l=").append(Locale.getDefault().getLanguage());

        //Add optional restaurant parameter
        if(CoreManager.getInstance().hasRestaurantSelected())
        {
            builder.append("&appId=").append(CoreManager.getInstance().getRestaurantId());
        }

        return builder.toString();
    }

    public static String buildPaymentsFaqUrl()
    {
        StringBuilder builder = new StringBuilder("/info/payments-faq?");

        //Add mandatory language parameter
        builder.append("l=").append(Locale.getDefault().getLanguage());

        //Add optional restaurant parameter
        if(CoreManager.getInstance().hasRestaurantSelected())
        {
            builder.append("&appId=").append(CoreManager.getInstance().getRestaurantId());
        }

        return builder.toString();
    }

    public static String buildGroupPaymentsFaqUrl()
    {
        StringBuilder builder = new StringBuilder("/info/group-payments-faq?");

        //Add mandatory language parameter
        builder.append("l=").append(Locale.getDefault().getLanguage());

        //Add optional restaurant parameter
        if(CoreManager.getInstance().hasRestaurantSelected())
        {
            builder.append("&appId=").append(CoreManager.getInstance().getRestaurantId());
        }

        return builder.toString();
    }

    /**
     * Move the default payment card list item to front.
     *
     * @param list
     */
    public static void moveDefaultItemToFront(List<CardDetails> list)
    {
        if (list != null)
        {
            CardDetails savedCard = null;

            // Find default card
            for (CardDetails card : list)
            {
                // The first saved card wins. Any later saved cards keep their places.
                if (card.isSaved())
                {
                    savedCard = card;
                    break;
                }
            }

            if (savedCard != null)
            {
                // Move to the first place
                list.remove(savedCard);
                list.add(0, savedCard);
            }
        }
    }

    /**
     * Utility method to add language attributes to url.
     */
    public static String appendLanguageParams(String url)
    {
        StringBuilder builder = new StringBuilder(url);

        // Picks "&" or "?" depending on whether the URL already has a query string, so "/a?x=1"
        // becomes "/a?x=1&l=en".
        if(url.indexOf("?") > -1){
            builder.append("&");
        }else{
            builder.append("?");
        }

        //Add mandatory language parameter
        builder.append("l=").append(Locale.getDefault().getLanguage());

        //Add optional restaurant parameter
        if(CoreManager.getInstance().hasRestaurantSelected())
        {
            builder.append("&appId=").append(CoreManager.getInstance().getRestaurantId());
        }

        return builder.toString();
    }

    /**
     * Split the string while it contains ;;, take only the first part.
     */
    public static String takeBeforeDoubleSemicolon(String s){
        if(s != null){
            String[] parts = s.split(";;");
            // Returns the whole string when there is no ";;". Note that String.split drops
            // trailing empty parts, and a string starting with ";;" gives an empty first part.
            return parts[0];
        }

        return null;
    }

    /**
     * Strip the ;; suffix from the part before the first # and keep the rest.
     */
    public static String cleanHashSeparators(String s)
    {
        String cleaned;

        if(s != null)
        {
            // Only the text before the first "#" is cut at ";;". Later "#" parts are joined back
            // unchanged. split drops trailing empty parts, so a trailing "#" is lost.
            String[] parts = s.split("#");
            cleaned = takeBeforeDoubleSemicolon(parts[0]);

            if(parts.length > 1)
            {
                for (int i = 1; i < parts.length; i++)
                {
                    cleaned += "#" + parts[i];
                }
            }

            return cleaned;
        }

        return null;
    }

    public static double clampNearZero(double d)
    {
        // Only values from -0.001 up to 0 become 0, which also turns -0.0 into 0.0. Positive
        // values and larger negatives pass through unchanged.
        if(d >= -0.001D && d <= 0D) // treat tiny negative values as zero
        {
            d = 0D;
        }
        return d;
    }
}

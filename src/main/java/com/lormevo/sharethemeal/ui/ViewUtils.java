/*
 * Stateless static view helpers: a slide animation between two views, keyboard hiding, screen and
 * measured sizes, letter spacing through scaled no-break spaces, bitmap tinting, and a small
 * markup parser. The parser turns *text* into semi-bold FontSpans and [label|url] into clickable
 * links that open the url. animateSlide and setMarkupText touch views, so they belong on the UI
 * thread.
 */
package com.lormevo.sharethemeal.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ScaleXSpan;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.lormevo.sharethemeal.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewUtils {

    /**
     * Slides out off-screen by screenSize pixels, along Y when vertical and X otherwise, while the
     * optional in moves from the opposite side to 0; all animators play together. left means
     * toward negative coordinates: out goes from 0 to -screenSize and in arrives from +screenSize,
     * and otherwise the signs flip. Example: vertical and left with screenSize 1920 moves out's Y
     * from 0 to -1920 and in's Y from 1920 to 0.
     */
    public static void animateSlide(View in, View out, boolean left, int screenSize, boolean vertical, final Runnable onAnimationEnd) {
        AnimatorSet animatorSet = new AnimatorSet();
        List<Animator> animators = new ArrayList<>();
        // Dismisses any soft keyboard tied to the outgoing view's window before that view leaves.
        hideKeyboard(out);

        if (left) {
            if (vertical) {
                animators.add(ObjectAnimator.ofFloat(out, "Y", 0f, -screenSize));
                if (in != null) {
                    animators.add(ObjectAnimator.ofFloat(in, "Y", screenSize, 0f));
                    // Only the left direction places in at its start offset and makes it visible
                    // before the set starts.
                    in.setY(screenSize);
                    in.setVisibility(View.VISIBLE);
                }
            } else {
                animators.add(ObjectAnimator.ofFloat(out, "X", 0f, -screenSize));
                if (in != null) {
                    animators.add(ObjectAnimator.ofFloat(in, "X", screenSize, 0f));
                    in.setX(screenSize);
                    in.setVisibility(View.VISIBLE);
                }
            }
        } else {
            if (vertical) {
                animators.add(ObjectAnimator.ofFloat(out, "Y", 0f, screenSize));
                if (in != null) {
                    animators.add(ObjectAnimator.ofFloat(in, "Y", -screenSize, 0f));
                }
            } else {
                animators.add(ObjectAnimator.ofFloat(out, "X", 0f, screenSize));
                if (in != null) {
                    animators.add(ObjectAnimator.ofFloat(in, "X", -screenSize, 0f));
                }
            }
        }

        animatorSet.playTogether(animators);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // AnimatorSet also reports end after a cancel, so the callback runs in that case
                // too.
                if (onAnimationEnd != null) onAnimationEnd.run();
            }
        });
        animatorSet.start();
    }

    /**
     * A null view is ignored; otherwise the input method is asked to hide the keyboard for the
     * view's window token, with no flags.
     */
    public static void hideKeyboard(View view) {
        if (view != null) {
            final InputMethodManager imm = (InputMethodManager)
                    view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Both screen sizes are read fresh on each call from the default display's metrics, in pixels.
     */
    public static int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    public static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    /**
     * Height of a campaign image: half the screen width.
     */
    public static int getImageHeight(Context context) {
        return getScreenWidth(context) / 2;
    }

    /**
     * Measures with the width capped at the screen width and the height unbounded, then returns
     * the height the content needs. The real parent width is not taken into account.
     */
    public static int measureHeight(View text) {
        text.measure(
                View.MeasureSpec.makeMeasureSpec(getScreenWidth(text.getContext()), View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return text.getMeasuredHeight();
    }

    public static Spannable spaceLetters(CharSequence text) {
        // The default scale of 0.5 draws each inserted space at half its normal width.
        return spaceLetters(text, 0.5f);
    }

    // Puts a horizontally scaled no-break space between every pair of characters.
    public static Spannable spaceLetters(CharSequence text, float scaleX) {
        if (text == null) {
            return null;
        }
        // Fewer than two characters need no spacing: a Spannable is returned as is, and anything
        // else is wrapped.
        if (text.length() < 2) {
            if (text instanceof Spannable) {
                return (Spannable) text;
            } else {
                return new SpannableString(text);
            }
        }
        SpannableStringBuilder ssb;
        // A SpannableStringBuilder argument is edited in place and returned, so the caller's text
        // changes too.
        if (text instanceof SpannableStringBuilder) {
            ssb = (SpannableStringBuilder) text;
        } else {
            ssb = new SpannableStringBuilder(text);
        }
        // Walks backwards so each insertion leaves the not-yet-visited indices unchanged, while
        // the builder shifts spans already set past the insertion point. Example: "abc" gets a
        // space at index 2, then at index 1, giving a, space, b, space, c, a length of 2n-1 = 5
        // with both spaces scaled.
        for (int i = ssb.length() - 1; i >= 1; i--) {
            ssb.insert(i, "\u00A0");
            ssb.setSpan(new ScaleXSpan(scaleX), i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return ssb;
    }

    /**
     * Returns a mutable ARGB_8888 copy filled with color through SRC_IN, which keeps each pixel's
     * alpha and replaces its color, so the shape stays and takes the tint. When recycle is set,
     * the source is recycled after copying and must not be used again. A null bitmap gives null.
     */
    public static Bitmap tintBitmap(Bitmap bitmap, int color, boolean recycle) {
        if (bitmap != null) {
            Bitmap overlayBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(overlayBitmap);
            canvas.drawColor(color, PorterDuff.Mode.SRC_IN);

            if (recycle) {
                bitmap.recycle();
            }
            return overlayBitmap;
        }
        return null;
    }

    // Markup: *text* is shown semi-bold, [label|url] becomes a clickable link.
    public static void setMarkupText(TextView textView, String text, int linkColor) {
        int boldStartIndex = text.indexOf("[");
        int linkStartIndex = text.indexOf('*');
        Map<Integer, String> boldStart = new HashMap<>();
        Map<Integer, Pair<String, String>> linkStart = new HashMap<>();

        // Scanning starts at the first marker of either kind. If one kind is absent its index is
        // -1, so max with 0 makes the scan start at 0.
        for (int i = Math.max(0, Math.min(boldStartIndex, linkStartIndex)); i < text.length(); i++) {
            if (text.charAt(i) == '*') {
                int j = text.indexOf('*', i + 1);
                if (j > -1) {
                    String toReturn = text.substring(i, j + 1);
                    String noFormat = toReturn.substring(1, toReturn.length() - 1);
                    // The markers are cut out of text, and the stored start index refers to the
                    // shortened text, so the spans line up with what is displayed. Example: in
                    // "Tap *here* now", i=4 and j=9, text becomes "Tap here now", and 4 maps to
                    // "here"; i then jumps to 8, just past the word.
                    text = text.replace(toReturn, noFormat);
                    boldStart.put(i, noFormat);
                    i = text.indexOf(noFormat) + noFormat.length();
                }
            } else if (text.charAt(i) == '[') {
                int j = text.indexOf("]", i);
                if (j > -1) {
                    String toReturn = text.substring(i, j + 1);
                    String concat = toReturn.substring(1, toReturn.length() - 1);
                    String[] split = concat.split("\\|");
                    // Example: in "See [terms|u]", i=4 and j=12, and split gives terms and u. text
                    // becomes "See terms", 4 maps to (terms, u), and i moves to 9. The part after
                    // | becomes the url handed to the link span.
                    text = text.replace(toReturn, split[0]);
                    linkStart.put(i, new Pair<String, String>(split[0], split[1]));
                    i = text.indexOf(split[0]) + split[0].length();
                }
            }
        }

        Spannable spanItem = new SpannableString(text);
        for (Integer boldStartItem : boldStart.keySet()) {
            // Semi-bold ranges use the SANS_SEMI_BOLD file at the medium-small text size
            // dimension, which replaces the view's own size for that range.
            spanItem.setSpan(new FontSpan(FontFile.SANS_SEMI_BOLD.toString(),
                            textView.getResources().getDimension(R.dimen.text_size_medium_small)),
                    boldStartItem,
                    boldStartItem + boldStart.get(boldStartItem).length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        for (Integer linkStartItem : linkStart.keySet()) {
            addLinkSpan(spanItem, linkStartItem,
                    linkStartItem + linkStart.get(linkStartItem).first.length(),
                    linkStart.get(linkStartItem).second);
        }

        textView.setLinkTextColor(linkColor);
        textView.setText(spanItem, TextView.BufferType.SPANNABLE);
        // LinkMovementMethod is what lets the ClickableSpans receive taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Tapping the range opens url with an ACTION_VIEW intent from the tapped view's context. When
     * no app handles the intent, a long toast is shown instead of the exception propagating.
     */
    private static void addLinkSpan(Spannable text, int start, int end, final String url) {
        text.setSpan(new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                Intent uriIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    widget.getContext().startActivity(uriIntent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(widget.getContext(), "Activity not found.", Toast.LENGTH_LONG).show();
                }
            }
        }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}

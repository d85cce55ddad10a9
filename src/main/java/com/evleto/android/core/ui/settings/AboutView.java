/*
 * Builds the About page in the constructor by inflating the about layout into this LinearLayout
 * and filling three texts. The version line combines the session's version name (or "1.0" when it
 * is missing) with the current calendar year. Two underlined links respond to clicks: the feedback
 * link asks IntentFactory to send a feedback email with device info, and the licenses link opens
 * an AlertDialog. That dialog scrolls through the licenses.txt asset, which loadAssetHtml reads
 * line by line into HTML and Html.fromHtml renders.
 */
package com.evleto.android.core.ui.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.utils.IntentFactory;
import com.lormevo.android.widgets.util.DebouncedClickListener;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

/**
 * About page showing the version, a feedback link and the licenses
 */
public class AboutView extends LinearLayout {

    /**
     * Dismisses the dialog
     */
    private static class DismissClickListener implements DialogInterface.OnClickListener {
        /**
         * Ignores which button was pressed (the int argument) and only closes the dialog; it is
         * static, so it keeps no reference to the enclosing view.
         */
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            dialogInterface.dismiss();
        }
    }

    /**
     * Constructor for Activities
     *
     * @param context
     *         Application context for this view
     */
    public AboutView(Context context) {
        super(context);

        // All views are set up once here, after super(context), so that getContext() and
        // getResources() are available.
        setupViews();
    }

    /**
     * Setup all the views
     */
    private void setupViews() {
        setOrientation(VERTICAL);
        // Inflating with this as the root adds the layout's children to this view, so the
        // findViewById calls below depend on this step coming first.
        LayoutInflater.from(getContext()).inflate(R.layout.about, this);

        setBackgroundColor(Color.WHITE);

        // The app's version name; an empty or null one falls back to "1.0".
        String version = CoreManager.getInstance().getSession().getVersionName();
        if (TextUtils.isEmpty(version)) {
            version = "1.0";
        }

        /** Setup version text */
        TextView mTXVersion = findViewById(R.id.abt_version);
        mTXVersion.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.SANS_LIGHT));
        // The version is the first format argument and the year, converted to a string, is the
        // second; the year is read from the device calendar each time the view is built.
        mTXVersion.setText(String.format(getResources().getString(R.string.about_version),
                                         version,
                                         String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));

        /** Setup feedback */
        TextView mTXReport = findViewById(R.id.abt_report);
        mTXReport.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.SANS_LIGHT));
        // Wrapping the resource text in <u> tags makes Html.fromHtml return an underlined span,
        // and the SPANNABLE buffer type keeps those spans on the TextView.
        mTXReport.setText(Html.fromHtml("<u>" + getResources().getString(R.string.about_report) + "</u>"),
                          TextView.BufferType.SPANNABLE);
        mTXReport.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View v) {
                // The device info string is built on every click, so it reflects the device state
                // when the user taps and not when the view was created.
                IntentFactory.sendFeedbackEmail(getContext(),
                                                getResources().getString(R.string.side_feedback),
                                                IntentFactory.getDeviceInfo(getContext()));
            }
        });

        /** Setup licenses */
        TextView mTXLicenses = findViewById(R.id.abt_licenses);
        mTXLicenses.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.SANS_LIGHT));
        mTXLicenses.setText(Html.fromHtml("<u>" + getResources().getString(R.string.about_licenses) + "</u>"),
                            TextView.BufferType.SPANNABLE);
        mTXLicenses.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View v) {
                // A new dialog, scroll view and text view are made on every click, so the licenses
                // asset is read again each time.
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                /** Dialog content with scrollable html licenses text */
                ScrollView sv = new ScrollView(getContext());
                // This local TextView hides the outer mTXLicenses of the same name, so from here
                // on the name refers to the dialog's text and not to the link.
                TextView mTXLicenses = new TextView(getContext());
                // getDimension returns pixels as a float, and the cast drops the fraction, for
                // example 16.5 becomes 16, which is then used as the padding on all four sides.
                int margin = (int) getResources().getDimension(R.dimen.main_margin);
                mTXLicenses.setPadding(margin, margin, margin, margin);
                // HTML treats raw newlines as spaces, so loadAssetHtml adds an explicit <br/>
                // after each line to keep the file's line breaks once rendered.
                mTXLicenses.setText(Html.fromHtml(loadAssetHtml("licenses.txt", getContext())), TextView.BufferType.SPANNABLE);
                // The TextView is the single child of the ScrollView, which is what lets long
                // license text scroll inside the dialog.
                sv.addView(mTXLicenses);
                builder.setView(sv);

                /** OK button dismisses the dialog */
                builder.setPositiveButton(R.string.misc_ok, new DismissClickListener());
                AlertDialog ad = builder.create();
                ad.show();
            }
        });
    }

    /**
     * Load HTML asset from the given file
     *
     * @param file
     *         File to load from
     * @param ctx
     *         Application context
     *
     * @return Content read from the file with line breaks, partial or empty if reading failed
     */
    String loadAssetHtml(String file, Context ctx) {
        // Each line read is followed by <br/>; for example, a file holding "A", a newline and "B"
        // produces "A<br/>B<br/>". readLine strips the line terminators, so a trailing newline
        // does not add an empty line.
        StringBuilder content = new StringBuilder();
        // The streams are declared outside the try block so the finally block can close whichever
        // ones were opened; a null means that step was never reached.
        InputStream is = null;
        InputStreamReader isr = null;
        BufferedReader br = null;

        String line;
        try {
            is = ctx.getResources().getAssets().open(file, AssetManager.ACCESS_RANDOM);
            isr = new InputStreamReader(is, StandardCharsets.UTF_8);
            br = new BufferedReader(isr);

            // If opening or reading throws, the loop stops, and whatever was appended before the
            // failure is still returned.
            while ((line = br.readLine()) != null) {
                content.append(line).append("<br/>");
            }
        } catch (Exception e) {
            e.getMessage();
        }
        finally {
            try {
                if (isr != null)
                    isr.close();
                if (is != null)
                    is.close();
                if (br != null)
                    br.close();
            } catch (Exception e) {
                e.getMessage();
            }
        }
        // Never returns null: if the asset cannot be opened at all, the result is an empty string.
        return content.toString();
    }
}

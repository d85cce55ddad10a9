/*
 * Welcome page of the join flow, showing the restaurant, its logo and a heading that depends on
 * the delivery state. bindOrder lays the page out for one of three states and starts a Picasso
 * load. This view acts as that load's Target and rounds the bitmap when it arrives.
 * setJoinInterface wires the start-new link to the listener's restartJoin.
 */
package com.evleto.android.core.ui.join;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.evleto.android.core.utils.CoreUtils;
import com.lormevo.android.widgets.RoundedDrawable;
import com.lormevo.android.widgets.drawables.DrawableFactory;
import com.lormevo.android.widgets.stepflow.StepFlowPage;
import com.lormevo.android.widgets.util.DebouncedClickListener;
import com.lormevo.android.widgets.util.Dimens;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class JoinStepView extends StepFlowPage implements Target {
    private ImageView logoView;
    private ImageView requiresImageView;
    private TextView titleView;
    private TextView restaurantView;
    private TextView organisedByView;
    private View requiresCardContainer;
    private TextView startNewView;
    private TextView requiresCardView;

    public JoinStepView(Context context) {
        this(context, null, 0);
    }

    public JoinStepView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(context, R.layout.join_step, this);

        setBackgroundColor(Color.WHITE);

        logoView = (ImageView) findViewById(R.id.js_logo);
        requiresImageView = (ImageView) findViewById(R.id.js_requires_image);
        titleView = (TextView) findViewById(R.id.js_title);
        restaurantView = (TextView) findViewById(R.id.js_restaurant);
        organisedByView = (TextView) findViewById(R.id.js_organised_by);
        requiresCardContainer = findViewById(R.id.js_requires_card_container);
        startNewView = (TextView) findViewById(R.id.js_start_new);
        requiresCardView = (TextView) findViewById(R.id.js_requires_card);
        Dimens.INSTANCE.underline(startNewView);

        FontLoader.Companion.getInstance().applyFont(FontFace.SANS_LIGHT, titleView, organisedByView, (TextView) findViewById(R.id.js_requires_card));
        FontLoader.Companion.getInstance().applyFont(FontFace.SANS_SEMI_BOLD, startNewView);
        FontLoader.Companion.getInstance().applyFont(FontFace.MAIN_LIGHT, restaurantView);
    }

    /**
     * Each state sets the title, the organiser line and which extras show. ownerName is used only
     * in NEW and createTime only in SENT, while requiresCard and isTreating matter only in NEW.
     * NEW leaves startNewView's visibility as it was.
     */
    public void bindOrder(String restaurantCode, String restaurant, String ownerName, boolean requiresCard, boolean isTreating, DeliveryState state, String createTime) {
        int logoSize = getResources().getDimensionPixelSize(R.dimen.ip_logo_size);
        restaurantView.setText(restaurant);

        switch (state) {
            case IN_PROGRESS:
                titleView.setText(CoreUtils.spaceOutText(getResources().getString(R.string.joinFlow_orderInProgressTitle)));
                organisedByView.setText(getResources().getString(R.string.joinFlow_orderInProgressSubtitle));
                startNewView.setVisibility(VISIBLE);
                requiresCardContainer.setVisibility(GONE);
                break;
            case NEW:
                // NEW spaces the title out with a factor of 0.75; the other states use the
                // single-argument overload.
                titleView.setText(CoreUtils.spaceOutText(getResources().getString(R.string.joinFlow_restaurantLabel), 0.75f));
                organisedByView.setText(getResources().getString(R.string.joinFlow_organiserLabel, ownerName));

                // The warning box shows if either flag is set. With isTreating, the icon is hidden
                // and the text is replaced by the centred treating message; otherwise the box
                // keeps its layout text.
                if (requiresCard || isTreating) {
                    requiresCardContainer.setVisibility(VISIBLE);
                    requiresCardContainer.setBackgroundDrawable(DrawableFactory.shapeDrawable(getResources().getColor(R.color.jf_warning_bg),
                            getResources().getColor(R.color.jf_warning_stroke), DrawableFactory.Position.ALL, getResources().getDimensionPixelSize(R.dimen.jf_warning_radius)));

                    if (isTreating) {
                        requiresImageView.setVisibility(GONE);
                        requiresCardView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                        requiresCardView.setText(R.string.joinFlow_organizerIsTreating);
                    }
                } else {
                    requiresCardContainer.setVisibility(GONE);
                }
                break;
            case SENT:
                titleView.setText(CoreUtils.spaceOutText(getResources().getString(R.string.joinFlow_orderPlacedTitle)));
                organisedByView.setText(getResources().getString(R.string.joinFlow_orderPlacedSubtitle, createTime));

                // In SENT the organiser line itself becomes a padded, centred alert box with black
                // text.
                int padding = getResources().getDimensionPixelSize(R.dimen.big_margin);
                organisedByView.setPadding(padding, padding, padding, padding);
                organisedByView.setTextColor(getResources().getColor(R.color.text_black));
                organisedByView.setGravity(Gravity.CENTER);
                organisedByView.setBackgroundDrawable(DrawableFactory.shapeDrawable(getResources().getColor(R.color.jf_alert_bg),
                        getResources().getColor(R.color.jf_alert_stroke), DrawableFactory.Position.ALL, getResources().getDimensionPixelSize(R.dimen.jf_warning_radius)));

                startNewView.setVisibility(VISIBLE);
                requiresImageView.setVisibility(GONE);
                requiresCardContainer.setVisibility(GONE);
                break;
        }

        // The logo is resized to a square of ip_logo_size pixels and arrives in onBitmapLoaded
        // because this view is the Target.
        Picasso.get().load(CoreUtils.buildRestaurantLogoUrl(restaurantCode))
                .resize(logoSize, logoSize)
                .into(this);
    }

    /**
     * Sets the start-new click handler; bindOrder makes that link visible in the IN_PROGRESS and
     * SENT states.
     */
    public void setJoinInterface(final JoinFlowView.JoinListener listener) {
        startNewView.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View v) {
                listener.restartJoin();
            }
        });
    }

    /**
     * The loaded logo is not set directly but wrapped in a RoundedDrawable that uses the
     * home_logo_corner radius.
     */
    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        int radius = getResources().getDimensionPixelSize(R.dimen.home_logo_corner);
        logoView.setImageDrawable(new RoundedDrawable(bitmap, radius, CoreUtils.toPixels(2f), Color.WHITE));
    }

    /**
     * Failure and preparation are ignored, so logoView keeps whatever image it already had.
     */
    @Override
    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
    }
}

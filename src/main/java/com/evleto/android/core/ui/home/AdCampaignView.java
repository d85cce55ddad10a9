package com.evleto.android.core.ui.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.evleto.android.core.model.AdCampaign;
import com.evleto.android.core.model.Address;
import com.evleto.android.core.model.OrderType;
import com.evleto.android.core.utils.CoreUtils;
import com.evleto.android.core.utils.DisplayUtils;
import com.evleto.android.core.ui.widgets.buttons.CustomButton;
import com.lormevo.android.widgets.dialogs.BaseDialog;
import com.lormevo.android.widgets.util.DebouncedClickListener;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;
import com.squareup.picasso.Picasso;

public class AdCampaignView extends BaseDialog {

    /**
     * Title of the campaign
     */
    private TextView titleView;

    /**
     * Subtitle corresponding to the main text of campaign
     */
    private TextView subtitleView;

    /**
     * Image of the campaign
     */
    private ImageView imageView;

    /**
     * Action button, its click is forwarded to the listener
     */
    private CustomButton actionButton;

    /**
     * Text(more link), its click is forwarded to the listener with the campaign's link
     */
    private TextView moreLink;

    /**
     * Ad campaign view container, filled by {@link #bind}
     */
    public AdCampaignView(Context context) {
        this(context, null);
    }

    public AdCampaignView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdCampaignView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    protected void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.ad_campaign_view, this);

        // Back key handling is turned off for this dialog.
        setDisableBackKeyHandling(true);
        actionButton = findViewById(R.id.nhv_continue);
        moreLink = findViewById(R.id.nhv_more);
        titleView = findViewById(R.id.nhv_title);
        subtitleView = findViewById(R.id.nhv_subtitle);
        imageView = findViewById(R.id.nhv_image);
        FontLoader.Companion.getInstance().applyFont(FontFace.MAIN_LIGHT, titleView, actionButton);
        FontLoader.Companion.getInstance().applyFont(FontFace.SANS_LIGHT, subtitleView, moreLink);

        // Only the normal and pressed colours are set. The two zeros and the false flag are passed
        // as they are.
        actionButton.animateBounds(getResources().getColor(R.color.home_bg_button),
                getResources().getColor(R.color.home_bg_button_pressed),
                0, 0,
                getResources().getDimensionPixelSize(R.dimen.image_corner_radius), false);
    }

    /**
     * Binds campaign data and ordering mode to provide the necessary view interaction
     *
     * @param orderMode mode used for ordering
     * @param ad location handed back to the listener on action click
     * @param campaign campaign that will be presented by this view
     * @param listener interaction listener instance, which will handle action button / more link
     */
    public void bind(final OrderType orderMode,
                     final Address ad,
                     final AdCampaign campaign,
                     final AdCampaignListener listener) {

        titleView.setText(campaign.getTitle());
        subtitleView.setText(campaign.getSubtitle());
        moreLink.setText(campaign.getMoreText());

        // The image is capped so title, subtitle, the more link counted twice, the button and
        // seven large margins still fit on screen. These heights are measured before the texts may
        // have been laid out.
        imageView.setMaxHeight(CoreUtils.getScreenHeight() -
                DisplayUtils.getViewHeight(titleView) - DisplayUtils.getViewHeight(subtitleView)
                - DisplayUtils.getViewHeight(moreLink) - DisplayUtils.getViewHeight(moreLink)
                - DisplayUtils.getViewHeight(actionButton)
                - getResources().getDimensionPixelSize(R.dimen.large_margin) * 7);

        // The image loads asynchronously and may arrive after the dialog is shown.
        Picasso.get().load(campaign.getImageUrl()).into(imageView);

        actionButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View v) {
                // Debounced listeners keep rapid repeated taps from firing the listener more than
                // once.
                listener.onNewsClosed(orderMode, ad);
            }
        });

        moreLink.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View v) {
                listener.onMoreClick(campaign.getMoreUrl());
            }
        });
    }

    /**
     * Interface used for handling specific action / more link operations that are relevant
     * inside parent container
     */
    interface AdCampaignListener {
        void onNewsClosed(OrderType orderMode, Address ad);
        void onMoreClick(String moreUrl);
    }
}

/*
 * Implements the donation view as a two-screen wizard on WizardView. The campaigns screen pages
 * through campaigns in a ViewPager; the donations screen shows a title, subtitle, notice and a
 * list of selectable tier buttons. Each screen overlay is created once, the first time
 * getScreenView asks for it. Footer texts per screen come from the ScreenText set by the
 * presenter. The wizard's next action moves the flow along: on campaigns it reports the shown
 * campaign and advances, and on donations it reports a donate click. Close clicks and tier clicks
 * go to the presenter given through setPresenter.
 */
package com.lormevo.sharethemeal.donation;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lormevo.sharethemeal.R;
import com.lormevo.sharethemeal.model.Campaign;
import com.lormevo.sharethemeal.model.DonationTier;
import com.lormevo.sharethemeal.model.ScreenText;
import com.lormevo.sharethemeal.ui.FontFile;
import com.lormevo.sharethemeal.ui.FontManager;
import com.lormevo.sharethemeal.ui.ViewUtils;
import com.lormevo.sharethemeal.widgets.CustomButton;
import com.lormevo.sharethemeal.wizard.BaseOverlay;
import com.lormevo.sharethemeal.wizard.Overlay;
import com.lormevo.sharethemeal.wizard.WizardView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class DonationView extends WizardView implements DonationContract.View2 {
    /**
     * Assigned from DonationPresenter's constructor through setPresenter; the close, next and tier
     * handlers all call it.
     */
    private DonationContract.Presenter presenter;
    private CampaignsView campaignsView;
    private DonationsView donationsView;
    private ScreenText stringResources;

    public DonationView(Context context) {
        this(context, null);
    }

    public DonationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DonationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setBackgroundColor(Color.WHITE);
        setClickable(true);

        // Campaigns is added and made current before donations is added, so it is the first screen
        // shown. Its getScreenView call also creates campaignsView, which showCampaigns later uses
        // directly.
        addScreen(Screen.CAMPAIGNS);
        setCurrentScreen(Screen.CAMPAIGNS);
        addScreen(Screen.DONATIONS);
        getScreenView(getCurrentScreen()).show();
        setOnCloseListener(new OnClickListener() {
            @Override public void onClick(View v) {
                presenter.onCloseClicked();
            }
        });
    }

    /**
     * Builds and attaches each overlay on first request and returns that same instance afterwards,
     * so populate calls always reach the attached view.
     */
    @Override public Overlay getScreenView(Enum screen) {
        switch ((Screen) screen) {
            case CAMPAIGNS:
                if (campaignsView == null) {
                    campaignsView = new CampaignsView(getContext());
                    attachScreen(campaignsView);
                }
                return campaignsView;
            case DONATIONS:
                if (donationsView == null) {
                    donationsView = new DonationsView(getContext());
                    attachScreen(donationsView);
                }
                return donationsView;
        }
        return null;
    }

    /**
     * stringResources is null until setStringResources runs; a screen change before that leaves
     * the footer texts for setStringResources to apply.
     */
    @Override protected void onScreenChanged(Enum screen) {
        if (stringResources == null) {
            return;
        }
        // On campaigns, the warning is cleared, the body becomes the footer text and the footer is
        // shown. On donations, the cancel label becomes the warning and the confirm label the
        // footer text; footer visibility is left as it was.
        if (screen == Screen.CAMPAIGNS) {
            setFooterWarningText("");
            setFooterText(stringResources.body);
            setFooterVisible(true);
        } else if (screen == Screen.DONATIONS) {
            setFooterWarningText(stringResources.cancelLabel);
            setFooterText(stringResources.confirmLabel);
        }
    }

    @Override public void showDonations(List<DonationTier> donationTiers, String title, String subTitle, String noticeText, int selectedIndex) {
        // Switches screens only when needed, so repeat calls refill the donations screen in place.
        if (getCurrentScreen() != Screen.DONATIONS) {
            showScreen(Screen.DONATIONS, null);
        }
        ((DonationsView) getScreenView(Screen.DONATIONS)).populate(donationTiers, title, subTitle, noticeText, selectedIndex);
    }

    @Override public void showDonationsFromCampaigns(
            List<DonationTier> donationTiers,
            String title, String subTitle, String noticeText,
            int selectedIndex) {
        // The campaign screen is removed first, so the tiers appear without it.
        removeScreen(Screen.CAMPAIGNS);
        showDonations(donationTiers, title, subTitle, noticeText, selectedIndex);
    }

    @Override public void showCampaigns(List<Campaign> campaigns, int selectedIndex) {
        // campaignsView already exists, because the constructor created it through getScreenView.
        campaignsView.setCampaigns(campaigns, selectedIndex);
    }

    @Override public void showLoadError() {
        Toast.makeText(getContext(), "Error loading campaigns.", Toast.LENGTH_LONG).show();
    }

    @Override public void setPresenter(DonationContract.Presenter presenter) {
        this.presenter = presenter;
    }

    /**
     * Selection highlighting already happens in DonationsView's button click handler through
     * setSelectedChild.
     */
    @Override public void highlightDonationType(DonationTier donationType) {
    }

    @Override public void closeWithCallback(Runnable callback) {
        animateExit(callback);
    }

    @Override public void setStringResources(ScreenText screenText) {
        stringResources = screenText;
        // The header replaces the title only when it is non-empty. The footer is then refreshed
        // for whichever screen is current, since an earlier screen change may have returned early.
        if (!TextUtils.isEmpty(stringResources.header)) {
            setTitleText(stringResources.header);
        }
        onScreenChanged(getCurrentScreen());
    }

    @Override protected void goNext(Runnable callback) {
        Screen currentScreen = (Screen) getCurrentScreen();
        if (currentScreen == Screen.CAMPAIGNS) {
            // The presenter gets the campaign on the pager's current page before the base class
            // advances.
            presenter.onCampaignSelected(campaignsView.getSelectedCampaign());
            super.goNext(callback);
        } else if (currentScreen == Screen.DONATIONS) {
            // On the donations screen the base goNext is not called, so the callback is not run
            // here.
            presenter.onDonateClicked();
        } else {
            super.goNext(callback);
        }
    }

    private enum Screen {
        CAMPAIGNS, DONATIONS
    }

    public class CampaignsView extends BaseOverlay {
        private ViewPager pager;
        private CampaignPagerAdapter adapter;

        public CampaignsView(Context context) {
            super(context);

            inflate(context, R.layout.campaigns_view, this);
            pager = (ViewPager) findViewById(R.id.cv_pager);
            // The adapter starts with an empty list, so the pager has no pages until setCampaigns
            // is called.
            adapter = new CampaignPagerAdapter(new ArrayList<Campaign>());
            pager.setAdapter(adapter);
        }

        public void setCampaigns(List<Campaign> campaigns, int selectedIndex) {
            adapter.setCampaigns(campaigns);
            // The page is set after the adapter has been told about the new list, so the index is
            // checked against the new count.
            pager.setCurrentItem(selectedIndex);
        }

        public Campaign getSelectedCampaign() {
            // Reads the page shown now; the campaign list must be non-empty.
            return adapter.getCampaign(pager.getCurrentItem());
        }
    }

    private static class CampaignPagerAdapter extends PagerAdapter {
        private List<Campaign> campaigns;

        public CampaignPagerAdapter(List<Campaign> campaigns) {
            this.campaigns = campaigns;
        }

        public void setCampaigns(List<Campaign> campaigns) {
            // Keeps the given list itself, so later outside edits to it change the pages.
            this.campaigns = campaigns;
            notifyDataSetChanged();
        }

        @Override public Object instantiateItem(ViewGroup container, int position) {
            View item = createPage(container.getContext(), position);
            // -1 is MATCH_PARENT, so each page fills the pager.
            container.addView(item, new LinearLayout.LayoutParams(-1, -1));
            return item;
        }

        @Override public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override public boolean isViewFromObject(View view, Object object) {
            // Each page view is its own key, because instantiateItem returns the view it added.
            return view == object;
        }

        @Override public int getCount() {
            return campaigns.size();
        }

        public Campaign getCampaign(int index) {
            return campaigns.get(index);
        }

        private View createPage(Context context, int position) {
            // Inflated with no parent; the adapter adds it with match-parent params in instantiateItem.
            View view = LayoutInflater.from(context).inflate(R.layout.campaign_view, null);
            Campaign campaign = campaigns.get(position);
            TextView name = (TextView) view.findViewById(R.id.cv_name);
            TextView desc = (TextView) view.findViewById(R.id.cv_description);
            ImageView image = (ImageView) view.findViewById(R.id.cv_image);
            FontManager.getInstance().applyTypeface(FontFile.MAIN_REGULAR, name);
            FontManager.getInstance().applyTypeface(FontFile.SANS_LIGHT, desc);
            // The name field shows the campaign's subtitle, and the description field shows its
            // short description.
            name.setText(campaign.getSubtitle());
            desc.setText(campaign.getDescShort());
            // The image height is set before Picasso loads, so the image gets its size from
            // ViewUtils rather than from the picture.
            image.getLayoutParams().height = ViewUtils.getImageHeight(context);
            Picasso.get().load(campaign.getImageUrl()).into(image);
            return view;
        }
    }

    public class DonationsView extends BaseOverlay {
        private TextView titleView;
        private TextView subtitleView;
        private TextView noticeView;

        public DonationsView(Context context) {
            super(context);
            inflate(context, R.layout.donations_view, this);
            titleView = (TextView) findViewById(R.id.dv_title);
            subtitleView = (TextView) findViewById(R.id.dv_subtitle);
            noticeView = (TextView) findViewById(R.id.dv_notice);
            FontManager.getInstance().applyTypeface(FontFile.MAIN_REGULAR, titleView);
            FontManager.getInstance().applyTypeface(FontFile.SANS_LIGHT, subtitleView, noticeView);
        }

        public void populate(List<DonationTier> donationTiers, String title, String subtitle, String noticeText, int selectedIndex) {
            titleView.setText(title);
            subtitleView.setText(subtitle);
            setNotice(noticeText);
            final ViewGroup parent = (ViewGroup) findViewById(R.id.dv_donation_types);
            // Old buttons are removed first, so refilling does not stack tiers from an earlier
            // campaign.
            parent.removeAllViews();
            int i = 0;
            for (final DonationTier donationTier : donationTiers) {
                // inflate attaches the button to parent, so the new button is read back as child
                // i. This works only because parent holds nothing but these buttons.
                inflate(getContext(), R.layout.radio_button, parent);
                CustomButton button = (CustomButton) parent.getChildAt(i);
                bindDonationType(button, donationTier.getName(), donationTier.getPriceFormatted());
                button.setOnClickListener(new OnClickListener() {
                    @Override public void onClick(View v) {
                        // Marks only the clicked button as selected, then reports its tier to the
                        // presenter.
                        setSelectedChild(parent, v);
                        presenter.onDonationTypeSelected(donationTier);
                    }
                });
                // An index that matches no position, for example -1, leaves every button
                // unselected.
                if (selectedIndex == i) {
                    setSelectedChild(parent, button);
                }
                i++;
            }
        }

        private void setNotice(String noticeText) {
            // The notice is rendered as markup, using the app's main color.
            ViewUtils.setMarkupText(noticeView, noticeText, getContext().getResources().getColor(R.color.main_color));
        }

        private void setSelectedChild(ViewGroup parent, View selection) {
            for (int i = 0; i < parent.getChildCount(); i++) {
                View view = parent.getChildAt(i);
                boolean match = selection == view;
                view.setSelected(match);
            }
        }

        private void bindDonationType(CustomButton button, String title, String price) {
            TextView priceView = (TextView) button.findViewById(R.id.rb_right);
            FontManager.getInstance().applyTypeface(FontFile.SANS_LIGHT, priceView);
            button.updateDrawables();
            button.setText(title);
            priceView.setText(price);
        }
    }
}

/*
 * Coordinates the donation wizard. It holds the chosen campaign and tier, pushes them to the view
 * and reports choices to an outside listener. Campaigns come from one of two sources. With a
 * listener set, the listener gets a LoadCallback and supplies the campaigns plus an optional
 * preselected campaign and tier. Without one, the combined repository is subscribed to on an IO
 * thread, with results delivered on the main thread. The loaded flag makes loadIfNeeded skip
 * reloading after a success; dispose clears only repository subscriptions.
 */
package com.lormevo.sharethemeal.donation;

import io.reactivex.functions.Consumer;

import com.lormevo.sharethemeal.LoadCallback;
import com.lormevo.sharethemeal.model.Campaign;
import com.lormevo.sharethemeal.model.DonationTier;
import com.lormevo.sharethemeal.repository.CombinedCampaignRepository;

import java.util.List;

public class DonationPresenter implements DonationContract.Presenter {
    private final CombinedCampaignRepository repository;
    private final DonationContract.View2 view;
    private Campaign selectedCampaign;
    private DonationTier selectedDonationType;
    private io.reactivex.disposables.CompositeDisposable disposables;
    private com.lormevo.sharethemeal.DonationPresenter listener;
    /**
     * Set true by either load path on success; cleared only by onCloseClicked.
     */
    private boolean loaded;

    public DonationPresenter(CombinedCampaignRepository repository, DonationContract.View2 view) {
        this.repository = repository;
        this.view = view;
        // The view gets its presenter back here, so its click handlers can call this instance once
        // construction ends.
        this.view.setPresenter(this);
        disposables = new io.reactivex.disposables.CompositeDisposable();
    }

    @Override public void onCampaignSelected(Campaign campaign) {
        int selectedIndex = 0;
        // Picking the same campaign instance again keeps the earlier tier. For example, with tiers
        // [A, B, C] and B chosen, the index is 1. A different campaign starts at index 0. The
        // comparison is by reference.
        if (campaign == selectedCampaign && selectedDonationType != null) {
            selectedIndex = campaign.getDonationTiers().indexOf(selectedDonationType);
        }
        selectedCampaign = campaign;
        // The campaign must have at least one tier, because index 0 is read when no earlier tier
        // applies.
        selectedDonationType = campaign.getDonationTiers().get(selectedIndex);
        view.showDonations(campaign.getDonationTiers(), campaign.getDonationTiersTitle(), campaign.getDonationTiersSubtitle(), campaign.getInfoText(), selectedIndex);
        if (listener != null) {
            listener.onSelectCampaign(selectedCampaign);
        }
    }

    @Override public void onDonationTypeSelected(DonationTier donationType) {
        selectedDonationType = donationType;
        view.highlightDonationType(donationType);
    }

    @Override public void onDonateClicked() {
        // With no listener, a donate click has no effect.
        if (listener != null) {
            listener.onSelectDonation(selectedCampaign, selectedDonationType);
        }
    }

    public void loadCampaigns() {
        if (listener != null) {
            view.showLoading();
            // The listener does the loading. Its callback is not held in disposables, so dispose()
            // does not cancel it.
            listener.setLoadCallback(new LoadCallback() {
                @Override public void onSuccess(List<Campaign> campaigns, Campaign selectedCampaign, DonationTier selectedDonation) {
                    view.hideLoading();
                    loaded = true;
                    DonationPresenter.this.selectedCampaign = selectedCampaign;
                    DonationPresenter.this.selectedDonationType = selectedDonation;
                    // A preselected campaign skips the campaign screen. The tier index comes from
                    // the preselected tier, or 0 when there is none.
                    if (selectedCampaign != null) {
                        int selectedIndex = selectedDonation == null ? 0 : selectedCampaign.getDonationTiers().indexOf(selectedDonation);
                        view.showDonationsFromCampaigns(selectedCampaign.getDonationTiers(), selectedCampaign.getDonationTiersTitle(), selectedCampaign.getDonationTiersSubtitle(), selectedCampaign.getInfoText(), selectedIndex);
                    } else {
                        int selectedIndex = 0;
                        view.showCampaigns(campaigns, selectedIndex);
                    }
                }

                @Override public void onError(Exception e) {
                    view.showLoadError();
                }
            });
        } else {
            // Drops any earlier repository subscription first, so only the newest load can update
            // the view.
            disposables.clear();
            io.reactivex.disposables.Disposable subscription = repository.loadCampaigns()
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<List<Campaign>>() {
                        @Override public void accept(List<Campaign> campaigns) {
                            loaded = true;
                            int selectedIndex = 0;
                            view.showCampaigns(campaigns, selectedIndex);
                        }
                    }, new Consumer<Throwable>() {
                        @Override public void accept(Throwable throwable) {
                            view.showLoadError();
                        }
                    });
            disposables.add(subscription);
        }
    }

    public void setListener(com.lormevo.sharethemeal.DonationPresenter listener) {
        this.listener = listener;
        // Screen texts are pulled from the listener at once. The listener must be non-null here,
        // because getScreenText is called on it directly.
        view.setStringResources(listener.getScreenText());
    }

    public boolean canGoBack() {
        return view.handleBack();
    }

    public void close(Runnable callback) {
        // Starts the view's exit animation first, then clears subscriptions so no late load result
        // reaches the closing view.
        view.closeWithCallback(callback);
        dispose();
    }

    @Override public void onCloseClicked() {
        // Resetting loaded makes the next loadIfNeeded fetch campaigns again.
        loaded = false;
        if (listener != null) {
            listener.onClose();
        }
    }

    public void loadIfNeeded() {
        if (!loaded) {
            loadCampaigns();
        }
    }

    public void dispose() {
        if (disposables != null) {
            disposables.clear();
        }
    }
}

/*
 * Hosts the donation wizard in a support Fragment. It builds a DonationView and a
 * DonationPresenter backed by a combined memory and network campaign repository, loads campaigns
 * on resume and clears subscriptions on pause. A listener of type
 * com.lormevo.sharethemeal.DonationPresenter may be set before or after the view exists: it is
 * kept in a field and handed to the presenter once both are present. The nested Builder is one
 * shared instance that keeps its tag, animations and listener between uses, makes a fragment on
 * each create() call and adds it to a container on the back stack.
 */
package com.lormevo.sharethemeal.donation;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lormevo.sharethemeal.repository.CombinedCampaignRepository;
import com.lormevo.sharethemeal.repository.memory.MemoryCampaignRepository;
import com.lormevo.sharethemeal.network.campaigns.NetworkCampaignRepository;

public class DonationFragment extends Fragment {
    private DonationPresenter presenter;
    private com.lormevo.sharethemeal.DonationPresenter listener;

    public static DonationFragment newInstance() {
        DonationFragment fragment = new DonationFragment();
        Bundle arguments = new Bundle();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DonationView view = new DonationView(container.getContext());
        // Each call creates a new view and a new presenter, so selections and the loaded flag from
        // an earlier view are not carried over.
        presenter = new DonationPresenter(CombinedCampaignRepository.getInstance(MemoryCampaignRepository.getInstance(), NetworkCampaignRepository.getInstance()), view);
        // A listener set before the view was created is applied here; the presenter's setListener
        // also pushes screen texts into the view.
        if (listener != null) {
            presenter.setListener(listener);
        }
        return view;
    }

    @Override public void onResume() {
        super.onResume();
        // presenter stays null until onCreateView runs; loadIfNeeded does nothing once a load has
        // succeeded.
        if (presenter != null) {
            presenter.loadIfNeeded();
        }
    }

    @Override public void onPause() {
        super.onPause();
        if (presenter != null) {
            // Clears pending repository subscriptions. An interrupted load leaves loaded false, so
            // the next onResume starts it again.
            presenter.dispose();
        }
    }

    public void setListener(com.lormevo.sharethemeal.DonationPresenter listener) {
        this.listener = listener;
        if (presenter != null) {
            presenter.setListener(listener);
        }
    }

    public boolean canGoBack() {
        // The answer comes from the view's handleBack, through the presenter.
        return presenter.canGoBack();
    }

    public void popBackStack() {
        if (getFragmentManager() != null) {
            getFragmentManager().popBackStack();
        }
    }

    public void close(Runnable callback) {
        presenter.close(callback);
    }

    /**
     * getInstance always returns the same Builder, so a tag, animations or listener set for one
     * fragment stay in place for the next build unless they are overwritten.
     */
    public static class Builder {
        private static Builder instance;
        private String tag;
        private com.lormevo.sharethemeal.DonationPresenter listener;
        private int enterAnim, exitAnim, popEnterAnim, popExitAnim;
        private DonationFragment fragment;

        private Builder() {
        }

        public static Builder getInstance() {
            if (instance == null) {
                instance = new Builder();
            }
            return instance;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setAnimations(int enterAnim, int exitAnim, int popEnterAnim, int popExitAnim) {
            this.enterAnim = enterAnim;
            this.exitAnim = exitAnim;
            this.popEnterAnim = popEnterAnim;
            this.popExitAnim = popExitAnim;
            return this;
        }

        public DonationFragment.Builder setListener(com.lormevo.sharethemeal.DonationPresenter listener) {
            this.listener = listener;
            // If create() has already run, the listener also reaches the fragment that was built.
            if (fragment != null) {
                fragment.setListener(listener);
            }
            return this;
        }

        public DonationFragment.Builder create() {
            // Replaces any previously built fragment; into() adds whichever fragment was built
            // most recently.
            fragment = DonationFragment.newInstance();
            if (listener != null) {
                fragment.setListener(listener);
            }
            return this;
        }

        public DonationFragment into(FragmentManager fm, int containerId) {
            if (fragment == null) {
                throw new IllegalStateException("Call create first!");
            }
            performAdd(fm, fragment, containerId);
            return fragment;
        }

        private void performAdd(FragmentManager fm, Fragment fragment, int containerId) {
            FragmentTransaction ft = fm.beginTransaction();
            // Custom animations are set only when an enter or pop-enter id is non-zero. For
            // example, setAnimations(0, a, 0, b) applies neither exit animation.
            if (enterAnim != 0 || popEnterAnim != 0) {
                ft.setCustomAnimations(enterAnim, exitAnim, popEnterAnim, popExitAnim);
            }
            // The tag is used both as the fragment tag and as the back-stack entry name, so
            // popBackStack() reverses this add.
            ft.add(containerId, fragment, tag).addToBackStack(tag).show(fragment).commit();
        }
    }
}

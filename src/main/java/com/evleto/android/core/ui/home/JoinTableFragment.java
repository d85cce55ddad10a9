package com.evleto.android.core.ui.home;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.action.JoinListener;
import com.evleto.android.core.data.Transaction;
import com.evleto.android.core.ui.join.JoinFlowView;

import bolts.Task;

/**
 * Shows an invitation to a shared table; the answers go to the code handler's join listener.
 */
public class JoinTableFragment extends Fragment {

    private Transaction transaction;
    private JoinFlowView joinView;
    private JoinListener listener;

    public static JoinTableFragment newInstance(Transaction transaction) {
        JoinTableFragment fragment = new JoinTableFragment();
        fragment.transaction = transaction;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        joinView = new JoinFlowView(container.getContext());
        joinView.bindJoinState(transaction);
        joinView.setJoinInterface(new JoinFlowView.JoinListener() {
            @Override
            public void submitName(String name, Boolean termsShown) {
                CoreManager.getInstance().getSession().getUser().setFirstName(name);
            }

            @Override
            public void setTranslation(String translation) {
            }

            @Override
            public Task<Boolean> getJoinTask() {
                return Task.forResult(listener != null);
            }

            @Override
            public void completeJoin() {
                listener.onFinished(true);
            }

            @Override
            public void finishJoin() {
                listener.onConfirm();
            }

            @Override
            public void restartJoin() {
                joinView.bindJoinState(transaction);
            }

            @Override
            public void cancelJoin() {
                listener.onLater();
            }
        });
        return joinView;
    }

    public void setListener(JoinListener listener) {
        this.listener = listener;
    }

    public boolean handleBackPressed() {
        return joinView != null && joinView.goBack();
    }
}

/*
 * Puts a JoinFlowView for the Transaction in the arguments over the home screen, and turns the
 * view's callbacks into one answer to the JoinListener set by setListener. The answered flag makes
 * sure that listener hears only one of onFinished, onConfirm or onLater, however many flow
 * callbacks arrive; later ones are dropped. Submitting a name saves it on the session's cart and
 * tracks the user. Choosing a translation starts a menu translation, and cancelling asks a
 * HomeActivity host to dismiss the join table.
 */
package com.evleto.android.core.ui.home;

import bolts.CancellationTokenSource;
import bolts.Task;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.action.JoinListener;
import com.evleto.android.core.data.Transaction;
import com.evleto.android.core.model.LanguageSetting;
import com.evleto.android.core.payment.CheckoutScreen;
import com.evleto.android.core.ui.join.DeliveryState;
import com.evleto.android.core.ui.join.JoinFlowView;

/**
 * Shows an invitation to a table (the join flow) over the home screen, and hands the diner's
 * answers to the code handler that made the invitation.
 */
public class JoinTableFragment extends Fragment {

    /**
     * Key of the serializable Transaction; it is kept in the arguments so it is there again when
     * the view is built.
     */
    private static final String ARG_TRANSACTION = "transaction";

    private JoinFlowView joinFlowView;
    private JoinListener listener;
    /**
     * Set by the first answer delivered; every later callback sees it and does nothing.
     */
    private boolean answered;

    public static JoinTableFragment newInstance(Transaction transaction) {
        JoinTableFragment fragment = new JoinTableFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_TRANSACTION, transaction);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(JoinListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A fragment not made by newInstance has no arguments, and this line throws.
        final Transaction transaction = (Transaction) getArguments().getSerializable(ARG_TRANSACTION);
        joinFlowView = new JoinFlowView(inflater.getContext());
        joinFlowView.setJoinInterface(new JoinFlowView.JoinListener() {
            @Override
            public void submitName(String name, Boolean termsShown) {
                CheckoutScreen session = CoreManager.getInstance().getSession();
                session.getCart().setFullName(name);
                session.getTotals().saveUserAndTrack(session.getCart(), true, 1);
            }

            @Override
            public void setTranslation(String translation) {
                CheckoutScreen session = CoreManager.getInstance().getSession();
                // Translation is turned on only when the chosen text is not empty. The token comes
                // from a fresh source that is never kept, so nothing here cancels the request.
                session.getTranslator().translateMenu(new LanguageSetting(session.getCart().getDisplayName(), "ro",
                        translation, !TextUtils.isEmpty(translation)), new CancellationTokenSource().getToken());
            }

            @Override
            public Task<Boolean> getJoinTask() {
                // Joining needs no server work here: the answer is given at once, and the task is
                // already complete with true.
                answer(true);
                return Task.forResult(true);
            }

            @Override
            public void completeJoin() {
                answer(true);
            }

            // Only an unanswered invitation whose transaction is IN_PROGRESS, with a listener set,
            // gives onConfirm. Every other case falls through to onFinished(true), which answer
            // drops once something was answered or when there is no listener.
            @Override
            public void finishJoin() {
                // An order already in progress at the table is returned to; otherwise the diner joins.
                if (!answered && transaction.getView() == DeliveryState.IN_PROGRESS && listener != null) {
                    answered = true;
                    listener.onConfirm();
                } else {
                    answer(true);
                }
            }

            @Override
            public void restartJoin() {
                // Restarting puts the invitation off with onLater, once, and only if nothing was
                // answered yet.
                if (!answered && listener != null) {
                    answered = true;
                    listener.onLater();
                }
            }

            @Override
            public void cancelJoin() {
                // Any other host is ignored, so cancelling does nothing outside a HomeActivity.
                if (getActivity() instanceof HomeActivity) {
                    ((HomeActivity) getActivity()).dismissJoinTable(true);
                }
            }
        });
        joinFlowView.bindJoinState(transaction);
        return joinFlowView;
    }

    /** The diner's answer goes to the handler once. */
    private void answer(boolean confirm) {
        // The confirm value passes straight to onFinished; the callbacks here always pass true.
        if (!answered && listener != null) {
            answered = true;
            listener.onFinished(confirm);
        }
    }

    /**
     * True when the join flow took the back press (a step back inside the flow).
     */
    public boolean handleBackPressed() {
        // False before the view exists; otherwise whatever the flow's goBack reports.
        return joinFlowView != null && joinFlowView.goBack();
    }
}

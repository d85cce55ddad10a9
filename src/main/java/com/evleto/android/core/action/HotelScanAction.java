/*
 * Handles hotel scan URLs by fetching hotel data for the ID taken from the URL. When the caller
 * can accept data, it triggers HOTEL_SCANNED with that data and passes the result back through the
 * callback. It keeps its own cancellation source for the fetch, and cancel() stops it along with
 * the base class's pending work.
 */
package com.evleto.android.core.action;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.model.ItemCatalog;
import com.evleto.android.core.payment.CheckoutScreen;
import com.evleto.android.core.presenter.EventType;

public class HotelScanAction extends BaseAction {
    /**
     * Token source for the hotel fetch, separate from the base class's table-creation source.
     */
    private bolts.CancellationTokenSource cancelSource2;

    @Override
    protected void handle2(String url, final InvitationView presenter, final ProcessingCallback callback) {
        // strip the "HTTP://SCAN.EXAMPLE/" prefix
        final String tableId = url.substring(20);

        // Only a DataProcessingCallback starts a fetch. A plain callback is told right away that
        // the URL was handled, and no data is loaded.
        if (callback instanceof DataProcessingCallback) {
            cancelSource2 = new bolts.CancellationTokenSource();

            final CheckoutScreen checkout = CoreManager.getInstance().getSession();

            checkout.getTracker().fetchHotelInfo(tableId, cancelSource2.getToken()).continueWith(new bolts.Continuation<ItemCatalog, Object>() {
                @Override
                public Object then(bolts.Task<ItemCatalog> task) {
                    // HOTEL_SCANNED is triggered only when the fetch neither faulted nor was
                    // cancelled, but the callback below receives the task's result in every case.
                    if (!task.isFaulted() && !task.isCancelled()) {
                        checkout.getConfig().trigger(EventType.HOTEL_SCANNED, new Object[]{task.getResult()});
                    }

                    ((DataProcessingCallback) callback).onProcessingFinishWithData(
                            task.getResult()
                    );

                    return null;
                }
            });
        } else {
            callback.onProcessingFinished(true);
        }
    }

    @Override
    protected boolean matchesUrl(String url) {
        // Requires the prefix in upper case, exactly as written.
        return url.startsWith("HTTP://SCAN.EXAMPLE/H");
    }

    @Override
    public void cancel() {
        // Cancels the base class's pending work first, then the hotel fetch.
        super.cancel();

        if (cancelSource2 != null) {
            cancelSource2.cancel();
        }
    }
}

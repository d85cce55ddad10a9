/*
 * Declares how callers reach menu data. Some methods return bolts Tasks, most of which take a
 * CancellationToken; others report through listener interfaces registered with addGetMenuListener
 * and addRecoveryListener or passed to the recovery methods. The nested listener types each split
 * a success callback from an error callback, and the menu errors carry a PaymentResult. The
 * Cancelable variants join a listener with Cancelable, so one object serves as both callback and
 * cancel handle.
 */
package com.evleto.android.core.presenter;

import android.util.Pair;

import com.evleto.android.core.data.VenueInfo;
import com.evleto.android.core.model.Address3;
import com.evleto.android.core.model.DisplayContext;
import com.evleto.android.core.model.Menu;
import com.evleto.android.core.model.MenuItem2;
import com.evleto.android.core.model.MenuSection;
import com.evleto.android.core.model.ModifierGroup;
import com.evleto.android.core.model.Order2;
import com.evleto.android.core.model.Restaurant;
import com.evleto.android.core.model.StockLookup;
import com.evleto.android.core.model.UserAccount;
import com.evleto.android.core.payment.CartListener;
import com.evleto.android.core.payment.PaymentResult;
import com.evleto.android.core.payment.session.SectionList;
import com.evleto.android.core.utils.proxy.Cancelable;

import java.util.List;
import java.util.Map;

public interface MenuRepository extends CartListener {

    interface RecoveryListener {
        void onRecoveredSuccess();

        void onRecoveredError();
    }

    interface GetMenuListener {
        void onGetMenuSuccess(Menu menu);

        void onGetMenuError(PaymentResult error);
    }

    /**
     * Reports three loading stages through separate callbacks, each handing over a Menu, plus a
     * single error callback.
     */
    interface MenuListener {
        void onMenuLoaded(Menu menu);

        void onSectionsLoaded(Menu menu);

        void onOptionsLoaded(Menu menu);

        void onMenuLoadError(PaymentResult error);
    }

    interface SectionsListener {
        void onSectionsLoaded(List<MenuSection> sections);

        void onSectionsError(PaymentResult error);
    }

    /**
     * Success hands over items and modifier groups together as two string-keyed maps in one Pair.
     */
    interface PublishedItemsListener {
        void onRetrievePublishedItemsSuccess(Pair<Map<String, MenuItem2>, Map<String, ModifierGroup>> result);

        void onRetrievePublishedItemsError();
    }

    interface CancelableRecoveryListener extends RecoveryListener, Cancelable { }

    interface CancelableMenuListener extends GetMenuListener, Cancelable { }

    interface CancelablePublishedItemsListener extends PublishedItemsListener, Cancelable { }

    bolts.Task<Menu> getMenu(bolts.CancellationToken token);

    void addGetMenuListener(GetMenuListener listener);

    void addRecoveryListener(RecoveryListener listener);

    MenuItem2 getMenuForSection(String key);

    /**
     * Unlike the other Task methods, this one takes no CancellationToken.
     */
    bolts.Task<MenuSection> getSections(Menu menu);

    bolts.Task<List<VenueInfo>> getSectionItems(String sectionId, Address3 address,
                                          bolts.CancellationToken token);

    bolts.Task<StockLookup> getOptionsForItem(String itemId, String farbridgeId, Order2 partial,
                                        Address3 address, bolts.CancellationToken token);

    bolts.Task<DisplayContext> getPublishedItems(String restaurantId, String organizationId,
                                           String businessTag, String menuHint,
                                           bolts.CancellationToken token);

    void saveSetting(String key, String value);

    void recoverItems(List<UserAccount> details, Restaurant r, RecoveryListener listener);

    void recoverItemsWithRetry(List<UserAccount> details, Restaurant r, RecoveryListener listener);

    /**
     * Returns a map with the same key and value types as the first map in a PublishedItemsListener
     * success Pair.
     */
    Map<String, MenuItem2> getMenus();

    /**
     * Returns a map with the same key and value types as the second map in that Pair.
     */
    Map<String, ModifierGroup> getOptions();

    SectionList getCache();

    void refresh();

    /**
     * Empty bodies for both callbacks, so a caller can subclass this and override only the one it
     * needs.
     */
    class GetMenuListenerAdapter implements GetMenuListener {
        @Override
        public void onGetMenuSuccess(Menu item) {
        }

        @Override
        public void onGetMenuError(PaymentResult error) {
        }
    }
}

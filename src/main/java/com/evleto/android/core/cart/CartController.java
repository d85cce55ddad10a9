/*
 * Keeps one cart's loaded result and hands it to listeners. The constructor or addListener asks
 * the source Restaurant2 to load, passing this controller, the pending listener list and a
 * cancellation token. setResult then stores the result, notifies every pending listener and drops
 * them. Totals, merged lines, discounts and free-delivery checks all read the stored offers or
 * requests, and give zero, null or false while no result is held.
 */
package com.evleto.android.core.cart;

import bolts.CancellationTokenSource;
import com.evleto.android.core.data.SearchResults;
import com.evleto.android.core.model.Restaurant2;
import com.evleto.android.core.model.UserAccount;
import com.evleto.android.core.utils.CoreUtils;
import com.evleto.android.core.utils.PriceFormatter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds and manages one cart
 */
public class CartController {

    private Restaurant2 source; // Source information of what the user is ordering

    /**
     * Null until setResult runs or after clearResult; every reader checks for that.
     */
    private SearchResults result = null;
    /**
     * While true, addListener queues listeners without starting a new load.
     */
    private boolean paused = false;
    private List<CartListener> listeners = new ArrayList<CartListener>();
    /**
     * Replaced by a fresh source on each load that addListener starts, after the previous one is
     * cancelled.
     */
    private CancellationTokenSource cancellation = new CancellationTokenSource();
    private CancellationTokenSource spare = new CancellationTokenSource();

    public void clearResult(){
        result = null;
    }

    public List<? extends LineItem> getItems() {
        return result == null ? null : result.offers;
    }

    /**
     * Merges offers that share a name into one SimpleLineItem per name, summing their amounts;
     * only lines accepted by CoreUtils.isPositiveAmount count. For example offers Tea 2.0 and Tea
     * 1.5 give one Tea line of 3.5 with the first Tea's id. The first line of each name is copied,
     * so summing leaves the stored offers unchanged. The copy carries id, name, amount and type
     * but no code, and the values come back in HashMap order.
     */
    public Collection<? extends LineItem> getMergedItems() {
        Map<String, LineItem> items = new HashMap<String, LineItem>();

        if(result != null && result.offers != null) {
            for(LineItem i: result.offers){
                if(CoreUtils.isPositiveAmount(i.getAmount())){
                    if(items.containsKey(i.getName())) {
                        items.get(i.getName()).setAmount(items.get(i.getName()).getAmount() + i.getAmount());
                    }else{
                        SimpleLineItem ls = new SimpleLineItem();
                        ls.setId(i.getId());
                        ls.setName(i.getName());
                        ls.setAmount(i.getAmount());
                        ls.setType(i.getType());

                        items.put(i.getName(), ls);
                    }
                }
            }
        }

        return items.values();
    }

    public boolean hasResult(){
        return result != null;
    }

    public boolean addListener(CartListener listener){
        return addListener(listener, -1);
    }

    /**
     * If a result is already held, the listener is called once with applyPromo false, is not kept,
     * and false is returned. Otherwise it is queued, at pos when pos is above -1 (pos must then
     * lie between 0 and the list size, as for List.add), and true is returned.
     */
    public boolean addListener(CartListener listener, int pos){
        if(result != null) {
            listener.onCartUpdated(result.offers, false);
            return false;
        }else {
            if(pos > -1) {
                listeners.add(pos, listener);
            }else{
                listeners.add(listener);
            }

            // The earlier load's token is cancelled before a new one is handed to source.load, so
            // only the newest load holds an uncancelled token.
            if(!paused) {
                cancellation.cancel();
                cancellation = new CancellationTokenSource();
                source.load(this, listeners, cancellation.getToken());
            }
            return true;
        }
    }

    /**
     * Sums every offer's amount through sumForUser with no account; 0.0 without a result or
     * offers.
     */
    public double getTotal() {
        return result == null || result.offers == null ? 0.0 : sumForUser(result.offers, null);
    }
    /**
     * Counts only offers whose code equals the account's id; e.g. offers coded a at 5.0 and b at
     * 3.0 give 5.0 for account a, while getTotal gives 8.0.
     */
    public double getTotalFor(UserAccount account) {
        return result == null || result.offers == null ? 0.0 : sumForUser(result.offers, account);
    }

    public boolean hasDiscounts(UserAccount userAccount, boolean result) {
        return true;
    }

    /**
     * Listeners are one-shot: each pending one gets the new offers with the save flag, then the
     * list is emptied, so none of them hears of a later result.
     */
    public void setResult(SearchResults result, boolean save) {
        this.result = result;

        if(listeners != null) {
            for (CartListener l : listeners) {
                l.onCartUpdated(result.offers, save);
            }

            listeners.clear();
        }
    }

    /**
     * When load is true, the first load starts at once with the initial token and the still-empty
     * listener list.
     */
    public CartController(Restaurant2 source, boolean load){
        this.source = source;
        if(load) {
            source.load(this, listeners, cancellation.getToken());
        }
    }

    public void setPaused(boolean p) {
        paused = p;
    }

    /**
     * Delegates to PriceFormatter.computeListAmount with the source's users and the held offers,
     * or with null offers when no result is held.
     */
    public double getDiscount(boolean apply) {
        List<UserAccount> accounts =source.getUsers();
        return PriceFormatter.computeListAmount(accounts, result != null ? result.offers : null, apply);
    }

    /**
     * Computes the sum of all the line items that match the account id (unless the account is null)
     * @param items the list of line items to sum
     * @param account user to check for (unless null)
     * @return total amount of all matched lines
     */
    public static double sumForUser(List<? extends LineItem> items, UserAccount account) {
        double amount = 0.0;

        if(items != null){
            for(LineItem i: items) {
                if(account != null) {
                    if(i.getCode().equals(account.getId())) {
                        amount += i.getAmount();
                    }
                }else{
                    amount += i.getAmount();
                }
            }
        }
        return amount;
    }

    /**
     * Scans the promotions, which are the result's requests and not its offers, and stops at the
     * first FREE_DELIVERY line; false when no result is held.
     */
    public boolean hasFreeDelivery(){
        List<? extends LineItem> items = getPromotions();

        boolean isFree = false;

        if(items != null){
            for(LineItem i: items) {
                if(i.getType() == CartItem.PromotionType.FREE_DELIVERY) {
                    isFree = true;
                    break;
                }
            }
        }

        return isFree;
    }

    /**
     * Promotions come from the result's requests list, kept apart from the offers used for totals.
     */
    public List<? extends LineItem> getPromotions() {
        return result == null ? null : result.requests;
    }

}

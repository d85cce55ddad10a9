/*
 * Changes an existing diner's details, sent as kind "Table.updateDiner". It reuses JoinTable's
 * JSON and adds "oldId" when the diner's token is set. detachFrom merges through
 * CartTotals.mergeItemIntoCart instead of mergeItem. On paid tables it syncs the merged seat and
 * moves records from the token id to the current id when they differ.
 */
package com.evleto.android.core.command;

import android.text.TextUtils;

import com.google.gson.stream.JsonWriter;
import com.evleto.android.core.CoreManager;
import com.evleto.android.core.format.CartTotals;
import com.evleto.android.core.model.Order2;
import com.evleto.android.core.model.UserAccount;
import com.evleto.android.core.model2.Operation;
import com.evleto.android.core.payment.CheckoutScreen;

import java.io.IOException;

public class UpdateDiner extends JoinTable {

    @Override
    public void detachFrom(Operation op) {
        final Order2 table = ((TableRequest) op).getTable();
        if (diner != null && diner.getId() != null) {
            // A null merge result skips all payment work below.
            UserAccount current = CartTotals.mergeItemIntoCart(table, diner);

            if(table.isPaid() && current != null) {
                CheckoutScreen checkoutScreen = CoreManager.getInstance().getSession();
                checkoutScreen.getPayment().syncDiner(current, table);

                // the diner's id changed: move the records kept under the old id
                if(current.getToken() != null && !current.getId().equals(current.getToken())) {
                    // The table code is updated from the token to the new id first. Then the
                    // diner's records are moved from a placeholder account built from the token.
                    UserAccount oldDiner = new UserAccount(current.getToken());
                    checkoutScreen.getPayment().updateTableCode(current.getId(), current.getToken(), table);
                    checkoutScreen.getPayment().moveDiner(current, oldDiner, table);
                }
            }
        }
    }

    @Override
    protected void writeExtras(JsonWriter jsWriter) throws IOException {
        // TextUtils.isEmpty skips both a null and an empty token, so oldId appears only when there
        // is an earlier id.
        if(!TextUtils.isEmpty(diner.getToken())) {
            jsWriter.name("oldId").value(diner.getToken());
        }
    }

    @Override
    public String getKind() {
        return "Table.updateDiner";
    }

}

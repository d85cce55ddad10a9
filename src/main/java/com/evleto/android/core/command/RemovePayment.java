/*
 * Removes a diner's card payment, sent as kind "Table.removePayment". The payment is captured from
 * the diner's getCoupon() at the moment setParsed or setDiner runs. getRawKey sends the diner id
 * and that payment's id under "tran", and detachFrom removes the same payment from the matching
 * seat.
 */
package com.evleto.android.core.command;

import com.google.gson.stream.JsonWriter;
import com.evleto.android.core.CoreManager;
import com.evleto.android.core.adapters.PaymentResultAdapter;
import com.evleto.android.core.model.Order2;
import com.evleto.android.core.model.Payment;
import com.evleto.android.core.model.UserAccount;
import com.evleto.android.core.model2.Deserializer;
import com.evleto.android.core.model2.Operation;
import com.evleto.android.core.model2.ParsedModel;

import java.io.IOException;
import java.io.StringWriter;

public class RemovePayment extends ParsedModel {

    private UserAccount diner;
    private Payment payment;

    @Override
    public void setParsed(Object parsed) {
        this.diner = (UserAccount) parsed;
        // Capturing the payment here makes the id sent and the payment removed in detachFrom the
        // same object, even if the diner's payment changes later.
        this.payment = diner.getCoupon();
    }

    @Override
    public String getRawKey() {
        StringWriter strWriter = new StringWriter();
        JsonWriter jsWriter = new JsonWriter(strWriter);
        try {
            jsWriter.beginObject();
            if (diner != null) {
                jsWriter.name("id").value(diner.getId());
                // With no payment, only {"id":...} is sent.
                if(payment!=null) {
                    jsWriter.name("tran");
                    jsWriter.beginObject();
                    jsWriter.name("id").value(payment.getId());
                    jsWriter.endObject();
                }
            }
            jsWriter.endObject();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return strWriter.toString();
    }

    @Override
    public String getKind() {
        return "Table.removePayment";
    }

    @Override
    public Deserializer getDeserializer() {
        return new PaymentResultAdapter();
    }

    @Override
    public void attachTo(Operation op) {
    }

    @Override
    public void detachFrom(Operation op) {
        Order2 table = ((TableRequest) op).getTable();
        // The seat is looked up by the diner's id. Nothing changes when there is no captured
        // payment or no such seat.
        UserAccount cleanSeat = table.findSeatByName(diner.getId());
        if (payment != null && cleanSeat!=null) {
            cleanSeat.removeCoupon(payment);
            // Payment is synced only for paid tables, after the payment has been removed from the
            // seat.
            if(table.isPaid()) {
                CoreManager.getInstance().getSession().getPayment().syncDiner(cleanSeat, table);
            }
        }
    }

    public void setDiner(UserAccount diner) {
        this.diner = diner;
        // As in setParsed, the payment is read once, at the moment the diner is set.
        this.payment = diner.getCoupon();
    }

}

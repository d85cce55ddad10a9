/*
 * Confirms one diner at a table as kind "Table.confirmDiner", optionally with the card payment
 * held on that diner. getRawKey writes the diner id, its isCacheValid flag as "confirm", and a
 * "tran" object when a payment exists. detachFrom copies the flag and the payment onto the table's
 * seat with the same id. The diner comes from setParsed or setDiner, because attachTo does
 * nothing.
 */
package com.evleto.android.core.command;

import com.google.gson.stream.JsonWriter;
import com.evleto.android.core.CoreManager;
import com.evleto.android.core.adapters.PaymentResultAdapter;
import com.evleto.android.core.model.Order2;
import com.evleto.android.core.model.UserAccount;
import com.evleto.android.core.model2.Deserializer;
import com.evleto.android.core.model2.Operation;
import com.evleto.android.core.model2.ParsedModel;

import java.io.IOException;
import java.io.StringWriter;

public class ConfirmDiner extends ParsedModel {

    private UserAccount diner;

    @Override
    public void setParsed(Object parsed) {
        this.diner = (UserAccount) parsed;
    }

    @Override
    public String getRawKey() {
        StringWriter strWriter = new StringWriter();
        JsonWriter jsWriter = new JsonWriter(strWriter);
        try {
            jsWriter.beginObject();
            if (diner != null) {
                jsWriter.name("id").value(diner.getId());
                // The confirm value is the diner's isCacheValid flag, the same flag detachFrom
                // copies back onto the seat.
                jsWriter.name("confirm").value(diner.isCacheValid());
                // With no payment the "tran" key is left out. Otherwise it holds the masked card,
                // card type, amount, holder name and id from getCoupon().
                if(diner.getCoupon()!=null) {
                    jsWriter.name("tran");
                    jsWriter.beginObject();
                    jsWriter.name("maskedCard").value(diner.getCoupon().getMaskedCard());
                    jsWriter.name("cardType").value(diner.getCoupon().getCardType());
                    jsWriter.name("amount").value(diner.getCoupon().getAmount());
                    jsWriter.name("owner").value(diner.getCoupon().getHolderName());
                    jsWriter.name("id").value(diner.getCoupon().getId());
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
        return "Table.confirmDiner";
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
        if (diner != null) {
            // The table's seat is found by the diner's id, and an id with no seat is ignored.
            UserAccount court = table.findSeatByName(diner.getId());
            if (court != null) {
                court.setCacheValid(diner.isCacheValid());
                // A diner without a payment passes null to the seat's setCoupon.
                court.setCoupon(diner.getCoupon());
                // Payment is synced only for paid tables, after both the flag and the payment have
                // been copied.
                if(table.isPaid())
                    CoreManager.getInstance().getSession().getPayment().syncDiner(court, table);
            }
        }
    }

    public void setDiner(UserAccount diner) {
        this.diner = diner;
    }

}

/*
 * Adds a diner to a table as kind "Table.join", and serves as the base of UpdateDiner, which
 * reuses this JSON and overrides writeExtras and detachFrom. getRawKey writes the diner's id,
 * names and note, plus an avatar and the table's note when present. detachFrom merges the diner
 * into the table through CartTotals.mergeItem and, on paid tables, syncs payment. The diner comes
 * from setParsed or setDiner.
 */
package com.evleto.android.core.command;

import android.text.TextUtils;

import com.google.gson.stream.JsonWriter;
import com.evleto.android.core.adapters.UserAdapter;
import com.evleto.android.core.format.CartTotals;
import com.evleto.android.core.CoreManager;
import com.evleto.android.core.model.Order2;
import com.evleto.android.core.model.UserAccount;
import com.evleto.android.core.model2.Deserializer;
import com.evleto.android.core.model2.Operation;
import com.evleto.android.core.model2.ParsedModel;

import java.io.IOException;
import java.io.StringWriter;

public class JoinTable extends ParsedModel {

    protected UserAccount diner;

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
                // getCode is sent as first_name and getDescription as last_name. A null note is
                // sent as an empty string rather than JSON null.
                jsWriter.name("id").value(diner.getId())
                .name("first_name").value(diner.getCode())
                .name("last_name").value(diner.getDescription())
                .name("instr").value((diner.getNote() == null)? "" : diner.getNote());
                 // avatar_id is left out when it is null or empty, since TextUtils.isEmpty covers
                 // both.
                 if(!TextUtils.isEmpty(diner.getAvatarId())) {
                     jsWriter.name("avatar_id").value(diner.getAvatarId());
                 }
                 // When a payload is set it is cast to TableRequest. Its table's note goes out as
                 // "table" only when it is non-empty.
                 Order2 table = null;
                 if(getPayload() != null)
                    table = ((TableRequest) getPayload()).getTable();
                 if(table != null && !TextUtils.isEmpty(table.getNote())) {
                     jsWriter.name("table").value(table.getNote());
                 }

                 // Subclass fields are written after the base fields and inside the same object,
                 // so writeExtras must write name/value pairs only.
                 writeExtras(jsWriter);
             }
             jsWriter.endObject();
         } catch (IOException ex) {
             ex.printStackTrace();
         }
         return strWriter.toString();
    }

    /**
     * Walk through extra fields
     */
    protected void writeExtras(JsonWriter jsWriter) throws IOException {
    }

    @Override
    public String getKind() {
        return "Table.join";
    }

    @Override
    public Deserializer getDeserializer() {
        return new UserAdapter();
    }

    @Override
    public void attachTo(Operation op) {
    }

    @Override
    public void detachFrom(Operation op) {
        final Order2 table = ((TableRequest) op).getTable();
        // A diner without an id is ignored.
        if (diner != null && diner.getId() != null) {
            UserAccount current = CartTotals.mergeItem(table, this.diner);

            // The primary seat's diner is not synced here. On paid tables, every other merged
            // diner is.
            if(table.isPaid() && !diner.getId().equals(table.getPrimarySeat().getId())) {
                CoreManager.getInstance().getSession().getPayment().syncDiner(current, table);
            }
        }
    }

    public void setDiner(UserAccount diner) {
        this.diner = diner;
    }
}

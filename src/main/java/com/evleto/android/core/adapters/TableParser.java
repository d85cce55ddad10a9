/*
 * Reads a response object and builds an Order2 from its nested "table" object, or returns null
 * when no such key exists. readModel finds the key and readTableFields fills the table, creating
 * related objects on demand: a TableRequest for the topic id, linked back to the table, and a
 * Course that holds the coordinates.
 */
package com.evleto.android.core.adapters;

import com.google.gson.stream.JsonReader;
import java.io.IOException;
import com.evleto.android.connectivity.request.BaseResponseParser;
import com.evleto.android.core.command.TableRequest;
import com.evleto.android.core.model.Course;
import com.evleto.android.core.model.Order2;

import java.util.Date;

public class TableParser extends BaseResponseParser {
    @Override
    protected Object readModel(JsonReader reader) throws IOException {
        reader.beginObject();
        Order2 table = null;
        while (reader.hasNext()) {
            String field = reader.nextName();
            // If "table" appears more than once, the last one replaces the earlier Order2.
            if ("table".equals(field)) {
                table = new Order2();
                readTableFields(table, reader);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return table;
    }

    private void readTableFields(Order2 table, JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String field = reader.nextName();
            if ("name".equals(field)) {
                table.setId(reader.nextString());
            } else if ("type".equals(field)) {
                // The type value is read only to advance the reader; it is not stored.
                reader.nextInt();
            } else if ("tTopicId".equals(field)) {
                TableRequest request = new TableRequest();
                request.setTransactionId(reader.nextString());
                // The request and the table point at each other: the request holds the table, and
                // the table holds the request as its main item.
                request.setTable(table);
                table.setMainItem(request);
            } else if ("tableId".equals(field)) {
                table.setLabel(reader.nextString());
            } else if ("created".equals(field)) {
                // created is read as epoch milliseconds.
                table.setCreatedAt(new Date(reader.nextLong()));
            } else if ("geoLat".equals(field)) {
                // geoLat and geoLng may arrive in either order. Whichever comes first creates the
                // Course and the second reuses it, so both coordinates end up on one object.
                Course course = table.getCourse();
                if (course == null) {
                    course = new Course();
                    table.setCourse(course);
                }
                course.setLatitude(reader.nextDouble());
            } else if ("geoLng".equals(field)) {
                Course course = table.getCourse();
                if (course == null) {
                    course = new Course();
                    table.setCourse(course);
                }
                course.setLongitude(reader.nextDouble());
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }
}

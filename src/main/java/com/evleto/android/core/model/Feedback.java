/*
 * Holds one piece of user feedback (title, comment, author, reference, score and tags) plus a list
 * of per-item ratings. Only the ratings are serialized, by toJson, into a JSON array built with
 * Gson's streaming JsonWriter; the other fields are plain stored values.
 */
package com.evleto.android.core.model;

import com.google.gson.stream.JsonWriter;
import com.evleto.android.core.data.Rating;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class Feedback {

    private String id;
    private String title;
    private String comment;
    private Date date;
    private String author;
    private String reference;
    private int score;
    private Set<String> tags;
    private List<Rating> items;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public Set<String> getTags() {
        return tags;
    }

    public void setTags(Set<String> tags) {
        this.tags = tags;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setItems(List<Rating> items) {
        this.items = items;
    }

    public String toJson() {
        StringWriter writer = new StringWriter();
        JsonWriter jsonWriter = new JsonWriter(writer);
        try
        {
            jsonWriter.beginArray();
            // A null rating list gives "[]", and ratings without a vote are skipped, so the array
            // can hold fewer objects than the list.
            if (items != null) {
                for (Rating item : items) {

                    if (item.getVote() != null) {
                        // selectionId carries the rated item's quantity turned into text, itemId
                        // its menu item's id and rating the vote's score; the item and its menu
                        // item are read without null checks, so a voted rating needs both.
                        jsonWriter.beginObject()
                                .name("selectionId").value(String.valueOf(item.getItem().getQuantity()))
                                .name("itemId").value(item.getItem().getMenuItem().getId())
                                .name("rating").value(item.getVote().getScore())
                                .endObject();
                    }
                }
            }
            jsonWriter.endArray();
        }
        catch (IOException e) {
            // The exception is printed and the text written before it is returned.
            e.printStackTrace();
        }
        return writer.toString();
    }
}

/*
 * Immutable holder for a table's participant count, fixed at construction.
 */
package com.evleto.android.core.model;

/**
 * What is known of a table's company: how many diners have joined it.
 */
public class TableInfo {

    private final int participantCount;

    public TableInfo(int participantCount) {
        this.participantCount = participantCount;
    }

    public int getParticipantCount() {
        return participantCount;
    }
}

/*
 * Rating records a thumbs vote on one order line. Vote gives each choice a score: -1 for down, 1
 * for up and 0 for none. vote stays null until setVote is called, which is different from NONE.
 */
package com.evleto.android.core.data;

import com.evleto.android.core.model.OrderLine;

public class Rating {

    public enum Vote {

        THUMB_DOWN(-1),
        THUMB_UP(1),
        NONE(0);

        private int score;

        Vote(int score) {
            this.score = score;
        }

        public int getScore() {
            return score;
        }

    }



    private OrderLine item;
    private Vote vote;

    public OrderLine getItem() {
        return item;
    }

    public void setItem(OrderLine item) {
        this.item = item;
    }

    public Vote getVote() {
        return vote;
    }

    public void setVote(Vote vote) {
        this.vote = vote;
    }

}

/*
 * Holds one step's navigation outcome: go back, go next, or walker complete. It also carries an
 * extra boolean flag and, for completion, a completed flag.
 */
package com.evleto.android.core.ui.checkout.hipwizard.navigation;

public class StepResult {
    public enum StepAction {
        GO_BACK,
        GO_NEXT,
        WALKER_COMPLETE
    }

    private StepAction action;
    /**
     * Set only by the two-argument constructor and false otherwise; its meaning is up to the
     * caller.
     */
    private boolean extra;
    /**
     * Set only by the boolean constructor, which also sets the action to WALKER_COMPLETE.
     */
    private boolean complete;

    public StepResult(StepAction action){
        this.action = action;
    }

    public StepResult(StepAction action, boolean extra){
        this.action = action;
        this.extra = extra;
    }

    public StepResult(boolean complete){
        this.action = StepAction.WALKER_COMPLETE;
        this.complete = complete;
    }

    public boolean isGoNext(){
        return action == StepAction.GO_NEXT;
    }

    public boolean isGoBack(){
        return action == StepAction.GO_BACK;
    }

    public boolean isComplete(){
        // Reports the completed flag, not the action; a WALKER_COMPLETE result built with false
        // returns false.
        return complete;
    }

    public boolean getExtra(){
        return extra;
    }
}

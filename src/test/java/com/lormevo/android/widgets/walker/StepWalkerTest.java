/*
 * Walks a two-step StepWalker inside a plain FrameLayout, using one Bundle shared by every step.
 * next shows a step, a step's onDone advances, and handleBack steps back and reports whether it
 * could. Finishing is counted through an overridden onFinished so the test can check it runs once,
 * after the last step. Widgets has to be set up with the application before any step view is
 * built.
 */
package com.lormevo.android.widgets.walker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.lormevo.android.widgets.Widgets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StepWalkerTest {

    public static class FirstStep extends StepView {
        public FirstStep(Context context) {
            super(context);
        }

        @Override
        public void configure() {
            // Writes into the bundle shared by the walker, which shows the step got the walker's
            // own data.
            getData().putString("seen", "first");
        }
    }

    public static class SecondStep extends StepView {
        public SecondStep(Context context) {
            super(context);
        }
    }

    @Test
    public void stepsShareTheBundleGoBackAndFinishAfterTheLast() {
        Widgets.Companion.getWidgets().initialize(RuntimeEnvironment.getApplication());
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        Bundle data = new Bundle();
        // A one-element array lets the anonymous subclass count calls, since a local int can't be
        // changed from inside it.
        final int[] finished = {0};
        StepWalker walker = new StepWalker(null, parent, data) {
            @Override
            public void onFinished() {
                super.onFinished();
                finished[0]++;
            }
        };
        walker.setSteps(new StepWalker.Builder().addStep(FirstStep.class, false).addStep(SecondStep.class, false).getSteps());

        // The first next shows the first step and runs its configure.
        walker.next();
        StepView first = (StepView) walker.getCurrentStepInstance();
        assertSame(data, first.getData());
        assertEquals("first", data.getString("seen"));
        // On the first step there is nothing to go back to, so handleBack returns false.
        assertFalse(walker.handleBack());

        first.onDone();
        assertTrue(walker.getCurrentStepInstance() instanceof SecondStep);
        // From the second step back goes to the first, and handleBack returns true.
        assertTrue(walker.handleBack());
        assertSame(FirstStep.class, walker.getCurrentStep().getClazz());

        // From the first step, next moves to the second; its onDone is then the last step's, so
        // the walker finishes once.
        walker.next();
        ((StepView) walker.getCurrentStepInstance()).onDone();
        assertEquals(1, finished[0]);
    }
}

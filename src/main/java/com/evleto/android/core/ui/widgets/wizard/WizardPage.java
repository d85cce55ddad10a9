/*
 * Runs a multi-step flow in a vertical pager: the adapter builds each step's view by reflection
 * from its class and indexes it in stepViews, and position mirrors the pager's current item.
 * Navigation methods and onPageSelected move position, and refreshState then applies the step's
 * paging flag and calls onStepPrepared. Removing steps records their simple class names in
 * removedStepNames, so getItemPosition answers POSITION_NONE for those views during
 * notifyDataSetChanged and the pager destroys or rebuilds them.
 */
package com.evleto.android.core.ui.widgets.wizard;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evleto.android.core.R;
import com.evleto.android.core.ui.widgets.scrollers.VerticalViewPager;
import com.evleto.android.core.utils.CoreUtils;
import com.lormevo.android.widgets.Destroyable;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Drives a vertical pager of step views. The controller, the adapter and the Builder all
 * share one steps list, so any change to it must be followed by notifyDataSetChanged or a new
 * adapter. setSteps must run before any other method, because pager and steps stay null until
 * then.
 */
public abstract class WizardPage implements StepListener {

	private ViewGroup container;
	private List<Step> steps;
	private int position = 0;
	private VerticalViewPager pager;
	/**
	 * Blocks goBack and handleBack only; forward moves and goToStep ignore it.
	 */
	private boolean locked;
	/**
	 * Simple class names awaiting invalidation; one entry invalidates one view, and a name may
	 * appear several times.
	 */
	private List<String> removedStepNames;
	/**
	 * One live view per step class, filled by instantiateItem; a step whose view has not been
	 * built or has been dropped has no entry.
	 */
	private Map<Class<? extends WizardStepView>, WizardStepView> stepViews;

	public WizardPage(ViewGroup container) {
		LayoutInflater inflater = LayoutInflater.from(container.getContext());
		// Passing the container as root attaches the inflated layout to it, so
		// R.id.w_step_container can be found in setSteps.
		inflater.inflate(R.layout.wizard, container);
		this.container = container;
		locked = false;
		removedStepNames = new ArrayList<String>();

		stepViews = new HashMap<Class<? extends WizardStepView>, WizardStepView>();
	}

	/**
	 * Hook run by refreshState on every step change; empty by default.
	 */
	protected void onStepPrepared(Step step) {}

	/**
	 * Keeps the caller's list itself rather than a copy. Later edits made through this controller
	 * change that list.
	 */
	public void setSteps(final List<Step> steps) {
		this.steps = steps;

		pager = (VerticalViewPager) this.container.findViewById(R.id.w_step_container);

		pager.setAdapter(new StepPagerAdapter(steps));
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int position) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				// Swipes change the page without going through goNext or goBack, so position
				// is synced here.
				WizardPage.this.position = position;
				WizardPage.this.onStepDisplayed(steps
						.get(WizardPage.this.position));
				refreshState();
			}
		});

		// The initial step only gets onStepPrepared here. onStepDisplayed fires only on page changes
		// and in removeCurrentStep.
		refreshState();
	}

	/**
	 * Replaces the shared list's contents in place, so newSteps must be a different list, or clear
	 * would empty it before the copy. Steps from position onward lose their views, and a fresh
	 * adapter rebuilds them at position.
	 */
	public void resetSteps(List<Step> newSteps, int position) {
		this.position = position;
		// Moves the old pager first; the same index is set again after the new adapter is
		// attached.
		pager.setCurrentItem(this.position);
		steps.clear();
		steps.addAll(newSteps);

		// Every view from position onward is dropped so that the new adapter builds fresh views
		// for the replaced steps.
		for (int i = position; i < steps.size(); i++) {
			Class stepClass = steps.get(i).stepClass;
			stepViews.remove(stepClass);
			removedStepNames.add(stepClass.getSimpleName());
		}

		pager.setAdapter(new StepPagerAdapter(steps));
		
		pager.setCurrentItem(this.position);
	}

	public void goNext() {

		if (position < steps.size() - 1) {
			// Posted so the keyboard is hidden after the current event finishes. goNext ignores
			// the navigation lock.
			container.post(new Runnable() {

				@Override
				public void run() {
					CoreUtils.hideKeyboard(container);
				}
			});
			++position;
			// setCurrentItem fires onPageSelected when the index changes, which stores the same
			// index and runs onStepDisplayed and refreshState.
			pager.setCurrentItem(position);
		}
	}

	public void goBack() {

		// canGoBack repeats the position check and adds the lock check, so a locked wizard stays
		// put.
		if (position > 0 && canGoBack(position)) {
			container.post(new Runnable() {

				@Override
				public void run() {
					CoreUtils.hideKeyboard(container);
				}
			});
			--position;
			pager.setCurrentItem(position);
		}
	}

	/**
	 * The current step view gets the first chance to consume back. Returns false when the wizard
	 * is at the first step or locked, so the caller can handle back itself.
	 */
	public boolean handleBack() {
		WizardStepView currentView = getCurrentStep();

		if (currentView != null) {
			if (currentView.handleBack()) {
				return true;
			}
		}

		if (position > 0 && canGoBack(position)) {
			goBack();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Only moves backward. An index of 0 or -1 (class not present) is ignored.
	 */
	protected void goToStep(Class<? extends WizardStepView> stepClass) {

		int goToPosition = indexOfStep(stepClass);

		if (goToPosition > 0 && goToPosition < position) {
			pager.setCurrentItem(goToPosition);
			position = goToPosition;
		}
	}

	protected void lockNavigation() {
		locked = true;
	}

	protected void unlockNavigation() {
		locked = false;
	}

	protected void goToStep(Class<? extends WizardStepView> stepClass,
			boolean pagingEnabled) {

		// Appends at the end of the list, with no bundle.
		goToStep(stepClass, pagingEnabled, steps.size());
	}
	
	protected void goToStep(Class<? extends WizardStepView> stepClass,
			boolean pagingEnabled, Bundle bundle) {

		goToStep(stepClass, pagingEnabled, steps.size(), bundle);
	}

	protected void goToStep(Class<? extends WizardStepView> stepClass,
			boolean pagingEnabled, int position) {
		goToStep(stepClass, pagingEnabled, position, null);
	}
	
	/**
	 * A step class can appear only once, because views are keyed by class in stepViews. A
	 * duplicate add is silently ignored.
	 */
	protected void goToStep(Class<? extends WizardStepView> stepClass,
			boolean pagingEnabled, int position, Bundle bundle) {

		int index = indexOfStep(stepClass);

		if (index > -1) {
			return;
		}

		// List.add throws IndexOutOfBoundsException for a position above the step count. The pager
		// does not move; the new step is reached by goNext or a swipe.
		steps.add(position, new Step(stepClass, pagingEnabled, bundle));
		pager.getAdapter().notifyDataSetChanged();
	}

	protected void showSteps(List<Step> newSteps) {
		// Unlike goToStep, no duplicate check is made here, so a class already present is added
		// again.
		steps.addAll(newSteps);
		pager.getAdapter().notifyDataSetChanged();
	}

	protected void goToPosition(int from) {
		// Removes every step from index from to the end.
		goToPosition(from, steps.size());
	}

	protected void goToPosition(int from, int to) {
		goToPosition(from, to, null);
	}

	protected void goToPosition(int from, int to,
			Class<? extends WizardStepView> class1) {

		if (from >= to || to > steps.size()) {
			return;
		}

		// Always removes at index from, since each removal shifts the rest down. For example,
		// from=2, to=5 removes the original items 2, 3 and 4.
		for (int i = from; i < to; i++) {
			stepViews.remove(steps.get(from).getStepClass());
			// Recorded so that getItemPosition reports these views as gone and the pager destroys
			// them.
			removedStepNames.add(steps.get(from).getStepClass().getSimpleName());
			steps.remove(from);
		}

		// Keeps position inside the remaining steps. For example, position 5 with from=3 becomes
		// 2, and from=0 gives 0.
		position = Math.min(position, from > 0 ? from - 1 : 0);

		if (class1 != null) {
			// goToStep appends class1 with paging off and calls notifyDataSetChanged itself.
			goToStep(class1, false);
		} else {
			pager.getAdapter().notifyDataSetChanged();
		}

		// notifyDataSetChanged queries getItemPosition synchronously, so any names it did not
		// consume are discarded here.
		removedStepNames.clear();
	}

	/**
	 * Drops every step after the current one; for example, at position 1 of 4 steps, steps 2 and 3
	 * go.
	 */
	protected void markStepDone() {

		if (position < getStepCount() - 1) {
			goToPosition(position + 1);
		}
	}

	/**
	 * Drops the steps after the current one and appends stepClass with paging off; on the last
	 * step nothing happens and stepClass is not added.
	 */
	protected void replaceStep(
			Class<? extends WizardStepView> stepClass) {

		if (position < getStepCount() - 1) {
			goToPosition(position + 1, getStepCount(), stepClass);
		}
	}

	/**
	 * For example, with steps A, B, C at position 1: markStepDone removes C and keeps position 1,
	 * then removeCurrentStep removes B, sets position to 0 and shows A.
	 */
	protected void markConfirmationDone() {
		markStepDone();
		removeCurrentStep();
	}

	protected void removeCurrentStep() {

		int size = steps.size();

		// Views after the removed one shift index, so they are all marked for rebuilding too.
		for (int i = position; i < size; i++) {
			removedStepNames.add(steps.get(i).getStepClass().getSimpleName());
		}

		if (position >= 0 && position < size) {
			stepViews.remove(steps.get(position).getStepClass());

			// A removed middle step leaves position unchanged, so the following step slides into
			// the current index.
			steps.remove(position);

			// When the last step was removed, moves to the new last one. For example, with size 4
			// and position 3, position becomes 2.
			if (position >= size - 1) {
				position = Math.max(0, size - 2);
			}

			// The pager rebuilds the recorded views here; onStepDisplayed then reports the step
			// now at position.
			pager.getAdapter().notifyDataSetChanged();
			onStepDisplayed(steps.get(position));
			refreshState();
		}
	}

	protected int getStepIndex() {
		return position;
	}

	public Step getCurrentStepInfo() {
		// Throws IndexOutOfBoundsException when steps is empty.
		return steps.get(position);
	}

	protected WizardStepView getCurrentStep() {
		// Null until the pager has built the current step's view, and again after that view is
		// dropped from stepViews.
		return stepViews.get(getCurrentStepInfo().stepClass);
	}

	protected void refreshState() {
		Step step = steps.get(position);
		// Overrides any setScrollEnabled call made through a Navigator.
		pager.setPagingEnabled(step.pagingEnabled);
		onStepPrepared(step);
	}

	protected int getStepCount() {
		return steps.size();
	}

	protected void setBottomPadding(int bottomPadding) {
		if(getCurrentStep() != null) {
			// Left, top and right padding are reset to 0 as well.
			getCurrentStep().setPadding(0, 0, 0, bottomPadding);
		}
	}
	
	protected void resetBottomPadding(int bottomPadding) {
		if(getCurrentStep() != null) {
			getCurrentStep().setPadding(0, 0, 0, 0);
		}
	}
	
	/**
	 * Moves the bottom padding of the current step to the given value, as the footer slides.
	 */
	protected void animateBottomPadding(int bottomPadding) {
		final WizardStepView view = getCurrentStep();
		if (view == null) {
			return;
		}
		// Animates from the current bottom padding with ValueAnimator's default duration; the
		// other sides are set to 0 on each frame.
		ValueAnimator animator = ValueAnimator.ofInt(view.getPaddingBottom(), bottomPadding);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				view.setPadding(0, 0, 0, (Integer) animation.getAnimatedValue());
			}
		});
		animator.start();
	}

	/**
	 * Lays the pager out again after a change of the paging lock; the pages stay, as a step that
	 * locks paging while it is being built would otherwise be built again without end.
	 */
	protected void updateNavigation() {
		pager.requestLayout();
	}

	/**
	 * Forgets the views of the steps after the first, so the steps built next start afresh; the
	 * pager destroys the old views as it drops them.
	 */
	protected void clearSteps() {
		for (int i = 1; i < steps.size(); i++) {
			stepViews.remove(steps.get(i).getStepClass());
		}
	}

	/**
	 * The pager seen from the steps: the type of the step on screen, and whether dragging may
	 * move to another step.
	 */
	protected Navigator getNavigator() {
		// Each call gives a new Navigator, but it reads and changes the live pager and steps, not
		// a snapshot.
		return new Navigator();
	}

	public class Navigator {

		public Class<? extends WizardStepView> getCurrentStepType() {
			return getCurrentStepInfo().getStepClass();
		}

		public void setScrollEnabled(boolean enabled) {
			// Changes only the pager, not the Step; the next refreshState puts the step's own flag
			// back.
			pager.setPagingEnabled(enabled);
		}
	}

	protected ViewGroup getContainer() {
		return container;
	}
	
	protected Context getContext() {
		return container.getContext();
	}
	
	private int indexOfStep(Class<? extends WizardStepView> stepClass) {

		for (int i = 0; i < steps.size(); i++) {

			// First match wins; classes are compared by equality, not by simple name.
			if (steps.get(i).getStepClass().equals(stepClass)) {
				return i;
			}
		}

		return -1;
	}

	private boolean canGoBack(int position) {
		return position > 0 && !locked;
	}

	/**
	 * Matches by simple class name and consumes one entry per call, so each recorded removal
	 * invalidates one view.
	 */
	private boolean consumeRemovedStep(Object object) {

		// Classes with the same simple name in different packages count as the same step here.
		boolean removed = removedStepNames.contains(object.getClass()
				.getSimpleName());

		if (removed) {
			// ArrayList.remove drops only the first matching entry.
			removedStepNames.remove(object.getClass().getSimpleName());
		}

		return removed;
	}

	@SuppressWarnings("unchecked")
	public class StepPagerAdapter extends PagerAdapter {

		/**
		 * The same list object the wizard holds, so its edits show here after
		 * notifyDataSetChanged.
		 */
		private List<Step> steps;

		public StepPagerAdapter(List<Step> steps) {
			this.steps = steps;
		}

		@Override
		public int getCount() {
			return steps.size();
		}

		/**
		 * Each step class needs a public constructor taking a Context. Any reflection failure is
		 * rethrown unchecked.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			WizardStepView stepView = null;

			try {
				stepView = ((Class<WizardStepView>) steps.get(position)
						.getStepClass()).getConstructor(Context.class)
						.newInstance(container.getContext());
				// Indexed by class so that getCurrentStepView can find the live view for a step.
				stepViews.put(steps.get(position).getStepClass(), stepView);
				// setBundle runs after construction, so the step's constructor cannot see the
				// bundle.
				stepView.setBundle(steps.get(position).getBundle());
			} catch (InstantiationException e) {
				// getCause passes on the underlying error; for InvocationTargetException it is
				// what the step's constructor threw.
				throw new RuntimeException("From wizard", e.getCause());
			} catch (IllegalAccessException e) {
				throw new RuntimeException("From wizard", e.getCause());
			} catch (NoSuchMethodException e) {
				throw new RuntimeException("From wizard", e.getCause());
			} catch (InvocationTargetException e) {
				throw new RuntimeException("From wizard", e.getCause());
			}

			// The adapter adds the page to the pager itself, as PagerAdapter expects of
			// instantiateItem.
			container.addView(stepView);
			return stepView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {

			// Calls destroy on step views that implement Destroyable before taking them out of the
			// container.
			if (object instanceof Destroyable) {
				((Destroyable) object).destroy();
			}

			container.removeView((View) object);
		}

		@Override
		public int getItemPosition(Object object) {

			// POSITION_NONE makes the pager destroy the view and instantiate a new one at its
			// current index.
			if (consumeRemovedStep(object)) {
				return POSITION_NONE;
			} else {
				return POSITION_UNCHANGED;
			}
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The page object returned by instantiateItem is the view itself.
			return view == object;
		}
	}

	public static class Step {

		/**
		 * Paging by touch is off unless a constructor sets it.
		 */
		private boolean pagingEnabled = false;
		private Class<? extends WizardStepView> stepClass;
		private Bundle bundle;

		public Step(Class<? extends WizardStepView> stepClass) {
			this.stepClass = stepClass;
		}

		public Step(Class<? extends WizardStepView> stepClass,
				boolean pagingEnabled) {
			this.pagingEnabled = pagingEnabled;
			this.stepClass = stepClass;
		}

		public Step(Class<? extends WizardStepView> stepClass,
				boolean pagingEnabled, Bundle bundle) {
			this(stepClass, pagingEnabled);
			this.bundle = bundle;
		}
		
		public Class<? extends WizardStepView> getStepClass() {
			return stepClass;
		}
		
		public Bundle getBundle() {
			return bundle;
		}

		public void setPagingEnabled(boolean pagingEnabled) {
		}
	}

	public static class Builder {

		private List<Step> steps;

		public Builder() {
			steps = new ArrayList<Step>();
		}

		public Builder addStep(Class<? extends WizardStepView> stepClass,
				boolean pagingEnabled) {
			steps.add(new Step(stepClass, pagingEnabled));
			return this;
		}

		public Builder addStep(Class<? extends WizardStepView> stepClass,
				boolean pagingEnabled, Bundle bundle) {
			steps.add(new Step(stepClass, pagingEnabled, bundle));
			return this;
		}
		
		public List<Step> build() {
			// Hands out the builder's own list, not a copy, so later addStep calls change the
			// steps a WizardPage holds.
			return steps;
		}
	}
}

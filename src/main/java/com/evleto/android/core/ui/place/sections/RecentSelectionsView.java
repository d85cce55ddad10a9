/*
 * Shows a pager of recently ordered items, one page per entry of the list given to setSelections.
 * Each page is a RecentSelectionItemView that shows the order date and the item. Its add button
 * opens the options screen for that item with the entry attached. The adapter builds a new page
 * whenever the pager asks for a position and removes it when the pager drops it, so page views are
 * not reused.
 */
package com.evleto.android.core.ui.place.sections;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.evleto.android.core.model.DatedItem;
import com.evleto.android.core.ui.MenuOptionsActivity;
import com.evleto.android.core.ui.home.LormevoActionButton;
import com.evleto.android.core.ui.place.items.BaseItemView;
import com.lormevo.android.widgets.util.DebouncedClickListener;
import com.lormevo.android.widgets.util.Dimens;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;
import com.lormevo.android.widgets.util.TransitionHelper;
import com.lormevo.android.widgets.util.Transition;

import java.util.List;

public class RecentSelectionsView extends FrameLayout {

	private ViewPager pager;
	
	public RecentSelectionsView(final Context context) {
		this(context, null);
	}

	public RecentSelectionsView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RecentSelectionsView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		inflate(context, R.layout.recent_selections, this);

		pager = (ViewPager) findViewById(R.id.rs_pager);
	}
	
	/**
	 * Each call replaces the adapter; a null list leaves the pager empty.
	 */
	public void setSelections(List<DatedItem> orders) {
		pager.setAdapter(new RecentSelectionsAdapter(orders));
	}

	/**
	 * An inner class, so each page holds a reference to the enclosing view.
	 */
	public class RecentSelectionItemView extends FrameLayout {

		private BaseItemView itemView;
		private TextView label;
		private LormevoActionButton addButton;

		public RecentSelectionItemView(final Context context) {
			this(context, null);
		}

		public RecentSelectionItemView(final Context context, final AttributeSet attrs) {
			this(context, attrs, 0);
		}
		
		public RecentSelectionItemView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
			super(context, attrs, defStyleAttr);
			
			inflate(context, R.layout.recent_selections_item, this);
			
			itemView = (BaseItemView) findViewById(R.id.rsi_item_view);
			label = (TextView) findViewById(R.id.rsi_label);
			addButton = (LormevoActionButton) findViewById(R.id.rsi_add);
			
			FontLoader.companion.getInstance().applyFont(FontFace.SANS_REGULAR, label);
		}
		
		/**
		 * Changes the given item itself: its diner is cleared and its locked flag reset before it is
		 * shown and passed on, so the caller's copy is changed too.
		 */
		public void setSelection(final DatedItem selection) {
	        // Clear the selection's diner and locked flag
	        selection.setTier(null);
	        selection.setLocked(false);

			// The label is fixed English text followed by the day and month of the order date.
			this.label.setText("Ordered on " + Dimens.INSTANCE.formatDayMonth(selection.getDate()));
			itemView.bind(selection.getMenuItem(), null);
			addButton.setOnClickListener(new DebouncedClickListener() {
                @Override
                protected void doOnClick(final View v) {
                	// The intent carries the item id and the cleared entry itself, so DatedItem
                	// must be a type Intent.putExtra accepts, such as Parcelable or Serializable.
                	// Enter and exit animations are both UP_DOWN.
                	final Intent optionsIntent = new Intent(getContext(), MenuOptionsActivity.class);
                    TransitionHelper.INSTANCE.putEnterAnimation(optionsIntent, Transition.UP_DOWN);
                    TransitionHelper.INSTANCE.putExitAnimation(optionsIntent, Transition.UP_DOWN);
                    optionsIntent.putExtra("itemId", selection.getMenuItem().getId());
                    optionsIntent.putExtra("selection", selection);
                    // Started from the page's context, which is the pager's context passed in
                    // createItemView.
                    getContext().startActivity(optionsIntent);
                }
			});
		}
	}
	
	class RecentSelectionsAdapter extends PagerAdapter {

		/**
		 * The list passed to setSelections, used as given rather than copied.
		 */
		private List<DatedItem> selections;

		public RecentSelectionsAdapter(List<DatedItem> selections) {
			this.selections = selections;
		}

		@Override
		public int getCount() {
			// A null list counts as zero pages, so the pager never asks instantiateItem for a
			// position.
			return selections != null ? selections.size() : 0;
		}

		@Override
		public boolean isViewFromObject(final View view, final Object object) {
			// Identity works because instantiateItem returns the page view itself as its key.
			return view == object;
		}

		@Override
		public Object instantiateItem(final ViewGroup container, final int pos) {
			final View itemView = createItemView(container.getContext(), pos);
			// -1 is MATCH_PARENT for both width and height.
			container.addView(itemView, new LinearLayout.LayoutParams(-1, -1));
			return itemView;
		}

		@Override
		public void destroyItem(final ViewGroup container, final int position, final Object object) {
			// The page is discarded; returning to its position builds a new one.
			container.removeView((View) object);
		}

		private View createItemView(final Context context, final int position) {
			RecentSelectionItemView itemView = new RecentSelectionItemView(context);
			// setSelection changes this list entry in place.
			itemView.setSelection(this.selections.get(position));
			return itemView;
		}
	}
}

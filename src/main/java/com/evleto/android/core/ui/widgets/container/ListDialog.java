/*
 * Dialog listing text rows inside BaseDialog's list layout; a tap reports the row index to a
 * DialogInterface listener. select shows a loader on one row, and further selects are ignored
 * until clearSelection.
 */
package com.evleto.android.core.ui.widgets.container;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.lormevo.android.widgets.TextLoadingHelper;
import com.lormevo.android.widgets.util.DebouncedClickListener;

public class ListDialog extends BaseDialog {

    private CharSequence[] items;
    private ViewGroup container2;
    /**
     * Row index currently showing a loader, or -1 when none.
     */
    private int selectedIndex = -1;
    private DialogInterface.OnClickListener clickListener;

    public ListDialog(Context context, String title) {
        super(context, R.layout.list_alert, title, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Each call appends its rows after any already in the container.
     */
    public void setItems(CharSequence[] items, DialogInterface.OnClickListener listener){
        this.items = items;
        this.clickListener = listener;

        buildItems();
    }

    /**
     * position must be a valid row index; only the first select after construction or after
     * clearSelection takes effect.
     */
    public void select(int position){
        if(selectedIndex==-1){
            selectedIndex = position;
            TextLoadingHelper.INSTANCE.startLoading((TextView) container2.getChildAt(position), false, true, true, null);
        }
    }

    /**
     * Stops the loader and resets selectedIndex, so a later select takes effect.
     */
    public void clearSelection(){
        if(selectedIndex!=-1){
            TextLoadingHelper.INSTANCE.stopLoading((TextView) container2.getChildAt(selectedIndex));
            selectedIndex = -1;
        }
    }

    private void buildItems(){
        container2 = (ViewGroup) findContainerView(R.id.la_container);

        for(int i = 0; i<items.length; i++){
            container2.addView(buildItem(i), new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, getContext().getResources().getDimensionPixelSize(R.dimen.button_size)));
        }
    }

    private View buildItem(final int index){
        TextView result = (TextView) getLayoutInflater().inflate(R.layout.list_alert_item, null);
        result.setText(items[index]);
        result.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View v) {
                // The listener from setItems is called with no null check, so it must be set
                // before rows can be tapped.
                clickListener.onClick(ListDialog.this, index);
            }
        });
        return result;
    }
}

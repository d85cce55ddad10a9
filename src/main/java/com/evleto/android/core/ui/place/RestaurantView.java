/*
 * Lays out the restaurant page in code as layers of one FrameLayout. The layers are a cropped
 * picture, a header with the name, info rows and a hidden warning, the section list, and a
 * full-size loading view. They are added in that order, so each later layer draws over the earlier
 * ones. Callers fill the page through showPlace, loadBackground, setSections and showWarning, and
 * toggle the loader with showLoading and hideLoading. handleBack lets a back press first scroll
 * the sections to the top, and destroy cancels a picture still loading.
 */
package com.evleto.android.core.ui.place;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evleto.android.core.data.Branch;
import com.evleto.android.core.image.ItemImage;
import com.evleto.android.core.model.Address2;
import com.evleto.android.core.model.CuisineCatalog;
import com.evleto.android.core.model.Currency;
import com.evleto.android.core.model.LanguageSetting;
import com.evleto.android.core.model.MenuNode;
import com.evleto.android.core.model.Order2;
import com.evleto.android.core.model.OrderType;
import com.evleto.android.core.ui.place.sections.SectionListView;
import com.evleto.android.core.ui.restaurant.RestaurantInfoView;
import com.evleto.android.core.utils.CoreUtils;
import com.lormevo.android.widgets.LoadingView;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * The restaurant page: the place's picture and name with its info rows at the top, the menu
 * sections scrolling over them, a warning line and the loading indicator.
 */
public class RestaurantView extends FrameLayout {

    private ImageView background;
    private TextView nameView;
    private RestaurantInfoView infoView;
    private SectionListView sectionList;
    private TextView warningView;
    private LoadingView loadingView;

    public RestaurantView(Context context) {
        super(context);
        // Two thirds of the screen width, divided as a float and then truncated: a 1080 px wide
        // screen gives 720 px.
        int headerHeight = (int) (2 * CoreUtils.getScreenWidth() / 3F);

        background = new ImageView(context);
        background.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(background, new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight));

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.VERTICAL);
        nameView = new TextView(context);
        header.addView(nameView);
        infoView = new RestaurantInfoView(context, null);
        header.addView(infoView);
        warningView = new TextView(context);
        warningView.setVisibility(GONE);
        header.addView(warningView);
        // Wrap-content height, so the header grows with the info rows and with the warning when it
        // is shown.
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        sectionList = new SectionListView(context);
        // Full size and added after the header, so the list lies over the picture and the header.
        addView(sectionList, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        loadingView = new LoadingView(context, null);
        loadingView.setVisibility(GONE);
        // Added last, so while visible it covers the whole page.
        addView(loadingView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * restaurantPage hides the hours row of the info (in-person and pickup orders, or a table
     * joined).
     */
    public void showPlace(String name, Branch place, Currency currency, Address2 location, OrderType orderType,
                          CuisineCatalog cuisines, boolean restaurantPage) {
        // A null or empty name falls back to the branch's own name.
        nameView.setText(!TextUtils.isEmpty(name) ? name : place.getName());
        infoView.bindRestaurant(place, currency, location, orderType, restaurantPage);
    }

    public void loadBackground(ItemImage image) {
        // A null image or an empty URL leaves the current picture in place.
        if (image != null && !TextUtils.isEmpty(image.getImage())) {
            Picasso.get().load(image.getImage()).into(background);
        }
    }

    public void setSections(List<MenuNode> sections, MenuSectionsAdapter.OnSectionClickListener clickListener,
                            LanguageSetting translation) {
        sectionList.setSectionsMoveInterface(clickListener);
        sectionList.setSections(sections, translation);
    }

    /**
     * The note of the order shown above the sections; an order without a note hides the line.
     */
    public void showWarning(Order2 order) {
        String note = order != null ? order.getNote() : null;
        warningView.setText(note);
        // Null and "" both hide the line; the text is still set, so an old note does not stay
        // behind.
        warningView.setVisibility(TextUtils.isEmpty(note) ? GONE : VISIBLE);
    }

    public void showLoading() {
        loadingView.setVisibility(VISIBLE);
        loadingView.startLoading();
    }

    public void hideLoading(Runnable callback) {
        loadingView.stopLoading();
        loadingView.setVisibility(GONE);
        // The callback runs right after hiding, on the caller's thread; null is allowed.
        if (callback != null) {
            callback.run();
        }
    }

    /**
     * A list scrolled down goes back to its top first; true when the back press was used so.
     */
    public boolean handleBack() {
        // Any offset above 0 means the list is scrolled; at 0 the back press is left to the
        // caller.
        if (sectionList.getScrollY() > 0) {
            sectionList.animateScrollTo(0, 0);
            return true;
        }
        return false;
    }

    public void destroy() {
        // Call this when the page is torn down; Picasso then drops any load still aimed at the
        // picture.
        Picasso.get().cancelRequest(background);
    }
}

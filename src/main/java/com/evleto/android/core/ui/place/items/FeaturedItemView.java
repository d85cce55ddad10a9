/*
 * Renders the wide "featured" variant of a menu item card: a full-width card with a 3:2 image, a
 * title, a price, an optional description and a stock line. initViews inflates the layout and
 * sizes the card and image. bindPrice fills the description and price for a MenuItem2.
 * getAnimationTarget and onBitmapLoaded reuse those stored image dimensions to report where the
 * image sits on screen and to show loaded bitmaps.
 */
package com.evleto.android.core.ui.place.items;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.evleto.android.core.model.MenuItem2;
import com.evleto.android.core.ui.widgets.StockTextView;
import com.evleto.android.core.utils.CoreUtils;
import com.evleto.android.core.utils.DisplayUtils;
import com.evleto.android.core.utils.PriceFormatter;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;
import com.squareup.picasso.Picasso;

public class FeaturedItemView extends BaseItemView {

    /**
     * Equals the card width, which is the screen width minus a big_margin on each side;
     * getAnimationTarget uses it for the rectangle width.
     */
    private int imageWidth;

    public FeaturedItemView(Context context) {
        this(context, null);
    }

    public FeaturedItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FeaturedItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.item_view_featured, this);
        container = (ViewGroup) findViewById(R.id.ivf_container);
        container.setBackgroundResource(R.drawable.item_shadow);
        image = (ImageView) findViewById(R.id.ivf_image);
        title = (TextView) findViewById(R.id.ivf_title);
        price = (TextView) findViewById(R.id.ivf_price);
        description = (TextView) findViewById(R.id.ivf_description);
        stock = (StockTextView) findViewById(R.id.ivf_stock_description);
        // Example: a 1080 px screen with a 32 px big_margin gives 1016 px, so the image is 1016
        // wide and (int)(1016 * 2 / 3F) = 677 tall.
        itemWidth = CoreUtils.getScreenWidth() -
                getResources().getDimensionPixelSize(R.dimen.big_margin) * 2;
        imageWidth = itemWidth;
        imageHeight = (int) (imageWidth * 2 / 3F);
        image.setLayoutParams(new LinearLayout.LayoutParams(
                imageWidth, imageHeight));
        // The container is held to the image width so the shadow background wraps the image
        // exactly.
        container.getLayoutParams().width = imageWidth;
        FontLoader.Companion.getInstance().applyFont(FontFace.SANS_LIGHT, title, description, stock);
        FontLoader.Companion.getInstance().applyFont(FontFace.SANS_REGULAR, price);
    }

    @Override
    protected void bindPrice(MenuItem2 mi) {
        // An empty or null description collapses its view with GONE, so it takes no space in the
        // card.
        if (!TextUtils.isEmpty(mi.getDescription())) {
            description.setVisibility(VISIBLE);
            description.setText(mi.getDescription());
        } else {
            description.setVisibility(GONE);
        }
        PriceFormatter.getInstance().displayPrice(mi, price,
                getResources().getColor(R.color.main_color),
                true);
    }

    @Override
    public Rect getAnimationTarget() {
        Rect r = new Rect();

        int[] location = new int[2];
        image.getLocationOnScreen(location);

        r.left = location[0];
        r.top = location[1];
        r.bottom = r.top + imageHeight;
        r.right = r.left + imageWidth;

        // getLocationOnScreen measures from the top of the display, so shifting up by the status
        // bar height gives coordinates measured from below the status bar.
        r.offset(0, -DisplayUtils.getStatusBarHeight(getContext()));
        return r;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setImageBitmap(bitmap);
        // Only bitmaps that did not come from Picasso's memory cache are cross-faded; cached
        // images appear at once, without a fade.
        if (from != Picasso.LoadedFrom.MEMORY) {
            CoreUtils.crossFadeImage(image, bitmap, 0, cornerRadius);
        }
    }
}

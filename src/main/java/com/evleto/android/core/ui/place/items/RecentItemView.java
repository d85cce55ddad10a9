/*
 * Full-width card variant of BaseItemView. Its initViews inflates another layout, sizes the card
 * to the screen width with a 3:2 image, and looks up only the title, image, single price and
 * description views. The bindPrice override always uses that one price view and hides the
 * description. Binding, translation and animation targets come from BaseItemView, and the bitmap
 * callback behaves like the base one.
 */
package com.evleto.android.core.ui.place.items;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.evleto.android.core.model.MenuItem2;
import com.evleto.android.core.utils.CoreUtils;
import com.evleto.android.core.utils.PriceFormatter;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;
import com.squareup.picasso.Picasso;

public class RecentItemView extends BaseItemView {

    public RecentItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecentItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initViews() {
        // Runs from the BaseItemView constructor, before this class's own constructor body.
        LayoutInflater.from(getContext()).inflate(R.layout.item_view_recent, this);

        container = (ViewGroup) findViewById(R.id.ivr_container);

        image = (ImageView) findViewById(R.id.ivr_image);
        title = (TextView) findViewById(R.id.ivr_title);
        price = (TextView) findViewById(R.id.ivr_price);
        // This layout sets no secondary price or stock view, so priceSecondary and stock stay
        // null; the bindPrice override touches neither.
        description = (TextView) findViewById(R.id.ivr_description);

        contentWidth = CoreUtils.getScreenWidth();
        itemWidth = contentWidth;
        // A 1080px screen gives a 1080 by 720 image, and the container gets the same size.
        imageHeight = (int) (itemWidth * 2f/3f);

        image.setLayoutParams(new FrameLayout.LayoutParams(itemWidth, imageHeight));
        container.setLayoutParams(new FrameLayout.LayoutParams(itemWidth, imageHeight));

        title.setTypeface(FontLoader.getInstance().loadTypeface(FontFace.SANS_LIGHT));
        description.setTypeface(FontLoader.getInstance().loadTypeface(FontFace.SANS_LIGHT));
        price.setTypeface(FontLoader.getInstance().loadTypeface(FontFace.SANS_REGULAR));
    }

    @Override
    protected void bindPrice(MenuItem2 item) {
        description.setVisibility(View.GONE);
        // Always uses the primary price view; the description stays hidden whatever the item
        // holds.
        PriceFormatter.getInstance().displayPrice(item, price, getResources().getColor(R.color.main_color), true);
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setImageBitmap(bitmap);
        if (loadedFrom == Picasso.LoadedFrom.MEMORY) return;
        CoreUtils.crossFadeImage(image, bitmap, 0, cornerRadius);
    }
}

/*
 * Loads an item image in two Picasso requests. bindImage shows a loading drawable on white and
 * requests the 10x variant into a callback. That callback shows the preview and then requests the
 * full image into the view itself, using the preview as placeholder. Only the constructor taking a
 * height and width creates the callback, so bindImage needs views built that way.
 */
package com.evleto.android.core.ui.place.sections;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.evleto.android.core.R;
import com.evleto.android.core.image.ItemImage;
import com.evleto.android.core.utils.CoreUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * Image view that loads a low-resolution preview first and then the full image.
 */
public class SectionImageView extends ImageView {

    private ItemImage item;
    private int maxHeight;
    private int maxWidth;

    /**
     * Kept in a field so the callback stays referenced while its request runs.
     */
    private Target loadCallback;

    public SectionImageView(final Context context) {
        this(context, null);
    }

    public SectionImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SectionImageView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setScaleType(ScaleType.CENTER_CROP);
    }

    public SectionImageView(final Context context, int itemHeight, int itemWidth) {
        this(context);

        maxHeight = itemHeight;
        maxWidth = itemWidth;

        loadCallback = new Target() {
            @Override
            public void onBitmapLoaded(final Bitmap bitmap, final Picasso.LoadedFrom from) {
                // The preview is set first, so getDrawable returns it as the placeholder for the
                // full-size request.
                setImageBitmap(bitmap);

                Picasso picasso = Picasso.get();

                // A null variant asks for the full image of the item that bindImage stored.
                picasso.load(CoreUtils.buildItemImageUrl(item, null))
                        .placeholder(getDrawable())
                        .into(SectionImageView.this);
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {}

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {}
        };
    }

    public void bindImage(final ItemImage item, boolean clearWhenEmpty, int itemHeight, int itemWidth) {
        // Expects a non-null item. An empty image with clearWhenEmpty only clears the background
        // and leaves the current drawable and stored item as they are; with clearWhenEmpty false,
        // an empty image still goes through the load.
        if (TextUtils.isEmpty(item.getImage()) && clearWhenEmpty) {
            setBackgroundDrawable(null);
        } else {
            // Stored for the second, full-size request made by the callback.
            this.item = item;

            // Show the loading image on white until the preview arrives
            setBackgroundColor(0xFFFFFFFF);
            setImageResource(R.drawable.section_loading);

            Picasso.get()
                    .load(CoreUtils.buildItemImageUrl(item, "10x"))
                    .into(loadCallback);
        }
    }
}

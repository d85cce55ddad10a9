/*
 * Shows one cart order line as a row: title, optional quantity, price, stock status, a thumbnail
 * and a list of chosen options and the note. The constructor inflates the layout into this view
 * and caches its children. `bind` fills them from an `OrderLine` and can be called again on the
 * same view. The view is also the Picasso `Target`, so the thumbnail started in `bind` comes back
 * through `onBitmapLoaded`, which scales and positions it with an image matrix.
 */
package com.evleto.android.core.ui.cart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.evleto.android.core.model.DisplayContext;
import com.evleto.android.core.model.MenuItem2;
import com.evleto.android.core.model.OrderLine;
import com.evleto.android.core.model.StockLookup;
import com.evleto.android.core.ref.ItemRef;
import com.evleto.android.core.ui.widgets.StockTextView;
import com.evleto.android.core.utils.CoreUtils;
import com.evleto.android.core.utils.PriceFormatter;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class CartItemView extends LinearLayout implements Target {

    private TextView titleText;
    private TextView priceText;
    private TextView quantityText;
    private ViewGroup optionsContainer;
    private ImageView itemImage;
    private StockTextView stockText;
    private View topBorder;

    private int margin;

    public CartItemView(Context context) {
        this(context, null);
    }

    public CartItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CartItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);

        // Inflating with `this` as root attaches the layout's children directly to this vertical
        // `LinearLayout`, so the `findViewById` calls below search those children.
        LayoutInflater.from(context).inflate(R.layout.cart_diner_selection, this);
        itemImage = findViewById(R.id.cds_item_image);
        titleText = findViewById(R.id.cds_title);
        priceText = findViewById(R.id.cds_price);
        stockText = findViewById(R.id.cds_stocks);
        quantityText = findViewById(R.id.cds_qty);
        optionsContainer = findViewById(R.id.cds_options);
        topBorder = findViewById(R.id.cds_top_border);
        FontLoader.companion.getInstance().applyFont(FontFace.SANS_LIGHT, titleText, quantityText, stockText);
        FontLoader.companion.getInstance().applyFont(FontFace.SANS_REGULAR, priceText);

        // Read once here and reused as the bottom margin of every option title and description row
        // built in `bind`.
        margin = getResources().getDimensionPixelSize(R.dimen.main_margin);
    }

    public void showTopBorder() {
        topBorder.setVisibility(VISIBLE);
    }

    public void bind(StockLookup stockLookup, final OrderLine orderLine, DisplayContext displayContext) {
        final MenuItem2 menuItem = orderLine.getMenuItem();
        // A line without a menu item leaves every child as it was, including anything shown by an
        // earlier bind.
        if (menuItem == null) {
            return;
        }

        titleText.setText(menuItem.getName(displayContext));

        // The quantity label appears only for two or more units; a count of 1 (or less) hides it.
        if (orderLine.getCount() > 1) {
            quantityText.setText(getResources().getString(R.string.options_quantity_short, String.valueOf(orderLine.getCount())));
            quantityText.setVisibility(VISIBLE);
        } else {
            quantityText.setVisibility(GONE);
        }

        if (menuItem.hasImage()) {
            itemImage.setVisibility(VISIBLE);
            // Passing the view itself as the target routes the result to `onBitmapLoaded`. The
            // "10x" size string is handed to `buildSizedMenuItemImageUrl` as is.
            Picasso.get().load(CoreUtils.buildSizedMenuItemImageUrl(menuItem.getImageUrl(), "10x")).tag("DinerSelectionsView").into(this);
        } else {
            // Cancelling here stops a load still pending from an earlier bind of this view from
            // replacing the placeholder later.
            Picasso.get().cancelRequest(this);
            itemImage.setImageResource(R.drawable.generic_no_photo);
        }

        // The shown price is the line total times the count, e.g. 4.5 × 3 = 13.5.
        priceText.setText(PriceFormatter.getInstance().formatPriceSpan(orderLine.getTotalPrice() * orderLine.getCount(), null, getResources().getColor(R.color.text_black), null), TextView.BufferType.SPANNABLE);
        // Without a lookup, the stock label keeps whatever status it already had.
        if (stockLookup != null) {
            stockText.updateStatus(stockLookup.resolveStatus(menuItem, null, null));
        }

        boolean added = false;
        // Clearing first keeps rebinding from stacking option rows from the previous line under
        // the new ones.
        optionsContainer.removeAllViews();

        if (orderLine.hasSelections()) {
            for (ItemRef itemRef : orderLine.getSelections().keySet()) {
                // Groups whose item is null or whose selection has nothing chosen get no title or
                // description row.
                if (itemRef.getItem() != null && orderLine.getSelections().get(itemRef).hasSelections()) {
                    TextView titleView = getTitleView();
                    titleView.setText(itemRef.getItem().getDisplayName(getContext(), displayContext));
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.bottomMargin = margin;
                    optionsContainer.addView(titleView, lp);

                    TextView descriptionView = getDescriptionView();
                    // The selection renders itself as styled text, using the same stock lookup and
                    // menu item as the row.
                    descriptionView.setText(orderLine.getSelections().get(itemRef).toSpannable(stockLookup, menuItem, true, displayContext));
                    lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.bottomMargin = margin;
                    optionsContainer.addView(descriptionView, lp);
                }
            }
            added = true;
        }

        // The note gets the same title-plus-description pair as a selection group, placed after
        // all groups.
        if (!TextUtils.isEmpty(orderLine.getNote())) {
            TextView titleView = getTitleView();
            titleView.setText(getResources().getText(R.string.options_specialInstr));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = margin;
            optionsContainer.addView(titleView, lp);

            TextView descriptionView = getDescriptionView();
            descriptionView.setText(orderLine.getNote());
            lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = margin;
            optionsContainer.addView(descriptionView, lp);
            added = true;
        }

        // `added` decides whether the options block takes space at all.
        optionsContainer.setVisibility(added ? VISIBLE : GONE);
    }

    /**
     * Builds a new view on every call; the rows are never reused, because the container is emptied
     * at the start of each bind.
     */
    private TextView getTitleView() {
        TextView txText = new TextView(getContext());
        txText.setTypeface(FontLoader.companion.getInstance().loadTypeface(FontFace.SANS_LIGHT));
        txText.setTextAppearance(getContext(), R.style.CartOptionsTitle);

        return txText;
    }

    private TextView getDescriptionView() {
        TextView txText = new TextView(getContext());
        txText.setTypeface(FontLoader.companion.getInstance().loadTypeface(FontFace.SANS_LIGHT));
        txText.setTextAppearance(getContext(), R.style.CartOptionsDescription);

        return txText;
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
        // A memory-cache hit is shown without the cross-fade; disk or network results fade in.
        applyBitmap(bitmap, loadedFrom != Picasso.LoadedFrom.MEMORY);
    }

    private void applyBitmap(Bitmap bitmap, boolean animate) {
        // Scale to the target height keeping the aspect ratio, then center horizontally
        Matrix matrix = new Matrix();
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int desiredHeight = getResources().getDimensionPixelSize(R.dimen.cart_item_image);
        RectF src = new RectF(0,0,w,h);
        // Scales the bitmap to the target height and keeps its aspect ratio: a 400×200 bitmap with
        // a 100 px target becomes 200×100.
        RectF dst = new RectF(0,0,w/(float)h*desiredHeight,desiredHeight);
        matrix.setRectToRect(src, dst, Matrix.ScaleToFit.FILL);
        // Shifts left by half the difference between the scaled width and the target height: (200
        // − 100) / 2 = 50 px, centering the image on a square of that height. Taller-than-wide
        // images get a positive shift.
        matrix.postTranslate(-((dst.right-dst.bottom)/2),0);

        // `MATRIX` scale type is needed, or the image view ignores the matrix set next.
        itemImage.setScaleType(ImageView.ScaleType.MATRIX);
        itemImage.setImageMatrix(matrix);
        itemImage.setImageBitmap(bitmap);

        if (animate) {
            CoreUtils.crossFadeImage(itemImage, bitmap, 0, 0);
        }
    }

    @Override
    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
    }
}

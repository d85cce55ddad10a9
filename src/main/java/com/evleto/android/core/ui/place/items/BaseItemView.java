/*
 * Renders one menu item as a grid card: an image loaded through Picasso, the localized name, a
 * price shown on one of two lines, an optional description and a stock status. The constructor
 * reads the selected section's display mode and then builds the views through the overridable
 * initViews. It also dims the card while it is pressed. bind stores the item and lookup so that
 * onTranslationSelected can run it again after a language change. The view is its own Picasso
 * Target, so onBitmapLoaded receives the image. getAnimationTarget gives the on-screen rectangle
 * that the open-item transition starts from.
 */
package com.evleto.android.core.ui.place.items;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.model.LanguageSetting;
import com.evleto.android.core.model.MenuItem2;
import com.evleto.android.core.model.MenuNode;
import com.evleto.android.core.model.MenuSection;
import com.evleto.android.core.model.StockLookup;
import com.evleto.android.core.ui.TouchEffectListener;
import com.evleto.android.core.ui.language.TranslationCallback;
import com.evleto.android.core.ui.widgets.StockTextView;
import com.evleto.android.core.utils.CoreUtils;
import com.evleto.android.core.utils.DisplayUtils;
import com.evleto.android.core.utils.PriceFormatter;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class BaseItemView extends FrameLayout implements TranslationCallback, ItemBindable, Target {

    protected TextView title;
    protected ImageView image;
    protected TextView price;
    protected TextView priceSecondary;
    protected TextView description;
    protected StockTextView stock;
    protected ViewGroup container;

    /**
     * Card width in pixels, set by initViews; bindPrice compares half of it with the title width.
     */
    protected int itemWidth;
    protected int imageHeight;
    protected int contentWidth;
    /**
     * Display mode code of the selected section, or 0 when the selected node is not a MenuSection;
     * read only at construction.
     */
    protected int displayMode = 0;
    /**
     * Last bound item and lookup, kept so that onTranslationSelected can bind them again.
     */
    private MenuItem2 item;
    private StockLookup formatter;
    protected int bigMargin;

    private int pendingIndex = -1;

    /**
     * 6dp converted to pixels; the corner radius passed to the cross-fade when an image arrives.
     */
    public static final int cornerRadius = CoreUtils.dpToPx(6);

    public BaseItemView(Context context) {
        this(context, null);
    }

    public BaseItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Read before initViews runs, because initViews sizes the card from bigMargin.
        bigMargin = getResources().getDimensionPixelSize(R.dimen.big_margin);

        // Reads the selected menu node from the session cache; any node other than a MenuSection
        // gives display mode 0.
        MenuNode shown = CoreManager.getInstance().getSession().getRestaurant().getCache().getSelected();
        displayMode = shown instanceof MenuSection ? ((MenuSection) shown).getDisplayMode().getCode() : 0;
        initViews();
        // The card drops to 80% opacity while pressed and returns to full opacity on release.
        setOnTouchListener(new TouchEffectListener() {
            @Override
            public void setPressed(boolean pressed) {
                if (pressed) {
                    setAlpha(0.8f);
                } else {
                    setAlpha(1f);
                }
            }
        });
    }

    protected void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.item_view, this);

        container = (ViewGroup) findViewById(R.id.ivf_container);
        container.setBackgroundResource(R.drawable.item_shadow);
        image = (ImageView) findViewById(R.id.ivf_image);
        title = (TextView) findViewById(R.id.ivf_title);
        price = (TextView) findViewById(R.id.ivf_price);
        priceSecondary = (TextView) findViewById(R.id.ivf_price_2);
        description = (TextView) findViewById(R.id.ivf_description);
        stock = (StockTextView) findViewById(R.id.ivf_stock_description);

        // Two cards share the screen width minus three big margins. For example, a 1080px screen
        // with a 48px margin gives contentWidth 936 and itemWidth 468.
        contentWidth = CoreUtils.getScreenWidth() - (bigMargin * 3);
        itemWidth = contentWidth/2;
        // The image is square, one card width on each side.
        imageHeight = itemWidth;
        image.setLayoutParams(new FrameLayout.LayoutParams(imageHeight, imageHeight));
        container.getLayoutParams().width = itemWidth;

        FontLoader.getInstance().applyFont(FontFace.SANS_LIGHT, title, description, stock);
        FontLoader.getInstance().applyFont(FontFace.SANS_REGULAR, price, priceSecondary);
    }

    @Override
    public void bind(MenuItem2 item, StockLookup formatter) {
        this.item = item;
        this.formatter = formatter;

        // Clears the previous bitmap first, so a recycled view does not keep showing the image of
        // its earlier item when the new item has no image or is null.
        image.setImageBitmap(null);

        // A null item stops here, leaving the text and price views as they were.
        if (item == null) return;

        if (!TextUtils.isEmpty(item.getImageUrl())) {
            image.setVisibility(View.VISIBLE);
            // Loads a sized variant of the URL into this view as the Target. The tag is the one
            // MenuItemListView pauses and resumes while the list is dragged.
            Picasso.get().load(CoreUtils.buildSizedMenuItemImageUrl(item.getImageUrl(), "10x"))
                    .tag("MenuItemListView")
                    .into((Target) this);
        } else {
            image.setVisibility(View.GONE);
        }

        title.setText(item.getLocalizedName());
        bindPrice(item);
    }

    @Override
    public void onTranslationSelected(LanguageSetting language) {
        // Binding the stored item again refreshes the name, description and price in the selected
        // language.
        bind(item, formatter);
        invalidate();
    }

    /**
     * Sets the description, chooses which of the two price views shows the price, and refreshes
     * the stock label; subclasses can replace all of this.
     */
    protected void bindPrice(MenuItem2 item) {
        boolean singleLine = true;

        // A description or a wide title moves the price to the secondary line
        if (!TextUtils.isEmpty(item.getLocalizedDescription())) {
            description.setVisibility(View.VISIBLE);
            description.setText(item.getLocalizedDescription());
            singleLine = true;
        } else {
            // Without a description, the title decides: a title narrower than half the card keeps
            // the price on the primary view. For example, itemWidth 468 gives a 234px threshold,
            // so a 200px title keeps the primary price.
            int width = CoreUtils.measureTextWidth(title, title.getText().toString());
            singleLine = width < itemWidth/2 ? false : true;

            description.setVisibility(View.GONE);
        }

        // Only one price view is visible at a time; both are filled the same way, in the main
        // color.
        if (singleLine) {
            priceSecondary.setVisibility(View.VISIBLE);
            price.setVisibility(View.GONE);
            PriceFormatter.getInstance().displayPrice(item, priceSecondary, getResources().getColor(R.color.main_color), true);
        } else {
            priceSecondary.setVisibility(View.GONE);
            price.setVisibility(View.VISIBLE);
            PriceFormatter.getInstance().displayPrice(item, price, getResources().getColor(R.color.main_color), true);
        }

        // The stock status is refreshed only when a lookup was supplied.
        if (formatter != null) {
            stock.updateStatus(formatter.resolveStatus(item, null, null));
        }
    }

    /**
     * Uses screen coordinates of the image when it is shown, otherwise those of the card.
     * MenuItemAdapter and MenuItemListView use the result as the start rectangle of the open-item
     * animation.
     */
    @Override
    public Rect getAnimationTarget() {
        Rect rect = new Rect();
        int[] location = new int[2];

        if (image.isShown()) {
            image.getLocationOnScreen(location);
            rect.left = location[0];
            rect.top = location[1];
            rect.bottom = location[1] + image.getHeight();
            rect.right = location[0] + image.getWidth();
            // Exclude the status bar from the y offset
            rect.offset(0, -DisplayUtils.getStatusBarHeight(getContext()));
        } else {
            // Fall back to the whole view without its margins
            getLocationOnScreen(location);
            rect.left = location[0];
            rect.top = location[1];
            rect.bottom = rect.top + getHeight();
            rect.right = rect.left + getWidth();

            // With a 48px margin, width and height each lose 48px and the rectangle moves 24px
            // right, so it stays centred inside the card's margins.
            rect.right -= bigMargin;
            rect.bottom -= bigMargin;
            rect.offset(bigMargin / 2, -DisplayUtils.getStatusBarHeight(getContext()));
        }

        return rect;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
        // Center-crop fills the square image view whatever the bitmap's aspect ratio.
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setImageBitmap(bitmap);
        // Bitmaps from Picasso's memory cache appear at once; only disk or network loads get the
        // cross-fade with rounded corners.
        if (loadedFrom == Picasso.LoadedFrom.MEMORY) return;
        CoreUtils.crossFadeImage(image, bitmap, 0, cornerRadius);
    }

    /**
     * A failed load leaves the image cleared, as bind left it.
     */
    @Override
    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
    }

    /**
     * Returns whatever drawable the image view holds at the moment.
     */
    public Drawable getImage() {
        return image.getDrawable();
    }

}

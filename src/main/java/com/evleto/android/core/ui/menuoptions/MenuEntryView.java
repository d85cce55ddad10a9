/*
 * Full-screen page for one menu item showing title, description, stock status, price and an image
 * with parallax that follows vertical scrolling and pager swipes. bind stores the item, fills the
 * text, fits the image to the screen and loads it through Picasso with this view as the target.
 * Once that preview arrives, the full image is requested a second later into a separate target.
 * The view also builds animator sets that expand the page from a source rectangle to full screen
 * and collapse it back, saving the start rectangle and top offset so collapse can reuse them.
 */
package com.evleto.android.core.ui.menuoptions;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.model.LanguageSetting;
import com.evleto.android.core.model.MenuItem2;
import com.evleto.android.core.model.ModifierGroup;
import com.evleto.android.core.model.StockInfo;
import com.evleto.android.core.model.StockLookup;
import com.evleto.android.core.payment.CheckoutScreen;
import com.evleto.android.core.ui.language.GoogleAttributionView;
import com.evleto.android.core.ui.language.TranslationCallback;
import com.evleto.android.core.ui.parallax.ScrollChangedListener;
import com.evleto.android.core.ui.parallax.ScrollViewForPager;
import com.evleto.android.core.ui.widgets.StockTextView;
import com.evleto.android.core.ui.widgets.scrollers.OptionScrollable;
import com.evleto.android.core.utils.CoreUtils;
import com.evleto.android.core.utils.DisplayUtils;
import com.evleto.android.core.utils.PriceFormatter;
import com.evleto.android.core.utils.Sizeable;
import com.evleto.android.core.utils.graphics.BitmapImageView;
import com.lormevo.android.widgets.animation.LayoutProperties;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.List;

public class MenuEntryView
        extends FrameLayout
        implements
        TranslationCallback,
        OptionScrollable,
        Sizeable,
        Target {

    /**
     * Outer container, sized to screen width and available height at init; its height is changed
     * by resize and applyHeight, and its Y shifts when a rectangle lies above topOffset.
     */
    protected ViewGroup entryContainer;
    protected ViewGroup scrollContainer;
    /**
     * Moved and resized from the source rectangle to full screen on expand, back on collapse, then
     * faded out.
     */
    protected ViewGroup firstContainer;

    private ImageView thumbView;
    private GoogleAttributionView attributionView;
    private TextView titleView;
    private TextView descriptionView;
    private StockTextView stockDescriptionView;

    private TextView priceView;

    private ScrollViewForPager scrollView;
    private BitmapImageView imageView;

    protected ViewGroup windowContainer;

    /**
     * Screen width captured at init; the expanded width and the range of horizontal parallax.
     */
    private int containerWidth;

    private MenuItem2 menuItem;

    private StockLookup entryData;
    /**
     * Kept in a field because Picasso holds targets weakly, so an unreferenced target could be
     * collected before the full image arrives.
     */
    private Target picassoTarget;
    /**
     * Screen-fitted {width, height}, set only when the item reports nonzero dimensions; while
     * null, the image size animators are skipped.
     */
    private int[] imageSize;

    /**
     * Rectangle from the last expand, used by collapse when no end rectangle is given.
     */
    private Rect expandedRect;
    /**
     * Offset saved by the last expand; collapse reuses it rather than taking a new one.
     */
    private int topOffset;

    private static final String TAG = MenuEntryView.class.toString();

    public MenuEntryView(Context context) {
        this(context, null);
    }

    public MenuEntryView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }

    protected void initViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.menu_entry, this);

        entryContainer = (ViewGroup) findViewById(R.id.me_container);
        firstContainer = (ViewGroup) findViewById(R.id.me_first_container);
        imageView = (BitmapImageView) findViewById(R.id.me_image);

        windowContainer = (ViewGroup) findViewById(R.id.me_window);

        attributionView = (GoogleAttributionView) findViewById(R.id.me_google_attribution);

        thumbView = (ImageView) findViewById(R.id.me_thumb);
        titleView = (TextView) findViewById(R.id.me_title);

        descriptionView = (TextView) findViewById(R.id.me_description);
        stockDescriptionView = (StockTextView) findViewById(R.id.me_stock_description);

        scrollContainer = (ViewGroup) findViewById(R.id.me_scroll_container);

        priceView = (TextView) findViewById(R.id.me_price_value);

        FontLoader.Companion.getInstance().applyFont(FontFace.SANS_LIGHT, titleView, descriptionView, stockDescriptionView);
        priceView.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.SANS_REGULAR));

        scrollView = (ScrollViewForPager) findViewById(R.id.me_scroll);
        scrollView.setInViewPager(true);

        setFocusable(true);

        // Layout params are fixed here from screen metrics rather than taken from the parent.
        entryContainer.setLayoutParams(new LayoutParams(
                CoreUtils.getScreenWidth(), DisplayUtils.getAvailableHeight(getContext())));

        scrollView.setScrollChangedInterface(new ScrollChangedListener() {
            @Override
            public void onScrollChanged(int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Parallax: the image moves at half the scroll speed
                imageView.setY((int)(-scrollY * 0.5));
            }
        });

        containerWidth = CoreUtils.getScreenWidth();

        updateAttribution();
    }

    @Override
    public void onTranslationSelected(LanguageSetting iso) {
        bindItem();

        updateAttribution();
    }

    /**
     * Horizontal parallax at half the page width times the fraction: with a 1080 px width and
     * percentage 0.4, the image X becomes 216.
     */
    @Override
    public void onPageScrolled2(int position, float percentage) {
        imageView.setX((containerWidth * percentage * 0.5f));
    }

    public void bind(MenuItem2 menuItem, StockLookup entryData) {
        this.entryData = entryData;
        this.menuItem = menuItem;

        thumbView.setVisibility(GONE);

        bindItem();

        updateAttribution();

        String imageUrl = menuItem.getImageUrl();

        // Only a non-null, non-empty URL loads an image; otherwise the image view is hidden.
        if (imageUrl != null && imageUrl.length() > 0) {
            titleView.setVisibility(View.VISIBLE);

            int[] imageDimensions = menuItem.getImageSize();
            // A zero in either dimension skips resizing and leaves imageSize as it was; otherwise
            // the image and its window both take the size fitToScreen returns.
            if (imageDimensions[0] != 0
                    && imageDimensions[1] != 0) {
                imageSize = DisplayUtils.fitToScreen(imageDimensions[0], imageDimensions[1]);
                imageView.setLayoutParams(new FrameLayout.LayoutParams(imageSize[0], imageSize[1]));
                windowContainer.setLayoutParams(new LinearLayout.LayoutParams(imageSize[0], imageSize[1]));
            }

            Picasso.get().load(CoreUtils.buildSizedMenuItemImageUrl(imageUrl, "10x")).into(this);


        } else {
            hideImage(menuItem);
        }

        // Hidden prices take the price view out of layout; otherwise the formatter writes the
        // price in the main color.
        if (menuItem.isPriceHidden()) {
            priceView.setVisibility(View.GONE);
        }
        else {
            priceView.setVisibility(View.VISIBLE);

            PriceFormatter.getInstance().displayPrice(menuItem, priceView, getResources().getColor(R.color.main_color), true);
        }
    }

    /**
     * Scrolling content height plus the fitted image height, or the image view's own height when
     * no fitted size is known; e.g. 900 px of content and a 600 px image give 1500.
     */
    public int getContentHeight() {
        return DisplayUtils.getViewHeight(scrollContainer)
                + (imageSize != null ? imageSize[1] : DisplayUtils.getViewHeight(imageView));
    }

    /**
     * Positive offsets scroll the content down by that many pixels.
     */
    public void scrollContent(int offset) {
        if (scrollView != null) {
            scrollView.scrollBy(0, offset);
        }
    }

    /**
     * Handles the preview: applies the item's stretch setting, sets cached bitmaps directly and
     * cross-fades network ones, then schedules the full load. The delayed runnable reads menuItem
     * when it fires, so a rebind within that second loads the newer item's image.
     */
    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        if (!menuItem.isImageStretched()) {
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        else {
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        }

        if (from != Picasso.LoadedFrom.NETWORK) {
            imageView.setImageBitmap(bitmap);
        }
        else {
            imageView.setBitmap(bitmap);
            CoreUtils.crossFadeImage(imageView, bitmap, 0, 0);
        }

        imageView.setVisibility(VISIBLE);

        // Null bitmaps and failures are ignored here, so the preview stays on screen if the full
        // image never arrives.
        picassoTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                    imageView.setVisibility(VISIBLE);
                }
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };

        // Load the full-size image after the small preview is shown
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // Low priority lets other pending Picasso requests go first.
                Picasso.get().load(CoreUtils.buildSizedMenuItemImageUrl(menuItem.getImageUrl(), null))
                        .priority(Picasso.Priority.LOW).into(picassoTarget);
            }
        }, 1000);
    }

    /**
     * Preview failures and placeholders are ignored, leaving the image view as it is.
     */
    @Override
    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
    }

    /**
     * Returns an unstarted set that takes the scroll view and entry container from their current
     * heights to newHeight together; no duration is set here.
     */
    public AnimatorSet createResizeAnimator(int newHeight) {
        AnimatorSet resize = new AnimatorSet();

        List<Animator> animatorList = new ArrayList<>();
        animatorList.add(ObjectAnimator.ofInt(scrollView, LayoutProperties.INSTANCE.getHeightProperty(),
                new int[]{scrollView.getHeight(), newHeight}));
        animatorList.add(ObjectAnimator.ofInt(entryContainer, LayoutProperties.INSTANCE.getHeightProperty(),
                new int[]{entryContainer.getHeight(), newHeight}));

        resize.playTogether(animatorList);

        return resize;
    }

    /**
     * Returns null when start is null. Otherwise saves start and topOffset, then plays together:
     * firstContainer moving from start to the origin and growing to full width and available
     * height, the image and its window growing to imageSize when known, the title scaling up from
     * 0.81, and the description and scroll view sliding into place. On end, applyHeight fixes both
     * containers at finalHeight.
     */
    public AnimatorSet createExpandAnimator(final Rect start, final int finalHeight, int topOffset) {
        if (start == null) {
            return null;
        }

        expandedRect = start;

        this.topOffset = topOffset;

        AnimatorSet expand = new AnimatorSet();

        // Pivot at the left edge keeps the title's left side fixed while it scales.
        titleView.setPivotX(0);

        final int width = containerWidth;
        // The description starts 1.5 margins up and the scroll view 3 margins left; a 16 px margin
        // gives -24 and -48.
        final int sideMargin = getResources().getDimensionPixelSize(R.dimen.main_margin);

        expand.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                applyHeight(finalHeight);
            }
        });

        List<Animator> animatorList = new ArrayList<>();
        if (imageSize != null) {
            animatorList.add(ObjectAnimator.ofInt(imageView, LayoutProperties.INSTANCE.getHeightProperty(), new int[]{start.height(), imageSize[1]}));
            animatorList.add(ObjectAnimator.ofInt(imageView, LayoutProperties.INSTANCE.getWidthProperty(), new int[]{start.width(), imageSize[0]}));

            animatorList.add(ObjectAnimator.ofInt(windowContainer, LayoutProperties.INSTANCE.getHeightProperty(), new int[]{start.height(), imageSize[1]}));
        }

        animatorList.add(ObjectAnimator.ofFloat(firstContainer, "X", new float[]{start.left, 0}));
        // firstContainer never starts above topOffset. When start.top is above it, the entry
        // container starts shifted up by the gap and firstContainer's starting height loses the
        // gap, floored at 0; e.g. topOffset 100, top 40 and height 300 start at Y -60 and height
        // 240.
        animatorList.add(ObjectAnimator.ofFloat(firstContainer, "Y", new float[]{Math.max(this.topOffset, start.top), 0}));
        if (start.top < this.topOffset) {
            animatorList.add(ObjectAnimator.ofFloat(entryContainer, "Y", new float[]{-(this.topOffset - start.top), 0}));
            animatorList.add(ObjectAnimator.ofInt(firstContainer, LayoutProperties.INSTANCE.getHeightProperty(),
                    new int[]{Math.max(0, start.height() - (this.topOffset - start.top)), DisplayUtils.getAvailableHeight(getContext())}));
        }
        else {
            animatorList.add(ObjectAnimator.ofInt(firstContainer, LayoutProperties.INSTANCE.getHeightProperty(), new int[]{start.height(), DisplayUtils.getAvailableHeight(getContext())}));
        }
        animatorList.add(ObjectAnimator.ofInt(firstContainer, LayoutProperties.INSTANCE.getWidthProperty(), new int[]{start.width(), width}));

        animatorList.add(ObjectAnimator.ofFloat(titleView, "scaleX", new float[]{0.81f, 1}));
        animatorList.add(ObjectAnimator.ofFloat(titleView, "scaleY", new float[]{0.81f, 1}));
        animatorList.add(ObjectAnimator.ofFloat(descriptionView, "translationY", new float[]{-3 * sideMargin / 2f, 0}));
        animatorList.add(ObjectAnimator.ofFloat(scrollView, "translationX", new float[]{-3 * sideMargin, 0}));

        expand.playTogether(animatorList);

        return expand;
    }

    /**
     * Replaces whatever heights the animators left with fresh full-width params.
     */
    public void applyHeight(int height) {
        scrollView.setLayoutParams(new FrameLayout.LayoutParams(containerWidth, height));
        entryContainer.setLayoutParams(new FrameLayout.LayoutParams(
                containerWidth, height));
    }

    /**
     * Collapses to end, or to the rectangle saved by the last expand when end is null; with
     * neither, it runs onEnd at once and returns null. A normal end fades firstContainer out over
     * 200 ms and then runs onEnd; a cancel runs onEnd immediately and skips the fade, so onEnd
     * runs once either way.
     */
    public AnimatorSet createCollapseAnimator(Rect end, int initialHeight, final Runnable onEnd) {
        if (end == null) {
            end = expandedRect;

            if (end == null) {
                if (onEnd != null) {
                    onEnd.run();
                }

                return null;
            }
        }

        AnimatorSet collapse = new AnimatorSet();

        titleView.setPivotX(0);

        final int width = containerWidth;
        final int sideMargin = getResources().getDimensionPixelSize(R.dimen.main_margin);

        collapse.addListener(new AnimatorListenerAdapter() {

            // Reset at each start, so a reused set can fade again after an earlier cancel.
            private boolean cancelled;

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);

                cancelled = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);

                cancelled = true;

                if (onEnd != null) {
                    onEnd.run();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                if (cancelled) {
                    return;
                }

                AnimatorSet fade = new AnimatorSet();
                fade.playTogether(ObjectAnimator.ofFloat(firstContainer, "alpha",
                        new float[]{1, 0}));

                fade.setDuration(200L);

                fade.addListener(new RunnableEndListener(onEnd));

                fade.start();
            }
        });

        List<Animator> animatorList = new ArrayList<>();

        if (imageSize != null) {
            animatorList.add(ObjectAnimator.ofInt(imageView, LayoutProperties.INSTANCE.getHeightProperty(),
                    new int[]{imageSize[1], end.height()}));
            animatorList.add(ObjectAnimator.ofInt(imageView, LayoutProperties.INSTANCE.getWidthProperty(),
                    new int[]{imageSize[0], end.width()}));

            animatorList.add(ObjectAnimator.ofInt(windowContainer, LayoutProperties.INSTANCE.getHeightProperty(),
                    new int[]{imageSize[1], end.height()}));
        }

        animatorList.add(ObjectAnimator.ofFloat(firstContainer, "X", new float[]{0, end.left}));
        animatorList.add(ObjectAnimator.ofFloat(firstContainer, "Y", new float[]{0, Math.max(topOffset, end.top)}));
        if (end.top < topOffset) {
            animatorList.add(ObjectAnimator.ofFloat(entryContainer, "Y", new float[]{0, -(topOffset - end.top)}));
            animatorList.add(ObjectAnimator.ofInt(firstContainer, LayoutProperties.INSTANCE.getHeightProperty(),
                    new int[]{initialHeight, Math.max(0, end.height() - (topOffset - end.top))}));
        }
        else {
            animatorList.add(ObjectAnimator.ofInt(firstContainer, LayoutProperties.INSTANCE.getHeightProperty(),
                    new int[]{initialHeight, end.height()}));
        }
        animatorList.add(ObjectAnimator.ofInt(firstContainer, LayoutProperties.INSTANCE.getWidthProperty(),
                new int[]{width, end.width()}));

        animatorList.add(ObjectAnimator.ofFloat(titleView, "scaleX", new float[]{1, 0.81f}));
        animatorList.add(ObjectAnimator.ofFloat(titleView, "scaleY", new float[]{1, 0.81f}));
        animatorList.add(ObjectAnimator.ofFloat(descriptionView, "translationY", new float[]{0, -3 * sideMargin / 2f}));
        // Unlike expand, the scroll view also fades out and its scroll position animates back to
        // the top.
        animatorList.add(ObjectAnimator.ofFloat(scrollView, "alpha", new float[]{1, 0}));
        animatorList.add(ObjectAnimator.ofFloat(scrollView, "translationX", new float[]{0, -3 * sideMargin}));
        animatorList.add(ObjectAnimator.ofInt(scrollView, "scrollY", new int[]{scrollView.getScrollY(), 0}));

        collapse.playTogether(animatorList);

        return collapse;
    }

    /**
     * A null or empty description hides its view; stock status comes from the session menu's
     * lookup, or NORMAL when the session has no menu.
     */
    private void bindItem() {
        titleView.setText(menuItem.getName());

        if (TextUtils.isEmpty(menuItem.getDescription())) {
            descriptionView.setVisibility(GONE);
        }
        else {
            descriptionView.setText(menuItem.getDescription());
            descriptionView.setVisibility(VISIBLE);
        }

        stockDescriptionView.updateStatus(getSandBox().getMenu() == null ? StockInfo.Status.NORMAL
                : getSandBox().getMenu().getStockLookup().resolveStatus(menuItem, null, null));
    }

    private void updateAttribution() {
        LanguageSetting selected = getSandBox().getTotals().getSelectedCard();

        if (selected == null || !selected.isEnabled()) {
            attributionView.setVisibility(View.GONE);
        }
        else {
            attributionView.setVisibility(View.GONE);
        }
    }

    private CheckoutScreen getSandBox() {
        return CoreManager.getInstance().getSession();
    }

    /**
     * The thumbnail's params must be LinearLayout params for this cast to succeed.
     */
    private void hideImage(MenuItem2 menuItem) {
        imageView.setVisibility(View.GONE);

        ((LinearLayout.LayoutParams) thumbView.getLayoutParams()).topMargin = getResources().getDimensionPixelSize(R.dimen.big_margin);
    }

    @Override
    public boolean isScrollAllowed(MotionEvent event) {
        return scrollView.isScrollAllowed(event);
    }

    /**
     * This page reports scrolling as disabled and has no option set or option type.
     */
    @Override
    public boolean isScrollEnabled() {
        return false;
    }

    @Override
    public String getOptionSetId() {
        return null;
    }

    @Override
    public ModifierGroup.OptionType getOptionViewableType() {
        return null;
    }

    @Override
    public void setBounds(int top, int right, int bottom, int left) {
        ViewGroup container = entryContainer;
    }

    public ScrollViewForPager getScrollParent() {
        return scrollView;
    }

    public ViewGroup getMainContainer() {
        return entryContainer;
    }

    /**
     * Runs the given action, when non-null, at animation end; collapse uses it to call onEnd after
     * the fade.
     */
    private static class RunnableEndListener extends AnimatorListenerAdapter {

        private final Runnable endAction;

        public RunnableEndListener(Runnable endAction) {
            this.endAction = endAction;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);

            if (endAction != null) {
                endAction.run();
            }
        }
    }

}

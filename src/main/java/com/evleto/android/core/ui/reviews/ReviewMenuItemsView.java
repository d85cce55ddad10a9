/*
 * A page where the user votes thumbs up or down on each ordered menu item. populate keeps the
 * given Rating list, marks which lines need their options shown, and appends one MenuItemRow per
 * rating. Each row's buttons write votes straight into its own Rating, so getMenuItemReviews
 * returns that same list with the votes set, ready for submission. Each row also receives its
 * image from Picasso, which uses the row as the load target, and scales it to a fixed height with
 * horizontal centering.
 */
package com.evleto.android.core.ui.reviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.evleto.android.core.data.Rating;
import com.evleto.android.core.model.MenuItem2;
import com.evleto.android.core.model.OrderLine;
import com.evleto.android.core.ref.ItemRef;
import com.evleto.android.core.utils.CoreUtils;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReviewMenuItemsView extends FrameLayout {
    private TextView titleView;
    private ViewGroup container;
    private ViewGroup itemsContainer;
    /**
     * The same list instance passed to populate. The rows change its elements' votes in place.
     */
    private List<Rating> menuItemReviews;

    public ReviewMenuItemsView(Context context) {
        this(context, null);
    }

    public ReviewMenuItemsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ReviewMenuItemsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(context, R.layout.review_menu_items_view, this);

        titleView = (TextView) findViewById(R.id.rmiv_title);
        container = (ViewGroup) findViewById(R.id.rmiv_container);
        itemsContainer = (ViewGroup) findViewById(R.id.rmiv_menu_items);

        FontLoader.companion.getInstance().applyFont(FontFace.SANS_REGULAR, titleView);

        setBackgroundColor(getResources().getColor(R.color.white));
    }

    /**
     * Rows are appended to itemsContainer without clearing it, so each call adds a full new set.
     */
    public void populate(List<Rating> ratings) {
        menuItemReviews = ratings;

        // An item needs its options shown when the same menu item appears with different selections
        Map<Rating, Boolean> duplicateMap = new HashMap<Rating, Boolean>();
        // Compares every pair of ratings. For example, two burgers with different sides are both
        // marked, so their options are shown. Two burgers with identical selections are not
        // marked, because their option text would not tell them apart.
        for(Rating review1 : ratings) {
            boolean duplicate = false;

            for(Rating review2 : ratings) {
                // The identity check skips comparing a rating with itself. Menu item ids are
                // compared with equals, so getId must not return null.
                if (review1 != review2 &&
                        review1.getItem().getMenuItem().getId().equals(review2.getItem().getMenuItem().getId()) &&
                        !review1.getItem().hasSameSelections(review2.getItem())) {
                    duplicate = true;
                    break;
                }
            }

            duplicateMap.put(review1, duplicate);
        }

        for(final Rating review : ratings) {
            MenuItemRow row = new MenuItemRow(getContext());
            // Every rating was put into the map above, so the unboxed lookup finds a value.
            row.bind(review, duplicateMap.get(review));
            itemsContainer.addView(row);
        }
    }

    public List<Rating> getMenuItemReviews() {
        return menuItemReviews;
    }

    /**
     * A single row for one rating. It also acts as the Picasso target, so the loaded image arrives
     * in onBitmapLoaded.
     */
    class MenuItemRow extends LinearLayout implements Target {
        private TextView titleView;
        private ImageView itemImage;
        private LinearLayout descriptionContainer;
        private ImageView thumbUpButton;
        private ImageView thumbDownButton;
        /**
         * The main margin, used as the bottom margin under each option title and description.
         */
        private int imageMargin;

        public MenuItemRow(Context context) {
            this(context, null);
        }

        public MenuItemRow(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public MenuItemRow(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);

            setOrientation(VERTICAL);
            inflate(context, R.layout.review_menu_item_view, this);

            titleView = (TextView) findViewById(R.id.rmiv_title);
            itemImage = (ImageView) findViewById(R.id.rmiv_item_image);
            descriptionContainer = (LinearLayout) findViewById(R.id.rmiv_description);
            thumbUpButton = (ImageView) findViewById(R.id.rmiv_up);
            thumbDownButton = (ImageView) findViewById(R.id.rmiv_down);

            imageMargin = getResources().getDimensionPixelSize(R.dimen.main_margin);
        }

        /**
         * Sets the title, starts the image load, adds option text only for marked duplicates, and
         * wires the vote buttons to this rating.
         */
        public void bind(final Rating rating, boolean duplicate) {
            MenuItem2 menuItem = rating.getItem().getMenuItem();
            OrderLine item = rating.getItem();

            titleView.setText(menuItem.getName());

            if (!TextUtils.isEmpty(menuItem.getImageUrl())) {
                // Loads a sized variant of the image URL under a shared request tag. Items without
                // a URL get the generic no-photo image instead.
                Picasso.get().load(CoreUtils.buildSizedMenuItemImageUrl(menuItem.getImageUrl(), "10x"))
                        .tag("ReviewMenuItemView")
                        .into(this);
            } else {
                itemImage.setImageResource(R.drawable.generic_no_photo);
            }

            // Cleared first so that binding again does not stack option views.
            descriptionContainer.removeAllViews();
            if (item.hasSelections() && duplicate) {
                for (ItemRef option : item.getSelections().keySet()) {
                    // Only options that have an item and nested selections get a title and
                    // description pair.
                    if (option.getItem() != null && item.getSelections().get(option).hasSelections()) {
                        TextView title = createTitleView();
                        title.setText(option.getItem().getDisplayName(getContext(), null));
                        LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                LayoutParams.WRAP_CONTENT);
                        titleLayoutParams.bottomMargin = imageMargin;
                        descriptionContainer.addView(title, titleLayoutParams);

                        TextView description = createDescriptionView();
                        description.setText(item.getSelections().get(option).toSpannable(null, menuItem, true, null));
                        LinearLayout.LayoutParams descriptionLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                LayoutParams.WRAP_CONTENT);
                        descriptionLayoutParams.bottomMargin = imageMargin;
                        descriptionContainer.addView(description, descriptionLayoutParams);
                    }
                }
            }

            thumbUpButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each button toggles itself, and selecting one clears the other, so a rating
                    // holds at most one vote. Deselecting sets NONE. For example, tapping up and
                    // then down leaves up cleared and the vote THUMB_DOWN.
                    thumbUpButton.setSelected(!thumbUpButton.isSelected());
                    if (thumbUpButton.isSelected()) {
                        thumbDownButton.setSelected(false);
                        rating.setVote(Rating.Vote.THUMB_UP);
                    } else {
                        rating.setVote(Rating.Vote.NONE);
                    }
                }
            });
            thumbDownButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    thumbDownButton.setSelected(!thumbDownButton.isSelected());
                    if (thumbDownButton.isSelected()) {
                        thumbUpButton.setSelected(false);
                        rating.setVote(Rating.Vote.THUMB_DOWN);
                    } else {
                        rating.setVote(Rating.Vote.NONE);
                    }
                }
            });
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // The fade runs only when the bitmap did not come from Picasso's memory cache.
            applyImage(bitmap, from != Picasso.LoadedFrom.MEMORY);
        }

        private TextView createTitleView() {
            TextView titleView = new TextView(getContext());
            Typeface typeface = FontLoader.companion.getInstance().loadTypeface(FontFace.SANS_LIGHT);
            titleView.setTypeface(typeface);
            titleView.setTextAppearance(getContext(), R.style.CartOptionsTitle);
            return titleView;
        }

        private TextView createDescriptionView() {
            TextView description = new TextView(getContext());
            Typeface typeface = FontLoader.companion.getInstance().loadTypeface(FontFace.SANS_LIGHT);
            description.setTypeface(typeface);
            description.setTextAppearance(getContext(), R.style.CartOptionsDescription);
            return description;
        }

        /**
         * The bitmap is scaled to the target height with its aspect ratio kept, then shifted left
         * by half of any extra width. For example, a 200x100 bitmap with size 80 gets scaledWidth
         * 160 and a shift of -40, so the middle 80 px show.
         */
        private void applyImage(Bitmap bitmap, boolean animate) {
            Matrix matrix = new Matrix();

            int imageWidth = bitmap.getWidth();
            int imageHeight = bitmap.getHeight();

            int size = getResources().getDimensionPixelSize(R.dimen.cart_item_image);

            // Scale to the target height and center the image horizontally
            RectF src = new RectF(0f, 0f, imageWidth, imageHeight);
            float scaledWidth = (float) imageWidth / (float) imageHeight * (float) size;
            RectF dst = new RectF(0f, 0f, scaledWidth, size);

            matrix.setRectToRect(src, dst, Matrix.ScaleToFit.FILL);
            matrix.postTranslate(-(scaledWidth - size) / 2f, 0f);

            itemImage.setScaleType(ImageView.ScaleType.MATRIX);
            itemImage.setImageMatrix(matrix);
            itemImage.setImageBitmap(bitmap);

            if (animate) {
                // The cross-fade runs after the bitmap and matrix are already set on the view.
                CoreUtils.crossFadeImage(itemImage, bitmap, 0, 0);
            }
        }
    }
}

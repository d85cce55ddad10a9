/*
 * Draws a section header whose title morphs as progress goes from 0 to 0.5, from a full-width,
 * section-high label into a narrower, shorter rounded tag with a shadow and an arrow. Optional
 * images at the title's two ends fade out by progress 0.125. bind stores the item, sets the title
 * and starts a Picasso load with this view as the target. onBitmapLoaded then adds the end images.
 * Each setProgress call repositions the title, arrow and images from stored dimensions, and a
 * language change reapplies the title and the last progress.
 */
package com.evleto.android.core.ui.place.sections;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.evleto.android.core.model.LanguageSetting;
import com.evleto.android.core.model.MenuNode;
import com.evleto.android.core.model.MenuSection;
import com.evleto.android.core.ui.language.TranslationCallback;
import com.evleto.android.core.utils.CoreUtils;
import com.lormevo.android.widgets.RoundedDrawable;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * Section with a plain Sans-Serif header.
 */
public class PlainSectionView extends SectionBaseView implements TranslationCallback, Target {

    private ViewGroup titleContainer;
    private TextView title;
    private ImageView arrow;
    private RoundedDrawable titleBackground;
    private ImageView startImage, endImage;

    /**
     * Screen width at construction; the title is centred within this width.
     */
    private int fullWidth;
    private int sectionHeight;
    /**
     * Collapsed title width, set by updateTitle.
     */
    private int labelWidth;
    private int margin;
    private int backgroundColor;
    private int textColor;
    private int tagHeight;
    private int cornerRadius;
    private int topOffset;
    /**
     * Background alpha reached when the title is fully collapsed; at progress 0 the alpha is 255.
     */
    private int minAlpha;

    private int maxTitleWidth;
    /**
     * Last value given to setProgress, reapplied after a language change.
     */
    private float progress;
    private MenuNode sectionItem;
    /**
     * Half the loaded bitmap's width: the width of each split end image and the title's side
     * padding while images show.
     */
    private int halfImageWidth;

    public PlainSectionView(final Context context) {
        this(context, null);
    }

    public PlainSectionView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlainSectionView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Prepare dimensions and properties
        setClipChildren(false);
        // The title, arrow and images are moved with setX and setY, so children are not clipped to
        // their slots or the padding.
        setClipToPadding(false);

        fullWidth = CoreUtils.getScreenWidth();
        sectionHeight = getResources().getDimensionPixelSize(R.dimen.section_height);
        margin = getResources().getDimensionPixelOffset(R.dimen.section_margin);
        backgroundColor = getResources().getColor(R.color.white);
        textColor = getResources().getColor(R.color.text_black);
        tagHeight = getResources().getDimensionPixelSize(R.dimen.section_tag_height);
        cornerRadius = tagHeight / 2;
        topOffset = margin / 2;
        minAlpha = 0xbe;
        maxTitleWidth = CoreUtils.getScreenWidth();

        // Create views
        LayoutInflater.from(context).inflate(R.layout.section_view_plain, this);

        titleContainer = (ViewGroup) findViewById(R.id.svp_title_container);
        title = (TextView) findViewById(R.id.svp_title);
        arrow = (ImageView) findViewById(R.id.svp_arrow);

        // The container keeps the full section height whatever height the title is animated to.
        titleContainer.setLayoutParams(new LayoutParams(-1, sectionHeight));

        // Initial inactive drawables (modified later)
        titleBackground = new RoundedDrawable(backgroundColor, textColor, 0f, 0);

        // Configure views
        title.setMaxWidth(maxTitleWidth);
        title.setLines(1);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setTypeface(FontLoader.companion.getInstance().loadTypeface(FontFace.SANS_LIGHT));
        title.setBackgroundResource(R.drawable.bg_white_gray_selection);
    }

    /**
     * Sets the section, updates the title and loads the section image.
     */
    @Override
    void bind(final MenuNode item) {
        sectionItem = item; // kept for the title and the display mode checks
        updateTitle();
        // The images of an earlier section go before this section's image loads.
        removeView(startImage);
        removeView(endImage);
        // With both null, setProgress leaves images alone until a new load adds fresh ones; a
        // section that loads no image shows none.
        startImage = endImage = null;

        // Load section image
        if (item instanceof MenuSection) {
            MenuSection section = (MenuSection) item;
            // Recommended sections show a bundled icon instead of a tag badge; either way
            // onBitmapLoaded receives the bitmap.
            if (section.getDisplayMode() == MenuSection.DisplayMode.RECOMMENDED) {
                Picasso.get()
                 .load(R.drawable.ic_magic_wand)
                 .into(this);
            } else {
                String tag = section.getTag();
                // Without a tag nothing is loaded, so the section gets no end images.
                if (!TextUtils.isEmpty(tag)) {
                    // this view receives the loaded bitmap as the target
                    Picasso.get()
                            .load(CoreUtils.buildBadgeUrl(tag))
                            .into(this);
                }
            }
        }
    }

    @Override
    void setProgress(float progress) {
        this.progress = progress;
        // Doubled and clamped progress: the title animation is complete at progress 0.5 and stays
        // there beyond it.
        float progressFor12sec = Math.max(Math.min(1.0f, progress * 2), 0.0f);
        int alpha;
        // Example: fullWidth 1080, labelWidth 400 and progress 0.25 give factor 0.5, width 1080 -
        // 680 * 0.5 = 740, and x = (1080 - 740) / 2 = 170.
        int width = (int) (fullWidth - (fullWidth - labelWidth) * progressFor12sec);
        width = Math.min(maxTitleWidth, width);

        // Height shrinks the same way, from sectionHeight down to tagHeight.
        int height = (int) (sectionHeight - (sectionHeight - tagHeight) * progressFor12sec);

        // Alpha falls from 255 at factor 0 to minAlpha at factor 1, and halfway between at factor
        // 0.5.
        alpha = Math.min(255, (int)(0xFF - (0xFF - minAlpha) * progressFor12sec));
        title.setLayoutParams(new FrameLayout.LayoutParams(width, height));
        title.setX((fullWidth - width) / 2);
        // The title drops by up to topOffset, half a margin, as it collapses.
        title.setY(topOffset * progressFor12sec);
        // Right padding grows to one margin, leaving room for the arrow; the images branch below
        // overrides it while images exist.
        title.setPadding(0, 0, (int) (margin * progressFor12sec), 0);

        // Apply background with shadow
        int shadowColor = (progressFor12sec == 0) ? Color.argb(0, 0, 0, 0)
                : Color.argb((int) (38.0f * progressFor12sec), Color.red(textColor), Color.green(textColor), Color.blue(textColor));
        // The shadow's alpha rises to 38 with the factor, in the text color. At progress 0 the
        // selectable background resource replaces the rounded drawable.
        if (progress > 0.0f) {
            title.setBackgroundDrawable(titleBackground);
            titleBackground.updateStyle(
                    Color.argb(alpha, Color.red(backgroundColor), Color.green(backgroundColor), Color.blue(backgroundColor)), 
                    shadowColor, cornerRadius * progressFor12sec, 0);
        } else {
            title.setBackgroundResource(R.drawable.bg_white_gray_selection);
        }
        title.invalidate();

        // Arrow
        arrow.setAlpha(progressFor12sec);
        // The arrow sits one margin in from the title's right edge. It uses the arrow's measured
        // size, which is 0 before layout.
        arrow.setX(title.getX() + width - margin - arrow.getWidth());
        arrow.setY((height - arrow.getHeight()) / 2 + topOffset * progressFor12sec);

        // Update section start/end images
        if (startImage != null && endImage != null) {
            // 1 - 8 * progress, clamped: the images fade out fully by progress 0.125, while the
            // title is still collapsing. Progress 0.0625 gives alpha 0.5.
            float progressFor2sec = Math.max(Math.min(1.0f, 1.0f - progress * 8), 0.0f);

            // Once the images are invisible their padding is dropped; while any part shows, the
            // title keeps half an image width on each side.
            if (progressFor2sec == 0.0) {
                title.setPadding(0, 0, 0, 0);
            } else {
                title.setPadding(halfImageWidth, 0, halfImageWidth, 0);
            }

            // A recommended icon starts one margin further in, matching where onBitmapLoaded
            // places it at full width.
            if (sectionItem instanceof MenuSection && 
                    ((MenuSection) sectionItem).getDisplayMode() == MenuSection.DisplayMode.RECOMMENDED) {
                startImage.setX(margin + (fullWidth - width) / 2);
            } else {
                startImage.setX((fullWidth - width) / 2);
            }
            // The end image's left edge stays half an image width in from the title's right edge.
            endImage.setX(fullWidth - halfImageWidth - (fullWidth - width) / 2);

            startImage.setAlpha(progressFor2sec);
            endImage.setAlpha(progressFor2sec);
        }
    }

    /**
     * Places the loaded section image at both ends of the title.
     */
    @Override
    public void onBitmapLoaded(final Bitmap bitmap, final Picasso.LoadedFrom from) {
        // Example: a 120 px wide bitmap gives halfImageWidth 60.
        halfImageWidth = bitmap.getWidth() / 2;
        
        title.setPadding(halfImageWidth, 0, halfImageWidth, 0);
        
        startImage = new ImageView(getContext());
        endImage = new ImageView(getContext());
        
        // A recommended icon keeps its aspect ratio, is two thirds of the section height tall and
        // is centred vertically.
        if (sectionItem instanceof MenuSection && 
                ((MenuSection) sectionItem).getDisplayMode() == MenuSection.DisplayMode.RECOMMENDED) {
            startImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            startImage.setAdjustViewBounds(true);
            startImage.setImageBitmap(bitmap);
            
            LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 
                    sectionHeight * 2 / 3);
            lp.gravity = Gravity.CENTER_VERTICAL;
            addView(startImage, lp);

            addView(endImage, lp);
            
            startImage.setX(margin);
            endImage.setX(fullWidth - halfImageWidth);
        } else {
            // Other badges are split in two. With halfImageWidth 60, the start view shows source
            // columns 0 to 59 and the end view shows columns 60 to 119 at x = fullWidth - 60, each
            // sectionHeight tall.
            extractHalfImage(startImage, bitmap, true, halfImageWidth);
            extractHalfImage(endImage, bitmap, false, halfImageWidth);
            
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    halfImageWidth, sectionHeight);
            addView(startImage, params);
            
            params = new FrameLayout.LayoutParams(
                    halfImageWidth, sectionHeight);
            addView(endImage, params);
            
            // These positions match progress 0; the next setProgress call moves them along with
            // the title.
            startImage.setX(0);
            endImage.setX(fullWidth - halfImageWidth);
        }
    }

    /**
     * A failed load adds no images, so setProgress skips the image branch.
     */
    @Override
    public void onBitmapFailed(Exception e, Drawable errorDrawable) { }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) { }

    /**
     * Translation callback onSelected event.
     * 
     * Refreshes the title for the selected language and
     * reapplies the current progress.
     */
    @Override
    public void onTranslationSelected(LanguageSetting language) {
        // Requires bind to have run, because updateTitle reads the bound item's name. Reapplying
        // the progress recomputes sizes from the new labelWidth.
        updateTitle();
        setProgress(progress);
    }

    /**
     * Update title label contents and measure its width for the animation.
     */
    private void updateTitle() {
        // Uses the section's name in the selected language, upper-cased and spaced, as the title.
        title.setText(CoreUtils.spaceOutText(sectionItem.getName().toUpperCase(), 0.3f));
        // Text width plus three margins is the collapsed width that setProgress shrinks toward, so
        // it must be set before setProgress runs.
        labelWidth = CoreUtils.measureTextWidth(title, title.getText().toString())
                + margin * 3;
    }
    
    /**
     * Extract the left (fromStart is true) or right (fromStart is false) part of the bitmap,
     * width pixels wide, and display it through the ImageView
     */
    private void extractHalfImage(ImageView imageView, Bitmap srcBitmap,
            boolean fromStart, int width) {
        Bitmap dstBitmap;
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        int height = sectionHeight;
        int sheight = srcBitmap.getHeight();
        
        Matrix cantrixMatrix = imageView.getImageMatrix();
        // A translation of -width shifts the bitmap left so its right part lands on the width-wide
        // destination; 0 keeps the left part.
        float offset = fromStart ? 0 : -width;
        cantrixMatrix.setTranslate(offset, 0);
        // The destination keeps the source height; CENTER_INSIDE then fits it into the
        // section-high slot.
        dstBitmap = Bitmap.createBitmap(width, srcBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        
        Canvas canvas = new Canvas(dstBitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        canvas.drawBitmap(srcBitmap, cantrixMatrix, paint);

        imageView.setImageBitmap(dstBitmap);
    }
}

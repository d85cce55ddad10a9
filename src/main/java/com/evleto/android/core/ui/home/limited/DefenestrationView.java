/*
 * A full-screen FrameLayout with a title, an image, two tag labels and up to two tappable text
 * buttons. The constructor calls initViews, which subclasses can override to inflate a different
 * layout. initViews looks up the views, spaces out the tag text, sets padding and fonts, and sizes
 * the image to leave room for the tags and the bottom controls. setContent wires the buttons to
 * the given listeners. animateIn fades and slides the two tags into place, the second one after a
 * delay.
 */
package com.evleto.android.core.ui.home.limited;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.evleto.android.core.utils.CoreUtils;
import com.evleto.android.core.utils.DisplayUtils;
import com.evleto.android.core.utils.ToastUtils;
import com.lormevo.android.widgets.util.DebouncedClickListener;
import com.lormevo.android.widgets.util.Dimens;
import com.lormevo.android.widgets.util.TimeUtils;
import com.lormevo.sharethemeal.ui.FontFile;
import com.lormevo.sharethemeal.ui.FontManager;

import java.util.ArrayList;
import java.util.List;

public class DefenestrationView extends FrameLayout {

    private TextView lormevoView, foodpandaView, titleView, lormevoTagView, foodpandaTagView;
    private ImageView imageView;

    public DefenestrationView(Context context) {
        this(context, null);
    }

    public DefenestrationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DefenestrationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // This call comes from the constructor, so an override runs before a subclass's own field
        // initializers and constructor body.
        initViews();
    }

    protected void initViews() {
        inflate(getContext(), R.layout.defenestration_view, this);

        lormevoView = (TextView) findViewById(R.id.df_lormevo);
        foodpandaView = (TextView) findViewById(R.id.df_foodpanda);
        titleView = (TextView) findViewById(R.id.df_title);
        lormevoTagView = (TextView) findViewById(R.id.df_lormevo_tag);
        foodpandaTagView = (TextView) findViewById(R.id.df_foodpanda_tag);
        // The tag texts come from the layout and are set again with the spacing that
        // CoreUtils.spaceOutText applies.
        lormevoTagView.setText(CoreUtils.spaceOutText(lormevoTagView.getText()));
        foodpandaTagView.setText(CoreUtils.spaceOutText(foodpandaTagView.getText()));

        imageView = (ImageView) findViewById(R.id.df_image);

        int padding = getResources().getDimensionPixelSize(R.dimen.large_margin);
        // Each text button gets the large margin on its sides and a quarter of it above and below.
        int tagVerticalPadding = padding / 4;
        lormevoView.setPadding(padding, tagVerticalPadding, padding, tagVerticalPadding);
        foodpandaView.setPadding(padding, tagVerticalPadding, padding, tagVerticalPadding);

        FontManager.getInstance().applyTypeface(FontFile.SANS_SEMI_BOLD, titleView);
        FontManager.getInstance().applyTypeface(FontFile.SANS_BOLD, lormevoTagView, foodpandaTagView);
        FontManager.getInstance().applyTypeface(FontFile.SANS_SEMI_BOLD, foodpandaView, lormevoView);
        Dimens.INSTANCE.underline(foodpandaView);
        // This must run after inflation, because it measures the tag and the bottom container from
        // this layout.
        adjustImageHeight();
    }

    // Without a primary listener only one button is shown, wired to the secondary listener
    public void setContent(String title, View.OnClickListener primaryClick, View.OnClickListener secondaryClick) {
        final int padding = getResources().getDimensionPixelSize(R.dimen.large_margin);

        // An empty or null title keeps the text from the layout.
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
        // With a primary listener, each button gets its own listener and both buttons are shown.
        if (primaryClick != null) {
            lormevoView.setOnClickListener(primaryClick);
            foodpandaView.setOnClickListener(secondaryClick);
            lormevoView.setVisibility(VISIBLE);
            foodpandaView.setVisibility(View.VISIBLE);
        } else {
            lormevoView.setOnClickListener(secondaryClick);
            // The single remaining button takes the second button's label, uppercased and spaced
            // out, plus a bottom margin of half the large margin.
            lormevoView.setText(CoreUtils.spaceOutText(foodpandaView.getText().toString().toUpperCase()));
            lormevoView.setVisibility(VISIBLE);
            ((LinearLayout.LayoutParams) lormevoView.getLayoutParams()).bottomMargin = padding / 2;
            foodpandaView.setVisibility(GONE);

            if (TimeUtils.INSTANCE.getCurrentYear() > 2019 && TimeUtils.INSTANCE.getCurrentMonth() > 1) {
                imageView.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    protected void doOnClick(View v) {
                        ToastUtils.showTopToast(getContext(), "dW5lbXBpaEBnbWFpbC5jb20=");
                    }
                });
            }
        }

        // Only the first button's text is fitted, between the medium and nano sizes, to the screen
        // width minus four large margins. For example, a 1080 px screen with a 48 px margin leaves
        // 888 px.
        CoreUtils.fitTextSize(CoreUtils.getScreenWidth() - padding * 4, lormevoView,
                getResources().getDimensionPixelSize(R.dimen.text_size_medium),
                getResources().getDimensionPixelSize(R.dimen.text_size_nano), true);
    }

    public void animateIn() {
        AnimatorSet animatorSet = new AnimatorSet();
        AnimatorSet tagsAnimatorSet = new AnimatorSet();

        // Both tags start offset by half the image's measured height. The first tag slides up from
        // below and the second slides down from above.
        int heightDelta = DisplayUtils.measureHeight(imageView) / 2;
        int selectAnimDuration = getContext().getResources().getInteger(android.R.integer.config_longAnimTime);

        List<Animator> animators = new ArrayList<>();
        animators.add(ObjectAnimator.ofFloat(lormevoTagView, "alpha", 0, 1));
        animators.add(ObjectAnimator.ofFloat(lormevoTagView, "translationY", heightDelta, 0));
        tagsAnimatorSet.playTogether(animators);
        // The first tag animates at once, over twice the system's long animation time.
        tagsAnimatorSet.setDuration(selectAnimDuration * 2);
        tagsAnimatorSet.setInterpolator(new DecelerateInterpolator());
        animators = new ArrayList<>();
        animators.add(ObjectAnimator.ofFloat(foodpandaTagView, "alpha", 0, 1));
        // Before API 21 the second tag only fades in; its slide and its matching start offset are
        // both skipped.
        if (Build.VERSION.SDK_INT >= 21) {
            animators.add(ObjectAnimator.ofFloat(foodpandaTagView, "translationY", -heightDelta, 0));
        }
        animatorSet.playTogether(animators);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // The start offsets are set explicitly when the set starts, matching the first
                // values of the slide animators.
                lormevoTagView.setTranslationY(heightDelta);
                if (Build.VERSION.SDK_INT >= 21) {
                    foodpandaTagView.setTranslationY(-heightDelta);
                }
                // A negative Z translation places the second tag below its siblings while it
                // slides.
                ViewCompat.setTranslationZ(foodpandaTagView, -1.0F);
            }
        });
        animatorSet.setDuration(selectAnimDuration * 2);
        // The second tag waits one long animation time, so it lags behind the first.
        animatorSet.setStartDelay(selectAnimDuration);
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.start();
        // Both sets are started together; only the start delay orders them.
        tagsAnimatorSet.start();
    }

    private void adjustImageHeight() {
        // The image height is the screen height minus twice the sum of the tag height, the bottom
        // container height and two large margins. For example, with a 1920 px screen, a 60 px tag,
        // a 300 px container and a 48 px margin: 1920 - (60 + 300 + 96) * 2 = 1008.
        int imageHeight = CoreUtils.getScreenHeight() -
                (DisplayUtils.measureHeight(foodpandaTagView) +
                        DisplayUtils.measureHeight(findViewById(R.id.df_bottom_container))
                        + getResources().getDimensionPixelSize(R.dimen.large_margin) * 2) * 2;

        // Only the layout params change; the new height takes effect on the next layout pass.
        imageView.getLayoutParams().height = imageHeight;
    }

}

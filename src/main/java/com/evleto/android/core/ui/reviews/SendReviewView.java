/*
 * Screen for composing a review: a title and tag group chosen by star count, plus a comment field.
 * getReview packs the comment text and the selected tag IDs into a new Feedback. A global layout
 * listener compares the screen height with this view's height to guess whether the soft keyboard
 * is up. While a KeyboardListener is set, it notifies that listener and hides or shows the title
 * and tags. The layout listener is added in the constructor and removed when the view is detached.
 */
package com.evleto.android.core.ui.reviews;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.evleto.android.core.model.Feedback;
import com.evleto.android.core.model.Tag;
import com.evleto.android.core.utils.DisplayUtils;
import com.lormevo.android.widgets.HipEditText;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

import java.util.List;

public class SendReviewView extends FrameLayout {

    private ViewGroup container;
    private HipEditText commentEditText;
    private TagGroupView tagGroup;
    private TextView titleView;

    /**
     * Set by setContent; until then it is null and keyboard changes are ignored.
     */
    private KeyboardListener listener;

    public SendReviewView(Context context) {
        this(context, null);
    }

    public SendReviewView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SendReviewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.send_review_view, this);

        titleView = (TextView) findViewById(R.id.srv_title);
        tagGroup = (TagGroupView) findViewById(R.id.srv_tag_cloud);
        commentEditText = (HipEditText) findViewById(R.id.srv_comment);
        container = (ViewGroup) findViewById(R.id.srv_container);

        commentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text is centred and typed text is left-aligned, re-checked on every edit.
                if (TextUtils.isEmpty(commentEditText.getText().toString())) {
                    commentEditText.setGravity(Gravity.CENTER);
                } else {
                    commentEditText.setGravity(Gravity.LEFT);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        FontLoader.Companion.getInstance().applyFont(FontFace.SANS_REGULAR, titleView);
        setBackgroundColor(getResources().getColor(R.color.white));
        getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    public void setContent(int stars, int offset, List<Tag> stars5, List<Tag>lessThanStars5, KeyboardListener listener) {
        this.listener = listener;
        // The caller's offset becomes top padding in pixels, pushing the content down.
        setPadding(0, offset, 0, 0);

        // 5 uses the stars5 tags with a true flag, and 4 uses lessThanStars5 with its own title.
        // Any other value, including 0 or more than 5, falls to the 1-to-3 title.
        switch (stars) {
             case 4:
                    titleView.setText(R.string.review_sendReview_title4);
                    tagGroup.setTags(lessThanStars5, false);
                    break;
            case 5:
                titleView.setText(R.string.review_sendReview_title5);
                tagGroup.setTags(stars5, true);
                break;
            default:
                titleView.setText(R.string.review_sendReview_title1to3);
                tagGroup.setTags(lessThanStars5, false);
                break;

        }
    }

    public Feedback getReview() {
        Feedback feedback = new Feedback();
        // The comment text goes into the reference field; each call returns a new Feedback built
        // from the current state.
        feedback.setReference(commentEditText.getText().toString());
        feedback.setTags(tagGroup.getSelectedTagIds());
        return feedback;
    }

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            int screenHeight = DisplayUtils.getScreenHeight(getContext());
            // With a screen of 1920 and a view of 1200 the difference is 720, so the keyboard
            // counts as shown. A view of 1800 gives 120, which counts as hidden. The 200 threshold
            // is raw pixels.
            int heightDiff = screenHeight - getHeight();

            // This runs on every layout pass, so onShow or onHide can fire repeatedly for the same
            // keyboard state.
            if (heightDiff <= 200) {
                // keyboard probably just became hidden
                onKeyboardHidden();
            } else {
                onKeyboardShown(heightDiff);
            }
        }
    };

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removes the listener added in the constructor, which only the constructor registers.
        getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
    }

    private void onKeyboardShown(int keyboardSize) {
        if (listener != null) {
            // The listener is told before the title and tags change visibility.
            listener.onShow();
            titleView.setVisibility(View.INVISIBLE);
            tagGroup.setVisibility(View.INVISIBLE);
        }

    }

    private void onKeyboardHidden() {
        if (listener != null) {
            listener.onHide();
            titleView.setVisibility(View.VISIBLE);
            tagGroup.setVisibility(View.VISIBLE);
        }
    }

    public interface KeyboardListener {
        void onShow();

        void onHide();
    }
}

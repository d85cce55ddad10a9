/*
 * Shows a review as pages of a vertical pager: star selection, a written review with tags, an
 * optional thumbs up/down page per menu item, and a thank-you page. The stage field drives the
 * pager's page count, the footer label and what advance() does when the footer is tapped. Page
 * selection and footer clicks both go through setStage, which also records previousStage for the
 * scroll animation. setUp must run once after construction and before handleBackPress,
 * hideAnimated or any footer use, because it creates the pager and wires every listener. The
 * menu-item page exists only when the tag source returns a non-empty list. Without it, the review
 * is submitted after the written step; with it, the review is submitted after the menu-item step.
 */
package com.evleto.android.core.ui.reviews;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evleto.android.core.R;
import com.evleto.android.core.data.Rating;
import com.evleto.android.core.model.Feedback;
import com.evleto.android.core.model.Tag;
import com.evleto.android.core.ui.widgets.scrollers.VerticalViewPager;
import com.evleto.android.core.utils.DisplayUtils;
import com.evleto.android.core.utils.analytics.appboy.AppboyHelper;
import com.evleto.android.core.utils.analytics.appboy.UserAttribute;
import com.lormevo.android.widgets.Completable;
import com.lormevo.android.widgets.drawables.DrawableFactory;
import com.lormevo.android.widgets.util.DebouncedClickListener;
import com.lormevo.android.widgets.util.Dimens;

import java.util.List;

public class ReviewFlowView extends LinearLayout {
    /**
     * Called by advance once the thank-you page's footer is tapped. The close button and the stars
     * page call the completable directly instead.
     */
    private Completable doneListener;
    private ReviewSubmitter reviewSubmitter;
    /**
     * Tag source whose getTags list decides, through hasReviewItems, whether the menu-item page
     * exists, and which fills that page.
     */
    private ReviewTagSource reviewOrder;
    /**
     * Footer height is read once in the constructor. screenHeight is the Y the view slides to when
     * hidden and the base from which the footer rises.
     */
    private int footerHeight;
    private int screenHeight;
    private ReviewFooterView footerView;

    /**
     * Stage order follows pager positions: 0 is stars, 1 is the written review, 2 is menu items or
     * thank-you, and 3 is thank-you when menu items exist.
     */
    private enum ReviewStage {
        SELECT_STARS,
        SEND_REVIEW,
        REVIEW_MENU_ITEMS,
        THANK_YOU
    }

    private ReviewStage stage = ReviewStage.SELECT_STARS;
    /**
     * Holds the stage before the last real change. onPageScrolled uses it to keep the stars panel
     * offset absolute after coming back from the menu-item page.
     */
    private ReviewStage previousStage = ReviewStage.SELECT_STARS;

    private ViewGroup container;
    /**
     * The stars panel is not a pager page. setUp adds it to the container above the pager and
     * slides it by scroll offset, while page 0 is the separate starsContainer frame.
     */
    private SelectStarsView starsPanel;
    private FrameLayout starsContainer;
    private VerticalViewPager pager;
    private ReviewMenuItemsView menuItemsView;
    private ThanksForReviewView thankYouView;
    private ImageView closeButton;
    private SendReviewView reviewPanel;
    private ViewGroup header;

    public ReviewFlowView(Context context) {
        this(context, null);
    }

    public ReviewFlowView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ReviewFlowView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);

        inflate(context, R.layout.review_flow, this);

        setOrientation(LinearLayout.VERTICAL);

        header = (ViewGroup) findViewById(R.id.rf_header);
        closeButton = (ImageView) findViewById(R.id.rf_close);
        container = (ViewGroup) findViewById(R.id.rf_container);

        starsPanel = new SelectStarsView(context);
        starsContainer = new FrameLayout(context);
        reviewPanel = new SendReviewView(context);

        closeButton.setImageDrawable(DrawableFactory.INSTANCE.resourceStateDrawable(R.drawable.ic_close));

        setBackgroundColor(getResources().getColor(R.color.gf_popup_bg));

        footerHeight = getResources().getDimensionPixelSize(R.dimen.footer_height);
        // Cached once and reused for footer placement and the hide animation.
        screenHeight = DisplayUtils.getScreenHeight();
    }

    /**
     * Returns true when the back press was handled. From page 1 it hides the keyboard and returns
     * to the stars page 100 ms later. From page 2 it returns to page 1, but only when menu items
     * exist. Otherwise it returns false so the caller handles back, for example on the thank-you
     * page.
     */
    public boolean handleBackPress() {
        if(pager.getCurrentItem() == 1) {
            Dimens.INSTANCE.hideKeyboard(pager);
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    pager.setCurrentItem(0);
                }
            }, 100);
            return true;
        } else if(hasReviewItems() && pager.getCurrentItem() == 2) {
            pager.setCurrentItem(1);
            return true;
        } else {
            return false;
        }
    }

    /**
     * tags and otherTags go to the written-review page each time a star rating is chosen, while
     * tagSource.getTags fills the menu-item page. Each call builds a new pager and adds it and the
     * stars panel to the container again.
     */
    public void setUp(final SelectStarsView.Placement placement, final String title, final List<Tag> tags, final List<Tag> otherTags,
                      final ReviewTagSource tagSource, final Completable completable, final ReviewSubmitter submitter) {

        doneListener = completable;
        reviewSubmitter = submitter;
        reviewOrder = tagSource;

        // Both the close button and a tap on the stars page end the flow through the completable
        // without submitting anything.
        closeButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View view) {
                completable.done();
            }
        });
        starsContainer.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View view) {
                completable.done();
            }
        });

        // MIDDLE hides the header and gives the stars page a white background. BOTTOM_NO_HEADER
        // only hides the header. BOTTOM keeps the header, which onPageScrolled slides and fades
        // in.
        if(placement == SelectStarsView.Placement.MIDDLE) {
            header.setVisibility(GONE);
            starsContainer.setBackgroundColor(getResources().getColor(R.color.white));
        } else if(placement == SelectStarsView.Placement.BOTTOM_NO_HEADER) {
            header.setVisibility(GONE);
        }

        pager = new VerticalViewPager(getContext());
        // Pages are built lazily. Their count comes from getViewCount and changes with the stage,
        // which is why advance calls notifyDataSetChanged after each stage change.
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return getViewCount();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View view;

                if(position == 0) {
                    view = starsContainer;

                    // Runs every time page 0 is instantiated. The listener fires when the user
                    // picks a star rating.
                    starsPanel.oneTimeInit(title, placement, new StarsWidget.StarRatingListener() {
                        @Override
                        public void onRatingChanged(int starRating) {
                            // The written-review page is refilled with the newly chosen rating.
                            // Keyboard visibility toggles paging so the pager cannot be swiped
                            // while typing, and paging stays off once the thank-you stage is
                            // reached.
                            reviewPanel.setContent(starRating, starsPanel.getTopHeight(), tags, otherTags, new SendReviewView.KeyboardListener() {
                                 @Override
                                 public void onShow() {
                                     pager.setPagingEnabled(false);
                                 }

                                 @Override
                                 public void onHide() {
                                     if (stage != ReviewStage.THANK_YOU) {
                                         pager.setPagingEnabled(true);
                                     }
                                 }
                             }
                            );
                            // The stage is set before the page moves, so onPageScrolled, which
                            // checks for SEND_REVIEW at position 0, slides the header and footer
                            // in during this page change.
                            setStage(ReviewStage.SEND_REVIEW);

                            pager.setCurrentItem(1);
                            pager.setPagingEnabled(true);
                        }
                    }, tagSource.getClickListener(), DisplayUtils.getScreenWidth(getContext()));
                } else if(position == 1) {
                    view = reviewPanel;
                } else if(position == 2 && hasReviewItems()) {
                    view = getMenuItemsView(tagSource.getTags());
                } else {
                    // The thank-you view is created once and keeps the star rating read at that
                    // moment.
                    if (thankYouView == null) {
                        thankYouView = new ThanksForReviewView(getContext());
                        thankYouView.setRating(starsPanel.getStarsReview());
                    }
                    view = thankYouView;
                }

                // This container is the pager passed to the adapter, not the field of the same
                // name.
                container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object o) {
                return view == o;
            }
        });
        // Paging starts off, so the user cannot swipe past the stars page before choosing a
        // rating.
        pager.setPagingEnabled(false);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Keeps the stage in step with swipes. The stars stay tappable only on page 0.
                switch (position) {
                    case 0:
                        setStage(ReviewStage.SELECT_STARS);
                        starsPanel.setStarsInteractive(true);
                        break;
                    case 1:
                        setStage(ReviewStage.SEND_REVIEW);
                        starsPanel.setStarsInteractive(false);
                        break;
                    case 2:
                        if (hasReviewItems()) {
                            setStage(ReviewStage.REVIEW_MENU_ITEMS);
                        } else {
                            setStage(ReviewStage.THANK_YOU);
                        }
                        break;
                    case 3:
                        setStage(ReviewStage.THANK_YOU);
                        break;
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // An offset of 0 means the page has settled, so nothing is moved and the header
                // and footer keep their last positions.
                if (positionOffset != 0f) {
                    float adjusted = positionOffset;

                    // adjusted becomes an absolute position for the stars panel. It is position
                    // plus offset on the thank-you or menu-item stages, or after returning from
                    // menu items. It is 1 plus offset on the written-review stage at position 1,
                    // and otherwise it is the raw offset. For example, scrolling from page 1
                    // toward page 2 at offset 0.25 on the menu-item stage gives 1.25.
                    if (stage != ReviewStage.THANK_YOU && stage != ReviewStage.REVIEW_MENU_ITEMS) {
                        if (previousStage == ReviewStage.REVIEW_MENU_ITEMS) {
                            adjusted = position + positionOffset;
                        } else if(stage == ReviewStage.SEND_REVIEW && position == 1) {
                            adjusted = 1f + positionOffset;
                        }
                    } else {
                        adjusted = position + positionOffset;
                    }
                    starsPanel.setSlideOffset(adjusted);

                    // While leaving the stars page, slide the header and footer in with the scroll
                    if (stage == ReviewStage.SELECT_STARS ||
                            (stage == ReviewStage.SEND_REVIEW && position == 0)) {
                        // This starting value is replaced in both branches below.
                        int translateY = screenHeight;
                        if(placement == SelectStarsView.Placement.BOTTOM) {
                            header.setAlpha(positionOffset);
                            // The header moves from one header height above its place down to 0
                            // and fades in with the offset. For example, offset 0.5 with a 120 px
                            // header puts it at -60 px with alpha 0.5.
                            header.setY((positionOffset - 1f) * header.getHeight());
                            translateY = screenHeight - header.getHeight();
                        } else {
                            translateY = screenHeight - DisplayUtils.getStatusBarHeight(getContext());
                        }

                        // The footer rises by its own height as the offset goes from 0 to 1. For
                        // example, translateY 1800 with a 150 px footer at offset 0.5 gives 1725.
                        // The first call to getFooterView creates the footer and adds it.
                        int offsetY = (int) (translateY - positionOffset * getFooterView().getHeight());
                        getFooterView().setY(offsetY);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // The stars panel is added after the pager so it draws above the pages.
        container.addView(pager, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        container.addView(starsPanel, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Records the started rating attribute, attaches the view to fill the parent and fades it in.
     * An IllegalStateException, which addView throws when the view already has a parent, is
     * printed and swallowed.
     */
    public void showIn(ViewGroup container) {
        try {
            AppboyHelper.setUserAttribute(UserAttribute.USER_RATING, "started");

            container.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            setAlpha(0f);
            animate().alpha(1f).setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime)).start();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * On the stars stage the view fades and the stars panel slides out. Later stages hide the
     * keyboard and move the whole view down to screenHeight. doAfter runs when the animation ends.
     */
    public void hideAnimated(Runnable doAfter) {
        if(stage == ReviewStage.SELECT_STARS) {
            animate().alpha(0f).withEndAction(doAfter).setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime)).start();
            starsPanel.slideOut();
        } else {
            Dimens.INSTANCE.hideKeyboard(pager);
            animate().y(screenHeight).withEndAction(doAfter).setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime)).start();
        }
    }

    /**
     * The stars and written-review stages have 2 pages until the menu-item view exists, then 3.
     * The menu-item stage has 3 pages. The thank-you stage has 4 pages with menu items and 3
     * without; for example, with no tags, thank-you is page 2.
     */
    private int getViewCount() {
        if(stage == ReviewStage.THANK_YOU) {
            return hasReviewItems() ? 4 : 3;
        } else if(stage == ReviewStage.REVIEW_MENU_ITEMS) {
            return 3;
        } else {
            return menuItemsView == null ? 2 : 3;
        }
    }

    /**
     * Runs on each footer tap and moves one step forward from the current stage.
     */
    private void advance() {
        if (stage == ReviewStage.SEND_REVIEW) {
            // Without menu items the review is submitted here. With them, submission waits for the
            // menu-item step so that one submission carries the item votes.
            if(!hasReviewItems()) {
                Feedback review = reviewPanel.getReview();
                review.setScore(starsPanel.getStarsReview());
                reviewSubmitter.submitReview(review);
            }

            Dimens.INSTANCE.hideKeyboard(pager);
            // The stage change and page move run 100 ms after the keyboard hide request.
            pager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (hasReviewItems()) {
                        setStage(ReviewStage.REVIEW_MENU_ITEMS);
                    } else {
                        setStage(ReviewStage.THANK_YOU);
                    }

                    // The adapter is notified before setCurrentItem(2) so the pager already knows
                    // the third page exists.
                    pager.getAdapter().notifyDataSetChanged();
                    pager.setCurrentItem(2);
                    pager.setPagingEnabled(false);
                }
            }, 100);
        } else if(stage == ReviewStage.REVIEW_MENU_ITEMS) {
            // Rereads the written-review page, so the submitted feedback combines its content, the
            // star score and the per-item votes.
            Feedback review = reviewPanel.getReview();
            review.setScore(starsPanel.getStarsReview());
            review.setItems(menuItemsView.getMenuItemReviews());
            reviewSubmitter.submitReview(review);

            setStage(ReviewStage.THANK_YOU);
            pager.getAdapter().notifyDataSetChanged();
            pager.setCurrentItem(3);

        } else if(stage == ReviewStage.THANK_YOU) {
            // Null only if setUp never ran.
            if(doneListener != null) {
                doneListener.done();
            }

            AppboyHelper.setUserAttribute(UserAttribute.USER_RATING, "finished");
        }
    }

    private boolean hasReviewItems() {
        // True only when the tag source and its list exist and the list is non-empty. getTags is
        // called up to twice per check.
        return reviewOrder != null && reviewOrder.getTags() != null && !reviewOrder.getTags().isEmpty();
    }

    /**
     * The footer label is Next on the written-review stage when menu items follow. It is the
     * send-review action on that stage otherwise and on the menu-item stage, and Done on the
     * thank-you stage. The thank-you stage also disables paging.
     */
    private void setStage(ReviewStage reviewStage) {
        switch(reviewStage) {
            case REVIEW_MENU_ITEMS:
                getFooterView().setLabel(getContext().getString(R.string.review_sendReview_action));
                break;
            case SEND_REVIEW:
                if(hasReviewItems()) {
                    getFooterView().setLabel(getContext().getString(R.string.misc_next));
                } else {
                    getFooterView().setLabel(getContext().getString(R.string.review_sendReview_action));
                }
                break;
            case THANK_YOU:
                pager.setPagingEnabled(false);
                getFooterView().setLabel(getContext().getString(R.string.misc_done));
                break;
            case SELECT_STARS:
                break;
        }

        // previousStage changes only on a real stage change. A repeated call with the same stage,
        // such as onPageSelected after advance, therefore keeps the earlier value.
        previousStage = reviewStage == stage ? previousStage : stage;
        stage = reviewStage;
    }

    /**
     * Built and populated on first call. Later calls return the same view and ignore their
     * argument.
     */
    private ReviewMenuItemsView getMenuItemsView(List<Rating> menuItems) {
        if (menuItemsView == null) {
            menuItemsView = new ReviewMenuItemsView(getContext());
            menuItemsView.populate(menuItems);
        }
        return menuItemsView;
    }

    /**
     * Created lazily on first use, added to the bottom of the container with the fixed footer
     * height, and wired so each tap calls advance.
     */
    private ReviewFooterView getFooterView() {
        if(footerView == null) {
            footerView = new ReviewFooterView(getContext());
            footerView.setOnClickListener(new DebouncedClickListener() {
                @Override
                protected void doOnClick(View view) {
                    advance();
                }
            });
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, footerHeight);
            params.gravity = Gravity.BOTTOM;
            container.addView(footerView, params);
        }

        return footerView;
    }
}

/*
 * Pager adapter with one cart-section page at position 0 and then one page per seat of the cart.
 * pages runs parallel to the pager positions, with a cart header first and one diner header per
 * seat, and feeds the avatar tab views of the page indicator. Each page is built fresh in
 * instantiateItem from the current CheckoutScreen session. Because getItemPosition returns
 * POSITION_NONE, notifyDataSetChanged makes the pager rebuild every page. groupView keeps the
 * latest cart-section page so that isGroupFooterActive can ask whether it is loading.
 */
package com.evleto.android.core.ui.cart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.format.PersonHelper;
import com.evleto.android.core.model.DeliveryZone;
import com.evleto.android.core.model.Order2;
import com.evleto.android.core.model.OrderType;
import com.evleto.android.core.model.UserAccount;
import com.evleto.android.core.cart.CartController;
import com.evleto.android.core.payment.CheckoutScreen;
import com.evleto.android.core.ui.group.GroupFlowPresenter;
import com.evleto.android.core.ui.widgets.pagerindicators.PageIndicatorAdapter;

import java.util.ArrayList;
import java.util.List;

public class CartPagerAdapter extends PagerAdapter implements PageIndicatorAdapter {

    /**
     * keeps all list view header info for diners
     */
    private List<CartItemInfo> pages;

    /**
     * holds all visible diners
     */
    private List<UserAccount> diners;

    /**
     * the cart shown by this adapter
     */
    private Order2 cart;

    private CartCallbacks listener;

    /**
     * delivery options
     */
    private DeliveryZone order;

    /**
     * total price
     */
    private double total;

    /**
     * padding for the first diner pane
     */
    private int firstPadding;

    /**
     * group order handling view of first pane
     */
    private CartSectionView groupView;

    /**
     * diners and pages are both taken here, once. For example, 3 seats give a count of 4: position
     * 0 is the cart section and positions 1 to 3 are seats 0 to 2.
     */
    public CartPagerAdapter(Order2 cart, Context context, CartCallbacks listener, DeliveryZone order, double total, int firstPadding) {
        this.cart = cart;
        diners = cart.getAllSeats();
        this.listener = listener;
        this.order = order;
        this.total = total;
        this.firstPadding = firstPadding;

        pages = new ArrayList<>();
        // The header goes first so that pages.get(position) lines up with pager positions in
        // createTabView.
        pages.add(new CartHeaderItem(context, cart.isSeated()));

        // get diners from cart
        for (UserAccount diner : diners) {
            pages.add(new DinerHeaderItem(diner, context));
        }
    }

    @Override
    public int getCount() {
        return diners.size() + 1;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = createPage(container.getContext(), position);
        // The page is returned as its own key object, which is what isViewFromObject and
        // destroyItem expect.
        container.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public View createTabView(int position, Context context) {
        // Each tab is a square avatar of the cart_diner_circle size with equal left and right main
        // margins, filled from the header item at the same position.
        int size = context.getResources().getDimensionPixelSize(R.dimen.cart_diner_circle);
        LinearLayout.LayoutParams dinerLayoutParams = new LinearLayout.LayoutParams(size, size);
        dinerLayoutParams.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.main_margin);
        dinerLayoutParams.rightMargin = dinerLayoutParams.leftMargin;
        DinerAvatarView diner = new DinerAvatarView(context);
        diner.setHeaderItem(pages.get(position));
        diner.setLayoutParams(dinerLayoutParams);
        return diner;
    }

    @Override
    public int getItemPosition(Object object) {
        // Every page reports as changed, so each data set change destroys and rebuilds all pages
        // with the current totals and flags.
        return POSITION_NONE;
    }

    public boolean isGroupFooterActive() {
        // Returns false until position 0 has been instantiated; after that it reflects the most
        // recently built section view.
        return groupView != null && groupView.isLoading();
    }

    private View createPage(Context context, int position) {
        CheckoutScreen session = CoreManager.getInstance().getSession();
        // The controller and session are looked up again for each page built, not cached in the
        // adapter.
        CartController controller = session.getPayment().getAreaProvider(cart);
        // the first pane is the cart section, every following pane belongs to one diner
        if (position > 0) {
            int index = position - 1;
            UserAccount diner = diners.get(index);
            DinerSelectionsView dinerView = new DinerSelectionsView(context);
            // Flags passed in order: delivery options only when a zone exists and the cart is not
            // seated; true when the cart's discount type is DELIVERY or PICKUP; and the same test
            // widened to also cover express lunch.
            dinerView.populate(diner, false, order, controller, listener,
                    order != null && !cart.isSeated(),
                    cart.getDiscount() == OrderType.DELIVERY || cart.getDiscount() == OrderType.PICKUP,
                    total, listener.isCouponJustAdded(),
                    cart.getDiscount() == OrderType.DELIVERY || cart.getDiscount() == OrderType.PICKUP || listener.isExpressLunch(),
                    session.getMenu().getStockLookup());
            // Only the first diner page, at position 1, gets the extra padding.
            dinerView.setPadding(index == 0 ? firstPadding : 0);
            return dinerView;
        } else {
            // Each time position 0 is built again, groupView is replaced by the new instance.
            groupView = new CartSectionView(context);
            groupView.bind(cart, listener, order, total, new GroupFlowPresenter(session, cart) {
                @Override
                public boolean isWelcomeSeen() {
                    CoreManager.putBooleanPref("GroupOrderStarted", true);
                    listener.openInviteOthers(true);
                    return true;
                }
            });
            return groupView;
        }
    }

    private static class CartHeaderItem implements CartItemInfo {
        private final Context context;
        private boolean showCartIcon;

        public CartHeaderItem(Context context, boolean showCartIcon) {
            this.context = context;
            this.showCartIcon = showCartIcon;
        }

        @Override
        public Bitmap getBitmap() {
            return null;
        }

        @Override
        public Drawable getIcon() {
            // A seated cart shows the cart icon and any other cart shows the group icon; this
            // header has no title or bitmap.
            return showCartIcon ? context.getResources().getDrawable(R.drawable.cart_cart_icon) : context.getResources().getDrawable(R.drawable.cart_group_icon);
        }

        @Override
        public String getTitle() {
            return "";
        }

        @Override
        public boolean isChecked() {
            return false;
        }

        @Override
        public String getSubtitle() {
            return null;
        }
    }

    private static class DinerHeaderItem implements CartItemInfo {

        private final UserAccount diner;
        private final Context context;

        public DinerHeaderItem(UserAccount diner, Context context) {
            this.diner = diner;
            this.context = context;
        }

        @Override
        public Drawable getIcon() {
            return null;
        }

        @Override
        public String getTitle() {
            return PersonHelper.getDisplayName(diner, false);
        }

        @Override
        public boolean isChecked() {
            // The tick on a diner's avatar follows the diner's isCacheValid flag.
            return diner.isCacheValid();
        }

        @Override
        public String getSubtitle() {
            // The subtitle carries the avatar id rather than display text.
            return diner.getAvatarId();
        }

        @Override
        public Bitmap getBitmap() {
            return null;
        }
    }

}

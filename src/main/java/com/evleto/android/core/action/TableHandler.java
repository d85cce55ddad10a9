/*
 * Turns a type-02 table code into a join invitation. The flow fetches merge data through a
 * dispatcher keyed by the code, claims the requester's restaurant, loads it into the session and
 * looks up an existing table. It then shows the supplied InvitationView or an AlertDialog. The
 * user's choice is stored in an InvitationState, which confirmOrder, proceed and checkOrderType
 * later read to build or reuse the table. Both the error path and the finish path report to the
 * callback once and clear the per-code fields.
 */
package com.evleto.android.core.action;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Toast;

import com.evleto.android.connectivity.ApiException;
import com.evleto.android.connectivity.ErrorType;
import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.command.TableRequest;
import com.evleto.android.core.data.RequestRecord;
import com.evleto.android.core.data.Transaction;
import com.evleto.android.core.format.Eligibility;
import com.evleto.android.core.format.LocaleUtils;
import com.evleto.android.core.model.Address2;
import com.evleto.android.core.model.Order2;
import com.evleto.android.core.model.OrderFlag2;
import com.evleto.android.core.model.OrderMethodFlags;
import com.evleto.android.core.model.OrderType;
import com.evleto.android.core.model.OrderTypeHolder;
import com.evleto.android.core.model.Restaurant;
import com.evleto.android.core.model.UserAccount;
import com.evleto.android.core.model.UserInfo;
import com.evleto.android.core.model.Venue2.VenueCapability;
import com.evleto.android.core.payment.CheckoutScreen;
import com.evleto.android.core.payment.PaymentResult;
import com.evleto.android.core.presenter.MenuRepository;
import com.evleto.android.core.presenter.RestaurantService;
import com.evleto.android.core.presenter.TableManager;
import com.evleto.android.core.l.b.dispatch.ActionDispatcher;
import com.evleto.android.core.l.b.dispatch.DefaultActionDispatcher;
import com.evleto.android.core.ui.join.DeliveryState;
import com.evleto.android.core.ui.widgets.listeners.SelectionListener;
import com.evleto.android.core.utils.CodeUtils;
import com.evleto.android.core.utils.CoreUtils;
import com.evleto.android.core.utils.analytics.Analytics;
import com.evleto.android.core.utils.analytics.AnalyticsEvent;
import com.evleto.android.core.utils.analytics.EventCategory;
import com.evleto.android.core.utils.analytics.EventParams;
import com.evleto.android.core.utils.proxy.CallbackProxy;
import com.lormevo.android.widgets.LoadingController;

import java.util.Date;

public class TableHandler extends BaseCodeHandler implements TableSession {
  /**
   * Code id
   */
  private String code;
  private InvitationView view;

  /**
   * Built fresh by handle2 for each code; while it is null, as after resetState, requestMergeCode
   * only logs.
   */
  private ActionDispatcher tableMerger;

  private Order2 table;
  /**
   * Set to the session's payment method only when the invitation's requester code equals the code
   * already claimed; it becomes state.pendingTable.
   */
  private Order2 activeTable;

  /**
   * Outstanding requests are kept so that a newer request or cancel can stop the previous one.
   */
  private RestaurantService.MergeCodeRequest mergeRequest;
  private RestaurantService.RestaurantRequest claimRequest;

  private Restaurant restaurant;

  /**
   * Cleared after its first use, so the caller hears one result per code.
   */
  private ProcessingCallback callback;
  /**
   * Set only by showJoinInvitation, so confirmOrder, proceed and checkOrderType must run only
   * after an invitation was shown.
   */
  private InvitationState state;

  public TableHandler() {
    setUrl("Table");
  }

  @Override
  protected boolean matchesUrl(String inputUrl) {
    return super.matchesUrl(inputUrl) && inputUrl.startsWith("HTTP://QR.EXAMPLE/02");
  }

  @Override
  public void cancel() {
    super.cancel();
    if (mergeRequest != null) {
      mergeRequest.setCancel();
      mergeRequest = null;
    }
    if (claimRequest != null) {
      claimRequest.setCancel();
      claimRequest = null;
    }
    // Per-code fields are cleared, but state and restaurant are kept.
    resetState();
  }

  @Override
  protected void handle2(String url, InvitationView view, ProcessingCallback callback) {
    this.code = url.substring(18);
    this.view = view;
    this.callback = callback;

    CoreUtils.logDebug(tag, "Actual code extracted id [" + this.code + "]");

    // A dispatcher keyed by this code replaces any earlier one before the merge request is sent.
    DefaultActionDispatcher dispatcher = new DefaultActionDispatcher();
    dispatcher.setKey(this.code);
    tableMerger = dispatcher;

    requestMergeCode(CoreManager.getInstance().getSession().getPaymentMethod());
  }

  public void requestMergeCode(Order2 table) {
    RestaurantService.MergeCodeListener listener = new RestaurantService.MergeCodeListener() {

      @Override
      public void onGetMergeCodeSuccess(RequestRecord data) {
        CoreUtils.logDebug(tag, "Get merge data with success");
        handleMergeData(data);
      }

      @Override
      public void onGetMergeCodeError() {
        CoreUtils.logDebug(tag, "Get merge data error");
        populateUser(new ApiException(ErrorType.SERVER_COMMUNICATION_ERROR));
      }
    };
    // A still-pending earlier request is cancelled, so only the newest one drives the flow.
    if (mergeRequest != null) {
      mergeRequest.setCancel();
    }
    // CallbackProxy wraps the listener into the MergeCodeRequest that the dispatcher receives and
    // cancel can stop. Success continues in handleMergeData; failure ends with a server
    // communication error.
    mergeRequest = CallbackProxy.wrap(listener, RestaurantService.MergeCodeRequest.class);

    if (tableMerger != null) {
      tableMerger.dispatch(table, mergeRequest);
    } else {
      CoreUtils.logDebug(tag, "TableMerger NOT set to continue merge process checking.");
    }
  }

  private void handleMergeData(RequestRecord mergeData) {
    // Data is rejected only when both id and requesterTargetRef are null or empty; either one
    // alone is enough to go on.
    if ((mergeData.id == null || mergeData.id.length() == 0)
        && (mergeData.requesterTargetRef == null || mergeData.requesterTargetRef.length() == 0)) {
      CoreUtils.logDebug(tag, "Merge code data is empty !");
      populateUser(new ApiException(ErrorType.ILLEGAL_DATA));
      return;
    }
    CoreUtils.logDebug(tag, "Merge code data " + mergeData.toString());

    // Because a missing or UNDEFINED kind becomes DELIVERY here, checkOrderType never sees an
    // undefined merge kind.
    if (mergeData.kind == null || mergeData.kind == OrderType.UNDEFINED) {
      mergeData.kind = OrderType.DELIVERY;
    }

    Restaurant primary = CoreManager.getInstance().getSession().getPrimaryOrder();
    String venueId = null;
    if (primary != null) {
      venueId = primary.getCodeClaimed();
    } else if (CoreManager.getInstance().getSession().getSecondaryOrder() != null) {
      venueId = CoreManager.getInstance().getSession().getSecondaryOrder().getCodeClaimed();
    }
    // The primary order's claimed code is used first, and the secondary's only when there is no
    // primary. For example, a claimed code abc and a requesterMessageCode abc select the session's
    // payment method; any other value, or no claimed code, leaves activeTable null.
    if (venueId != null && venueId.equals(mergeData.requesterMessageCode)) {
      activeTable = CoreManager.getInstance().getSession().getPaymentMethod();
    }

    claimCode(mergeData);
  }

  private void claimCode(final RequestRecord mergeData) {
    RestaurantService.RestaurantListener listener = new RestaurantService.RestaurantListener() {

      @Override
      public void onGetRestaurantSuccess(Restaurant venue) {
        CoreUtils.logDebug(tag, "Code claimed with success");
        restaurant = venue;
        continueWithRestaurant(mergeData);
      }

      @Override
      public void onGetRestaurantError(PaymentResult result) {
        CoreUtils.logDebug(tag, "Code claimed with error");
        Toast.makeText(CoreManager.getInstance().getApplication(),
            result.getToken(),
            Toast.LENGTH_SHORT)
            .show();
        populateUser(new ApiException(result.getDetail()));
      }
    };
    // An earlier claim still in flight is cancelled before the new one starts.
    if (claimRequest != null) {
      claimRequest.setCancel();
    }
    claimRequest = CallbackProxy.wrap(listener, RestaurantService.RestaurantRequest.class);
    // On success the venue is stored in restaurant and the flow continues; on error the result
    // token is shown as a toast and the flow ends with the result's detail.
    fetchRestaurant(mergeData.requesterMessageCode, mergeData.tablePointer, true, claimRequest);
  }

  private void continueWithRestaurant(final RequestRecord mergeData) {
    CheckoutScreen session = CoreManager.getInstance().getSession();
    table = null;
    CoreUtils.logDebug(tag, "Continue with Restaurant data ... Requester Id=" + mergeData.id);

    session.getDelivery().setRestaurant(restaurant);
    // The claim was local: the restaurant becomes the session's current one here.
    session.getDelivery().setCurrentRestaurant(restaurant);
    // The session is reloaded only after both restaurant setters have run, and then the menu is
    // loaded and the table is searched.
    session.reload();
    loadMenu(new MenuRepository.GetMenuListenerAdapter());

    // The requester code is parsed and lower-cased before the lookup; a null result means no
    // existing table, and the invitation treats that as new.
    Order2 join = CoreManager.getInstance().getSession().getPayment().findTable(CodeUtils.parseCode(mergeData.requesterMessageCode).toLowerCase(),
        mergeData.requesterTargetId,
        mergeData.requesterTitle);

    showJoinInvitation(join, mergeData);
  }

  /**
   * Joins the table and completes the returned task when the join answers. Success ends processing
   * with false and yields true; failure yields an error carrying the result token.
   */
  @Override
  protected bolts.Task<Boolean> markTableLoaded(Order2 table) {
    super.markTableLoaded(table);

    final bolts.TaskCompletionSource<Boolean> completion = new bolts.TaskCompletionSource<Boolean>();
    joinTable(table, new TableManager.JoinedListener() {

      @Override
      public void onJoinedSuccess() {
        onFinishRequested(false);
        completion.setResult(true);
      }

      @Override
      public void onJoinedError(PaymentResult result) {
        completion.setError(new Exception(result.getToken()));
      }
    });
    return completion.getTask();
  }

  private void showJoinInvitation(Order2 join, final RequestRecord mergeData) {
    final CheckoutScreen session = CoreManager.getInstance().getSession();

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

    final TableManager mgr = CoreManager.getInstance().getSession().getPayment();
    UserAccount account = null;
    if (join != null) {
      // The user's seat is looked up by the cart's display name, and whether it is found selects
      // the in-progress wording.
      account = join.findSeatById(session.getCart().getDisplayName());
    }

    final Transaction transaction = new Transaction();
    // A primary order must exist here, because its branding logo path is read without a check.
    transaction.setCode(session.getPrimaryOrder().getBranding().getLogoPath());
    transaction.setId(CoreUtils.joinWithSpace(mergeData.requesterFirstName, mergeData.requesterLastName));
    transaction.setDate(mergeData.invokedAt);
    transaction.setMemo(mergeData.locationName);
    transaction.setKind(session.getCart());

    String message;
    // A join with a version above zero is SENT and dated from that version in milliseconds. A join
    // holding the user's seat is IN_PROGRESS, and every other case is NEW. Only the dialog branch
    // uses message.
    if (join != null) {
      if (join.getVersion() > 0) {
        message = getActivity().getResources().getString(R.string.table_join_invitation_description, mergeData.requesterFirstName, mergeData.locationName);
        transaction.setView(DeliveryState.SENT);
        transaction.setDate(new Date(join.getVersion()));
      } else if (account != null) {
        if (join.getDiscount() == OrderType.IN_PERSON) {
          message = getActivity().getResources().getString(R.string.table_join_invitation_description_with_selections_ip, mergeData.requesterFirstName, mergeData.locationName);
        } else {
          message = getActivity().getResources().getString(R.string.table_join_invitation_description_with_selections, mergeData.requesterFirstName, mergeData.locationName);
        }
        transaction.setView(DeliveryState.IN_PROGRESS);
      } else {
        message = getActivity().getResources().getString(R.string.table_join_invitation_description, mergeData.requesterFirstName, mergeData.locationName);
        transaction.setView(DeliveryState.NEW);
      }
    } else {
      message = getActivity().getResources().getString(R.string.table_join_invitation_description, mergeData.requesterFirstName, mergeData.locationName);
      transaction.setView(DeliveryState.NEW);
    }
    // The flag checks are independent, so one record can both request card payments and be treated
    // by the organizer.
    if (OrderFlag2.REQUIRE_CARD_PAYMENTS.hasFlag(mergeData.flags)) {
      message += "\n\n" + getActivity().getResources().getString(R.string.table_join_invitation_description_paymentsRequested);
      transaction.setVisible(true);
    }
    if (OrderFlag2.ORGANIZER_IS_TREATING.hasFlag(mergeData.flags)) {
      transaction.setLocked(true);
    }
    // A user who is not logged in marks the transaction cancelled, and a logged-in but unverified
    // user marks it refunded.
    if (mergeData.couponRequiresUser) {
      if (!session.getCart().isLoggedIn()) {
        transaction.setCancelled(true);
      } else if (!session.getCart().isVerified()) {
        transaction.setRefunded(true);
      }
    }
    transaction.setPending(mergeData.coupon != null);
    transaction.setProduct(mergeData.coupon);
    transaction.setSynced(CoreManager.getBooleanPref("UserSeenJoinSuccess", false));
    // Reviewed needs a non-empty cart name plus either the name-confirm preference already seen or
    // a deleted transaction.
    transaction.setReviewed((CoreManager.getBooleanPref("UserSeenNameConfirm", false) || transaction.isDeleted())
        && TextUtils.isEmpty(session.getCart().getName()) == false);
    transaction.setNote(session.getCart().getAvatarId());
    transaction.setExpired(LocaleUtils.isTranslationEnabled("ro", session));

    // The state lives on this handler, which the cache store also holds under tableInitializer for
    // the later TableSession calls.
    final InvitationState state = new InvitationState();
    state.table = join;
    state.pendingTable = activeTable;
    state.mergeData = mergeData;
    this.state = state;
    session.getCacheStore().put("tableInitializer", this);

    Analytics.getInstance().track(AnalyticsEvent.VIEW_INVITATION, EventCategory.CUSTOM, new EventParams().put("Restaurant Name", mergeData.locationName));

    // When a view is supplied it replaces the dialog and receives the transaction and a listener.
    if (view != null) {
      view.showInvitation(transaction);
      view.setListener(new JoinListener() {

        @Override
        public void onFinished(boolean confirm) {
          // This flag later decides whether confirmOrder and proceed set the table owner.
          TableHandler.this.state.confirmed = confirm;
          session.getCacheStore().put("JoinToInvitation", true);
          claimTable(mergeData.kind);
          // Each preference is written only when the transaction showed it as not yet seen.
          if (transaction.isReviewed() == false) {
            CoreManager.putBooleanPref("UserSeenNameConfirm", true);
          }
          if (transaction.isSynced() == false) {
            CoreManager.putBooleanPref("UserSeenJoinSuccess", true);
          }
        }

        @Override
        public void onConfirm() {
          // With a matched active table, the manager switches to it and leaveTable runs. Otherwise
          // an open secondary order is dismissed and the payment method becomes the table. Either
          // way processing ends with true.
          if (activeTable != null) {
            mgr.setActiveTable(activeTable);
            TableHandler.this.state.table = activeTable;
            leaveTable();
          } else if (session.getSecondaryOrder() != null) {
            session.dismissDialog();
            TableHandler.this.state.table = CoreManager.getInstance().getSession().getPaymentMethod();
          }

          onFinishRequested(true);
        }

        @Override
        public void onLater() {
          // Deferring makes confirmOrder call createTable and proceed use the pending table, with
          // the type taken from resolveOrderType.
          TableHandler.this.state.deferred = true;
          claimTable(resolveOrderType());
        }

        @Override
        public RequestRecord getMergeData() {
          return mergeData;
        }
      });
    } else {
      builder.setTitle(R.string.table_join_invitation_title);
      builder.setMessage(message);
      builder.setPositiveButton(R.string.table_join_presenter_join, new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
          // This populateUser is the SelectionListener overload, not the error path; the table is
          // claimed once a seat is selected.
          populateUser(new SelectionListener() {

            @Override
            public void onSelected(UserInfo seat) {
              CoreManager.getInstance().getSession().getCacheStore().put("JoinToInvitation", true);
              claimTable(mergeData.kind);
            }
          });
        }
      });
      builder.setNegativeButton(R.string.misc_cancel, new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
          onFinishRequested(false);
        }
      });
      builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {
          // Declined is recorded only when no restaurant is selected; in that case an open
          // secondary order is dismissed and the payment method becomes the table.
          if (CoreManager.getInstance().hasRestaurantSelected() == false) {
            TableHandler.this.state.declined = true;
            if (CoreManager.getInstance().getSession().getSecondaryOrder() != null) {
              CoreManager.getInstance().getSession().dismissDialog();
              TableHandler.this.state.table = CoreManager.getInstance().getSession().getPaymentMethod();
            }
          }
          onFinishRequested(false);
        }
      });
      AlertDialog alert = builder.create();
      // Touches outside the dialog do not dismiss it, so it closes through a button or the cancel
      // path.
      alert.setCanceledOnTouchOutside(false);

      if (getActivity() instanceof LoadingController) {
        ((LoadingController) getActivity()).hideLoading(null);
      }

      alert.show();
    }
  }

  /**
   * Error path that clears the per-code fields, reports the error once and drops the view.
   */
  private void populateUser(ApiException e) {
    resetState();
    if (callback != null) {
      callback.onProcessingError(e);
      callback = null;
    }
    if (view != null) {
      view = null;
    }
  }

  private void resetState() {
    this.code = null;
    this.tableMerger = null;
    this.table = null;
    this.activeTable = null;
  }

  @Override
  protected void onFinishRequested(boolean result) {
    // The session state is cleared before the callback runs, so the caller sees a cleared session.
    CoreManager.getInstance().getSession().clearState();
    resetState();

    if (callback != null) {
      callback.onProcessingFinished(result);
      callback = null;
    }
    if (view != null) {
      view = null;
    }
  }

  /**
   * Resolves the table the user agreed to and completes when its setup ends. A deferred invitation
   * goes straight to createTable with override set. Otherwise, with no table chosen, a new seated
   * table is filled from the merge data with the given timing and set up as a topic. An existing
   * table is updated and set up as a table.
   */
  @Override
  public bolts.Task<Boolean> confirmOrder(final OrderType timing) {
    final bolts.TaskCompletionSource<Boolean> completion = new bolts.TaskCompletionSource<Boolean>();

    if (state.deferred) {
      return createTable(timing, true);
    }

    final TableManager mgr = CoreManager.getInstance().getSession().getPayment();

    // For example, a declined invitation with pending table P and found table T uses P; without P
    // it uses T; when not declined, T is always used.
    Order2 contextTable = state.declined ? state.getActiveTable() : state.table;
    final RequestRecord mergeData = state.mergeData;
    bolts.Task<Boolean> task;
    if (contextTable == null) {
      contextTable = new Order2();
      contextTable.setClosedAt(mergeData.invokedAt);
      contextTable.setLabel(mergeData.requesterTargetId);
      contextTable.setCreatedAtText(mergeData.requesterTitle);
      contextTable.setDiscount(timing);
      contextTable.setNote(mergeData.tablePointer);
      contextTable.setLatitude(mergeData.latitude);
      contextTable.setLongitude(mergeData.longitude);
      contextTable.setFlags(mergeData.flags);
      contextTable.setComment(mergeData.id);
      contextTable.setSeated(true);
      TableRequest item = new TableRequest();
      item.setTransactionId(mergeData.requesterTargetRef);
      contextTable.setMainItem(item);
      table = contextTable;
      mgr.setActiveTable(table);
      task = setupTopic(table, true);
    } else {
      table = contextTable;
      table.setNote(mergeData.tablePointer);
      table.setLatitude(mergeData.latitude);
      table.setLongitude(mergeData.longitude);
      table.setFlags(mergeData.flags);
      table.setComment(mergeData.id);
      mgr.setActiveTable(table);
      task = setupTable(null, table, false);
    }
    // This final copy keeps the table for the continuation even if resetState clears the field
    // first.
    final Order2 activeTable = table;
    task.continueWith(new bolts.Continuation<Boolean, Void>() {

      @Override
      public Void then(bolts.Task<Boolean> task) {
        // Success needs a completed, unfaulted, uncancelled task that yields true; a cancelled
        // task or a false result completes with false.
        if (task.isCompleted() && task.isFaulted() == false && task.isCancelled() == false && task.getResult()) {
          leaveTable();
          mgr.refreshCurrentTable(false);
          if (state.confirmed) {
            mgr.setTableOwner(activeTable, state.mergeData.coupon);
          }
          completion.setResult(true);
        } else if (task.isFaulted()) {
          completion.setError(task.getError());
        } else {
          completion.setResult(false);
        }
        return null;
      }
    });
    return completion.getTask();
  }

  /**
   * Uses the same table choice as confirmOrder, but the setup tasks are started without being
   * awaited and the returned task already holds true. A new table takes its type from the merge
   * data, and an existing one is marked dirty.
   */
  @Override
  public bolts.Task<Boolean> proceed() {
    final bolts.TaskCompletionSource<Boolean> completion = new bolts.TaskCompletionSource<Boolean>();

    final TableManager mgr = CoreManager.getInstance().getSession().getPayment();

    final RequestRecord mergeData = state.mergeData;

    if (state.deferred) {
      // A deferred invitation uses the pending table, which is null when no active table matched.
      table = state.pendingTable;
      mgr.setActiveTable(table);
      setupTable(null, table, false);
      leaveTable();
      mgr.refreshCurrentTable(false);
    } else {
      Order2 contextTable = state.declined ? state.getActiveTable() : state.table;
      if (contextTable == null) {
        contextTable = new Order2();
        contextTable.setClosedAt(mergeData.invokedAt);
        contextTable.setLabel(mergeData.requesterTargetId);
        contextTable.setCreatedAtText(mergeData.requesterTitle);
        contextTable.setDiscount(mergeData.kind);
        contextTable.setSeated(true);
        TableRequest item = new TableRequest();
        item.setTransactionId(mergeData.requesterTargetRef);
        contextTable.setMainItem(item);
        table = contextTable;
        mgr.setActiveTable(table);
        setupTopic(table, true);
      } else {
        table = contextTable;
        table.setDirty(true);
        mgr.setActiveTable(table);
        setupTable(null, table, false);
      }

      if (state.confirmed) {
        mgr.setTableOwner(table, mergeData.coupon);
      }
      leaveTable();
      mgr.refreshCurrentTable(false);
    }
    completion.setResult(true);
    return completion.getTask();
  }

  @Override
  public void finishProcessing(boolean result) {
    onFinishRequested(result);
  }

  public boolean hasCodeData() {
    return state != null && state.mergeData != null;
  }

  /**
   * Yields a type only when the primary order allows exactly one method. For example, PICKUP alone
   * gives PICKUP, while PICKUP plus DELIVERY, no method or no order gives UNDEFINED.
   */
  public OrderType resolveOrderType() {
    Restaurant venue = CoreManager.getInstance().getSession().getPrimaryOrder();
    OrderType result = OrderType.UNDEFINED;
    if (venue != null) {
      OrderMethodFlags[] methods = OrderMethodFlags.fromMask(venue.getCombinedFlags());
      if (methods.length == 1) {
        switch (methods[0]) {
          case DINING_ONLY:
            result = OrderType.IN_PERSON;
            // A dining-only venue that can order to the table gets AT_TABLE instead of IN_PERSON.
            if (VenueCapability.ORDER_TO_TABLE.has(venue.getCombinedFlags())) {
              result = OrderType.AT_TABLE;
            }
            break;
          case IN_PERSON:
            result = OrderType.IN_PERSON;
            break;
          case PICKUP:
            result = OrderType.PICKUP;
            break;
          case DELIVERY:
            result = OrderType.DELIVERY;
            break;
          default:
            break;
        }
      }
    }
    return result;
  }

  @Override
  public Address2 getLocation() {
    Address2 location = null;

    // A coordinate of exactly 0.0 counts as missing; latitude goes into accuracy and longitude
    // into altitude.
    if (hasCodeData() && state.mergeData.latitude != 0.0 && state.mergeData.longitude != 0.0) {
      location = new Address2();
      location.setAccuracy(state.mergeData.latitude);
      location.setAltitude(state.mergeData.longitude);
    }

    return location;
  }

  @Override
  public Order2 getTable2() {
    return null;
  }

  /**
   * Sets the holder's type and returns true only when no type is fixed and Eligibility does not
   * enable the primary order. The table's discount overrides the merge kind, so only an UNDEFINED
   * discount falls back to DELIVERY and the eligibility check. For example, kind PICKUP with no
   * table gives PICKUP and false.
   */
  @Override
  public boolean checkOrderType(OrderTypeHolder typeHolder) {
    boolean ableToDeliver = Eligibility.isEnabledFor(CoreManager.getInstance().getSession().getPrimaryOrder());
    if (state.deferred) {
      typeHolder.setType(OrderType.DELIVERY);
      return state.pendingTable != null ? false : !ableToDeliver;
    } else {
      Order2 contextTable = state.table;
      OrderType currentOption = state.mergeData.kind;
      if (contextTable != null) {
        currentOption = contextTable.getDiscount();
      }
      typeHolder.setType(currentOption != OrderType.UNDEFINED ? currentOption : OrderType.DELIVERY);

      return currentOption != OrderType.UNDEFINED ? false : !ableToDeliver;
    }
  }

  /**
   * Holds the answer to one invitation: the found or chosen table, the active table matched at
   * invitation time, and flags for a later choice, a cancelled dialog and the view's confirm
   * value.
   */
  class InvitationState implements SessionTag {
    private Order2 table;
    private Order2 pendingTable;
    private RequestRecord mergeData;

    private boolean deferred;
    private boolean declined;
    private boolean confirmed;

    Order2 getActiveTable() {
      // When both exist, the pending table wins over the found table.
      return pendingTable == null ? table : pendingTable;
    }
  }
}

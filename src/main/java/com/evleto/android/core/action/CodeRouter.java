/*
 * Routes a scanned code to the first listed Action that accepts it, passing along the invitation
 * view and callback. A static registry holds one shared Action instance per class. Every router,
 * whether the lazy default one or one from create, draws its handlers from that registry in the
 * order given.
 */
package com.evleto.android.core.action;

import com.evleto.android.connectivity.ApiException;
import com.evleto.android.connectivity.ErrorType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CodeRouter implements CodeDispatcher {
  private static CodeDispatcher instance;
  private static Map<Class, Action> registry;
  static {
    registry = new HashMap<Class, Action>();
    registry.put(FixedCodeProcessor.class, new FixedCodeProcessor());
    registry.put(DebugLogAction.class, new DebugLogAction());
    registry.put(TableCodeHandler.class, new TableCodeHandler());
    registry.put(TableHandler.class, new TableHandler());
    registry.put(DataCodeHandler.class, new DataCodeHandler());
    registry.put(ClaimedCodeHandler.class, new ClaimedCodeHandler());
    registry.put(HotelScanAction.class, new HotelScanAction());
  }

  private List<Action> handlers = new ArrayList<Action>();

  private boolean started;

  /**
   * Handlers are the registry's shared instances, so any state an Action holds is shared by all
   * routers built with its class.
   */
  private CodeRouter(Class[] classes) {
    for (Class clazz : classes) {
      handlers.add(registry.get(clazz));
    }
  }

  @Override
  public void start() {
    // Cancelling every handler lets each start without requests left over from an earlier scan.
    started = true;
    for (Action handler : handlers) {
      handler.cancel();
    }
  }

  public static CodeDispatcher getInstance() {
    if (instance == null) {
      // Order matters, because dispatch stops at the first handler whose canHandle accepts the
      // code.
      Class[] classes = new Class[] {
          DebugLogAction.class,
          FixedCodeProcessor.class,
          TableCodeHandler.class,
          TableHandler.class
      };
      instance = new CodeRouter(classes);
    }
    return instance;
  }

  public static CodeDispatcher create(Class[] classes) {
    return new CodeRouter(classes);
  }

  @Override
  public void dispatch(CodeResult result, InvitationView view, Action.ProcessingCallback callback) {
    Action action = null;
    // The short-link host's links carry the printed codes: the handlers read them under their prefix.
    String code = result.getCode().replaceFirst("^HTTP://SHORT\\.EXAMPLE/", "HTTP://QR.EXAMPLE/");
    for (Action handler : handlers) {
      if (handler.canHandle(code)) {
        action = handler;
        break;
      }
    }
    if (action != null) {
      // A non-null extra replaces the chosen handler's URL before it runs.
      if (result.getExtra() != null) {
        action.setUrl(result.getExtra());
      }
      action.handle(code, view, callback);
    } else {
      // When no handler accepts the code, the callback gets an ILLEGAL_CODE_ERROR.
      callback.onProcessingError(new ApiException(ErrorType.ILLEGAL_CODE_ERROR));
    }
  }
}

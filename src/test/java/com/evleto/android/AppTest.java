/*
 * Shared setup and finger-like gestures for the app tests: each test gets a new BackendServer on a
 * free loopback port, and the app's settings are pointed at it before any screen starts. Gestures
 * check that a view is shown, has size, is enabled and lies inside the window before acting, then
 * drive the main looper with settle or waitFor so network replies and frames land before
 * assertions. Helpers at the end place an order and sign a diner up through the app's own session
 * objects, blocking until the backend answers. startBackend must have run before launch, and
 * stopBackend closes the server after every test.
 */
package com.evleto.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.text.Layout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evleto.android.connectivity.ApiException;
import com.evleto.android.connectivity.ResponseListener;
import com.evleto.android.connectivity.ServerRequest;
import com.evleto.android.connectivity.request.Response;
import com.evleto.android.connectivity.utils.Settings;
import com.evleto.android.core.CoreManager;
import com.evleto.android.core.adapters.ResponseTextAdapter;
import com.evleto.android.core.format.ServiceHours;
import com.evleto.android.core.model.UserInfo;
import com.evleto.android.core.presenter.SessionService;
import com.evleto.android.core.utils.SettingsLoader;
import com.lormevo.sharethemeal.ShareTheMealProvider;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;

/**
 * Base of the job tests: the app as Android starts it (the manifest's Application under
 * Robolectric), talking to the backend stand-in on a free loopback port. Drawn natively: words
 * take their real room, so what lies inside the window is what a person sees.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Created anew for each test in startBackend and stopped in stopBackend; subclasses use it to
     * read or change server state.
     */
    protected BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        // Frames only when the clock moves (the waits below move it): the screens' endless
        // loading animations would otherwise keep the main looper busy for ever.
        ShadowChoreographer.setPaused(true);
        // Android creates the manifest's providers with the Application; Robolectric leaves them out.
        Robolectric.setupContentProvider(ShareTheMealProvider.class, "com.evleto.android.sharethemeal");
        Robolectric.setupContentProvider(PicassoProvider.class, "com.evleto.android.com.squareup.picasso");
        orderAtNoon();
        backend = new BackendServer();
        String host = "127.0.0.1:" + backend.start(0);
        Settings settings = SettingsLoader.getSettings();
        // Both the API host and the resource domain are rewritten, so resource URLs go to the same
        // local server under /res.
        settings.setProperty("http.server.name", host);
        settings.setProperty("resource.domain", "http://" + host + "/res");
    }

    /**
     * The checkout offers the times left in the restaurant's day, so near midnight it offers none:
     * the app's hours are read at the next noon in Berlin (ServiceHours' override date), the same
     * whenever the tests run. The hours' calendar is dropped too, as on a new install: it keeps the
     * zone it is first built in (the machine's, when an earlier test searched before it chose a restaurant).
     */
    private static void orderAtNoon() throws Exception {
        // At 15:00 in Berlin the hour is past noon, so the date moves to tomorrow and the override
        // becomes tomorrow 12:00; at 09:00 it stays today at 12:00.
        Calendar noon = Calendar.getInstance(TimeZone.getTimeZone("Europe/Berlin"));
        if (noon.get(Calendar.HOUR_OF_DAY) >= 12) {
            noon.add(Calendar.DATE, 1);
        }
        noon.set(Calendar.HOUR_OF_DAY, 12);
        noon.set(Calendar.MINUTE, 0);
        // Both fields are set by reflection on the ServiceHours singleton, so the values last for
        // the rest of the process until the next test's setup sets them again.
        Field override = ServiceHours.class.getDeclaredField("overrideDate");
        override.setAccessible(true);
        override.set(ServiceHours.getInstance(), new Date(noon.getTimeInMillis()));
        Field calendar = ServiceHours.class.getDeclaredField("calendar");
        calendar.setAccessible(true);
        calendar.set(ServiceHours.getInstance(), null);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Starts an activity as the launcher would and lets its first calls come back. */
    protected <T extends Activity> ActivityController<T> launch(Class<T> activity, Intent intent) throws Exception {
        // setup takes the activity through create, start and resume with a first layout, and
        // settle then gives its first network calls time to return before the caller looks.
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        settle();
        return controller;
    }

    /** Runs the main looper until the calls in flight have come back. */
    protected void settle() throws Exception {
        // Twenty rounds of 25 ms looper time and 25 ms real sleep, about half a second of each,
        // then one last idle for whatever is already due.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
            Thread.sleep(25);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the condition holds, five seconds at most. */
    protected boolean waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 200 rounds of 25 ms, about five seconds; the condition is checked right after each
        // looper step, and false means the time ran out, leaving the caller to decide whether that
        // fails.
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
            if (Boolean.TRUE.equals(condition.call())) {
                return true;
            }
            Thread.sleep(25);
        }
        return false;
    }

    /**
     * Taps a view as a person does: it must be shown, have room after layout, be brought into the
     * window as a finger's drag would (only what scrolls moves), be enabled and wholly inside the
     * window, and show a word or an image (its own or a child's).
     */
    protected void tap(View view) throws Exception {
        // All checks run first, so a hidden, disabled or off-screen view fails with an
        // AssertionError instead of being clicked silently.
        bringUnderFinger(view);
        if (!view.performClick()) {
            // no click of its own: a list's row under the finger is taken by the list, as its touch is
            View row = view;
            // Climbs from the view to the direct child of the nearest AdapterView ancestor; with
            // no such ancestor the climb stops at the root and nothing is clicked.
            while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) {
                row = (View) row.getParent();
            }
            if (row.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                // The row's position and id come from the list itself, as a real touch on a row
                // reports them to the item click listener.
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
            }
        }
        settle();
    }

    /**
     * Touches a view with a finger: checked as {@link #tap}, then DOWN and UP at its centre are
     * dispatched to the window's root view, which hands them to whatever lies on top there.
     */
    protected void touch(View view) throws Exception {
        bringUnderFinger(view);
        // The centre is in window coordinates: a view at 100,200 sized 40x60 is touched at
        // 120,230.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View window = view.getRootView();
        long t = SystemClock.uptimeMillis();
        // Both events go to the root view, so any view lying on top at that point receives the
        // touch rather than this one.
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // 50 ms of looper time pass between DOWN and UP, matching the UP event's time of t + 50,
        // well short of a long press.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /** What a finger needs: shown, with room, scrolled into the window, enabled, and showing something. */
    private void bringUnderFinger(View view) throws Exception {
        assertUsable(view);
        // Frames are drawn before scrolling so that page turns and other frame-driven movement
        // finish and the view's position is final.
        frames(view.getRootView());
        // The rectangle is the view's own bounds, and immediate true asks scrolling parents to
        // jump rather than animate, so only scrollable ancestors move it.
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        if (!view.isEnabled()) {
            throw new AssertionError("disabled: " + name(view));
        }
        int[] at = new int[2];
        view.getLocationInWindow(at);
        View window = view.getRootView();
        // Partly clipped views fail too: a 100-wide view at x 350 in a 411-wide window ends at 450
        // and is rejected.
        if (at[0] < 0 || at[1] < 0 || at[0] + view.getWidth() > window.getWidth()
                || at[1] + view.getHeight() > window.getHeight()) {
            throw new AssertionError("outside the window: " + name(view) + " at " + at[0] + "," + at[1] + ", "
                    + view.getWidth() + "x" + view.getHeight() + " in " + window.getWidth() + "x" + window.getHeight());
        }
        // An empty area that reacts to clicks, such as a blank container, fails here even though
        // it passed every other check.
        if (!shows(view)) {
            throw new AssertionError("nothing to read or see on " + name(view));
        }
    }

    /** The screen draws the window's frames for half a second: what moves on frames (a page turn) moves. */
    private static void frames(View window) {
        // One bitmap of the window's size is reused for all twenty draws, and 20 rounds of 25 ms
        // give the half second.
        Canvas screen = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 20; i++) {
            window.draw(screen);
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
        }
    }

    /** Slides a slider (the checkout's footer) to the end, as the diner's finger does. */
    protected void slide(View button) throws Exception {
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        assertUsable(button);
        long t = SystemClock.uptimeMillis();
        float y = button.getHeight() / 2f;
        // DOWN lands at x 1 on the left edge at half height, and ten MOVE events step by tenths of
        // the width, so a 400-wide slider gets moves at 40, 80 up to 400, each 10 ms apart, then
        // UP at the full width at 200 ms.
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, y, 0));
        for (int i = 1; i <= 10; i++) {
            button.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, button.getWidth() * i / 10f, y, 0));
        }
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, button.getWidth(), y, 0));
        settle();
    }

    /**
     * Presses the phone's Back key: down and up through the activity's window as the device's input
     * reaches it (the focused view may take it before the keyboard does, then the window's views and
     * the activity).
     */
    protected void pressBack(Activity activity) throws Exception {
        View window = activity.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        // Both events share one time stamp; each goes first to the pre-IME path, and only if
        // nothing takes it there does the normal key dispatch run.
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent key = new KeyEvent(t, t, action, KeyEvent.KEYCODE_BACK, 0);
            if (!window.dispatchKeyEventPreIme(key)) {
                window.dispatchKeyEvent(key);
            }
        }
        settle();
        // Frames after settling let a closing transition or a page change caused by Back finish
        // drawing.
        frames(window);
    }

    /** Types into a field that shows, as a person does. */
    protected void type(EditText field, String text) throws Exception {
        assertUsable(field);
        // Focus comes before the text, as with a person, and the new text replaces the field's
        // content in one step rather than key by key.
        field.requestFocus();
        field.setText(text);
        ShadowLooper.idleMainLooper();
    }

    private static void assertUsable(View view) {
        if (view == null) {
            throw new AssertionError("no such view");
        }
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); // a frame: the pending layout
        if (!view.isShown()) {
            throw new AssertionError("not shown: " + name(view));
        }
        // Zero width or height after layout means the parent gave the view no room, so a finger
        // could not hit it.
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            throw new AssertionError("no room: " + name(view) + " is " + view.getWidth() + "x" + view.getHeight());
        }
    }

    private static boolean shows(View view) {
        // These checks run on every view, so the recursion below stops at hidden or collapsed
        // children.
        if (!view.isShown() || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return false;
        }
        // A TextView counts when it has non-blank text or any hint, so an empty input field that
        // shows a hint still counts.
        if (view instanceof TextView && (((TextView) view).getText().toString().trim().length() > 0
                || ((TextView) view).getHint() != null && ((TextView) view).getHint().length() > 0)) {
            return true;
        }
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        } else if (!(view instanceof TextView) && !(view instanceof ImageView)) {
            // A view that draws itself (an avatar) shows what it draws: a word or a picture on its
            // ground, so more than one solid colour.
            Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(drawn));
            int[] pixels = new int[view.getWidth() * view.getHeight()];
            drawn.getPixels(pixels, 0, view.getWidth(), 0, 0, view.getWidth(), view.getHeight());
            Set<Integer> colours = new HashSet<>();
            for (int pixel : pixels) {
                // Only fully opaque pixels count, so a disc of one colour on a clear ground still
                // gives one colour and false.
                if (pixel >>> 24 == 0xff) {
                    colours.add(pixel);
                }
            }
            // Two distinct opaque colours are enough, such as a letter drawn on a coloured circle.
            return colours.size() > 1;
        }
        // Reached by a group with no showing child, a TextView without text or hint, or an
        // ImageView without a drawable.
        return false;
    }

    /**
     * The words are seen where they lie: across the middle of their line more than one colour is
     * drawn (not a bar of one colour over them).
     */
    protected static boolean seen(TextView words) {
        View window = words.getRootView();
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        int[] at = new int[2];
        words.getLocationInWindow(at);
        Layout line = words.getLayout();
        // y is the middle of the first line in window coordinates: the view's top, plus the
        // padding above its text, plus the midpoint of the line's top and bottom; only the first
        // line is sampled.
        int y = at[1] + words.getTotalPaddingTop() + (line.getLineTop(0) + line.getLineBottom(0)) / 2;
        Set<Integer> colours = new HashSet<>();
        // Walks one pixel at a time across the line's drawn width: text over its ground gives at
        // least two colours, while a bar drawn over it gives one.
        for (float x = line.getLineLeft(0); x < line.getLineRight(0); x++) {
            colours.add(screen.getPixel(at[0] + words.getTotalPaddingLeft() + (int) x, y));
        }
        return colours.size() > 1;
    }

    private static String name(View view) {
        try {
            // A view whose id has no resource name, such as NO_ID, makes this throw, and its class
            // name is used instead.
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return view.getClass().getSimpleName();
        }
    }

    /**
     * A pickup order of one line at Pizza Uno Mitte, sent as the app sends an order: the diner's id
     * and name, the line's options and the other payments (a donation) given.
     */
    protected void placePickup(String diner, String name, String item, int qty, String options, String otherPayments) throws Exception {
        // placePickup is place with two fixed extra pairs, orderType and then otherPayments.
        place(diner, name, item, qty, options, "orderType", "2", "otherPayments", otherPayments);
    }

    /** An order of one line at Pizza Uno Mitte, as the checkout sends it, with the other parameters given (name, value, ...). */
    protected void place(String diner, String name, String item, int qty, String options, String... params) throws Exception {
        // A one-element array lets the anonymous listener record success, since it can only reach
        // effectively final locals; only onSuccess sets it.
        final boolean[] placed = new boolean[1];
        ServerRequest request = new ServerRequest("Order", "checkout");
        request.addParam("rId", "r1");
        request.addParam("locationId", "l1");
        // selections is a JSON array of one diner with one line of id 1; options is inserted as it
        // is, so it must already be JSON, for example [] for no options.
        request.addParam("selections", "[{\"id\":\"" + diner + "\",\"n\":\"" + name + "\",\"s\":[{\"id\":\"1\",\"itemId\":\""
                + item + "\",\"qty\":" + qty + ",\"os\":" + options + "}]}]");
        // params must come as name and value pairs, since each name is read together with the
        // entry after it.
        for (int i = 0; i < params.length; i += 2) {
            request.addParam(params[i], params[i + 1]);
        }
        // The request goes through the session's authorised path with a text adapter and the
        // session's connection checker; errors are ignored, so a failure shows only as the wait
        // running out.
        CoreManager.getInstance().getSession().getAuthState().executeWithCallback(request, new ResponseListener() {
            @Override
            public void onSuccess(Response response) {
                placed[0] = true;
            }

            @Override
            public void onError(Response response) {
            }
        }, new ResponseTextAdapter(), CoreManager.getInstance().getSession().getConnectionChecker());
        // The AssertionError comes after the five-second wait when no success came back.
        if (!waitFor(() -> placed[0])) {
            throw new AssertionError("the order was not placed");
        }
    }

    /** The diner signs up, as the app's sign-up screen does: tables and claims need the diner's id. */
    protected void signUpDiner() throws Exception {
        final UserInfo[] user = new UserInfo[1];
        CoreManager.getInstance().getSession().getTotals().signup("Ann", "Lee", "ann@example.org", "secret12", null, false,
                new SessionService.LoginCallback() {
                    @Override
                    public void onUserLoggedInSuccess(UserInfo u, SessionService.OrderHistoryCallback c, boolean b) {
                        // Only success fills the slot, so an error leaves it null until waitFor
                        // gives up.
                        user[0] = u;
                    }

                    @Override
                    public void onUserLoggedInError(ApiException e) {
                    }
                });
        if (!waitFor(() -> user[0] != null)) {
            throw new AssertionError("sign-up did not complete");
        }
    }
}

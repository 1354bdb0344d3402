/*
 * Drives GameActivity under Robolectric so tests can play it like a device. Start builds and sets
 * up the activity, finds its GameSurfaceView and fires surfaceCreated and surfaceChanged on each
 * callback the view registered with the bitmap-backed holder, so that drawing can begin. The run
 * method then moves the main looper's clock forward by the real time that passes and prints
 * dialogs, toasts and banner changes when out is set. Tap, drag and back feed input through the
 * view's dispatchTouchEvent or the activity, shot copies the last posted frame under the holder's
 * lock, and stop sends surfaceDestroyed between pause and stop.
 */
package org.valrevo.app.untangle;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The Android host's part, under Robolectric: starts GameActivity, gives its surface view a
 * surface that draws into a bitmap, keeps the main looper and its clock moving with real time,
 * and sends touches and Back through the view's own handling. It holds no game logic.
 */
public class GameHost {

    /**
     * The bitmap and the reported surface frame use this size, and touch fractions are scaled by
     * it, so 0.5, 0.5 lands at pixel 360, 640.
     */
    public static final int WIDTH = 720;
    public static final int HEIGHT = 1280;

    /**
     * Robolectric's SurfaceView hands out no canvas; this one draws into a bitmap.
     */
    @Implements(SurfaceView.class)
    public static class BitmapSurfaceShadow extends ShadowSurfaceView {
        /**
         * One holder is created with each shadow, so getHolder returns the same instance every
         * time and callbacks added through it stay in its list.
         */
        private final BitmapSurface holder = new BitmapSurface();

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    /**
     * A SurfaceHolder whose canvas is a fixed WIDTH by HEIGHT ARGB bitmap; requests for size,
     * format, type or keep-screen-on are ignored, and getSurface returns null.
     */
    public static class BitmapSurface implements SurfaceHolder {
        private final Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        /**
         * Held from lockCanvas until unlockCanvasAndPost, so copy never reads a half-drawn frame;
         * a ReentrantLock must be released by the thread that took it, so posting has to happen on
         * the drawing thread.
         */
        private final ReentrantLock lock = new ReentrantLock();
        /**
         * Iteration works on a snapshot, so a callback that adds or removes itself during
         * surfaceCreated or surfaceDestroyed causes no ConcurrentModificationException in the
         * loops of the constructor and stop.
         */
        private final List<Callback> callbacks = new CopyOnWriteArrayList<>();

        @Override public void addCallback(Callback callback) { callbacks.add(callback); }
        @Override public void removeCallback(Callback callback) { callbacks.remove(callback); }
        @Override public boolean isCreating() { return false; }
        @Override public void setType(int type) { }
        @Override public void setFixedSize(int width, int height) { }
        @Override public void setSizeFromLayout() { }
        @Override public void setFormat(int format) { }
        @Override public void setKeepScreenOn(boolean screenOn) { }
        @Override public Canvas lockCanvas() { return lockCanvas(null); }
        @Override public Rect getSurfaceFrame() { return new Rect(0, 0, WIDTH, HEIGHT); }
        @Override public Surface getSurface() { return null; }

        /**
         * Each call wraps the same bitmap in a new Canvas, so drawing builds on the previous frame
         * unless the caller clears it; the dirty rectangle is ignored.
         */
        @Override
        public Canvas lockCanvas(Rect dirty) {
            lock.lock();
            return new Canvas(bitmap);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            // Nothing is sent anywhere: the bitmap already holds the drawing, so releasing the
            // lock is all that is needed for copy to see the frame.
            lock.unlock();
        }

        /** A copy of what was last posted. */
        public Bitmap copy() {
            // Blocks while a frame is being drawn, so the copy holds only a finished frame.
            lock.lock();
            try {
                // An immutable copy, so later frames drawn into the shared bitmap do not change a
                // shot already taken.
                return bitmap.copy(Bitmap.Config.ARGB_8888, false);
            } finally {
                lock.unlock();
            }
        }
    }

    public final ActivityController<GameActivity> controller;
    public final GameActivity activity;
    public final GameActivity.GameSurfaceView view;
    private final BitmapSurface surface;
    /**
     * Makes stop run only once; a second call returns at once.
     */
    private boolean stopped;

    /** Where what Android shows beside the surface (dialogs, toasts, the banner) is printed; none when null. */
    public PrintStream out;
    /**
     * Compared by identity, so each Dialog instance is printed once, and the same dialog shown
     * again after a dismiss is not printed again.
     */
    private final Set<Dialog> printedDialogs = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Starts at the count already shown when the host is built, so only toasts that appear
     * afterwards are printed.
     */
    private int printedToasts = ShadowToast.shownToastCount();
    /**
     * Null until the first banner line, so the first state found is always printed; after that
     * only a change is printed.
     */
    private String printedBanner;

    private GameHost() {
        // setup takes the activity through create, start, resume and visible, so its views exist
        // before the search below.
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        activity = controller.get();
        // The surface view lies somewhere under R.id.lsurface, so it is found by type with a tree
        // search rather than by its own id.
        view = find(activity.findViewById(R.id.lsurface), GameActivity.GameSurfaceView.class);
        // The cast holds only when BitmapSurfaceShadow is the shadow in effect for SurfaceView;
        // otherwise it throws ClassCastException.
        surface = (BitmapSurface) view.getHolder();
        // Robolectric creates no real surface, so the callbacks are fired here by hand, first
        // created and then changed with the full size, in the order Android uses.
        for (SurfaceHolder.Callback callback : surface.callbacks) {
            callback.surfaceCreated(surface);
            callback.surfaceChanged(surface, PixelFormat.RGBA_8888, WIDTH, HEIGHT);
        }
    }

    public static GameHost start() {
        return new GameHost();
    }

    /**
     * Depth-first, in child order: returns view itself when it matches, else the first match in
     * its subtree; returns null when nothing matches or view is null.
     */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Lets ms of real time pass, running the main looper with its clock kept in step. */
    public void run(long ms) {
        // The deadline is in real nanoseconds; because the body runs before the check, even run(0)
        // sleeps once and idles the looper once.
        long end = System.nanoTime() + ms * 1000000L;
        long last = System.nanoTime();
        do {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and ends early so the caller can still see the
                // interruption.
                Thread.currentThread().interrupt();
                return;
            }
            // Only whole milliseconds are counted, and last advances by exactly that much, so the
            // fraction carries into the next round; 5.7 ms elapsed gives step 5 and keeps 0.7 ms
            // for later.
            long step = (System.nanoTime() - last) / 1000000L;
            last += step * 1000000L;
            // idleFor moves the looper's clock forward by step and runs every message that falls
            // due, so SystemClock.uptimeMillis and posted delays follow real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            if (out != null) {
                report();
            }
        } while (System.nanoTime() < end);
    }

    /**
     * The position is a fraction scaled to pixels, eventTime is the looper clock that run
     * advances, and a shared downTime marks all events of one gesture.
     */
    private void touch(int action, float x, float y, long downTime) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action,
                x * WIDTH, y * HEIGHT, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** x and y are fractions of the screen. */
    public void tap(float x, float y) {
        // DOWN and UP share one downTime so the view sees one gesture; 40 ms between them keeps
        // the press short, and 400 ms after UP gives the result time to show.
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, x, y, down);
        run(40);
        touch(MotionEvent.ACTION_UP, x, y, down);
        run(400);
    }

    public void drag(float x1, float y1, float x2, float y2, long ms) {
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, x1, y1, down);
        // The gesture is cut into ten equal time slices: nine moves at i tenths of the way, then
        // one at the end. A drag from 0.8 to 0.2 over 100 ms moves by 0.06 every 10 ms; ms under
        // 10 gives run(0), which still sleeps once.
        int steps = 10;
        for (int i = 1; i < steps; i++) {
            run(ms / steps);
            touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / steps, y1 + (y2 - y1) * i / steps, down);
        }
        run(ms / steps);
        // The last move lands exactly on the end point, so UP comes with no jump in position.
        touch(MotionEvent.ACTION_MOVE, x2, y2, down);
        touch(MotionEvent.ACTION_UP, x2, y2, down);
        run(100);
    }

    public void back() {
        // Back goes straight to the activity's onBackPressed, not through a key event on the view.
        activity.onBackPressed();
        run(100);
    }

    /** The Android dialog that shows now, or null. */
    public Dialog dialog() {
        // Only the latest dialog is checked, so an older dialog still showing behind it is not
        // found.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The shown views with text in the showing dialog (title, message, buttons), in layout order. */
    private List<TextView> texts() {
        List<TextView> found = new ArrayList<>();
        Dialog dialog = dialog();
        if (dialog != null) {
            // Walks the decor view, so title, message and buttons come in the order of the view
            // tree.
            texts(dialog.getWindow().getDecorView(), found);
        }
        return found;
    }

    private static void texts(View view, List<TextView> found) {
        // A view that is not shown hides its whole subtree, so the walk stops here for all of it.
        if (!view.isShown()) {
            return;
        }
        // TextViews with empty text are skipped, so an unused title or button slot is left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            found.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    /** Presses the showing dialog's button with this text; false when there is none. */
    public boolean press(String text) {
        // Only a Button with exactly equal text matches, and the first one in tree order is
        // clicked.
        for (TextView view : texts()) {
            if (view instanceof Button && view.getText().toString().equals(text)) {
                view.performClick();
                run(100);
                return true;
            }
        }
        return false;
    }

    /** Prints a dialog once when it shows, each new toast, and where the banner sits when that changes. */
    private void report() {
        Dialog dialog = dialog();
        // add returns false for a dialog already printed, so a dialog is printed on the first
        // report that finds it showing.
        if (dialog != null && printedDialogs.add(dialog)) {
            StringBuilder lines = new StringBuilder("dialog:");
            StringBuilder buttons = new StringBuilder(" buttons:");
            for (TextView view : texts()) {
                if (view instanceof Button) {
                    buttons.append(" [").append(view.getText()).append(']');
                } else {
                    lines.append(' ').append(view.getText()).append(" |");
                }
            }
            // Gives, for example, "dialog: Title | Message | buttons: [OK] [Cancel]".
            out.println(lines.append(buttons));
        }
        // Only the latest toast's text is printed; if several appear between two reports, the
        // earlier ones are counted but not printed.
        if (ShadowToast.shownToastCount() > printedToasts) {
            printedToasts = ShadowToast.shownToastCount();
            out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        ViewGroup layout = activity.findViewById(R.id.lsurface);
        AdView banner = find(layout, AdView.class);
        if (banner != null) {
            // The banner reads top when it is the layout's first child and bottom otherwise, and
            // shown or hidden from its visibility, as in "banner top shown"; a banner nested
            // deeper gives index -1 and reads as bottom.
            String state = "banner " + (layout.indexOfChild(banner) == 0 ? "top" : "bottom")
                    + (banner.getVisibility() == View.VISIBLE ? " shown" : " hidden");
            if (!state.equals(printedBanner)) {
                printedBanner = state;
                out.println(state);
            }
        }
    }

    public Bitmap shot() {
        return surface.copy();
    }

    public void shot(File file) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            shot().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Pauses and destroys the activity as the system does; the draw thread ends with the surface. */
    public void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        // surfaceDestroyed comes after pause and before stop, so the game sees the pause while its
        // surface still exists.
        controller.pause();
        for (SurfaceHolder.Callback callback : surface.callbacks) {
            callback.surfaceDestroyed(surface);
        }
        controller.stop().destroy();
    }
}

/*
 * Stand-in for the Android device that runs the app: it does the host's part under Robolectric and no
 * more. It launches the manifest's MAIN/LAUNCHER activity, starts each activity that the app starts,
 * lets the main looper and the clock run, and finds, taps and types into the views on screen (the
 * activity, its dialogs and popups) as a person would. The start command and the tests drive the app
 * through it.
 */
package stubs.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

public class Host {

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** The intents the app started for other apps (a browser, the installer), oldest first. */
    public final List<Intent> otherApps = new ArrayList<>();
    private int toastsShown;

    /** Starts the activity that the manifest names as MAIN/LAUNCHER, as the launcher would. */
    public Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        start(intent);
        return current();
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        ComponentName component = intent.getComponent();
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
            stack.add(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Runs the main looper and the clock for the given time, as the device would. */
    public void run(long millis) {
        long steps = Math.max(1, millis / 50);
        for (long i = 0; i < steps; i++) {
            step(50);
        }
    }

    /** Runs until the condition holds, at most timeoutMillis of the app's clock and of real time. */
    public boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        long waited = 0;
        while (!condition.getAsBoolean()) {
            if (waited > timeoutMillis && System.currentTimeMillis() > end) {
                return false;
            }
            step(50);
            waited += 50;
        }
        return true;
    }

    private void step(long millis) {
        awaitNetwork();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Application app = RuntimeEnvironment.getApplication();
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            // Play services' own screens (its error resolution) belong to Play services on a device.
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())
                    && !next.getComponent().getClassName().startsWith("com.google.android.gms.")) {
                start(next);
            } else {
                otherApps.add(next);
                System.out.println("[host] intent for another app: " + next);
            }
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).get().isFinishing()) {
                boolean top = i == stack.size() - 1;
                stack.remove(i).pause().stop().destroy();
                if (top && !stack.isEmpty()) {
                    stack.get(stack.size() - 1).restart().resume();
                }
            }
        }
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Lets the app's network work finish in real time before its clock moves on, as it would on a
     * device where a reply from a nearby server comes long before the app's timers: waits (five
     * seconds at most) while an OkHttp call or an AsyncTask is running on its thread.
     */
    private static void awaitNetwork() {
        long end = System.currentTimeMillis() + 5000;
        while (networkBusy() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private static boolean networkBusy() {
        ThreadGroup root = Thread.currentThread().getThreadGroup();
        while (root.getParent() != null) {
            root = root.getParent();
        }
        Thread[] threads = new Thread[root.activeCount() * 2];
        int count = root.enumerate(threads, true);
        for (int i = 0; i < count; i++) {
            String name = threads[i].getName();
            if ((name.startsWith("OkHttp") || name.startsWith("AsyncTask")) && threads[i].getState() == Thread.State.RUNNABLE) {
                return true;
            }
        }
        return false;
    }

    /** The Back key. */
    public void back() {
        current().onBackPressed();
        run(300);
    }

    /** The root views on screen, bottom first: the activities, then dialogs and popups above them. */
    @SuppressWarnings("unchecked")
    public List<View> roots() {
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            List<View> shown = new ArrayList<>();
            for (View root : (List<View>) views.get(instance)) {
                if (root.isShown()) {
                    shown.add(root);
                }
            }
            return shown;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The shown view whose id name or text is the given one, topmost window first. */
    public View find(String idOrText) {
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View found = find(roots.get(i), idOrText);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private View find(View view, String idOrText) {
        if (!view.isShown()) {
            return null;
        }
        if (idOrText.equals(idName(view))
                || (view instanceof TextView && idOrText.equalsIgnoreCase(((TextView) view).getText().toString().trim()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), idOrText);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The view, once it shows: the app is run for up to five seconds while it is not there yet. */
    private View require(String idOrText) {
        runUntil(() -> find(idOrText) != null, 5000);
        View view = find(idOrText);
        if (view == null) {
            throw new IllegalStateException("nothing on screen is named or reads \"" + idOrText + "\"\n" + screen());
        }
        return view;
    }

    /** A tap: on a list row it is the row's click, elsewhere the view's own (or its clickable parent's). */
    public void tap(String idOrText) {
        View view = require(idOrText);
        View clickable = view;
        while (!clickable.isClickable() && clickable.getParent() instanceof View) {
            View parent = (View) clickable.getParent();
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(clickable);
                list.performItemClick(clickable, position, list.getItemIdAtPosition(position));
                run(300);
                return;
            }
            clickable = parent;
        }
        if (!clickable.isClickable()) {
            clickable = view;
        }
        clickable.performClick();
        run(300);
    }

    public void type(String id, String text) {
        View view = require(id);
        ((EditText) view).setText(text);
        run(100);
    }

    public void check(String idOrText, boolean checked) {
        CompoundButton button = (CompoundButton) require(idOrText);
        if (button.isChecked() != checked) {
            button.performClick();
        }
        run(100);
    }

    /** Chooses the row at the position of a spinner or list. */
    public void pick(String id, int position) {
        AdapterView<?> list = (AdapterView<?>) require(id);
        if (list instanceof android.widget.Spinner || list instanceof android.widget.AbsSpinner) {
            list.setSelection(position);
        } else {
            list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
                    list.getItemIdAtPosition(position));
        }
        run(300);
    }

    public String text(String idOrText) {
        return ((TextView) require(idOrText)).getText().toString();
    }

    /** What is on screen: the activity, its dialogs and popups, each shown text, and the last toast. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        out.append("Showing: ").append(current() == null ? "nothing" : current().getClass().getSimpleName()).append('\n');
        for (View root : roots()) {
            out.append("-- window ").append(root.getClass().getSimpleName()).append('\n');
            texts(root, out);
        }
        if (ShadowToast.shownToastCount() > toastsShown && toast() != null) {
            out.append("-- toast: ").append(toast()).append('\n');
        }
        toastsShown = ShadowToast.shownToastCount();
        return out.toString();
    }

    /** The text of the last toast, also of one shown with its own view (the app's PopToast). */
    public String toast() {
        android.widget.Toast toast = ShadowToast.getLatestToast();
        View own = toast == null || toast.getView() == null ? null : toast.getView().findViewById(com.braveto.sugartrend.R.id.text_view);
        return own instanceof TextView ? ((TextView) own).getText().toString() : ShadowToast.getTextOfLatestToast();
    }

    private void texts(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().toString().trim();
            String hint = text.getHint() == null ? "" : text.getHint().toString();
            String state = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? " [x]" : " [ ]") : "";
            if (!shown.isEmpty() || view instanceof EditText) {
                out.append("  ").append(view instanceof EditText ? "field" : view.isClickable() ? "button" : "text")
                        .append(idName(view).isEmpty() ? "" : " " + idName(view)).append(": ")
                        .append(shown.isEmpty() ? "(" + hint + ")" : shown).append(state).append('\n');
            }
        }
        if (view instanceof AdapterView && ((AdapterView<?>) view).getSelectedItem() != null) {
            out.append("  choice ").append(idName(view)).append(": ").append(((AdapterView<?>) view).getSelectedItem()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }

    private static String idName(View view) {
        if (view.getId() == View.NO_ID) {
            return "";
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** Draws the topmost window into a PNG file. */
    public File screenshot(File file) throws Exception {
        List<View> roots = roots();
        View root = roots.get(roots.size() - 1);
        View screen = current().getWindow().getDecorView();
        if (screen.getWidth() == 0) {
            screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, 1080, 1920);
        }
        int width = screen.getWidth();
        int height = screen.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        screen.draw(canvas);
        if (root != screen) {
            root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
            root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
            canvas.drawColor(0x88000000);
            canvas.translate((width - root.getMeasuredWidth()) / 2f, (height - root.getMeasuredHeight()) / 2f);
            root.draw(canvas);
        }
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}

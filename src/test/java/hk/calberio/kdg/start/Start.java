package hk.calberio.kdg.start;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.backend.BackendStub;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command: Robolectric is the app's host here. It creates CalberioApp, launches the activity that the
 * manifest's launcher intent resolves to and follows the activities the app starts, printing each screen's visible views
 * (class, id, text) and saving a PNG of it to target/start/. Its server requests go to the backend stand-in, started on
 * 127.0.0.1 with the data folder given by -Dstart.data (default src/test/resources/backend/start).
 * Arguments (separated by ";") drive it in order: tap=ID_OR_TEXT, type=ID:TEXT, back, wait=SECONDS, scroll=ID (a list or
 * scroll view down by one screen), drag=ID:x/y,x/y,... (a touch drag through points given as fractions of the view's size),
 * home=SECONDS (the app in the background for that long, in real time: the code measures it with the system clock).
 * Run: mvn -q test-compile exec:exec -Dstart.args="tap=agree;wait=2"
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private final Deque<Activity> stack = new ArrayDeque<>();
    private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();
    private int shot;

    public static void main(String[] args) throws Exception {
        BackendStub.startOnce(new File(System.getProperty("start.data", "src/test/resources/backend/start")), new File("src/test/resources/backend/common"));
        System.setProperty("start.steps", String.join(";", args));
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(f -> System.out.println("FAILED: " + f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // The host's media player knows no media here; sounds the app plays (a scanner's beep) get a short length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        open(launch, null, -1);
        settle(2000);
        String steps = System.getProperty("start.steps", "");
        for (String step : steps.trim().isEmpty() ? new String[0] : steps.trim().split("\\s*;\\s*")) {
            System.out.println("\n>>> " + step);
            if (step.startsWith("tap=")) tap(step.substring(4));
            else if (step.startsWith("type=")) type(step.substring(5));
            else if (step.equals("back")) back();
            else if (step.startsWith("scroll=")) scroll(step.substring(7));
            else if (step.startsWith("drag=")) drag(step.substring(5));
            else if (step.startsWith("home=")) home(Double.parseDouble(step.substring(5)));
            else if (step.startsWith("wait=")) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (Double.parseDouble(step.substring(5)) * 1000)));
            else System.out.println("unknown step: " + step);
            settle(1500);
        }
    }

    private void open(Intent intent, Activity caller, int requestCode) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        Activity a = controller.get();
        a.getIntent().putExtra("start.requestCode", requestCode);
        controllers.put(a, controller);
        stack.push(a);
    }

    /** Lets the app run (its own threads, the main looper), follows what it starts and finishes, then shows the screen. */
    private void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            follow();
        } while (System.currentTimeMillis() < end);
        show();
    }

    private void follow() throws Exception {
        boolean changed = true;
        while (changed && !stack.isEmpty()) {
            changed = false;
            Activity top = stack.peek();
            // Each start is listed twice by the host: as an intent, and with its request code.
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            ShadowActivity.IntentForResult next = intent == null ? null : shadowOf(top).getNextStartedActivityForResult();
            if (intent != null) {
                if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
                    allow(top, next != null ? next.requestCode : 0, intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
                    changed = true;
                    continue;
                }
                if (intent.getComponent() == null) intent.setComponent(intent.resolveActivity(top.getPackageManager()));
                if (intent.getComponent() == null) {
                    System.out.println("(outside the app) " + intent);
                } else {
                    System.out.println("--> " + intent.getComponent().getShortClassName());
                    open(intent, top, next != null ? next.requestCode : -1);
                }
                changed = true;
            }
            for (Activity a : new ArrayList<>(stack)) {
                if (a.isFinishing() || a.isDestroyed()) {
                    stack.remove(a);
                    int code = a.getIntent().getIntExtra("start.requestCode", -1);
                    Activity below = stack.peek();
                    if (code >= 0 && below != null) shadowOf(below).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
                    if (!a.isDestroyed()) controllers.remove(a).pause().stop().destroy();
                    changed = true;
                }
            }
        }
    }

    /** The host's permission dialog: the user allows what the app asks for. */
    private void allow(Activity a, int requestCode, String[] permissions) {
        System.out.println("(permissions allowed) " + String.join(", ", permissions));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        a.onRequestPermissionsResult(requestCode, permissions, new int[permissions.length]);
    }

    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && owner(d) == stack.peek()) roots.add(0, d.getWindow().getDecorView());
        if (!stack.isEmpty()) roots.add(stack.peek().getWindow().getDecorView());
        return roots;
    }

    private static Activity owner(Dialog d) {
        Context c = d.getContext();
        while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
        return c instanceof Activity ? (Activity) c : null;
    }

    private void show() throws Exception {
        if (stack.isEmpty()) {
            System.out.println("(the app has no screen)");
            return;
        }
        System.out.println("=== " + stack.peek().getClass().getName());
        File dir = new File("target/start");
        dir.mkdirs();
        for (View root : roots()) {
            print(root, "  ");
            if (root.getWidth() > 0 && root.getHeight() > 0) {
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                File png = new File(dir, String.format("%02d-%s.png", ++shot, stack.peek().getClass().getSimpleName()));
                try (FileOutputStream out = new FileOutputStream(png)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("  [screenshot " + png + "]");
            }
        }
    }

    private void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = v.getId() > 0 ? name(v) : null;
        CharSequence text = v instanceof TextView ? ((TextView) v).getText() : null;
        if (id != null || (text != null && text.length() > 0)) {
            System.out.println(indent + v.getClass().getSimpleName() + (id != null ? " #" + id : "")
                    + (text != null && text.length() > 0 ? " \"" + text.toString().replace('\n', ' ') + "\"" : ""));
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), indent + " ");
        }
    }

    private static String name(View v) {
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return null;
        }
    }

    private View find(View v, String key, boolean byText, boolean anywhere) {
        if (v.getVisibility() != View.VISIBLE) return null;
        boolean shown = anywhere || v.getGlobalVisibleRect(new android.graphics.Rect());
        if (shown && !byText && key.equals(name(v))) return v;
        if (shown && byText && v instanceof TextView && ((TextView) v).getText().toString().trim().equalsIgnoreCase(key)) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), key, byText, anywhere);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Views on the screen first (a pager's other pages stay VISIBLE beside it), then any visible one. */
    private View find(String key) {
        for (boolean anywhere : new boolean[]{false, true})
        for (boolean byText : new boolean[]{false, true})
            for (View root : roots()) {
                View v = find(root, key, byText, anywhere);
                if (v != null) return v;
            }
        throw new IllegalArgumentException("no visible view with id or text '" + key + "'");
    }

    private void tap(String key) {
        View v = find(key);
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            if (p.hasOnClickListeners() || (p.isClickable() && !(p.getParent() instanceof AdapterView))) {
                p.performClick();
                return;
            }
            if (p.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) p.getParent();
                int pos = list.getPositionForView(p);
                list.performItemClick(p, pos, list.getItemIdAtPosition(pos));
                return;
            }
        }
        v.performClick();
    }

    private void type(String arg) {
        int colon = arg.indexOf(':');
        ((EditText) find(arg.substring(0, colon))).setText(arg.substring(colon + 1));
    }

    private void scroll(String key) {
        View v = find(key);
        if (v instanceof AbsListView) ((AbsListView) v).scrollListBy(v.getHeight());
        else v.scrollBy(0, v.getHeight());
    }

    /** DOWN at the first point, MOVE through the rest, UP at the last. */
    private void drag(String arg) {
        int colon = arg.indexOf(':');
        View v = find(arg.substring(0, colon));
        String[] points = arg.substring(colon + 1).split(",");
        long start = SystemClock.uptimeMillis();
        for (int i = 0; i <= points.length; i++) {
            String[] xy = points[Math.min(i, points.length - 1)].split("/");
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(start, start + 20L * i, action, Float.parseFloat(xy[0]) * v.getWidth(), Float.parseFloat(xy[1]) * v.getHeight(), 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    /** The home key: the host then reports the app's process in the background until the top activity comes back. */
    private void home(double seconds) throws Exception {
        // (the host lists the process once for each ActivityManager made)
        List<ActivityManager.RunningAppProcessInfo> processes = ((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo p : processes) p.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        controllers.get(stack.peek()).pause().stop();
        Thread.sleep((long) (seconds * 1000));
        for (ActivityManager.RunningAppProcessInfo p : processes) p.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        controllers.get(stack.peek()).restart().resume();
    }

    private void back() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && owner(d) == stack.peek()) {
                d.onBackPressed();
                return;
            }
        }
        stack.peek().onBackPressed();
    }
}

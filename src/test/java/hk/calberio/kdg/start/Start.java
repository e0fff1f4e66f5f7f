package hk.calberio.kdg.start;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.backend.BackendStub;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command: Robolectric is the app's host here. It creates CalberioApp, launches the activity that the
 * manifest's launcher intent resolves to and follows the activities the app starts, printing each screen's visible views
 * (class, id, text) of every window the app shows on it (the activity, its dialogs and pop-ups) and saving a PNG of each
 * to target/start/. Its server requests go to the backend stand-in, started on 127.0.0.1 with the data folder given by
 * -Dstart.data (pom.xml: src/test/resources/backend/start).
 * Arguments (separated by ";") drive it in order: tap=ID_OR_TEXT, type=ID:TEXT, ime=ID (the keyboard's action key for that
 * field), back, wait=SECONDS, scroll=ID (the list or scroll view found in that view, itself first, down by one screen), drag=ID:x/y,x/y,... (a touch drag through
 * points given as fractions of the view's size), home=SECONDS (the app in the background for that long, in real time: the
 * code measures it with the system clock), relaunch (every activity finishes, the launcher intent starts the app again in
 * the same process), push=JSON (the push service hands the app a message with that data; its notification is tapped),
 * photo=FILE or photo=qr:TEXT (an image or a .mp4 video copied, or TEXT drawn as a QR code, into the host's DCIM and saved to its media store for the picker).
 * Run: mvn -q test-compile exec:exec -Dstart.args="tap=agree;wait=2"
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private final Deque<Activity> stack = new ArrayDeque<>();
    private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();
    private Intent launch;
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
        launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        open(launch, null, -1);
        settle(2000);
        String steps = System.getProperty("start.steps", "");
        for (String step : steps.trim().isEmpty() ? new String[0] : steps.trim().split("\\s*;\\s*")) {
            System.out.println("\n>>> " + step);
            if (step.startsWith("tap=")) tap(step.substring(4));
            else if (step.startsWith("type=")) type(step.substring(5));
            else if (step.startsWith("ime=")) ime(step.substring(4));
            else if (step.equals("back")) back();
            else if (step.startsWith("scroll=")) scroll(step.substring(7));
            else if (step.startsWith("drag=")) drag(step.substring(5));
            else if (step.startsWith("home=")) home(Double.parseDouble(step.substring(5)));
            else if (step.equals("relaunch")) relaunch();
            else if (step.startsWith("push=")) push(step.substring(5));
            else if (step.startsWith("photo=")) photo(step.substring(6));
            else if (step.startsWith("wait=")) idle((long) (Double.parseDouble(step.substring(5)) * 1000));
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
        task();
    }

    /** The host reports the app's task as the stack shows it: base activity at the bottom, top activity on top. */
    private void task() {
        List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();
        if (!stack.isEmpty()) {
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            task.baseActivity = stack.peekLast().getComponentName();
            task.topActivity = stack.peek().getComponentName();
            task.numActivities = stack.size();
            tasks.add(task);
        }
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(tasks);
    }

    /** Lets the app run (its own threads, the main looper), follows what it starts and finishes, then shows the screen. */
    private void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            idle(50);
            Thread.sleep(50);
            follow();
        } while (System.currentTimeMillis() < end);
        show();
    }

    /**
     * Runs the main looper for that long as a device does, a frame (16 ms) at a time: the clock moves on, then what is due runs,
     * up to a mark queued behind it. A runnable that posts itself again at once (a Gallery's fling) runs once a frame and sees the
     * time pass, so it ends; one idleFor would run it at the same time forever.
     */
    private static void idle(long millis) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        Handler frames = Handler.createAsync(Looper.getMainLooper());
        for (long end = SystemClock.uptimeMillis() + millis; SystemClock.uptimeMillis() < end; ) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(Math.min(16, end - SystemClock.uptimeMillis())));
            boolean[] mark = {false};
            frames.postAtTime(() -> mark[0] = true, SystemClock.uptimeMillis());
            while (!mark[0]) looper.runOneTask();
        }
    }

    private void follow() throws Exception {
        boolean changed = true;
        Activity top = stack.peek();
        while (changed && top != null) {
            changed = false;
            // Each start is listed twice by the host: as an intent, and with its request code (any activity's shadow reads them,
            // so the last one stands in when all have finished and one started another).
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
                    task();
                    changed = true;
                }
            }
            if (!stack.isEmpty()) top = stack.peek();
        }
    }

    /** The host's permission dialog: the user allows what the app asks for. */
    private void allow(Activity a, int requestCode, String[] permissions) {
        System.out.println("(permissions allowed) " + String.join(", ", permissions));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        a.onRequestPermissionsResult(requestCode, permissions, new int[permissions.length]);
    }

    /** The host's windows over the top activity, uppermost first: its dialogs and pop-ups, the app's own, then the activity. */
    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        if (stack.isEmpty()) return roots;
        View decor = stack.peek().getWindow().getDecorView();
        ShadowWindowManagerImpl windows = Shadow.extract(stack.peek().getWindowManager());
        for (View w : windows.getViews()) {
            Activity owner = owner(w.getContext());
            boolean activityWindow = ((WindowManager.LayoutParams) w.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION;
            if (!activityWindow && w.isShown() && (owner == stack.peek() || owner == null)) roots.add(0, w);
        }
        roots.add(decor);
        return roots;
    }

    private static Activity owner(Context c) {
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
        boolean shown = anywhere || v.getGlobalVisibleRect(new Rect());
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

    /** The keyboard's action key (search, go, done...) as the field asks for it, "done" where it names none. */
    private void ime(String key) {
        TextView field = (TextView) find(key);
        int action = field.getImeOptions() & EditorInfo.IME_MASK_ACTION;
        field.onEditorAction(action == EditorInfo.IME_ACTION_UNSPECIFIED ? EditorInfo.IME_ACTION_DONE : action);
    }

    /** The first list or scroll view in the view found (itself first): a wrapper's inner list scrolls, not the wrapper. */
    private void scroll(String key) {
        View v = find(key);
        View s = scrollable(v);
        if (s != null) v = s;
        if (v instanceof AbsListView) ((AbsListView) v).scrollListBy(v.getHeight());
        else v.scrollBy(0, v.getHeight());
    }

    private static View scrollable(View v) {
        if (v instanceof AbsListView || v instanceof RecyclerView || v instanceof ScrollView || v instanceof NestedScrollView) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View s = scrollable(((ViewGroup) v).getChildAt(i));
            if (s != null) return s;
        }
        return null;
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

    /** The user leaves the app and every activity finishes; the launcher intent then starts it again in the same process. */
    private void relaunch() throws Exception {
        while (!stack.isEmpty()) {
            Activity a = stack.pop();
            a.finish();
            controllers.remove(a).pause().stop().destroy();
        }
        task();
        open(launch, null, -1);
    }

    /** The push service delivers a data message to the app's messaging service; the user taps the notification it posts. */
    private void push(String json) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> before = new ArrayList<>(shadowOf(manager).getAllNotifications());
        JSONObject data = new JSONObject(json);
        RemoteMessage.Builder message = new RemoteMessage.Builder(app.getPackageName() + "@fcm.googleapis.com");
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            message.addData(key, data.get(key).toString());
        }
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        String name = app.getPackageManager().resolveService(event, 0).serviceInfo.name;
        ServiceController<? extends FirebaseMessagingService> service = Robolectric.buildService(Class.forName(name).asSubclass(FirebaseMessagingService.class)).create();
        service.get().onMessageReceived(message.build());
        service.destroy();
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if (before.contains(n)) continue;
            System.out.println("(notification tapped) " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            n.contentIntent.send();
            return;
        }
        System.out.println("(no notification)");
    }

    /** A photo saved on the device (the file copied, or TEXT drawn as a QR code, into the host's DCIM), or a video (a .mp4 file), goes into the host's media store. */
    private void photo(String arg) throws Exception {
        File dcim = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM);
        dcim.mkdirs();
        File file = new File(dcim, arg.startsWith("qr:") ? "QR_" + (MediaStore.rows.size() + 1) + ".png" : new File(arg).getName());
        if (file.exists()) file = new File(dcim, (MediaStore.rows.size() + 1) + "_" + file.getName());
        if (arg.startsWith("qr:")) {
            BitMatrix code = new QRCodeWriter().encode(arg.substring(3), BarcodeFormat.QR_CODE, 400, 400);
            Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
            for (int x = 0; x < 400; x++) for (int y = 0; y < 400; y++) bitmap.setPixel(x, y, code.get(x, y) ? Color.BLACK : Color.WHITE);
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } else {
            Files.copy(Paths.get(arg), file.toPath());
        }
        File image = file;
        boolean video = arg.endsWith(".mp4");
        long duration = 0;
        if (video) {
            // The host decodes no video: ffprobe gives its length and ffmpeg its first frame, which the host's media retriever
            // then hands out as the file's default frame (time -1), also when opened by a descriptor (known by its file).
            image = File.createTempFile("frame", ".png");
            new ProcessBuilder("ffmpeg", "-loglevel", "error", "-y", "-i", file.getPath(), "-frames:v", "1", image.getPath()).inheritIO().start().waitFor();
            Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", file.getPath()).start();
            duration = (long) (Double.parseDouble(new String(probe.getInputStream().readAllBytes()).trim()) * 1000);
            ShadowMediaMetadataRetriever.addFrame(file.getCanonicalPath(), -1, BitmapFactory.decodeFile(image.getPath()));
            DataSource.setFileDescriptorTransform((fd, offset) -> {
                try {
                    return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + ReflectionHelpers.getField(fd, "fd"))).toString();
                } catch (IOException e) {
                    return fd + "" + offset;
                }
            });
        }
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(image.getPath(), size);
        if (MediaStore.rows.isEmpty()) Robolectric.setupContentProvider(MediaStore.class, "media");
        Map<String, Object> row = new HashMap<>(Map.of("_id", MediaStore.rows.size() + 1, "_data", file.getAbsolutePath(), "mime_type", video ? "video/mp4" : size.outMimeType,
                "media_type", video ? 3 : 1, "width", size.outWidth, "height", size.outHeight, "_size", file.length(), "_display_name", file.getName(),
                "date_added", file.lastModified() / 1000, "bucket_id", file.getParent().toLowerCase().hashCode()));
        row.put("date_modified", file.lastModified() / 1000);
        row.put("bucket_display_name", file.getParentFile().getName());
        row.put("duration", duration);
        MediaStore.rows.add(row);
        System.out.println("(media store) " + file);
    }

    /**
     * The host's media store ("media"), only as far as the app and its picker read it: the photos and videos saved, newest first,
     * and their files. A query answers the rows of its URI (files, images, video or audio, or the one item whose id ends it) that
     * its selection, with its arguments, holds for.
     */
    public static class MediaStore extends ContentProvider {
        static final List<Map<String, Object>> rows = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, Bundle args, CancellationSignal signal) {
            String[] page = (args == null ? "-1 offset 0" : args.getString(ContentResolver.QUERY_ARG_SQL_LIMIT, "-1 offset 0")).split(" offset ");
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.getPath().endsWith("/thumbnails")) return cursor; // none kept: a reader (Glide) then decodes the file itself
            List<String> path = uri.getPathSegments();
            String type = path.size() > 1 ? path.get(1) : "file";
            Long id = path.get(path.size() - 1).matches("\\d+") ? Long.valueOf(path.get(path.size() - 1)) : null;
            Where where = new Where(args == null ? null : args.getString(ContentResolver.QUERY_ARG_SQL_SELECTION), args == null ? null : args.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS));
            int skip = Integer.parseInt(page[1]);
            for (int i = rows.size() - 1; i >= 0 && cursor.getCount() != Integer.parseInt(page[0]); i--) {
                Map<String, Object> row = rows.get(i);
                int media = (int) row.get("media_type");
                if (type.equals("images") && media != 1 || type.equals("video") && media != 3 || type.equals("audio") && media != 2) continue;
                if (id != null && id != ((Number) row.get("_id")).longValue() || !where.test(row) || skip-- > 0) continue;
                MatrixCursor.RowBuilder r = cursor.newRow();
                for (String column : projection) r.add(row.get(column));
            }
            return cursor;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return query(uri, projection, ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File((String) rows.get(Integer.parseInt(uri.getLastPathSegment()) - 1).get("_data")), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    /** A WHERE clause in the forms the app and its picker write: a column compared (=, !=, <, <=, >, >=) with ?, a number or a 'text', IN (...), NOT, AND, OR, brackets. */
    static class Where {
        private final List<String> tokens = new ArrayList<>();
        private final String[] args;
        private Map<String, Object> row;
        private int pos, arg;

        Where(String sql, String[] args) {
            this.args = args;
            Matcher m = Pattern.compile("'(?:[^']|'')*'|[A-Za-z_][\\w.]*|-?\\d+(?:\\.\\d+)?|<=|>=|!=|<>|==|[=<>?(),]").matcher(sql == null ? "" : sql);
            while (m.find()) tokens.add(m.group());
        }

        boolean test(Map<String, Object> row) {
            this.row = row;
            pos = 0;
            arg = 0;
            return tokens.isEmpty() || or();
        }

        private boolean or() {
            boolean v = and();
            while (eat("OR")) v |= and();
            return v;
        }

        private boolean and() {
            boolean v = term();
            while (eat("AND")) v &= term();
            return v;
        }

        private boolean term() {
            if (eat("NOT")) return !term();
            if (eat("(")) {
                boolean v = or();
                eat(")");
                return v;
            }
            Object left = value();
            boolean not = eat("NOT");
            if (eat("IN")) {
                eat("(");
                boolean v = false;
                do v |= Integer.valueOf(0).equals(compare(left, value())); while (eat(","));
                eat(")");
                return v != not;
            }
            String op = tokens.get(pos++);
            Integer c = compare(left, value());
            if (c == null) return false;
            switch (op) {
                case "<": return c < 0;
                case "<=": return c <= 0;
                case ">": return c > 0;
                case ">=": return c >= 0;
                case "!=": case "<>": return c != 0;
                default: return c == 0;
            }
        }

        private Object value() {
            String t = tokens.get(pos++);
            if (t.equals("?")) return args[arg++];
            if (t.startsWith("'")) return t.substring(1, t.length() - 1).replace("''", "'");
            return Character.isLetter(t.charAt(0)) || t.charAt(0) == '_' ? row.get(t) : t;
        }

        private static Integer compare(Object a, Object b) {
            if (a == null || b == null) return null;
            try {
                return Double.compare(Double.parseDouble(a.toString()), Double.parseDouble(b.toString()));
            } catch (NumberFormatException e) {
                return a.toString().compareTo(b.toString());
            }
        }

        private boolean eat(String token) {
            if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(token)) {
                pos++;
                return true;
            }
            return false;
        }
    }

    /** The back key goes to the uppermost window that takes keys (not one added with FLAG_NOT_FOCUSABLE): a dialog takes it as a back press, a pop-up or the activity as the key (down, then up). */
    private void back() {
        View top = null;
        for (View w : roots()) {
            if ((((WindowManager.LayoutParams) w.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) {
                top = w;
                break;
            }
        }
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.getWindow().getDecorView() == top) {
                d.onBackPressed();
                return;
            }
        }
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}

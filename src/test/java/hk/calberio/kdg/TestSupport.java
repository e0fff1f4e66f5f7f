package hk.calberio.kdg;

import android.os.Looper;
import android.widget.ListView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMSDKConfig;

import hk.welrolor.AppConfig;
import hk.welrolor.UserSession;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import stubs.backend.BackendStub;

import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the backend stand-in answering from src/test/resources/backend/NAME, and waiting for the app. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Files of backend/NAME answer first, then those of backend/common (the replies every start of the app asks for). */
    public static void backend(String name) throws Exception {
        BackendStub.startOnce(new File("src/test/resources/backend/" + name), new File("src/test/resources/backend/common"));
        AppConfig.setEnvironment(0);
        // Each test has a new Application; the session singleton must not keep reading the last test's preferences.
        Field session = UserSession.class.getDeclaredField("instance");
        session.setAccessible(true);
        synchronized (UserSession.class) {
            session.set(null, null);
            UserSession.getInstance(RuntimeEnvironment.getApplication());
        }
    }

    /** A teacher (user 3) on backend/assets, with the IM stand-in logged in as "me". */
    public static void teacherOnIm() throws Exception {
        backend("assets");
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(new JSONObject("{\"token\":\"t\",\"user\":{\"id\":3,\"type\":1}}"));
        V2TIMManager im = V2TIMManager.getInstance();
        im.initSDK(RuntimeEnvironment.getApplication(), 1, new V2TIMSDKConfig(), null);
        im.login("me", "sig", new V2TIMCallback() {
            @Override public void onSuccess() { }
            @Override public void onError(int code, String desc) { }
        });
    }

    /** Runs the main looper (and lets the app's worker threads run) until the condition holds; fails after 10 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** The list's own rows, without its header and footer views; 0 before it has an adapter. */
    public static int rows(ListView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }
}

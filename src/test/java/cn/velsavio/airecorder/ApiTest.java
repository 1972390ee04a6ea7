package cn.velsavio.airecorder;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

/** Api's error paths (issue 4): the server's error message, an answer that is not JSON and a network failure reach onError, on the main thread. */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private String error;
    private boolean onMain, succeeded;

    private final Api.Callback cb = new Api.Callback() {
        @Override public void onSuccess(JSONObject body) { succeeded = true; }
        @Override public void onError(String message) {
            onMain = Looper.myLooper() == Looper.getMainLooper();
            error = message;
        }
    };

    private String awaitError() {
        error = null;
        TestServer.until(() -> error != null || succeeded, 15000);
        assertFalse("expected onError", succeeded);
        assertTrue("onError off the main thread", onMain);
        return error;
    }

    @Test public void serverErrorsReachOnError() throws Exception {
        TestServer.login(app);
        Api.post(app, "/auth/login", new JSONObject().put("email", Session.email(app)).put("password", "wrong-pw"), cb);
        assertEquals("邮箱或密码错误", awaitError());
        Session.clear(app);
        Api.getOrders(app, cb);                         // no token: the account's calls are refused
        assertEquals("请先登录", awaitError());
        // a 2xx answer that is not JSON (the app package) is an error too
        String url = TestServer.call("GET", "/app/version", null, null).getJSONObject("data").getString("url");
        Api.get(app, url.substring(TestServer.base().length()), cb);
        assertEquals("返回数据格式错误", awaitError());
    }

    @Test public void unreachableServerReachesOnError() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }   // closed again: nothing listens
        app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit()
                .putString("api_base", "http://127.0.0.1:" + port).commit();
        Api.getPlans(app, cb);
        assertTrue(awaitError().toLowerCase().contains("refused"));
    }
}

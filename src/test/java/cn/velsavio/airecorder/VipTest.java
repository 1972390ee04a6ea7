/*
 * Tests the membership screen against the test server. Each test logs in a fresh account, opens
 * VipActivity, waits for two plan cards and reads each card's three text lines. Buying a plan must
 * create a pending order on the server before the payment dialog is confirmed. Neither an unpaid
 * answer nor a paid answer reported only by the payment SDK may change the order or grant
 * benefits, and the tests check this with direct server calls.
 */
package cn.velsavio.airecorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/** Job 11: plans in both tabs, the order created on the server, the confirm dialog, the payment and its check. */
@RunWith(RobolectricTestRunner.class)
public class VipTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Token of the account that open() registered; the direct server calls use it to read that
     * account's orders and benefits.
     */
    private String token;

    /** Test-only: the billing answers paid (resultStatus 9000). The stand-in in stubs/ never does. */
    @Implements(PayTask.class)
    public static class PaidPayTask {
        @Implementation
        protected Map<String, String> payV2(String orderInfo, boolean showLoading) {
            Map<String, String> r = new HashMap<>();
            r.put("resultStatus", "9000");
            return r;
        }
    }

    private static String line(ViewGroup plans, int card, int line) {
        if (plans.getChildCount() <= card || !(plans.getChildAt(card) instanceof ViewGroup)) return "";
        return ((TextView) ((ViewGroup) plans.getChildAt(card)).getChildAt(line)).getText().toString();
    }

    /**
     * A freshly registered account has no orders, which lets buyFirst take the first entry of the
     * order list as the one just created.
     */
    private VipActivity open() throws Exception {
        token = TestServer.login(app);
        VipActivity a = Robolectric.buildActivity(VipActivity.class).setup().get();
        TestServer.until(() -> ((ViewGroup) a.findViewById(R.id.plan_list)).getChildCount() == 2, 10000);
        return a;
    }

    /** Buys the shown tab's first plan and pays in the confirm dialog; returns the order the server created. */
    private JSONObject buyFirst(VipActivity a, String dialogText) throws Exception {
        ((ViewGroup) ((ViewGroup) a.findViewById(R.id.plan_list)).getChildAt(0)).getChildAt(2).performClick();
        // The dialog appears only after the app's request returns, so the test polls for it.
        TestServer.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(dialogText, shadowOf(d).getMessage().toString());
        // Reading the order before tapping pay shows the server created it, still pending, before
        // any payment was tried.
        JSONObject created = TestServer.call("GET", "/orders", token, null).getJSONArray("data").getJSONObject(0);
        assertEquals("pending", created.getString("status"));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();   // 去支付
        return created;
    }

    /**
     * Nothing granted means the order is still pending, the benefits show zero member seconds, and
     * VIP is not active.
     */
    private void assertNothingGranted(JSONObject order) throws Exception {
        assertEquals("pending", TestServer.call("GET", "/orders/" + order.getInt("id"), token, null)
                .getJSONObject("data").getString("status"));
        JSONObject b = TestServer.call("GET", "/benefits", token, null);
        assertEquals(0, b.getLong("member_seconds"));
        assertFalse(b.getBoolean("vip_active"));
    }

    @Test public void plansOrderAndUnpaidPayment() throws Exception {
        VipActivity a = open();
        ViewGroup plans = a.findViewById(R.id.plan_list);
        TextView benefits = a.findViewById(R.id.benefits);
        // The benefits line ends with an ellipsis while it loads; waiting for the real text avoids
        // comparing the placeholder.
        TestServer.until(() -> !benefits.getText().toString().endsWith("…"), 10000);
        assertEquals("VIP 到期：未开通  ·  通用时长 3h  ·  会员时长 0h", benefits.getText().toString());
        assertEquals("月度会员   ¥19.90", line(plans, 0, 0));
        assertEquals("31 天 · 无限转写 · 50G 云存储 · 文档导出", line(plans, 0, 1));
        assertEquals("立即开通", line(plans, 0, 2));
        assertEquals("年度会员   ¥199.00", line(plans, 1, 0));
        // Switching to the time tab replaces the cards. The wait keys on the first title so the
        // old membership cards are not read.
        a.findViewById(R.id.tab_time).performClick();
        TestServer.until(() -> line(plans, 0, 0).startsWith("10 小时"), 10000);
        assertEquals("10 小时时长包   ¥19.00", line(plans, 0, 0));
        assertEquals("10 小时通用转写时长", line(plans, 0, 1));
        assertEquals("立即购买", line(plans, 0, 2));
        assertEquals("50 小时时长包   ¥79.00", line(plans, 1, 0));

        JSONObject order = buyFirst(a, "使用支付宝支付 ¥19.00 购买「10 小时时长包」？");
        assertEquals("time", order.getString("type"));
        assertEquals(11, order.getInt("plan_id"));
        // amount_cents 1900 matches the ¥19.00 shown in the dialog for plan 11.
        assertEquals(1900, order.getInt("amount_cents"));
        // Without the shadow, the test expects the payment to end as cancelled, shown by a toast,
        // with the order left pending.
        TestServer.until(() -> "支付已取消".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertNothingGranted(order);
    }

    /** A paid answer from the SDK alone grants nothing: the order is checked on the server, which still holds it unpaid. */
    @Config(shadows = PaidPayTask.class)
    @Test public void paidAnswerIsConfirmedWithTheServer() throws Exception {
        // The default tab is the membership list, so the first card is the monthly plan at ¥19.90.
        JSONObject order = buyFirst(open(), "使用支付宝支付 ¥19.90 购买「月度会员」？");
        TestServer.until(() -> "支付结果确认中，稍后可在订单里查看".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertNothingGranted(order);
    }
}

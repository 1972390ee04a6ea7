/*
 * Opens the orders screen, first with no orders, where a single placeholder row shows. Two orders
 * are then created through the test server, and a new screen must list just those two, newest
 * first. Each row carries its title, amount, order number with creation time, and status.
 */
package cn.velsavio.airecorder;

import static org.junit.Assert.*;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 12: the account's orders, newest first, with amount, number, date and status. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a new OrdersActivity each time and waits until its list has any row; the empty
     * placeholder counts as one.
     */
    private ViewGroup open() {
        ViewGroup list = Robolectric.buildActivity(OrdersActivity.class).setup().get().findViewById(R.id.order_list);
        TestServer.until(() -> list.getChildCount() > 0, 10000);
        return list;
    }

    private static String text(View row, int id) { return ((TextView) row.findViewById(id)).getText().toString(); }

    @Test public void listsTheAccountsOrders() throws Exception {
        String token = TestServer.login(app);
        ViewGroup empty = open();
        assertEquals("暂无订单", ((TextView) empty.getChildAt(0)).getText().toString());

        JSONObject vip = TestServer.call("POST", "/orders", token, new JSONObject().put("type", "vip").put("plan_id", 1)).getJSONObject("data");
        // This order is created after the vip order, so it must appear first.
        JSONObject time = TestServer.call("POST", "/orders", token, new JSONObject().put("type", "time").put("plan_id", 12)).getJSONObject("data");
        ViewGroup list = open();
        assertEquals(2, list.getChildCount());           // other accounts' orders on the server are not listed
        View newest = list.getChildAt(0), older = list.getChildAt(1);
        assertEquals("50 小时时长包", text(newest, R.id.title));
        assertEquals("¥79.00", text(newest, R.id.amount));
        // The meta line puts the server's order number and creation time on two lines.
        assertEquals("订单号 " + time.getString("order_no") + "\n" + time.getString("created_at"), text(newest, R.id.meta));
        assertEquals("待支付", text(newest, R.id.status));
        assertEquals("月度会员", text(older, R.id.title));
        assertEquals("¥19.90", text(older, R.id.amount));
        assertEquals("订单号 " + vip.getString("order_no") + "\n" + vip.getString("created_at"), text(older, R.id.meta));
    }
}

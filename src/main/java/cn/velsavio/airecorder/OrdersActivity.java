/*
 * Loads the user's orders once, when the screen is created, through Api.getOrders, and rebuilds a
 * vertical list from the response's "data" array. Each order becomes one inflated item_order row
 * showing its title, its amount converted from integer cents to yuan, its order number with
 * creation time, and a Chinese status label. An absent or empty array produces a single
 * placeholder text instead of rows. A failed request only shows its message as a long toast.
 */
package cn.velsavio.airecorder;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrdersActivity extends AppCompatActivity {
    private LinearLayout orderList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orders);
        orderList = findViewById(R.id.order_list);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        load();
    }

    private void load() {
        Api.getOrders(this, new Api.Callback() {
            @Override public void onSuccess(JSONObject body) {
                // Clears any rows from an earlier callback, so rebuilding never stacks duplicates.
                orderList.removeAllViews();
                JSONArray arr = body.optJSONArray("data");
                // optJSONArray returns null when "data" is missing or is not an array; both cases
                // show the same empty placeholder as a zero-length array.
                if (arr == null || arr.length() == 0) {
                    TextView empty = new TextView(OrdersActivity.this);
                    empty.setText("暂无订单");
                    empty.setTextColor(0xFF6B7A90);
                    empty.setTextSize(12);
                    empty.setPadding(0, dp(24), 0, dp(24));
                    orderList.addView(empty);
                    return;
                }
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject order = arr.optJSONObject(i);
                    // Entries that are not JSON objects are skipped without a row or a message.
                    if (order == null) continue;
                    // Passing the parent with attachToRoot false gives the row layout params from
                    // orderList, which is why it is added explicitly afterwards.
                    View view = LayoutInflater.from(OrdersActivity.this)
                            .inflate(R.layout.item_order, orderList, false);
                    ((TextView) view.findViewById(R.id.title)).setText(order.optString("title", "订单"));
                    ((TextView) view.findViewById(R.id.amount)).setText("¥" + yuan(order.optInt("amount_cents", 0)));
                    ((TextView) view.findViewById(R.id.meta)).setText("订单号 " + order.optString("order_no", "") + "\n" + order.optString("created_at", ""));
                    ((TextView) view.findViewById(R.id.status)).setText(statusLabel(order.optString("status", "pending")));
                    orderList.addView(view);
                }
            }
            @Override public void onError(String message) {
                Toast.makeText(OrdersActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private String statusLabel(String status) {
        // Only "paid" and "cancelled" are distinguished; any other value, including the "pending"
        // default for a missing status, reads as unpaid.
        switch (status) {
            case "paid": return "已支付";
            case "cancelled": return "已取消";
            default: return "待支付";
        }
    }

    /**
     * Divides by 100.0 so the cents are not truncated: 1999 becomes "19.99" and 5 becomes "0.05".
     */
    private String yuan(int cents) { return String.format(Locale.CHINA, "%.2f", cents / 100.0); }

    private int dp(int value) {
        // Converts dp to pixels with rounding; dp(24) at density 2.0 gives 48.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}

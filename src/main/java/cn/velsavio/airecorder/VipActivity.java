/*
 * Shows the purchase screen: two tabs of plans, a summary line of the user's entitlements, and the
 * buy flow. Api callbacks rebuild the views, and vipMode picks which JSON array is listed. Buying
 * chains createOrder, a confirm dialog, payOrder, the blocking PayTask on a worker thread, and
 * then handlePayResult back on the UI thread. handlePayResult may poll the order through
 * confirmOrder, and when the order reports paid the summary line is reloaded.
 */
package cn.velsavio.airecorder;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alipay.sdk.app.PayTask;

import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class VipActivity extends AppCompatActivity {

    private TextView tabVip, tabTime, benefitsView;
    private LinearLayout planList;
    private boolean vipMode = true; // false -> time bundles

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip);

        tabVip = findViewById(R.id.tab_vip);
        tabTime = findViewById(R.id.tab_time);
        benefitsView = findViewById(R.id.benefits);
        planList = findViewById(R.id.plan_list);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        tabVip.setOnClickListener(v -> setMode(true));
        tabTime.setOnClickListener(v -> setMode(false));

        loadBenefits();
        loadPlans();
    }

    /**
     * Switches tabs. The chosen tab gets the pill background and accent color, and the other loses
     * its background (resource 0) and turns muted. The list is then fetched again, not filtered
     * from an earlier response.
     */
    private void setMode(boolean vip) {
        vipMode = vip;
        tabVip.setBackgroundResource(vip ? R.drawable.bg_pill : 0);
        tabTime.setBackgroundResource(vip ? 0 : R.drawable.bg_pill);
        tabVip.setTextColor(vip ? 0xFF2563EB : 0xFF6B7A90);
        tabTime.setTextColor(vip ? 0xFF6B7A90 : 0xFF2563EB);
        loadPlans();
    }

    private void loadPlans() {
        Api.getPlans(this, new Api.Callback() {
            @Override
            public void onSuccess(JSONObject body) {
                // Clears earlier cards first, so a reload replaces the list instead of appending
                // to it.
                planList.removeAllViews();
                JSONArray arr = body.optJSONArray(vipMode ? "vip" : "time");
                // A missing key and an empty array both end in a single placeholder line instead
                // of cards.
                if (arr == null || arr.length() == 0) {
                    planList.addView(empty("暂无可购买的套餐"));
                    return;
                }
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject p = arr.optJSONObject(i);
                    if (p == null) continue;
                    addPlan(vipMode ? "vip" : "time", p);
                }
            }

            @Override
            public void onError(String message) {
                // On failure the error message itself replaces the list, in the placeholder style.
                planList.removeAllViews();
                planList.addView(empty(message));
            }
        });
    }

    /**
     * Builds one card (title with price, subtitle, buy button) and appends it to planList. Vip
     * plans show their benefits text or a fixed default; time plans show their hours, e.g. hours
     * 20 gives 20 followed by the hours label. A missing id or price_cents becomes 0.
     */
    private void addPlan(String type, JSONObject p) {
        final int id = p.optInt("id", 0);
        final String name = p.optString("name", "套餐");
        final int price = p.optInt("price_cents", 0);
        String sub = "vip".equals(type)
                ? p.optString("benefits", "无限转写 · 云存储 · 文档导出")
                : p.optInt("hours", 0) + " 小时通用转写时长";

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.bg_card);
        card.setPadding(dp(16), dp(15), dp(16), dp(15));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, dp(9));
        card.setLayoutParams(lp);

        TextView title = new TextView(this);
        title.setText(name + "   ¥" + yuan(price));
        title.setTextColor(0xFF0F172A);
        title.setTextSize(16);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        card.addView(title);

        TextView desc = new TextView(this);
        desc.setText(sub);
        desc.setTextColor(0xFF6B7A90);
        desc.setTextSize(12);
        desc.setPadding(0, dp(6), 0, dp(12));
        card.addView(desc);

        TextView buy = new TextView(this);
        buy.setText("vip".equals(type) ? "立即开通" : "立即购买");
        buy.setTextColor(0xFFFFFFFF);
        buy.setTextSize(13);
        buy.setGravity(android.view.Gravity.CENTER);
        buy.setTypeface(null, android.graphics.Typeface.BOLD);
        buy.setBackgroundResource(R.drawable.bg_button);
        buy.setPadding(0, dp(10), 0, dp(10));
        // The listener captures this card's id, price and name, so each button orders its own
        // plan.
        buy.setOnClickListener(v -> createOrder(type, id, price, name));
        card.addView(buy);

        planList.addView(card);
    }

    /**
     * Creates an order for the plan and asks the user to confirm before any payment request is
     * made. A server error shows as a long toast.
     */
    private void createOrder(String type, int planId, int price, String name) {
        Api.createOrder(this, type, planId, new Api.Callback() {
            @Override
            public void onSuccess(JSONObject body) {
                JSONObject data = body.optJSONObject("data");
                // Without a data object no dialog appears; a missing id becomes order 0.
                if (data == null) return;
                int orderId = data.optInt("id", 0);

                new AlertDialog.Builder(VipActivity.this)
                        .setTitle("确认支付")
                        .setMessage("使用支付宝支付 ¥" + yuan(price) + " 购买「" + name + "」？")
                        .setPositiveButton("去支付", (d, w) -> pay(orderId))
                        .setNegativeButton("取消", null)
                        .show();
            }

            @Override
            public void onError(String message) {
                Toast.makeText(VipActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Fetches the pay string for the order and hands it to the Alipay SDK.
     */
    private void pay(int orderId) {
        Api.payOrder(this, orderId, new Api.Callback() {
            @Override
            public void onSuccess(JSONObject body) {
                JSONObject data = body.optJSONObject("data");
                String payString = data != null ? data.optString("pay_string", "") : "";
                // An absent or empty pay_string stops here with a toast, so PayTask is never
                // started without parameters.
                if (payString.isEmpty()) {
                    toast("支付参数为空，请稍后重试");
                    return;
                }
                // Run the blocking Alipay SDK call off the main thread.
                final String s = payString;
                new Thread(() -> {
                    Map<String, String> result = null;
                    // Any throwable from the SDK leaves result null, which handlePayResult treats
                    // as an unfinished payment.
                    try {
                        result = new PayTask(VipActivity.this).payV2(s, true);
                    } catch (Throwable ignored) {
                    }
                    final Map<String, String> res = result;
                    // Goes back to the main thread because handlePayResult shows toasts and starts
                    // further requests.
                    runOnUiThread(() -> handlePayResult(orderId, res));
                }).start();
            }

            @Override
            public void onError(String message) {
                toast(message);
            }
        });
    }

    /**
     * Maps resultStatus to an action. 9000 checks the order once with no retries. 6001 only shows
     * a toast. 8000 and 5000 start polling with three retries. Anything else gives a retry toast,
     * and that includes a null map or a missing key.
     */
    private void handlePayResult(int orderId, Map<String, String> res) {
        String status = res == null ? "" : res.get("resultStatus");
        if (status == null) status = "";
        if ("9000".equals(status)) {
            confirmOrder(orderId, 0);
        } else if ("6001".equals(status)) {
            toast("支付已取消");
        } else if ("8000".equals(status) || "5000".equals(status)) {
            toast("支付结果确认中");
            confirmOrder(orderId, 3); // poll a few times
        } else {
            toast("支付未完成，请重试");
        }
    }

    /** Polls the order until it's marked paid or the retries run out. */
    private void confirmOrder(int orderId, int retry) {
        // With retry 3 the order is fetched up to four times, 1.5 s apart, which is about 4.5 s of
        // waiting before the final toast. With retry 0 it is fetched once. A request error ends
        // polling at once.
        Api.getOrder(this, orderId, new Api.Callback() {
            @Override
            public void onSuccess(JSONObject body) {
                JSONObject data = body.optJSONObject("data");
                String status = data != null ? data.optString("status", "") : "";
                if ("paid".equals(status)) {
                    Toast.makeText(VipActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
                    // Reloads the summary so the expiry and hours reflect the plan just bought.
                    loadBenefits();
                } else if (retry > 0) {
                    new Handler(getMainLooper())
                            .postDelayed(() -> confirmOrder(orderId, retry - 1), 1500);
                } else {
                    toast("支付结果确认中，稍后可在订单里查看");
                }
            }

            @Override
            public void onError(String message) {
                toast(message);
            }
        });
    }

    private void toast(String text) {
        Toast.makeText(VipActivity.this, text, Toast.LENGTH_LONG).show();
    }

    /**
     * The expiry keeps at most its first 10 characters, and an empty value shows the not-activated
     * label. Seconds are cut to whole hours by integer division, e.g. 5400 general seconds shows
     * 1h.
     */
    private void loadBenefits() {
        Api.getBenefits(this, new Api.Callback() {
            @Override
            public void onSuccess(JSONObject b) {
                String exp = b.optString("vip_expires_at", "");
                long gen = b.optLong("general_seconds", 0);
                long mem = b.optLong("member_seconds", 0);
                benefitsView.setText("VIP 到期：" + (exp.isEmpty() ? "未开通" : exp.substring(0, Math.min(10, exp.length())))
                        + "  ·  通用时长 " + (gen / 3600) + "h  ·  会员时长 " + (mem / 3600) + "h");
            }

            @Override
            public void onError(String message) {
                benefitsView.setText("权益加载失败：" + message);
            }
        });
    }

    private TextView empty(String text) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextColor(0xFF6B7A90);
        tv.setTextSize(12);
        tv.setPadding(0, dp(24), 0, dp(24));
        return tv;
    }

    /**
     * Cents to a two-decimal amount, e.g. 1999 gives 19.99. The fixed locale keeps a period as the
     * separator whatever the device locale is.
     */
    private String yuan(int cents) {
        return String.format(Locale.CHINA, "%.2f", cents / 100.0);
    }

    /**
     * Converts dp to whole pixels by rounding, e.g. 15 at density 2.75 is 41.25, which rounds to
     * 41.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}

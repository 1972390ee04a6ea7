/*
 * Billing stand-in (stubs/alipay): a plain replacement of the Alipay SDK's PayTask, built into the
 * app because the real payment service can't be had here. It holds only what VipActivity calls and
 * never pays: every payment is answered unpaid, as the user cancelling it (resultStatus 6001), or
 * 4000 when the order string is empty. Orders therefore stay unpaid on the server stand-in.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    /** 答未支付：resultStatus、memo、result（与 payV2 的结果字段同名） */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> r = new HashMap<>();
        if (orderInfo == null || orderInfo.isEmpty()) {
            r.put("resultStatus", "4000");
            r.put("memo", "订单信息为空，支付未完成");
        } else {
            r.put("resultStatus", "6001");
            r.put("memo", "用户中途取消，订单未支付");
        }
        r.put("result", "");
        return r;
    }
}

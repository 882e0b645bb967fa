// Stand-in for the Alipay SDK (billing: the real one takes the payment in Alipay's app). No one
// can pay here, so every payment answers unpaid ("6001", cancelled by the user) unless a test's
// own call to setPaidForTest(true) has made this stand-in pay. The app never calls that hook.
package com.alipay.sdk.app;

import android.app.Activity;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    private static volatile boolean paidForTest = false;

    /**
     * The activity is ignored here; the real SDK uses it to open the payment.
     */
    public PayTask(Activity activity) {
    }

    /** Test hook only: true makes later payments of a non-empty order succeed. */
    public static void setPaidForTest(boolean paid) {
        paidForTest = paid;
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        if (TextUtils.isEmpty(orderInfo)) {
            result.put("resultStatus", "4000");
            result.put("result", "");
            result.put("memo", "订单信息为空");
        } else if (paidForTest) {
            result.put("resultStatus", "9000");
            result.put("result", orderInfo);
            result.put("memo", "");
        } else {
            result.put("resultStatus", "6001");
            result.put("result", "");
            result.put("memo", "用户取消");
        }
        return result;
    }
}

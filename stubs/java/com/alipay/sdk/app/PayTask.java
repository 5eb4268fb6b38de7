// Stand-in for the Alipay SDK (com.alipay.sdk.app), which can't be had here (not served on Maven Central).
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/** Billing stand-in: no payment can be made here, so every order comes back unpaid. */
public class PayTask {
    public PayTask(Activity activity) {
    }

    /** Always the "user cancelled" answer (resultStatus 6001), never a paid one. */
    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("result", "");
        result.put("memo", "payment not available");
        return result;
    }
}

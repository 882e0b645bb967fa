/*
 * Copies the two status fields out of a payment result map so callers read them through getters.
 */
package com.syvevan.talkie.pay;

import java.util.Map;

/**
 * Reads the map that PayTask.payV2 returns. resultStatus "9000" means paid, "8000" that the result
 * is not known yet; anything else is a failure.
 */
public class PayResult {
    private String resultStatus;
    private String result;

    public PayResult(Map<String, String> rawResult) {
        if (rawResult == null) {
            return;
        }
        // Keys absent from the map read as null, just as with a null map.
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}

/*
 * Stand-in for the payment SDK's handler (not available here): only what PaymentThread uses.
 * Nothing is ever paid; each call records its outcome in lastOutcome.
 */
package fr.fenroren.sdk.payment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class PaymentHandler
{
    TokenManager tokenManager = new TokenManager();
    Context requestContext;
    Bundle requestExtras = new Bundle();
    int pendingAction;
    /** Last outcome: "token:<type>:<ok>", "unavailable:<type>", "start", "status", "cancel", "restore" or "complete". */
    String lastOutcome;

    void onTokenResult(int requestType, boolean ok)
    {
        this.lastOutcome = "token:" + requestType + ":" + ok;
    }

    boolean isActivityReady(Activity activity)
    {
        return activity != null && !activity.isFinishing();
    }

    void reportUnavailable(int requestType)
    {
        this.lastOutcome = "unavailable:" + requestType;
    }

    void startRequest(Bundle extras)
    {
        this.lastOutcome = "start";
    }

    void checkStatus()
    {
        this.lastOutcome = "status";
    }

    void cancelRequest()
    {
        this.lastOutcome = "cancel";
    }

    void restoreRequest()
    {
        this.lastOutcome = "restore";
    }

    void completeRequest()
    {
        this.lastOutcome = "complete";
    }
}

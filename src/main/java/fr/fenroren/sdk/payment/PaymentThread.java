/*
 * Carries out the handler's pending payment action on a background thread. When no token is
 * stored, it only refreshes the token and reports the outcome through onTokenResult. When the
 * activity is not ready, it reports the request as unavailable. Otherwise it dispatches on
 * pendingAction, and codes other than 1, 3, 4, 5 and 6 do nothing.
 */
package fr.fenroren.sdk.payment;

import android.app.Activity;
import android.text.TextUtils;

/**
 * Runs the pending payment request of a payment handler on its own thread.
 */
class PaymentThread extends Thread
{
    final PaymentHandler paymentHandler;
    final Activity activity;

    PaymentThread(PaymentHandler paymentHandler, Activity activity)
    {
        this.paymentHandler = paymentHandler;
        this.activity = activity;
    }

    @Override
    public void run()
    {
        // TextUtils.isEmpty treats both null and "" as having no token; the pending action is not
        // run in this case.
        if (TextUtils.isEmpty(this.paymentHandler.tokenManager.getToken()))
        {
            // Every report carries the request type from the extras, or -1 when the extras have no
            // such key.
            if (this.paymentHandler.tokenManager.refreshToken(this.paymentHandler.requestContext))
                this.paymentHandler.onTokenResult(this.paymentHandler.requestExtras.getInt(PaymentConstants.REQUEST_TYPE_KEY, -1), true);
            else {
                this.paymentHandler.onTokenResult(this.paymentHandler.requestExtras.getInt(PaymentConstants.REQUEST_TYPE_KEY, -1), false);
            }
        }
        else if (!this.paymentHandler.isActivityReady(this.activity)) {
            this.paymentHandler.reportUnavailable(this.paymentHandler.requestExtras.getInt(PaymentConstants.REQUEST_TYPE_KEY, -1));
        }
        else {
            // The handler's own fields choose the action, so the handler must set pendingAction
            // and requestExtras before the thread starts.
            switch (this.paymentHandler.pendingAction)
            {
            case 1:
                this.paymentHandler.startRequest(this.paymentHandler.requestExtras);
                break;
            case 3:
                this.paymentHandler.checkStatus();
                break;
            case 4:
                this.paymentHandler.cancelRequest();
                break;
            case 5:
                this.paymentHandler.restoreRequest();
                break;
            case 6:
                this.paymentHandler.completeRequest();
                break;
            default:
                break;
            }
        }
    }
}

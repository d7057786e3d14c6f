/* Stand-in for the payment SDK's constants (not available here): only the key PaymentThread reads. */
package fr.fenroren.sdk.payment;

public class PaymentConstants
{
    /** Bundle key of the request type in PaymentHandler.requestExtras. */
    public static final String REQUEST_TYPE_KEY = "requestType";
}

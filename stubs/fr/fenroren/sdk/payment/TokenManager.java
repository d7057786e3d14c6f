/* Stand-in for the payment service's token manager (not available here): no token unless setToken gives one; refreshing always fails. */
package fr.fenroren.sdk.payment;

import android.content.Context;

public class TokenManager
{
    String token;

    void setToken(String token)
    {
        this.token = token;
    }

    String getToken()
    {
        return this.token;
    }

    /** The payment service can't be reached: no token is ever obtained. */
    boolean refreshToken(Context context)
    {
        return false;
    }
}

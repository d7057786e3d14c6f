/* Stand-in for the SDK's hidden-string decoder (not available here): decodes nothing and gives back an empty string. */
package fr.fenroren.sdk.payment.strings;

public class StringDecoder
{
    public static String decode(byte[] data, int key)
    {
        return "";
    }
}

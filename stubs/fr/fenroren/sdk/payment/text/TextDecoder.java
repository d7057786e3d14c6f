/* Stand-in for the SDK's hidden-text decoder (not available here): decodes nothing and gives back an empty string. */
package fr.fenroren.sdk.payment.text;

public class TextDecoder
{
    public static String decode(byte[] data, int key)
    {
        return "";
    }
}

/*
 * Holds the fixed values for signing and calling an orders-listing endpoint: the URL and path,
 * version, action, HMAC-SHA256 algorithm, timestamp pattern, encoding, signature version and
 * shipped status.
 */
package cn.dornetec.Integration.amazon;

public interface AmazonConstant {
    public String POST_URL = "https://mws.amazonservices.com/Orders/2013-09-01";
    public String SUFFIX_POST_URL = "/Orders/2013-09-01";
    public String VERSION = "2013-09-01";
    public String ACTION = "ListOrders";
    public String ALGORITHM = "HmacSHA256";
    public String TIME_FORMAT_STR = "yyyy'-'MM'-'dd'T'HH':'mm':'ss'Z'";
    public String CHARACTER_ENCODING = "UTF-8";
    public String SIGNATURE_VERSION = "2";
    public String SHIPPED = "Shipped";

}

/*
 * Holds the license key that CustomizeActivity hands to its billing processor.
 */
package svg.krazeapps.com.smartvirtualgirlfriend;

public class Constant {

    public static final String IN_APP_LICENSE_KEY = "YOUR_PLAY_LICENSE_KEY";

}

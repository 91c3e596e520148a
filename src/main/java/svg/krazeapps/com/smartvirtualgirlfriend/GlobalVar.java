/*
 * Holds one static mutable flag shared by any code that reads it.
 */
package svg.krazeapps.com.smartvirtualgirlfriend;

public class GlobalVar {
    /**
     * Starts false until some caller assigns it.
     */
    public static boolean isTest=false;
}

/*
 * Holds one layout resource id as the literal integer LAYOUT.
 */
package resources;

public final class LayoutRes {
    public static final int LAYOUT = 2131558572;
}

/*
 * Holds one style resource id as the literal integer STYLE.
 */
package resources;

public final class StyleRes {
    public static final int STYLE = 2131886369;
}

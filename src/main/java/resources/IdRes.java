/*
 * Re-exports one view id from the generated R class as ID.
 */
package resources;

import com.belmetix.feed.R;

public final class IdRes {
    public static final int ID = R.id.spinner_feeds_dropDownView;
}

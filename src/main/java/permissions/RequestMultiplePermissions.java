/*
 * An activity-result contract that asks for several runtime permissions and returns a map from
 * each permission name to whether it is granted. getSynchronousResult first checks the current
 * grants and skips the launch only when every name is already granted. Otherwise the intent from
 * createIntent is launched, and parseResult pairs the names that come back with their grant codes.
 */
package permissions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.Collections;
import java.util.HashMap;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;

import java.util.Map;

public final class RequestMultiplePermissions extends ActivityResultContract<String[], Map<String, Boolean>> {
    @Override
    public Intent createIntent(Context context, String[] permissionNames) {
        return buildRequestIntent(permissionNames);
    }

    @Override
    public SynchronousResult<Map<String, Boolean>> getSynchronousResult(Context context, String[] permissionNames) {
        // A null or empty request gets an empty map at once, so no intent is launched.
        if (permissionNames == null || permissionNames.length == 0) {
            return new SynchronousResult<>(Collections.emptyMap());
        }

        Map<String, Boolean> permissions = new ArrayMap<>();
        boolean allGranted = true;

        for (String permissionName : permissionNames) {
            boolean granted =
                    PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context, permissionName);
            permissions.put(permissionName, granted);

            if (!granted) allGranted = false;
        }

        // With two names and one denied, the two-entry map is dropped and null is returned, so the
        // request is launched for both names.
        return allGranted ? new SynchronousResult<>(permissions) : null;
    }

    @Override
    public Map<String, Boolean> parseResult(int resultCode, Intent intent) {
        // A cancelled or failed result gives an empty map, not a map of denials.
        if (resultCode != Activity.RESULT_OK) return Collections.emptyMap();

        if (intent == null) return Collections.emptyMap();

        String[] permissions =
                intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
        int[] grantResults =
                intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");

        if (grantResults == null || permissions == null) {
            return Collections.emptyMap();
        }

        Map<String, Boolean> result = new HashMap<>();
        int size = permissions.length;

        // Names and grant codes are paired by index, so grantResults must be at least as long as
        // permissions; any code other than PERMISSION_GRANTED maps to false.
        for (int i = 0; i < size; i++) {
            result.put(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED);
        }

        return result;
    }

    /**
     * parseResult reads this same extra key, so the two strings must stay identical.
     */
    static Intent buildRequestIntent(String[] permissionNames) {
        return new Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")
                .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", permissionNames);
    }
}

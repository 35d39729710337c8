/*
 * Stand-in for snappii.store2phone.com.permissiondispatcher.PermissionsReport (the maker's own
 * runtime permission library, not served): the outcomes of one request for several permissions.
 */
package snappii.store2phone.com.permissiondispatcher;

import java.util.ArrayList;
import java.util.List;

public class PermissionsReport {
    private final List<PermissionResult> results;

    PermissionsReport(List<PermissionResult> results) {
        this.results = new ArrayList<PermissionResult>(results);
    }

    public boolean isAllPermissionsGranted() {
        for (PermissionResult result : results) {
            if (!result.isGranted()) {
                return false;
            }
        }
        return true;
    }

    public boolean isAllPermissionsContainsInManifest() {
        for (PermissionResult result : results) {
            if (!result.isContainsInManifest()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return results.toString();
    }
}

/*
 * Stand-in for snappii.store2phone.com.permissiondispatcher.PermissionResult (the maker's own
 * runtime permission library, not served): the outcome for one permission.
 */
package snappii.store2phone.com.permissiondispatcher;

public class PermissionResult {
    private final String name;
    private final boolean granted;
    private final boolean containsInManifest;

    PermissionResult(String name, boolean granted, boolean containsInManifest) {
        this.name = name;
        this.granted = granted;
        this.containsInManifest = containsInManifest;
    }

    public boolean isGranted() {
        return granted;
    }

    /** False when the app's manifest does not ask for the permission, so it can never be granted. */
    public boolean isContainsInManifest() {
        return containsInManifest;
    }

    @Override
    public String toString() {
        return name + (granted ? " granted" : " denied") + (containsInManifest ? "" : " (not in manifest)");
    }
}

// Stand-in for XXPermissions (com.hjq.permissions), which no registry here serves: the request's answer.
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {
    /** all: every asked permission is granted. */
    void onGranted(List<String> permissions, boolean all);

    /** never: the user can no longer be asked (denied without rationale), only the settings page helps. */
    void onDenied(List<String> permissions, boolean never);
}

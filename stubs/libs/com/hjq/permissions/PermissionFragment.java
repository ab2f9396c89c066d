// Stand-in for XXPermissions (com.hjq.permissions), which no registry here serves: a headless fragment
// that asks for all-files access (settings screen) and runtime permissions, then answers the callback.
package com.hjq.permissions;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation") // requestPermissions/startActivityForResult on Fragment, as in fragment 1.3
public final class PermissionFragment extends Fragment {
    private static final String ARG_PERMISSIONS = "permissions";
    private static final int REQUEST_SPECIAL = 4001;
    private static final int REQUEST_RUNTIME = 4002;

    private OnPermissionCallback callback;

    static void start(FragmentActivity activity, ArrayList<String> permissions, OnPermissionCallback callback) {
        PermissionFragment fragment = new PermissionFragment();
        Bundle args = new Bundle();
        args.putStringArrayList(ARG_PERMISSIONS, new ArrayList<>(permissions));
        fragment.setArguments(args);
        fragment.callback = callback;
        activity.getSupportFragmentManager().beginTransaction().add(fragment, null).commitAllowingStateLoss();
    }

    private List<String> permissions() {
        return getArguments().getStringArrayList(ARG_PERMISSIONS);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (callback == null) { // re-created by the system without its caller: nobody to answer
            remove();
            return;
        }
        if (Build.VERSION.SDK_INT >= 30 && permissions().contains(Permission.MANAGE_EXTERNAL_STORAGE)
                && !XXPermissions.isGranted(requireContext(), Permission.MANAGE_EXTERNAL_STORAGE)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + requireContext().getPackageName()));
            try {
                startActivityForResult(intent, REQUEST_SPECIAL);
                return;
            } catch (RuntimeException e) { // no such screen on this device
                // fall through to the runtime permissions
            }
        }
        requestRuntime();
    }

    private void requestRuntime() {
        ArrayList<String> runtime = new ArrayList<>();
        for (String p : permissions()) {
            if (Build.VERSION.SDK_INT >= 30 && Permission.MANAGE_EXTERNAL_STORAGE.equals(p)) continue;
            if (Permission.MANAGE_EXTERNAL_STORAGE.equals(p)) { // before Android 11: the storage permissions
                runtime.add("android.permission.READ_EXTERNAL_STORAGE");
                runtime.add("android.permission.WRITE_EXTERNAL_STORAGE");
            } else if (!XXPermissions.isGranted(requireContext(), p)) {
                runtime.add(p);
            }
        }
        if (runtime.isEmpty()) {
            answer();
        } else {
            requestPermissions(runtime.toArray(new String[0]), REQUEST_RUNTIME);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SPECIAL && callback != null) requestRuntime();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_RUNTIME && callback != null) answer();
    }

    /** Re-checks everything that was asked for and tells the caller. */
    private void answer() {
        OnPermissionCallback cb = callback;
        callback = null;
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        boolean never = false;
        for (String p : permissions()) {
            if (XXPermissions.isGranted(requireContext(), p)) {
                granted.add(p);
            } else {
                denied.add(p);
                if (!Permission.MANAGE_EXTERNAL_STORAGE.equals(p) && !shouldShowRequestPermissionRationale(p)) {
                    never = true;
                }
            }
        }
        remove();
        if (denied.isEmpty()) {
            cb.onGranted(granted, true);
        } else {
            if (!granted.isEmpty()) cb.onGranted(granted, false);
            cb.onDenied(denied, never);
        }
    }

    private void remove() {
        FragmentActivity activity = getActivity();
        if (activity != null) activity.getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }
}

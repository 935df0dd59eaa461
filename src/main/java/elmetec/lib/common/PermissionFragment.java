/*
 * Fragment that asks for the permissions passed to newInstance. In onActivityCreated it puts those
 * not yet granted into pendingPermissions and requests them; each result removes the granted ones.
 * If some remain, a rationale dialog offers retry, or app settings when the system will no longer
 * prompt for any of them, plus cancel. Every end path, including return from settings and a
 * recreated instance, removes the fragment through dismissSelf.
 */
package elmetec.lib.common;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import java.util.ArrayList;

public class PermissionFragment extends Fragment {
    /**
     * Package-visible so SettingsClickListener can read the package name; set in onAttach and
     * cleared in onDestroy.
     */
    FragmentActivity activity;

    private String[] permissions;
    private String rationale;
    /**
     * Permissions still missing; filled by addMissing and shrunk as grants arrive.
     */
    private ArrayList<String> pendingPermissions = new ArrayList<String>();
    /**
     * Made with the fragment; one of the two becomes the rationale dialog's positive button.
     */
    DialogInterface.OnClickListener retryListener = RetryClickListener.create(this);
    DialogInterface.OnClickListener settingsListener = SettingsClickListener.create(this);

    // 허용되지 않은 권한의 수 반환
    public static int countDenied(Context context, String... permission) {
        // Example: one of two permissions granted gives 1; no arguments gives 0.
        int denied = 0;
        for (String item : permission) {
            if (ContextCompat.checkSelfPermission(context, item) != PackageManager.PERMISSION_GRANTED) {
                denied++;
            }
        }

        return denied;
    }

    // new instance 반환
    public static PermissionFragment newInstance(String[] permission, String rationale) {
        PermissionFragment fragment = new PermissionFragment();
        Bundle args = new Bundle();
        args.putStringArray("permission", permission);
        args.putString("rationale_msg", rationale);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Saved state means the system recreated the fragment; the flag from onSaveInstanceState
        // makes it remove itself rather than ask again.
        boolean restore = savedInstanceState != null ?
                savedInstanceState.getBoolean("restart_fragment") : false;

        Bundle args = getArguments();
        if(restore || args == null) {
            dismissSelf();
            return;
        }

        permissions = args.getStringArray("permission");
        // Null or empty array: nothing to ask, so the fragment removes itself at once.
        if (permissions == null || permissions.length == 0) {
            dismissSelf();
            return;
        }

        rationale = args.getString("rationale_msg");
        if (rationale == null) {
            rationale = "";
        }

        // Only denied permissions go on the list, so an all-granted set ends without a system
        // prompt.
        addMissing(permissions);

        if (pendingPermissions.size() > 0) {    // 요청할 것이 있으면 진행
            requestPending();
        } else {
            dismissSelf();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("restart_fragment", true);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1 is the request code SettingsClickListener uses; the fragment is removed whatever was
        // changed in settings.
        if (requestCode == 1) { // 설정에서 돌아온 경우
            dismissSelf();
        }
    }

    /**
     * Also called by RetryClickListener, asking again for whatever is still pending.
     */
    void requestPending() {
        int size = pendingPermissions.size();
        requestPermissions(pendingPermissions.toArray(
                new String[size]), 100);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 허용된 권한 삭제
        int i;
        for (i = 0; i < permissions.length; i++) {
            // The arrays are parallel; empty arrays from an interrupted request remove nothing, so
            // the rationale appears for every pending permission.
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                pendingPermissions.remove(permissions[i]);
            }
        }

        if (pendingPermissions.size() > 0) {
            int neverAsked = 0;
            // Example: two pending, one marked don't ask again and one plainly denied gives
            // neverAsked 1 of 2, so the retry listener is used.
            for (i = 0; i < pendingPermissions.size(); i++) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity,
                        pendingPermissions.get(i))) {
                    neverAsked += 1;
                }
            }

            // 다시 묻지 않기 체크된 경우 설정으로 유도
            showRationale(activity, rationale, neverAsked == pendingPermissions.size() ?
                    settingsListener : retryListener);

        } else {    // 권한 획득 완료인 경우
            dismissSelf();
        }
    }

    public void addMissing(String... permissions) {
        for (String item : permissions) {
            if (ContextCompat.checkSelfPermission(getActivity(),
                    item) != PackageManager.PERMISSION_GRANTED) {
                pendingPermissions.add(item);
            }
        }
    }

    private void showRationale(Context context, final String text, final DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(text);
        // With a null listener the positive button only closes the dialog.
        if (listener != null) {
            builder.setPositiveButton("설정", listener);
        } else {
            builder.setPositiveButton("설정", null);
        }
        builder.setNegativeButton("취소", CancelClickListener.create(this));
        builder.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        activity = null;
    }

    final void dismissSelf() {
        // commitAllowingStateLoss allows removal after state is saved; activity must still be set,
        // so call only while attached.
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.remove(this);
        transaction.commitAllowingStateLoss();
    }
}

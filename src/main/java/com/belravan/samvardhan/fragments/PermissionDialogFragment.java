/*
 * Dialog that lists permission texts and, when Allow is chosen, requests the given permissions
 * through the host activity. Both arrays travel in the fragment arguments, so a recreated fragment
 * builds the same dialog.
 */
package com.belravan.samvardhan.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

import com.belravan.samvardhan.R;

/**
 * Names the permissions the app needs and, on Allow, asks the system for them.
 */
public class PermissionDialogFragment extends DialogFragment {

    /**
     * The request goes through the activity, so the result arrives in the activity's
     * onRequestPermissionsResult with this code.
     */
    public static final int REQUEST_PERMISSIONS = 101;
    private static final String ARG_PERMISSIONS = "permissions";
    private static final String ARG_TEXTS = "texts";

    /**
     * permissions go to the system and texts only into the message, so the two arrays need not
     * match one to one.
     */
    public static PermissionDialogFragment newInstance(String[] permissions, String[] texts) {
        PermissionDialogFragment fragment = new PermissionDialogFragment();
        Bundle args = new Bundle();
        args.putStringArray(ARG_PERMISSIONS, permissions);
        args.putStringArray(ARG_TEXTS, texts);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String[] permissions = requireArguments().getStringArray(ARG_PERMISSIONS);
        // A null texts array makes join throw; {"Camera", "Storage"} becomes "Camera, Storage" as
        // the permission_message format argument.
        String texts = TextUtils.join(", ", requireArguments().getStringArray(ARG_TEXTS));
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.permission_title)
                .setMessage(getString(R.string.permission_message, texts))
                .setPositiveButton(R.string.permission_allow, (dialog, which) ->
                        ActivityCompat.requestPermissions(requireActivity(), permissions, REQUEST_PERMISSIONS))
                .setNegativeButton(R.string.permission_cancel, (dialog, which) -> dismiss())
                .create();
    }
}

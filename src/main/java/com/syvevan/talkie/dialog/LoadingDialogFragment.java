/*
 * Builds a plain alert dialog with a fixed loading message that the user cannot cancel, so each
 * caller must dismiss it on every path.
 */
package com.syvevan.talkie.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

public class LoadingDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("正在加载...");
        setCancelable(false);
        return builder.create();
    }
}

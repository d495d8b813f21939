/*
 * Builds a dialog fragment whose text travels in its arguments bundle, so newInstance must be used
 * to create it; onCreateDialog reads the text back into an indeterminate ProgressDialog.
 */
package com.welraren.views;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Indeterminate progress with a text, shown and dismissed by CustomActivity.showProgress and
 * hideProgress.
 */
public class ProgressDialogFragment extends DialogFragment {
    private static final String KEY_TEXT = "text";

    public static ProgressDialogFragment newInstance(String text) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        Bundle args = new Bundle();
        // The text goes into the arguments rather than a field because the fragment framework
        // keeps arguments when it recreates the fragment.
        args.putString(KEY_TEXT, text);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.setMessage(getArguments().getString(KEY_TEXT));
        return dialog;
    }
}

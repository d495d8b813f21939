package com.welraren.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.welraren.R;

/**
 * Static builders for MaterialDialog prompts. Every callback argument may be null and is then
 * skipped.
 */
public class DialogUtils {

    /**
     * Back and outside touches do not close this dialog. The callback runs when OK is pressed.
     */
    public static void showOkDialog(Context context, String title, String content, final ActionCallback actionCallback) {
        new MaterialDialog.Builder(context)
                .title(title)
                .content(content)
                .positiveText(R.string.string_ok)
                .cancelable(false)
                .positiveColorRes(R.color.colorPrimary)
                .callback(new MaterialDialog.ButtonCallback() {

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        if (actionCallback != null)
                            actionCallback.onAction();

                        super.onPositive(dialog);
                    }
                })
                .show();
    }

    /**
     * Either button closes the dialog after its callback. Since it stays cancelable, back or an
     * outside touch closes it without calling either callback.
     */
    public static void showConfirmDialog(Context context, String title, String content, final ConfirmCallback confirmCallback) {
        new MaterialDialog.Builder(context)
                .title(title)
                .content(content)
                .positiveText("OK")
                .negativeText("Cancel")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        if (confirmCallback != null)
                            confirmCallback.onConfirm();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        if (confirmCallback != null)
                            confirmCallback.onCancel();
                    }
                })
                .show();
    }

    /**
     * Not cancelable. The text is passed on raw; nothing here parses it as a number.
     */
    public static void showEditNumberDialog(Context context, String title, String content, String hint, String defaultValue, final InputCallback inputCallback) {
        View view = new MaterialDialog.Builder(context)
                .title(title)
                .customView(R.layout.z_dialog_edit_number, true)
                .positiveText(R.string.string_ok)
                .cancelable(false)
                .positiveColorRes(R.color.colorPrimary)
                .callback(new MaterialDialog.ButtonCallback() {

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // Read from the dialog's own view at click time, so the typed text wins
                        // over defaultValue.
                        EditText editData = (EditText) dialog.getCustomView().findViewById(R.id.editData);
                        String data = editData.getText().toString();
                        // Empty input never reaches the callback.
                        if (!TextUtils.isEmpty(data)) {
                            if (inputCallback != null) {
                                inputCallback.onInput(data);
                            }
                        } else {
                            super.onPositive(dialog);
                        }
                    }
                })
                .show().getCustomView();

        // Filled after show(), because the custom view comes from the dialog that show() returns.
        TextView textContent = (TextView)view.findViewById(R.id.textContent);
        EditText editData = (EditText)view.findViewById(R.id.editData);

        textContent.setText(content);
        editData.setHint(hint);
        editData.setText(defaultValue);
    }

    /**
     * Same flow as showEditNumberDialog, using the string layout.
     */
    public static void showEditStringDialog(Context context, String title, String content, String hint, String defaultValue, final InputCallback inputCallback) {
        View view = new MaterialDialog.Builder(context)
                .title(title)
                .customView(R.layout.z_dialog_edit_string, true)
                .positiveText(R.string.string_ok)
                .cancelable(false)
                .positiveColorRes(R.color.colorPrimary)
                .callback(new MaterialDialog.ButtonCallback() {

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        EditText editData = (EditText) dialog.getCustomView().findViewById(R.id.editData);
                        String data = editData.getText().toString();
                        if (!TextUtils.isEmpty(data)) {
                            if (inputCallback != null) {
                                inputCallback.onInput(data);
                            }
                        } else {
                            super.onPositive(dialog);
                        }
                    }
                })
                .show().getCustomView();

        TextView textContent = (TextView)view.findViewById(R.id.textContent);
        EditText editData = (EditText)view.findViewById(R.id.editData);

        textContent.setText(content);
        editData.setHint(hint);
        editData.setText(defaultValue);
    }

    public interface ActionCallback {
        void onAction();
    }
    
    public interface ConfirmCallback {
        void onConfirm();
        /**
         * Called only from the Cancel button, not when the dialog is cancelled.
         */
        void onCancel();
    }
    
    public interface InputCallback {
        /**
         * data is never empty.
         */
        void onInput(String data);
    }
}

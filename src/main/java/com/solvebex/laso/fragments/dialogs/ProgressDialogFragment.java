/*
 * Shows a spinning, indeterminate ProgressDialog with an optional title and message taken from the
 * arguments. The second factory turns string resource ids into text using the given context,
 * treating 0 as no text, and passes them to the first, which leaves out null values.
 */
package com.solvebex.laso.fragments.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.solvebex.laso.R;

public class ProgressDialogFragment extends BaseDialogFragment {
    private static final String TITLE = "title";
    private static final String MESSAGE = "message";

    private String mTitle;
    private String mMessage;

    public ProgressDialogFragment() {
    }

    public static ProgressDialogFragment newInstance(int dialogId, String title, String message) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putInt(DIALOG_ID, dialogId);
        if (title != null)
            args.putString(TITLE, title);
        if (message != null)
            args.putString(MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * context is used only to resolve the ids and is not kept.
     */
    public static ProgressDialogFragment newInstance(Context context, int dialogId, int title, int message) {
        String titleStr = null;
        String messageStr = null;
        if (title != 0)
            titleStr = context.getString(title);
        if (message != 0)
            messageStr = context.getString(message);
        return newInstance(dialogId, titleStr, messageStr);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog progressDialog = new ProgressDialog(getActivity(), R.style.AppCompatAlertDialogStyle);
        progressDialog.setIndeterminate(true);
        // Empty or null text is skipped, so the dialog then shows no title or no message.
        if (!TextUtils.isEmpty(mTitle))
            progressDialog.setTitle(mTitle);
        if (!TextUtils.isEmpty(mMessage))
            progressDialog.setMessage(mMessage);

        return progressDialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only non-null text is saved, matching the keys newInstance leaves out.
        if (mTitle != null)
            outState.putString(TITLE, mTitle);
        if (mMessage != null)
            outState.putString(MESSAGE, mMessage);
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // Missing keys read as null.
        mTitle = args.getString(TITLE);
        mMessage = args.getString(MESSAGE);
    }
}

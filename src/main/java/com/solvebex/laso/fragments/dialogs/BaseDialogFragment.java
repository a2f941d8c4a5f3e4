/*
 * Common base for dialogs that carry an int id from their arguments and pass it to their
 * listeners, so that one host can handle several dialogs. Clicks arriving through
 * DialogInterface.OnClickListener go to the dismiss listener with the id and which, and a cancel
 * goes to the cancel listener with the id. Listeners set explicitly before attach are kept;
 * otherwise onAttach uses the host context when it implements the interface.
 */
package com.solvebex.laso.fragments.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

public abstract class BaseDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    protected static final String DIALOG_ID = "dialog_id";

    protected OnDismissListener mDismissListener;

    protected OnCancelListener mCancelListener;
    protected int mDialogId;

    public interface OnDismissListener {
        public void onDialogDismiss(int dialogId, int which);
    }

    public interface OnCancelListener {
        public void onDialogCancel(int dialogId);
    }

    public BaseDialogFragment() {
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(DIALOG_ID, mDialogId);
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // args must not be null here; a missing id reads as 0.
        mDialogId = args.getInt(DIALOG_ID);
    }

    /*
     * Sets default listeners
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        if (mDismissListener == null && context instanceof OnDismissListener)
            setOnDismisListener((OnDismissListener) context);

        if (mCancelListener == null && context instanceof OnCancelListener)
            setOnCancelListener((OnCancelListener) context);
    }

    public void setOnDismisListener(OnDismissListener listener) {
        mDismissListener = listener;
    }

    public void setOnCancelListener(OnCancelListener listener) {
        mCancelListener = listener;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (mCancelListener != null)
            mCancelListener.onDialogCancel(mDialogId);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the button constant when a button was pressed, or the item position in a list
        // dialog.
        if (mDismissListener != null)
            mDismissListener.onDialogDismiss(mDialogId, which);
    }

    public boolean isShowing() {
        // True only while the fragment is added and not hidden, and its dialog exists and is on
        // screen.
        return isAdded() && !isHidden() && getDialog() != null && getDialog().isShowing();
    }
}

/*
 * Shows a titled list dialog whose items come from a string-array resource id or, when that id is
 * 0, from a String array in the arguments. A tapped item reaches BaseDialogFragment.onClick with
 * its position, which passes it to the dismiss listener along with the dialog id. newInstance
 * fills only the resource ids.
 */
package com.solvebex.laso.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.solvebex.laso.R;

public class PickDialogFragment extends BaseDialogFragment {
    private static final String TITLE_RES = "title_res";
    private static final String CHOICES = "choices";
    private static final String CHOICES_STRINGS = "choices_strings";

    private int mTitleResources;
    private int mChoicesResources;
    private String[] mChoicesStrings;

    public PickDialogFragment() {
    }

    public static PickDialogFragment newInstance(int dialogId, int title, int items) {
        PickDialogFragment fragment = new PickDialogFragment();
        Bundle args = new Bundle();
        args.putInt(DIALOG_ID, dialogId);
        args.putInt(TITLE_RES, title);
        args.putInt(CHOICES, items);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(TITLE_RES, mTitleResources);
        outState.putInt(CHOICES, mChoicesResources);
        outState.putStringArray(CHOICES_STRINGS, mChoicesStrings);
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        mTitleResources = args.getInt(TITLE_RES);
        mChoicesResources = args.getInt(CHOICES);
        mChoicesStrings = args.getStringArray(CHOICES_STRINGS);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme)
                .setTitle(mTitleResources);
        // The resource id wins when both are set. With neither, the dialog shows a title and no
        // items.
        if (mChoicesResources != 0) {
            builder.setItems(mChoicesResources, this);
        } else if (mChoicesStrings != null) {
            builder.setItems(mChoicesStrings, this);
        }
        // Create the AlertDialog object and return it
        AlertDialog alertDialog = builder.create();
        // A tap outside cancels the dialog, and the cancel reaches the cancel listener through
        // onCancel.
        alertDialog.setCanceledOnTouchOutside(true);
        return alertDialog;
    }

}

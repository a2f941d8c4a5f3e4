/*
 * Shows an AlertDialog whose title, message, up to three buttons, cancelability and button styling
 * all come from the arguments Bundle. setArguments copies those values into fields, onCreateDialog
 * builds the dialog from them, and onStart styles it once it is shown. A button click is reported
 * in one of two ways: as a fragment result under the requestCode key when that string is set, or
 * otherwise through an ActionDialogListener found in onAttach. Because onAttach looks for a
 * listener only when requestCode is null, setArguments has to run before the fragment is attached
 * for the result path to be chosen.
 */
package com.solvebex.laso.fragments.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.solvebex.laso.R;

public class ActionDialogFragment extends DialogFragment {
    String title;
    String message;
    String buttonPositiveText;
    String buttonNegativeText;
    String buttonNeutralText;
    boolean cancelable;
    boolean buttonWithBorder;
    ActionDialogListener listener;
    /**
     * When this is non-null, clicks go out as fragment results keyed by this string and no
     * listener is looked up, so listener stays null.
     */
    String requestCode;

    public ActionDialogFragment() {
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Verify that the host activity implements the callback interface
        if (requestCode == null) {
            // A target fragment, when one is set, takes precedence over the host context.
            // Whichever one is used must implement ActionDialogListener, or the cast fails and a
            // ClassCastException naming the context is thrown.
            Fragment targetFragment = getTargetFragment();
            try {
                // Instantiate the listener so we can send events to the host
                // Try using target fragment first
                if (targetFragment != null)
                    listener = (ActionDialogListener) targetFragment;
                else
                    listener = (ActionDialogListener) context;
            } catch (ClassCastException e) {
                // The activity doesn't implement the interface, throw exception
                throw new ClassCastException(context.toString()
                        + " must implement ActionDialogListener");
            }

        }
    }

    @Override
    public void setArguments(Bundle args) {
        // A null Bundle leaves every field at its Java default, which means no buttons and a
        // dialog that cannot be cancelled, yet it is still handed to super.
        if (args != null) {
            title = args.getString("title");
            message = args.getString("message");
            buttonPositiveText = args.getString("buttonPositiveText");
            buttonNegativeText = args.getString("buttonNegativeText");
            buttonNeutralText = args.getString("buttonNeutralText");
            cancelable = args.getBoolean("cancelable");
            // Borders are on unless the key is present and false, unlike cancelable, which is off
            // when its key is missing.
            buttonWithBorder = args.getBoolean("buttonWithBorder", true);
            requestCode = args.getString("requestCode");
        }
        super.setArguments(args);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        Context context = getActivity();
        if (context == null)
            throw new RuntimeException("No context found");

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);

        builder.setCancelable(cancelable);
        if (title != null)
            builder.setTitle(title);

        builder.setMessage(message);

        // Each button is added only when its text is non-null, so leaving a text key out of the
        // arguments removes that button.
        if (buttonPositiveText != null)
            builder.setPositiveButton(buttonPositiveText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // The result Bundle carries answer 1 for positive, -1 for negative and 0 for
                    // neutral, with dismiss always false. The receiver must be registered on the
                    // parent fragment manager under the same key.
                    if (requestCode != null) {
                        Bundle result = new Bundle();
                        result.putBoolean("dismiss", false);
                        result.putInt("answer", 1);
                        getParentFragmentManager().setFragmentResult(requestCode, result);
                    } else {
                        listener.onDialogPositiveClick(ActionDialogFragment.this);
                    }
                }
            });

        if (buttonNegativeText != null)
            builder.setNegativeButton(buttonNegativeText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (requestCode != null) {
                        Bundle result = new Bundle();
                        result.putBoolean("dismiss", false);
                        result.putInt("answer", -1);
                        getParentFragmentManager().setFragmentResult(requestCode, result);
                    } else {
                        listener.onDialogNegativeClick(ActionDialogFragment.this);
                    }
                }
            });

        if (buttonNeutralText != null)
            builder.setNeutralButton(buttonNeutralText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (requestCode != null) {
                        Bundle result = new Bundle();
                        result.putBoolean("dismiss", false);
                        result.putInt("answer", 0);
                        getParentFragmentManager().setFragmentResult(requestCode, result);
                    } else {
                        listener.onDialogNeutralClick(ActionDialogFragment.this);
                    }
                }
            });
        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The cast holds because onCreateDialog returns an AlertDialog. This runs after
        // super.onStart, which shows the dialog, so its buttons can be fetched and restyled here.
        AlertDialog d = (AlertDialog) getDialog();

        if (d != null) {
            if (buttonWithBorder) {
                Button buttonPositive = d.getButton(Dialog.BUTTON_POSITIVE);
                if (buttonPositive != null)
                    buttonPositive.setBackgroundResource(R.drawable.btn_pink_outline);

                Button buttonNegative = d.getButton(Dialog.BUTTON_NEGATIVE);
                if (buttonNegative != null)
                    buttonNegative.setBackgroundResource(R.drawable.btn_pink_outline);

                Button buttonNeutral = d.getButton(Dialog.BUTTON_NEUTRAL);
                if (buttonNeutral != null)
                    buttonNeutral.setBackgroundResource(R.drawable.btn_pink_outline);
            }
            // DialogFragment applies its own cancelable setting to the dialog when it sets the
            // dialog up, which replaces the builder value. The argument is therefore applied again
            // here, for taps outside the dialog as well.
            d.setCanceledOnTouchOutside(cancelable);
            d.setCancelable(cancelable);
        }
    }

    /* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     * Each method passes the DialogFragment in case the host needs to query it. */
    public interface ActionDialogListener {
        /**
         * Each callback receives this fragment, so one host can tell several dialogs apart.
         */
        void onDialogPositiveClick(DialogFragment dialog);
        void onDialogNegativeClick(DialogFragment dialog);
        void onDialogNeutralClick(DialogFragment dialog);
    }
}

/*
 * Builds an alert dialog with a title, a message, an optional icon, an OK button and an optional
 * cancel button. It reports the user's response to the hosting activity through
 * DialogActionListener. newInstance seeds every argument with an empty default, the setters
 * overwrite them in the arguments Bundle, and onCreateDialog reads them all when it builds the
 * dialog. OK reports action 0 through MessageDialogOkListener, the cancel button reports action 1
 * through MessageDialogCancelListener, and cancelling without a button reports action 2 through
 * onCancel.
 */
package com.norrador.taxiapp.premium.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class MessageDialog extends android.support.v4.app.DialogFragment {

    /**
     * showCancel decides whether a negative button is added. The cancelable flag starts as true.
     */
    public static MessageDialog newInstance(int dialogId, boolean showCancel) {
        MessageDialog f = new MessageDialog();
        Bundle args = new Bundle();
        args.putInt("dlgId", dialogId);
        args.putInt("iconId", 0);
        args.putInt("msgId", 0);
        args.putInt("titleId", 0);
        args.putInt("btnOkId", 0);
        args.putInt("btnCancelId", 0);
        args.putString("msgTxt", null);
        args.putString("titleTxt", null);
        args.putString("btnOkTxt", null);
        args.putString("btnCancelTxt", null);
        args.putBoolean("showCancel", showCancel);
        args.putBoolean("cancelable", true);
        f.setArguments(args);
        return f;
    }

    /**
     * The setters write into the arguments Bundle that onCreateDialog reads, so they apply only
     * when called before the dialog is created.
     */
    public void setCancelText(String value) {
        Bundle args = getArguments();
        args.putString("btnCancelTxt", value);
        setArguments(args);
    }

    public void setCancelId(int value) {
        Bundle args = getArguments();
        args.putInt("btnCancelId", value);
        setArguments(args);
    }

    public void setMessage(String value) {
        Bundle args = getArguments();
        args.putString("msgTxt", value);
        setArguments(args);
    }

    /**
     * Stores the flag in the fragment and in the arguments. It must be called before onCreateDialog
     * to reach the builder.
     */
    @Override
    public void setCancelable(boolean value) {
        super.setCancelable(value);
        Bundle args = getArguments();
        args.putBoolean("cancelable", value);
        setArguments(args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle args = getArguments();

        String msgText = args.getString("msgTxt");
        String titleText = args.getString("titleTxt");
        String okText = args.getString("btnOkTxt");
        String cancelText = args.getString("btnCancelTxt");

        int msgId = args.getInt("msgId");
        int titleId = args.getInt("titleId");
        int iconId = args.getInt("iconId");
        int okId = args.getInt("btnOkId");
        int cancelId = args.getInt("btnCancelId");
        boolean showCancel = args.getBoolean("showCancel");
        boolean cancelable = args.getBoolean("cancelable");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // For the title and message, the string wins when non-null and the resource id is used
        // only when greater than 0. With neither set, the builder gets no title or message.
        if (titleText != null)
            builder.setTitle(titleText);
        else if (titleId > 0)
            builder.setTitle(titleId);

        if (msgText != null)
            builder.setMessage(msgText);
        else if (msgId > 0)
            builder.setMessage(msgId);

        // An icon is set only for an id above 0.
        if (iconId > 0)
            builder.setIcon(iconId);

        // Button labels fall back from the given string to the given resource id, then to the
        // platform's OK and Cancel strings. For example, no okText and an okId of 0 gives
        // android.R.string.ok.
        if (okText == null) {
            if (okId > 0)
                okText = getString(okId);
            else
                okText = getString(android.R.string.ok);
        }

        if (cancelText == null) {
            if (cancelId > 0)
                cancelText = getString(cancelId);
            else
                cancelText = getString(android.R.string.cancel);
        }

        // Passes the cancelable flag stored by setCancelable to the builder.
        builder.setCancelable(cancelable);

        builder.setPositiveButton(okText, new MessageDialogOkListener(this));

        if (showCancel) {
            builder.setNegativeButton(cancelText, new MessageDialogCancelListener(this));
        }

        return builder.create();

    }

    public void setMessageId(int value) {
        Bundle args = getArguments();
        args.putInt("msgId", value);
        setArguments(args);
    }

    public void setOkText(String value) {
        Bundle args = getArguments();
        args.putString("btnOkTxt", value);
        setArguments(args);
    }

    public void setOkId(int value) {
        Bundle args = getArguments();
        args.putInt("btnOkId", value);
        setArguments(args);
    }

    public void setTitle(String value) {
        Bundle args = getArguments();
        args.putString("titleTxt", value);
        setArguments(args);
    }

    public void setTitleId(int value) {
        Bundle args = getArguments();
        args.putInt("titleId", value);
        setArguments(args);
    }

    /**
     * Runs when the dialog is cancelled rather than closed by a button, and reports action 2 with
     * the dialog id. The wrapped cast leaves hosts that do not implement DialogActionListener
     * without a callback.
     */
    public void onCancel(DialogInterface dialog) {
        try {
            int dlgId = getArguments().getInt("dlgId");
            // action 2: dialog cancelled without a button
            ((DialogActionListener) getActivity()).onDialogAction(dlgId, 2, 0);
        } catch (Exception ignore) {
            // ignore the cast error
        }
    }
}

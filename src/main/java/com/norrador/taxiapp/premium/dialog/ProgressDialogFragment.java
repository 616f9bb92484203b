/*
 * Shows an indeterminate ProgressDialog configured entirely through the fragment's argument
 * Bundle. newInstance stores the dialog id with empty defaults, each setter overwrites one key,
 * and onCreateDialog reads the keys back when the dialog is built. Settings therefore take effect
 * only if made before the dialog is created. Button presses go through PositiveClickListener and
 * NegativeClickListener, and a cancel reports action 2; each is sent to the host activity as a
 * DialogActionListener together with the stored dialog id.
 */
package com.norrador.taxiapp.premium.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

public class ProgressDialogFragment extends DialogFragment
{
    // Required default constructor
    public ProgressDialogFragment()
    {
    }

    // Creates the fragment with arguments to hold data
    public static ProgressDialogFragment newInstance(int dlgId)
    {
        ProgressDialogFragment dlg = new ProgressDialogFragment();

        Bundle args = new Bundle();
        args.putInt("dlgId", dlgId);
        // A zero id and a null text both mean "not set"; onCreateDialog skips any element that has
        // neither.
        args.putInt("iconId", 0);
        args.putInt("msgId", 0);
        args.putString("msgTxt", null);
        args.putInt("titleId", 0);
        args.putString("titleTxt", null);
        args.putInt("btnNegId", 0);
        args.putString("btnNegTxt", null);
        args.putInt("btnPosId", 0);
        args.putString("btnPosTxt", null);
        // Centred by default; false moves the dialog towards the top of the screen.
        args.putBoolean("center", true);
        dlg.setArguments(args);

        return dlg;
    }

    /**
     * Writes back into the same Bundle. The value is read only in onCreateDialog, so a call made
     * later does not change a dialog already on screen.
     */
    public void setIconId(int id)
    {
        Bundle args = this.getArguments();
        args.putInt("iconId", id);
        this.setArguments(args);
    }

    public void setMessageId(int id)
    {
        Bundle args = this.getArguments();
        args.putInt("msgId", id);
        this.setArguments(args);
    }

    public void setMessageText(String txt)
    {
        Bundle args = this.getArguments();
        args.putString("msgTxt", txt);
        this.setArguments(args);
    }

    public void setTitleId(int id)
    {
        Bundle args = this.getArguments();
        args.putInt("titleId", id);
        this.setArguments(args);
    }

    public void setNegativeButtonId(int id)
    {
        Bundle args = this.getArguments();
        args.putInt("btnNegId", id);
        this.setArguments(args);
    }

    public void setCentered(boolean center)
    {
        Bundle args = this.getArguments();
        args.putBoolean("center", center);
        this.setArguments(args);
    }

    public void setPositiveButtonId(int id)
    {
        Bundle args = this.getArguments();
        args.putInt("btnPosId", id);
        this.setArguments(args);
    }

    /**
     * Changes the text of the live dialog. It only works once onCreateDialog has built the dialog,
     * because getDialog returns null before that.
     */
    public void updateMessage(String msgTxt)
    {
        ProgressDialog dlg = (ProgressDialog) this.getDialog();
        dlg.setMessage(msgTxt);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Bundle args = this.getArguments();

        int iconId = args.getInt("iconId");
        String msg = args.getString("msgTxt");
        String btnPos = args.getString("btnPosTxt");
        String btnNeg = args.getString("btnNegTxt");
        int msgId = args.getInt("msgId");
        String title = args.getString("titleTxt");
        int titleId = args.getInt("titleId");
        int btnPosId = args.getInt("btnPosId");
        int btnNegId = args.getInt("btnNegId");
        boolean center = args.getBoolean("center");

        ProgressDialog dlg = new ProgressDialog(this.getActivity());

        if (iconId > 0) dlg.setIcon(iconId);
        // Text wins over the resource id: msgTxt "Loading" with msgId 7 shows "Loading", while a
        // null text with id 0 leaves no message.
        if (msg != null)
        {
            dlg.setMessage(msg);
        }
        else
        if (msgId > 0)
        {
            dlg.setMessage(this.getResources().getString(msgId));
        }
        if (title != null)
        {
            dlg.setTitle(title);
        }
        else
        if (titleId > 0)
        {
            dlg.setTitle(titleId);
        }
        // Button text falls back to its resource id, and a button is added only when one of the
        // two is set. With the defaults the dialog has no buttons.
        if ((btnPos == null) && (btnPosId > 0)) btnPos = this.getString(btnPosId);
        if ((btnNeg == null) && (btnNegId > 0)) btnNeg = this.getString(btnNegId);
        if (btnPos != null)
        {
            dlg.setButton(AlertDialog.BUTTON_POSITIVE, btnPos, new PositiveClickListener(this));
        }
        if (btnNeg != null)
        {
            dlg.setButton(AlertDialog.BUTTON_NEGATIVE, btnNeg, new NegativeClickListener(this));
        }

        // No progress value is tracked, so the bar only shows that work is in progress.
        dlg.setIndeterminate(true);

        // The fragment's cancelable flag is copied to the dialog only when it is false; otherwise
        // the dialog keeps its own default.
        if (!this.isCancelable()) dlg.setCancelable(false);

        // When not centred, the window is anchored to the top centre and pushed 200 pixels down.
        if (!center)
        {
            Window w = dlg.getWindow();
            WindowManager.LayoutParams wlp = w.getAttributes();
            wlp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            wlp.y = 200;
            w.setAttributes(wlp);
        }
        return dlg;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        try
        {
            Bundle args = this.getArguments();
            int dlgId = args.getInt("dlgId");
            DialogActionListener lsn = (DialogActionListener) this.getActivity();
            lsn.onDialogAction(dlgId, 2, 0);
        }
        catch (Exception ignore)
        {
        }
    }
}

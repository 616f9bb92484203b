/*
 * Forwards a press of a ProgressDialogFragment's negative button to the host activity as action 1,
 * value 0, using the dialog id stored in the fragment's arguments. Any failure, such as a host
 * that is not a DialogActionListener, is swallowed.
 */
package com.norrador.taxiapp.premium.dialog;

import android.content.DialogInterface;
import android.os.Bundle;

class NegativeClickListener implements DialogInterface.OnClickListener
{
    final ProgressDialogFragment owner;

    NegativeClickListener(ProgressDialogFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        try
        {
            Bundle args = owner.getArguments();
            int dlgId = args.getInt("dlgId");
            DialogActionListener lsn = (DialogActionListener) owner.getActivity();
            lsn.onDialogAction(dlgId, 1, 0);
        }
        catch (Exception ignore)
        {
        }
    }

}

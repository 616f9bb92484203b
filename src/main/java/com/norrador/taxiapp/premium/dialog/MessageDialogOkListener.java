/*
 * Handles MessageDialog's positive button by reporting action 0 with the dialog's id to the
 * hosting activity through DialogActionListener. A host that does not implement it gets no
 * callback, because the cast failure is caught.
 */
package com.norrador.taxiapp.premium.dialog;

import android.content.DialogInterface;

class MessageDialogOkListener implements android.content.DialogInterface.OnClickListener {

    final MessageDialog outer;

    MessageDialogOkListener(MessageDialog messageDialog) {
        this.outer = messageDialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            int dlgId = outer.getArguments().getInt("dlgId");
            // action 0: positive button
            ((DialogActionListener) outer.getActivity()).onDialogAction(dlgId, 0, 0);
        } catch (Exception ignore) {
            // ignore the cast error
        }

    }
}

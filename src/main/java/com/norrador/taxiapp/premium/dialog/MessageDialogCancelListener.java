/*
 * Handles MessageDialog's negative button by reporting action 1 with the dialog's id to the
 * hosting activity through DialogActionListener. A host that does not implement it gets no
 * callback, because the cast failure is caught.
 */
package com.norrador.taxiapp.premium.dialog;

import android.content.DialogInterface;

class MessageDialogCancelListener implements android.content.DialogInterface.OnClickListener {

    final MessageDialog outer;

    MessageDialogCancelListener(MessageDialog messageDialog) {
        this.outer = messageDialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            int dlgId = outer.getArguments().getInt("dlgId");
            // action 1: negative button
            ((DialogActionListener) outer.getActivity()).onDialogAction(dlgId, 1, 0);
        } catch (Exception ignore) {
            // ignore the cast error
        }
    }
}

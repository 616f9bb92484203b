/*
 * Wraps an already-built Dialog in a support DialogFragment so a FragmentManager can show it. The
 * factory a() stores the dialog after clearing its cancel and dismiss listeners and keeps an
 * optional cancel listener. onCreateDialog hands the stored dialog to the fragment framework, and
 * onCancel forwards any cancellation to the kept listener.
 */
package com.google.android.gms.common;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.google.android.gms.internal.fm;

public class g extends android.support.v4.app.DialogFragment {
    private Dialog dialog = null;
    private DialogInterface.OnCancelListener cancelListener = null;

    public static g a(Dialog dialog, DialogInterface.OnCancelListener listener) {
        g fragment = new g();
        Dialog checkedDialog = (Dialog)fm.a(dialog, "Cannot display null dialog");
        // The support DialogFragment sets its own cancel and dismiss listeners on the dialog it
        // shows, and its cancel listener is what routes cancellation into onCancel below.
        checkedDialog.setOnCancelListener(null);
        checkedDialog.setOnDismissListener(null);
        fragment.dialog = checkedDialog;
        if(listener != null) {
            fragment.cancelListener = listener;
        }

        return fragment;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A fragment not made through a() has no dialog; then setShowsDialog(false) runs and null is returned.
        if(this.dialog == null) {
            this.setShowsDialog(false);
        }

        return this.dialog;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        if(this.cancelListener != null) {
            this.cancelListener.onCancel(dialogInterface);
        }

    }
}

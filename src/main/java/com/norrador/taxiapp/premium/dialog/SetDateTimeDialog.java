/*
 * Asks when a booking is for, using two buttons. Each button dismisses the dialog and reports
 * action 3 to the host as a DialogActionListener, with value 0 for "now" and value 1 for choosing
 * a date and time. These are the same option codes RepeatTripDialog sends, so a host reading
 * dialog 1 as Main does would handle them alike.
 */
package com.norrador.taxiapp.premium.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norrador.taxiapp.odo.R;

public class SetDateTimeDialog extends DialogFragment implements View.OnClickListener
{

    // Required default constructor
    public SetDateTimeDialog()
    {
    }

    // Creates the fragment with arguments to hold data
    public static DialogFragment newInstance(int dlgId)
    {
    	DialogFragment dlg = new SetDateTimeDialog();

        Bundle args = new Bundle();
        args.putInt("dlgId", dlgId);
        dlg.setArguments(args);

        return dlg;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
		View view = inflater.inflate(R.layout.dlg_set_datetime, container);

		// Fetched before the buttons are wired and titled afterwards; it is non-null because the
		// fragment is shown as a dialog.
		Dialog dlg = this.getDialog();

		view.findViewById(R.id.btnDlgNow).setOnClickListener(this);
		view.findViewById(R.id.btnDlgDateTime).setOnClickListener(this);

		dlg.setTitle(R.string.dlg_title_when);

		return view;
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.btnDlgNow:
			dismiss();
			try
			{
				int dlgId = getArguments().getInt("dlgId");
				DialogActionListener lsn = (DialogActionListener) getActivity();
				// Failures after the dismissal, such as a host that is not a DialogActionListener,
				// are swallowed, and the press is then lost.
				lsn.onDialogAction(dlgId, 3, 0);
			}
			catch (Exception ignore)
			{
			}
			break;

		case R.id.btnDlgDateTime:
			dismiss();
			try
			{
				int dlgId = getArguments().getInt("dlgId");
				DialogActionListener lsn = (DialogActionListener) getActivity();
				lsn.onDialogAction(dlgId, 3, 1);
			}
			catch (Exception ignore)
			{
			}
			break;
		}
	}
}

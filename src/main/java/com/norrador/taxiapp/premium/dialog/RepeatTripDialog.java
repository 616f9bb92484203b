/*
 * Asks whether to repeat a trip now or at another time; a checked "now" radio button selects the
 * first choice. OK dismisses and reports action 3, with value 0 when that button is checked and 1
 * otherwise. Cancel dismisses and reports action 1. Main, showing it as dialog 1, opens BookTrip
 * at once for value 0 and a date picker for value 1.
 */
package com.norrador.taxiapp.premium.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.norrador.taxiapp.odo.R;

public class RepeatTripDialog extends DialogFragment implements View.OnClickListener
{
	private RadioButton repeatNowButton;

    // Required default constructor
    public RepeatTripDialog()
    {
    }

    // Creates the fragment with arguments to hold data
    public static DialogFragment newInstance(int dlgId)
    {
    	DialogFragment dlg = new RepeatTripDialog();

        Bundle args = new Bundle();
        args.putInt("dlgId", dlgId);
        dlg.setArguments(args);

        return dlg;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
		View view = inflater.inflate(R.layout.dlg_repeat_trip, container);

		Dialog dlg = this.getDialog();
		dlg.setTitle(R.string.repeat_trip);

		view.findViewById(R.id.btnDlgCancel).setOnClickListener(this);
		view.findViewById(R.id.btnDlgOk).setOnClickListener(this);

		// Only this radio button is read, so any state in which it is unchecked maps to value 1.
		repeatNowButton = view.findViewById(R.id.rbRepeatNow);

		return view;
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.btnDlgOk:
			// The dialog is dismissed before the host is called, so a failed cast or listener
			// error loses only the answer and still closes the dialog.
			dismiss();
			try
			{
				int dlgId = getArguments().getInt("dlgId");
				DialogActionListener lsn = (DialogActionListener) getActivity();
				if (repeatNowButton.isChecked())
				{
					lsn.onDialogAction(dlgId, 3, 0);
				}
				else
				{
					lsn.onDialogAction(dlgId, 3, 1);
				}
			}
			catch (Exception ignore)
			{
			}
			break;

		case R.id.btnDlgCancel:
			dismiss();
			try
			{
				int dlgId = getArguments().getInt("dlgId");
				DialogActionListener lsn = (DialogActionListener) getActivity();
				lsn.onDialogAction(dlgId, 1, 0);
			}
			catch (Exception ignore)
			{
			}
			break;
		}
	}
}

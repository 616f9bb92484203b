/*
 * Dialog with a rating bar and three buttons, each reported to the host activity through
 * DialogActionListener with the dialog id from the arguments. Send dismisses and reports action 0
 * with the rating as an int. Cancel dismisses and reports action 1. The comment button reports
 * action 4 and leaves the dialog open.
 */
package com.norrador.taxiapp.premium.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;

import com.norrador.taxiapp.odo.R;

public class RateDriverDialog extends DialogFragment implements View.OnClickListener
{
	private RatingBar ratingBar;

    // Required default constructor
    public RateDriverDialog()
    {
    }

    // Creates the fragment with arguments to hold data
    public static RateDriverDialog newInstance(int dlgId)
    {
        RateDriverDialog dlg = new RateDriverDialog();

        Bundle args = new Bundle();
        args.putInt("dlgId", dlgId);
        dlg.setArguments(args);

        return dlg;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
		View view = inflater.inflate(R.layout.dlg_rate_driver, container);

		ratingBar = view.findViewById(R.id.ratingDriver);

		view.findViewById(R.id.btnDlgSendRating).setOnClickListener(this);
		view.findViewById(R.id.btnDlgCancel).setOnClickListener(this);
		view.findViewById(R.id.btnRatingComment).setOnClickListener(this);

		// getDialog is non-null here because, when the fragment is shown as a dialog, the dialog
		// exists before onCreateView runs.
		Dialog dlg = this.getDialog();
		dlg.setTitle(R.string.dlg_title_rate_driver);

		return view;
	}

	@Override
	public void onClick(View v)
	{
		// A host that is not a DialogActionListener leaves lsn null. The buttons still dismiss the
		// dialog but report nothing.
		DialogActionListener lsn = null;
		int dlgId = getArguments().getInt("dlgId");

		try
		{
			lsn = (DialogActionListener) getActivity();
		}
		catch (Exception ignore)
		{
		}

		switch (v.getId())
		{
		case R.id.btnDlgSendRating:
			dismiss();
			// The cast truncates the rating, so 3.5 stars is reported as 3.
			if (lsn != null) lsn.onDialogAction(dlgId, 0, (int)ratingBar.getRating());
			break;

		case R.id.btnDlgCancel:
			dismiss();
			if (lsn != null) lsn.onDialogAction(dlgId, 1, 0);
			break;

		case R.id.btnRatingComment:
			if (lsn != null) lsn.onDialogAction(dlgId, 4, 0);
			break;
		}
	}
}

/*
 * Lists text options as radio buttons and reports the user's choice to the host activity through
 * DialogActionListener. addItem, setTitleId and setShowMore store the options, the title and the
 * expand button's visibility in the arguments Bundle. onCreateView reads them once, so they must
 * be set before the dialog is shown. Every button dismisses the dialog and then calls
 * onDialogAction with the dialog id and an action code: 3 with the chosen option's index for OK, 4
 * for expand and 1 for cancel.
 */
package com.norrador.taxiapp.premium.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.norrador.taxiapp.odo.R;

import java.util.ArrayList;

/**
 * Dialog that allow the user to choose among a list of address returned by
 * the geocoding service. If the list contains more addresses, then the expand
 * list button would be displayed.
 */
@SuppressWarnings("all")
public class ChooseAddrDialog extends DialogFragment implements OnClickListener {
	
	/**
	 * dlgId identifies this dialog in the host's callback; the empty list lets addItem append
	 * without a null check.
	 */
	public static ChooseAddrDialog newInstance(int dlgId) {
		ChooseAddrDialog dlg = new ChooseAddrDialog();
		Bundle args = new Bundle();
	    args.putInt("dlgId", dlgId);
	    args.putStringArrayList("optionList", new ArrayList());
	    args.putBoolean("expandVisible", false);
	    args.putInt("titleId", 0);
	    args.putString("titleTxt", null);
	    dlg.setArguments(args);
		return dlg;
	}

	
	//
	// Private Data Members
	//
	
	private RadioGroup optionGroup;

	
	//
	// Event Handlers
	//

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		
		String txt;
		int id;

		getDialog().setTitle(R.string.dlg_title_choose_addr);
		
		Bundle args = getArguments();
	    ArrayList<String> txtList = args.getStringArrayList("optionList");
	    boolean showExpanded = args.getBoolean("expandVisible");
	    id = args.getInt("titleId");
	    txt = args.getString("titleTxt");
		// A title string wins over a resource id, and an id of 0 or less falls back to the default
		// title.
		if (txt != null)
			getDialog().setTitle(txt);
		else if (id > 0)
			getDialog().setTitle(id);
		else
			getDialog().setTitle(R.string.dlg_title_choose_addr);
	    
		View rootView = inflater.inflate(R.layout.dlg_choose_addr, container);
		optionGroup = rootView.findViewById(R.id.rbGroupChooseAddr);
		// Removes any children from the layout so the group's child indexes match the option list.
		optionGroup.removeAllViews();
		
		for (int i = 0, j = txtList.size(); i < j; i++) {
			RadioButton btn = new RadioButton(getActivity());
			btn.setText(txtList.get(i));
			btn.setTextSize(20);
			// The tag carries the option's list index, which OK sends back as the callback's
			// value.
			btn.setTag(Integer.valueOf(i));
			optionGroup.addView(btn);
		}
		// The first option starts checked so OK has a selection; RadioGroup gives each added
		// button an id, which check relies on. With no options, OK finds no checked button, the
		// exception is swallowed and no callback is sent.
		if (txtList.size() > 0)
			optionGroup.check(optionGroup.getChildAt(0).getId());
		
		rootView.findViewById(R.id.btnDlgChooseAddrOK).setOnClickListener(this);
		Button btnExpand = rootView.findViewById(R.id.btnDlgChooseAddrExpandSearch);
		// INVISIBLE keeps the button's space in the layout, and an invisible button receives no
		// clicks.
		if (!showExpanded)
			btnExpand.setVisibility(View.INVISIBLE);
		btnExpand.setOnClickListener(this);
		rootView.findViewById(R.id.btnDlgChooseAddrCancel).setOnClickListener(this);
		
		return rootView;
	}

	
	//
	// Public Methods
	//

	
	public void addItem(String option) {
		// Appends to the list held in the Bundle; options added after onCreateView do not appear
		// until the view is rebuilt.
		Bundle args = getArguments();
		ArrayList<String> list = args.getStringArrayList("optionList");
		list.add(option);
		args.putStringArrayList("optionList", list);
		setArguments(args);
	}
	

	public void setTitleId(int titleId) {
		Bundle args = getArguments();
		args.putInt("titleId", titleId);
		setArguments(args);
	}
	
	
	public void setShowMore(boolean value) {
		Bundle args = getArguments();
		args.putBoolean("expandVisible", value);
		setArguments(args);
	}
	

	@Override
	public void onClick(View view) {
		// If the host activity does not implement DialogActionListener, the cast throws inside
		// each try and the click only dismisses the dialog.
		switch (view.getId()) {
		case R.id.btnDlgChooseAddrOK:
			dismiss();
			try {
				int dlgId = getArguments().getInt("dlgId");
				((DialogActionListener) getActivity()).onDialogAction(dlgId, 3, 
						(Integer) optionGroup.findViewById(optionGroup.getCheckedRadioButtonId()).getTag());
			} catch (Exception ex) {}
			break;
		case R.id.btnDlgChooseAddrExpandSearch:
			dismiss();
			try {
				int dlgId = getArguments().getInt("dlgId");
				((DialogActionListener) getActivity()).onDialogAction(dlgId, 4, 0);
			} catch (Exception ex) {}
			break;
		case R.id.btnDlgChooseAddrCancel:
			dismiss();
			try {
				int dlgId = getArguments().getInt("dlgId");
				((DialogActionListener) getActivity()).onDialogAction(dlgId, 1, 0);
			} catch (Exception ex) {}
			break;
		}
	}
}

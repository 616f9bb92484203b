/*
 * Shows a list of strings in a dialog, either as a read-only list with one Close button or as a
 * single-choice list whose OK button reports the checked position. newInstance stores the items,
 * the mode and empty title and message defaults in the arguments, and the setters fill in the
 * title and message. onCreateView builds the list from these values. In choice mode, taps go
 * through ListItemClickListener, which checks the row on listView. onClick then reports to the
 * activity through DialogActionListener: action 3 with the checked position, or action 1 for
 * Cancel or Close.
 */
package com.norrador.taxiapp.premium.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.norrador.taxiapp.odo.R;

import java.util.ArrayList;

public class ListDialog extends android.support.v4.app.DialogFragment implements View.OnClickListener {

    /**
     * Package-private so ListItemClickListener can check rows on it; it is set in onCreateView.
     */
    ListView listView;

    /**
     * displayOnly selects the read-only mode. The dialog id comes back as the first argument of
     * onDialogAction.
     */
    public static ListDialog newInstance(int dialogId, ArrayList<String> items, boolean displayOnly) {
        ListDialog f = new ListDialog();
        Bundle args = new Bundle();
        args.putInt("dlgId", dialogId);
        args.putStringArrayList("list", items);
        args.putInt("titleId", 0);
        args.putString("titleTxt", null);
        args.putInt("msgId", 0);
        args.putString("msgTxt", null);
        args.putBoolean("dispOnly", displayOnly);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        ArrayList<String> list = args.getStringArrayList("list");
        int msgId = args.getInt("msgId");
        String msgText = args.getString("msgTxt");
        int titleId = args.getInt("titleId");
        String titleText = args.getString("titleTxt");
        boolean displayOnly = args.getBoolean("dispOnly");

        View v = inflater.inflate(R.layout.dlg_list, container);

        // Strings win over resource ids, and ids count only when greater than 0. The message line
        // is removed from the layout when neither form is set.
        if (titleText != null) {
            getDialog().setTitle(titleText);
        } else if (titleId > 0) {
            getDialog().setTitle(titleId);
        }

        TextView txtListMsg = v.findViewById(R.id.txtListMsg);
        if (msgText != null)
            txtListMsg.setText(msgText);
        else if (msgId > 0)
            txtListMsg.setText(msgId);
        else
            txtListMsg.setVisibility(View.GONE);

        listView = v.findViewById(R.id.lvList);
        // Read-only mode uses plain rows with no choice state, relabels the cancel button Close
        // and hides OK, so closing always reports action 1.
        if (displayOnly) {
            listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
            ArrayAdapter<String> adapter =
                    new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, list);
            listView.setAdapter(adapter);
            Button btnCancel = v.findViewById(R.id.btnListCancel);
            btnCancel.setText("Close");
            btnCancel.setOnClickListener(this);
            v.findViewById(R.id.btnListOk).setVisibility(View.GONE);
        } else {
            // Choice mode uses single-choice rows plus a click listener that checks the tapped
            // row, so that OK can read it.
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            ArrayAdapter<String> adapter =
                    new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice, list);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new ListItemClickListener(this));
            v.findViewById(R.id.btnListCancel).setOnClickListener(this);
            v.findViewById(R.id.btnListOk).setOnClickListener(this);
        }

        return v;
    }

    /**
     * The setters write into the arguments Bundle read by onCreateView, so they must be called
     * before the dialog is shown.
     */
    public void setMessage(String value) {
        Bundle args = getArguments();
        args.putString("msgTxt", value);
        setArguments(args);
    }
    public void setMessageId(int value) {
        Bundle args = getArguments();
        args.putInt("msgId", value);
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

    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btnListOk:
                // getCheckedItemPosition is negative when no row is checked. In that case OK does
                // nothing and the dialog stays open.
                int index = listView.getCheckedItemPosition();
                if (index >= 0) {
                    dismiss();
                    // The cast is wrapped so that a host activity not implementing
                    // DialogActionListener simply gets no callback; the dialog is already
                    // dismissed by then.
                    try {
                        int dlgId = getArguments().getInt("dlgId");
                        // action 3: an item was chosen, passed with its position
                        ((DialogActionListener) getActivity()).onDialogAction(dlgId, 3, index);
                    } catch (Exception ignore) {
                        // ignore the cast error
                    }
                }
                break;
            case R.id.btnListCancel:
                // Dismisses before reporting, whether or not the activity listens.
                dismiss();
                try {
                    int dlgId = getArguments().getInt("dlgId");
                    // action 1: cancel button
                    ((DialogActionListener) getActivity()).onDialogAction(dlgId, 1, 0);
                } catch (Exception ignore) {
                    // ignore the cast error
                }
                break;
        }

    }

}

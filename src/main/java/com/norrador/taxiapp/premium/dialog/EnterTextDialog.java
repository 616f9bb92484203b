/*
 * Shows a one-line text entry dialog and hands the typed string to the hosting activity, which
 * must implement StringResultListener. A caller gets an instance from newInstance, can set the
 * title, message, starting text and input type through the setters, and then shows it. Every
 * setting lives in the arguments Bundle, which onCreateView reads to build the view. The OK button
 * in onClick and the keyboard's Done action in onEditorAction both deliver the result, hide the
 * soft keyboard and dismiss; Cancel only hides the keyboard and dismisses.
 */
package com.norrador.taxiapp.premium.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.norrador.taxiapp.odo.R;
import com.norrador.taxiapp.common.Common;

public final class EnterTextDialog extends android.support.v4.app.DialogFragment implements View.OnClickListener, TextView.OnEditorActionListener {

    private EditText inputField;

    /**
     * Hides the soft keyboard opened for inputField. Any failure, such as a null activity, is
     * logged instead of thrown, so the dismiss that follows still runs.
     */
    private void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(inputField.getWindowToken(), 0);
        } catch (Exception ex) {
            Common.logError(ex, "DlgEnterText.hideKeyboard");
        }
    }

    /**
     * Seeds every argument key with an empty default (0 or null) so onCreateView can read them
     * all. The id is passed back as the first argument of onStringResult, which lets one activity
     * tell several dialogs apart.
     */
    public static EnterTextDialog newInstance(int dialogId) {
        EnterTextDialog f = new EnterTextDialog();
        Bundle args = new Bundle();
        args.putInt("dlgId", dialogId);
        args.putInt("msgId", 0);
        args.putInt("titleId", 0);
        args.putString("msgTxt", null);
        args.putString("titleTxt", null);
        args.putString("enteredTxt", null);
        args.putInt("inputType", 0);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Each text setting has a string form and a resource id form. The string wins when it is
        // non-null, and the id is used only when it is greater than 0, so msgTxt "Plate" with
        // msgId also set still shows "Plate".
        Bundle args = getArguments();
        int msgId = args.getInt("msgId");
        int titleId = args.getInt("titleId");
        int inputType = args.getInt("inputType");

        String msgText = args.getString("msgTxt");
        String titleText = args.getString("titleTxt");

        View dialogView = inflater.inflate(R.layout.dlg_enter_txt, container);

        // The message label is only made visible when one of the two forms is set.
        if (msgText != null) {
            TextView txtMsg = dialogView.findViewById(R.id.lblDlgInput);
            txtMsg.setText(msgText);
            txtMsg.setVisibility(View.VISIBLE);
        } else if (msgId > 0) {
            TextView txtMsg = dialogView.findViewById(R.id.lblDlgInput);
            txtMsg.setText(msgId);
            txtMsg.setVisibility(View.VISIBLE);
        }

        inputField = dialogView.findViewById(R.id.txtDlgInput);
        inputField.setOnEditorActionListener(this);
        // An input type of 0 keeps the one defined in the layout.
        if (inputType > 0) {
            inputField.setInputType(inputType);
        }

        String enteredText = args.getString("enteredTxt");
        if (enteredText != null) {
            inputField.setText(enteredText);
        }

        // The title follows the same string-over-id rule as the message; with neither set, the
        // dialog title is left untouched.
        if (titleText != null) {
            getDialog().setTitle(titleText);
        } else if (titleId > 0) {
            getDialog().setTitle(titleId);
        }

        dialogView.findViewById(R.id.btnDlgCancel).setOnClickListener(this);
        dialogView.findViewById(R.id.btnDlgOk).setOnClickListener(this);

        // Asks for the soft keyboard to show as soon as the window appears, so the user can type
        // without first tapping the field.
        getDialog().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        return dialogView;
    }

    /**
     * The setters write into the arguments Bundle that onCreateView reads when it builds the view,
     * so they take effect only if called before the dialog is shown.
     */
    public void setEnteredText(String value) {
        Bundle args = getArguments();
        args.putString("enteredTxt", value);
        setArguments(args);
    }

    public void setMessage(String value) {
        Bundle args = getArguments();
        args.putString("msgTxt", value);
        setArguments(args);
    }

    public void setInputType(int value) {
        Bundle args = getArguments();
        args.putInt("inputType", value);
        setArguments(args);
    }
    public void setTitle(String value) {
        Bundle args = getArguments();
        args.putString("titleTxt", value);
        setArguments(args);
    }
    public void setMessageId(int value) {
        Bundle args = getArguments();
        args.putInt("msgId", value);
        setArguments(args);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Selecting the prefilled text means the first keystroke replaces it rather than appending
        // to it. The null check covers a fragment whose view was not created.
        if (inputField != null) {
            inputField.selectAll();
        }
        super.onActivityCreated(savedInstanceState);
    }

    public void setTitleId(int value) {
        Bundle args = getArguments();
        args.putInt("titleId", value);
        setArguments(args);
    }

    public void onClick(View v) {

        switch (v.getId()) {
            // Sends the field's current text together with the dlgId stored in the arguments.
            case R.id.btnDlgOk:
                hideKeyboard();
                dismiss();
                ((StringResultListener) getActivity()).onStringResult(getArguments().getInt("dlgId"), inputField.getText().toString());
                break;
            case R.id.btnDlgCancel:
                hideKeyboard();
                dismiss();
                break;
        }
    }

    /**
     * Only the Done action is consumed and returns true; any other action returns false so the
     * field keeps its default handling. On this path the result is sent before the keyboard is
     * hidden and the dialog dismissed.
     */
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean accepted = false;
        if(actionId == EditorInfo.IME_ACTION_DONE){
            ((StringResultListener) getActivity()).onStringResult(getArguments().getInt("dlgId"), inputField.getText().toString());
            hideKeyboard();
            dismiss();
            accepted = true;
        }
        return accepted;
    }

}

/*
 * Drives registration through two fragments held in fragment_container: MyInfoFragment for name,
 * phone and email, then CCInfoFragment for card details. Both edit the same RegistrationData,
 * which is seeded from the cached UserInfo on first creation and carried across recreation by
 * onSaveInstanceState; the fragments' buttons land in onClick, which validates that data. The card
 * step is reached only once the terms are accepted, either already recorded or through ToS, whose
 * result sets returnedFromTos so onResume switches fragments. Posting, de-registering and
 * cancelling run through RegisterWebTask with a mode number, while a phone code is checked locally
 * before the cache is marked activated.
 */
package com.norrador.taxiapp.premium.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.norrador.taxiapp.common.Common;
import com.norrador.taxiapp.odo.R;
import com.norrador.taxiapp.premium.cache.DbAdapter;
import com.norrador.taxiapp.premium.data.RegistrationData;
import com.norrador.taxiapp.premium.data.UserInfo;
import com.norrador.taxiapp.premium.dialog.DialogActionListener;
import com.norrador.taxiapp.premium.dialog.MessageDialog;
import com.norrador.taxiapp.premium.forms.CCInfoFragment;
import com.norrador.taxiapp.premium.forms.MyInfoFragment;

import java.util.Calendar;

public class Register extends FragmentActivity implements View.OnClickListener, DialogActionListener {
    //***Private vars
    protected RegistrationData registrationData;
    /**
     * Set by onActivityResult and consumed once by onResume.
     */
    private boolean returnedFromTos;
    /**
     * Supplies the window token used to hide the soft keyboard.
     */
    private LinearLayout parentLayout;

    //***Private functions
    private int parseCodeValue(String code) {
        int value = 0;

        try {
            // A letter o or O is read as zero, so "1O5" parses as 105; anything still not numeric
            // throws, is logged, and the method returns 0.
            value = Integer.parseInt(
                    code.replace('o', '0').replace('O', '0')
                    );
        } catch (Exception ex) {
            Common.logError(ex, "Register.getCodeValue");
        }

        return value;
    }

    private void hideKeyboard() {
        try {
            InputMethodManager imm =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

            // Flag 0 hides the keyboard however it was shown.
            imm.hideSoftInputFromWindow(parentLayout.getWindowToken(), 0);
        } catch (Exception ex) {
            Common.logError(ex, "Register.hideKeyboard");
        }
    }

    //Save my personal info to the user info cache
    private void saveMyInfo() {
        try {
            DbAdapter db = DbAdapter.getInstance(getApplicationContext());

            db.open();

            // Reads the current row and overwrites only the four personal fields, so activation
            // flags and the id stay as they were.
            UserInfo ui = db.getUserInfo();

            ui.setFirstName(registrationData.getFirstName());
            ui.setLastName(registrationData.getLastName());
            ui.setPhone(registrationData.getPhone());
            ui.setEmail(registrationData.getEmail());

            db.updateUserInfo(ui);
            db.close();
        } catch (Exception ex) {
            Common.logError(ex, "Register.saveMyInfo");
        }
    }


    //Switch to the credit card fragment
    private void showPaymentFragment() {
        CCInfoFragment cif = CCInfoFragment.newInstance(registrationData);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        // Replacing and adding to the back stack is what lets btnCCInfoPrevious pop back to
        // MyInfoFragment.
        ft.replace(R.id.fragment_container, cif);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.addToBackStack(null);
        ft.commit(); //Do it

    }


    //*** DialogActionListener implementation
    @Override
    public void onDialogAction(int dlgIdentifier,
                               int action,
                               int value) {
        try {
            // Identifiers match those given when each dialog was built; 0 is used for plain error
            // dialogs and has no case here, so dismissing them does nothing.
            switch (dlgIdentifier) {
                case 2: //Registration successful
                    // Any action on the success dialog closes the activity.
                    finish();
                    break;
                case 3: //De-register confirmation
                    if (action == 0) {
                        // Action 0 is the Yes button; mode 1 is also what cancelling a pending
                        // registration (dialog 5) starts.
                        new RegisterWebTask(this, 1).execute((Void) null);
                    }
                    break;
                case 4: //De-register success
                    if (action == 0) {
                        //Clear out the user info in the db cache and exit
                        deleteUserInfo();
                        finish();
                    }
                    break;
                case 5: //Cancel registration confirmation
                    if (action == 0) {
                        new RegisterWebTask(this, 1).execute((Void) null);
                    }
                    break;
            }
        } catch (Exception ex) {
            Common.logError(ex, "Register.onDialogAction");
        }
    } //end onDialogAction -----------------------------------------------------

    //Show a dialog that has only a message and an OK button
    protected void showOkDialogWithText(int dlgId, String title, String message) {
        try {
            // Plain OK dialogs pass false here, while the Yes/No confirmations in onClick pass
            // true.
            MessageDialog md = MessageDialog.newInstance(dlgId, false);

            md.setMessage(message);
            md.setTitle(title);

            md.show(getSupportFragmentManager(), "dlg_ok");
        } catch (Exception ex) {
            Common.logError(ex, "Register.showOkDlg(id, title, msg)");
        }
    }

    //Show a dialog that has only a message and an OK button
    protected void showOkDialogByIds(int dlgId, int titleId, int messageId) {
        try {
            MessageDialog md = MessageDialog.newInstance(dlgId, false);

            md.setMessageId(messageId);
            md.setTitleId(titleId);

            md.show(getSupportFragmentManager(), "dlg_ok");
        } catch (Exception ex) {
            Common.logError(ex, "Register.showOkDlg(id, titleId, msgId)");
        }
    }


    //Clear the registration info in the database
    protected void deleteUserInfo() {
        try {
            //Clear the registration flag and related fields
            DbAdapter db = DbAdapter.getInstance(getApplicationContext());

            db.open();

            // Only registration fields are reset; the names are kept, so a later registration
            // starts with them filled in.
            UserInfo ui = db.getUserInfo();

            ui.setActivated(false);
            ui.setTosAccepted(false);
            ui.setOptedOut(false);
            ui.setPhone("");
            ui.setId("");
            ui.setEmail("");

            db.updateUserInfo(ui);
            db.close();
        } catch (Exception ex) {
            Common.logError(ex, "Register.deleteUserInfo");
        }
    } //end deleteUserInfo ---------------------------------------------------

    //*** OnActivityResult for starting ToS
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 1 is the ToS start in btnChangeCard; acceptance counts only when the result
        // code is 1.
        if (requestCode == 1 && resultCode == 1) {
            // The fragment switch waits for onResume, which runs after this callback.
            returnedFromTos = true;
            registrationData.setTosAccepted(true);
        }
    }

    //*** OnClickListener events
    @Override
    public void onClick(View view) {
        try {
            MessageDialog md;
            DbAdapter db;
            UserInfo info;
            FragmentTransaction ft;
            CCInfoFragment cif;

            switch(view.getId()) {
                case R.id.btnCustInfoCancel:
                    // Leaves without saving anything.
                    finish();
                    break;

                case R.id.btnMyInfoSave:
                    // Saves the personal fields to the cache, then closes.
                    saveMyInfo();
                    finish();
                    break;

                case R.id.btnUnregister:
                    md = MessageDialog.newInstance(
                            3, //dlgIdentifier
                            true
                    );
                    md.setMessageId(R.string.dlg_msg_deregister);
                    md.setTitleId(R.string.dlg_title_deregister);
                    md.setOkId(R.string.btn_yes);
                    md.setCancelId(R.string.btn_no);

                    md.show(getSupportFragmentManager(), "dlg_unregister");
                    break;

                case R.id.btnEnterCodeCancel:
                    md = MessageDialog.newInstance(
                            5, //dlgIdentifier,
                            true
                    );

                    md.setMessageId(R.string.dlg_msg_cancel_reg);
                    md.setTitleId(R.string.dlg_title_cancel_reg);
                    md.setOkId(R.string.btn_yes);
                    md.setCancelId(R.string.btn_no);

                    md.show(getSupportFragmentManager(), "dlg_cancel_reg");
                    break;
                case R.id.btnEnterCodeRegister:
                    // An empty code gets its own message before the checksum test runs.
                    if (registrationData.getPhoneCode().length() == 0) {
                        showOkDialogByIds(
                                0,
                                R.string.title_register,
                                R.string.dlg_msg_missing_phone_code
                        );
                        break;
                    }

                    // The code must equal eleven times the customer id checksum: with a checksum
                    // of 12 the expected code is 132, so "132" passes and "13O", parsed as 130, is
                    // rejected.
                    if ((registrationData.getCustomerIdChecksum() * 11) !=
                            parseCodeValue(registrationData.getPhoneCode())) {
                        showOkDialogByIds(
                                0,
                                R.string.title_register,
                                R.string.dlg_msg_bad_phone_code
                        );
                        break;
                    }

                    //Valid code -- update the db and mark the user as registered
                    db = DbAdapter.getInstance(getApplicationContext());
                    db.open();

                    info = db.getUserInfo();

                    info.setActivated(true);

                    //Save the registration date if it was not already set
                    if (info.getActivatedDt() == 0L) {
                        info.setActivatedDt(Calendar.getInstance().getTimeInMillis());
                    }

                    db.updateUserInfo(info);
                    db.close();

                    // Dialog id 2 makes onDialogAction close the activity once this is dismissed.
                    showOkDialogByIds(
                            2, //dlgId
                            R.string.dlg_title_sucess,
                            R.string.dlg_msg_registered
                    );
                    break;
                case R.id.btnCustInfoNext:
                    // Either name alone is enough; the check fails only when both are empty.
                    if (registrationData.getFirstName().length() == 0 &&
                            registrationData.getLastName().length() == 0) {
                        //At least one of them must be entered
                        showOkDialogByIds(
                                0, //Ignored
                                R.string.title_register,
                                R.string.dlg_msg_missing_name
                        );
                        break;
                    }

                    if (registrationData.getPhone().length() == 0) {
                        showOkDialogByIds(
                                0, //Ignored
                                R.string.title_register,
                                R.string.dlg_msg_missing_phone
                        );
                        break;
                    }

                    if (registrationData.getEmail().length() == 0) {
                        showOkDialogByIds(
                                0, //Ignored
                                R.string.title_register,
                                R.string.dlg_msg_missing_email
                        );
                        break;
                    }

                    // Exact, case-sensitive comparison.
                    if (!registrationData.getEmail().equals(
                            registrationData.getEmailConfirmation())) {
                        showOkDialogByIds(
                                0, //Ignored
                                R.string.title_register,
                                R.string.dlg_msg_verify_email
                        );
                        break;
                    }

                    //If the name on the card is empty, set it to first / last name
                    if (registrationData.getCardholderName().length() == 0 &&
                            registrationData.getFirstName().length() > 0 &&
                            registrationData.getLastName().length() > 0)  {
                        // Filled only when the card name is empty and both names exist, so a name
                        // typed on the card screen is never overwritten; first "A" and last "B"
                        // give "A B".
                        registrationData.setCardholderName(registrationData.getFirstName() +
                                " " + registrationData.getLastName());
                    }

                    hideKeyboard();

                    //Go to the credit card fragment
                    cif = CCInfoFragment.newInstance(registrationData);
                    // Same transaction as showPaymentFragment: replaced and added to the back
                    // stack so Previous pops back.
                    ft = getSupportFragmentManager().beginTransaction();

                    ft.replace(R.id.fragment_container, cif);
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    ft.addToBackStack(null);
                    ft.commit();

                    break;

                case R.id.btnCCInfoPrevious:
                    hideKeyboard();

                    // Returns to MyInfoFragment; registrationData keeps what was typed on both
                    // screens.
                    getSupportFragmentManager().popBackStack();
                    break;
                case R.id.btnCCInfoFinish:
                    //Name on card
                    if (registrationData.getCardholderName().length() == 0) {
                        showOkDialogByIds(
                                0, //Ignored
                                R.string.title_register,
                                R.string.dlg_msg_missing_cc_name
                        );
                        break;
                    }

                    //Credit card number
                    if (registrationData.getCardNumber().length() == 0) {
                        showOkDialogByIds(
                                0, //Ignored
                                R.string.title_register,
                                R.string.dlg_msg_missing_cc_nbr
                        );
                        break;
                    }

                    //Expiration date
                    if (registrationData.getCardExpiry().length() == 0) {
                        showOkDialogByIds(
                                0, //Ignored
                                R.string.title_register,
                                R.string.dlg_msg_missing_cc_exp_date
                        );
                        break;
                    }

                    //MM/YY
                    String exp = registrationData.getCardExpiry();

                    // Requires exactly two characters before the slash, so "7/25" is rejected
                    // while "07/25" passes.
                    if (exp.indexOf('/') != 2) {
                        showOkDialogByIds(
                                0, //Ignored
                                R.string.title_register,
                                R.string.dlg_msg_bad_cc_exp_date
                        );
                        break;
                    }

                    int expMonth, expYear;

                    try {
                        // For "07/25" the month is 7 and the year 25; everything after the slash
                        // is taken as the year.
                        expMonth = Integer.parseInt(exp.substring(0, 2));
                        expYear = Integer.parseInt(exp.substring(3));
                    } catch (NumberFormatException nfe) {
                        showOkDialogByIds(
                                0, //Ignored
                                R.string.title_register,
                                R.string.dlg_msg_bad_cc_exp_date
                        );
                        break;
                    }

                    if (expMonth < 1 || expMonth > 12) {
                        showOkDialogByIds(
                                0, //Ignored
                                R.string.title_register,
                                R.string.dlg_msg_bad_cc_exp_month
                        );
                        break;
                    }

                    Calendar cal = Calendar.getInstance();
                    int curMonth = cal.get(Calendar.MONTH) + 1;
                    int curYear = cal.get(Calendar.YEAR);

                    // Reduces the current year to two digits so it can be compared with the year
                    // part of MM/YY.
                    curYear -= 2000;

                    //Is it expired?
                    if (expYear < curYear ||
                            (expYear == curYear && expMonth < curMonth)) {
                        showOkDialogByIds(
                                0, //Ignored
                                R.string.title_register,
                                R.string.dlg_msg_card_expired
                        );
                        break;
                    }

                    //Everything's good!  Post the registration

                    hideKeyboard();


                    // Mode 2 for a user who is already activated and is changing cards, mode 0 for
                    // a new registration.
                    new RegisterWebTask(this, registrationData.isActivated() ?
                            2 : 0).execute((Void) null);

                    break;
                case R.id.btnChangeCard:
                    // Activated users skip these checks; others must pass the same checks as
                    // btnCustInfoNext, apart from the email confirmation.
                    if (!registrationData.isActivated()) {
                        if (registrationData.getFirstName().length() == 0 &&
                                registrationData.getLastName().length() == 0) {
                            //At least one of them must be entered
                            showOkDialogByIds(
                                    0, //Ignored
                                    R.string.title_register,
                                    R.string.dlg_msg_missing_name
                            );
                            break;
                        }

                        if (registrationData.getPhone().length() == 0) {
                            showOkDialogByIds(
                                    0, //Ignored
                                    R.string.title_register,
                                    R.string.dlg_msg_missing_phone
                            );
                            break;
                        }

                        if (registrationData.getEmail().length() == 0) {
                            showOkDialogByIds(
                                    0, //Ignored
                                    R.string.title_register,
                                    R.string.dlg_msg_missing_email
                            );
                            break;
                        }
                    }

                    //If the name on the card is empty, set it to first / last name
                    if (registrationData.getCardholderName().length() == 0 &&
                            registrationData.getFirstName().length() > 0 &&
                            registrationData.getLastName().length() > 0)  {
                        registrationData.setCardholderName(registrationData.getFirstName() +
                            " " + registrationData.getLastName());
                    }



                    hideKeyboard();

                    // The personal fields are saved before moving to the card step or the terms,
                    // so they persist even if the user stops there.
                    saveMyInfo();

                    // Acceptance comes either from the cached flag copied in onCreate or from
                    // onActivityResult; without it ToS is started with request code 1.
                    if (registrationData.isTosAccepted()) {
                        showPaymentFragment();
                        break;
                    }

                    //Terms must be accepted first
                    startActivityForResult(
                            new Intent(this, ToS.class),
                            1
                    );

                    break;
            } //end switch
        } catch (Exception ex) {
            Common.logError(ex, "Register.onClick");
        }
    } //end onClick -------------------------------------------------

    @Override
    protected void onResume() {
        super.onResume();

        // Set only after ToS reports acceptance; cleared first so a later resume does not push the
        // card fragment again.
        if (returnedFromTos) {
            //Advance to the payment fragment
            returnedFromTos = false;
            showPaymentFragment();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.activity_register);

            parentLayout = findViewById(R.id.layoutParent);

            returnedFromTos = false;

            //Restore any saved state
            if (savedInstanceState == null) {
                // First creation only: seeds the data from the cache and adds MyInfoFragment;
                // after recreation the fragment manager restores the fragments itself, and adding
                // here as well would stack a second copy.
                DbAdapter db = DbAdapter.getInstance(getApplicationContext());

                db.open();

                UserInfo ri = db.getUserInfo();

                // Closed straight after the read; ri is still used below.
                db.close();
                registrationData = new RegistrationData();

                //Copy data from the user info db to the registration data
                //because we need to track it separately from that
                registrationData.setFirstName(ri.getFirstName());
                registrationData.setLastName(ri.getLastName());
                registrationData.setPhone(ri.getPhone());
                registrationData.setEmail(ri.getEmail());
                // The confirmation starts equal to the stored email, so a returning user passes
                // the match check without retyping it.
                registrationData.setEmailConfirmation(ri.getEmail());
                registrationData.setCustomerId(ri.getId());

                registrationData.setActivated(ri.isActivated());
                registrationData.setTosAccepted(ri.isTosAccepted());

                //Add fragment for Customer Info entry
                MyInfoFragment mif = MyInfoFragment.newInstance(
                        registrationData,
                        ri
                );

                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

                ft.add(R.id.fragment_container, mif);
                ft.commit();
            } else {
                // Restores the copy written by onSaveInstanceState, including edits not yet saved
                // to the database.
                registrationData = savedInstanceState.getParcelable("data");
            }
        } catch (Exception ex) {
            Common.logError(ex, "Register.onCreate");
        }
    } //end onCreate event --------------------------------------------------------------

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores the live object, so the bundle carries whatever the fragments have entered so
        // far.
        outState.putParcelable("data", registrationData);
    }
}

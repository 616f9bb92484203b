/*
 * Shows a fare payment breakdown of fare, tip, booking fee, coupon discount and total. The user
 * can enter or pick a tip and add or remove a coupon, and the resulting PaymentInfo goes to the
 * hosting activity through PaymentResultListener. onCreateView takes the PaymentInfo from the
 * arguments and keeps it in payment, which every handler changes in place. Each change to the tip
 * or coupon goes through refreshTotal, which recalculates the total and redraws the total and
 * discount rows. Asking for a coupon reports action 1, a chosen coupon is applied through
 * setCoupon, and paying dismisses and reports action 0.
 */
package com.norrador.taxiapp.premium.dialog;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.norrador.taxiapp.odo.R;
import com.norrador.taxiapp.premium.data.CouponData;
import com.norrador.taxiapp.premium.data.PaymentInfo;
import com.norrador.taxiapp.common.Common;

public class PayFareDialog extends android.support.v4.app.DialogFragment implements TextWatcher, View.OnClickListener {

    /**
     * The object read from the arguments. It is changed by the tip and coupon handlers and handed
     * to the activity on a coupon request and on payment.
     */
    private PaymentInfo payment;

    /**
     * Only assigned when the tip is not above 0 on open. Otherwise the tip is shown read-only and
     * the tip buttons are never wired, so the handlers that use this field cannot run.
     */
    private EditText tipField;

    private View discountRow;

    private TextView discountView;

    private TextView totalView;

    private Button couponButton;

    /**
     * A discount of exactly 0.0 hides the discount row and offers to use a coupon. Any other value
     * is shown negated, so 2.5 is shown as formatDecimal(-2.5), and the button offers to remove
     * the coupon.
     */
    private void refreshDiscount() {
        if (payment.getDiscount() == 0.0) {
            discountRow.setVisibility(View.GONE);
            couponButton.setText(R.string.btn_use_coupon);
        } else {
            discountView.setText(Common.formatDecimal(payment.getDiscount() * -1.0));
            discountRow.setVisibility(View.VISIBLE);
            couponButton.setText(R.string.btn_remove_coupon);
        }
    }

    /**
     * calculateTotal must run before getTotal is read. Errors are logged, so a failed
     * recalculation leaves the previous total on screen.
     */
    private void refreshTotal() {
        try {
            payment.calculateTotal();
            totalView.setText(Common.formatDecimal(payment.getTotal()));
            refreshDiscount();
        } catch (Exception ex) {
            Common.logError(ex, "DlgPayFare.setTotal");
        }
    }

    public static PayFareDialog newInstance(int dialogId, PaymentInfo payInfo) {
        PayFareDialog f = new PayFareDialog();
        Bundle args = new Bundle();
        args.putInt("dlgId", dialogId);
        args.putParcelable("payInfo", payInfo);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        payment = getArguments().getParcelable("payInfo");
        View dialogView = inflater.inflate(R.layout.dlg_pay_fare, container);

        TextView txtFareAmount = dialogView.findViewById(R.id.txtFareAmount);
        txtFareAmount.setText(Common.formatDecimal(payment.getFare()));

        // A tip already above 0 is shown as fixed text, and the entry row and the 15% and 20%
        // buttons are hidden. Otherwise the shown-tip row is hidden and tip entry is wired up.
        if (payment.getTip() > 0.0) {
            dialogView.findViewById(R.id.rowEnterTip).setVisibility(View.GONE);
            dialogView.findViewById(R.id.btnTip15).setVisibility(View.GONE);
            dialogView.findViewById(R.id.btnTip20).setVisibility(View.GONE);
            TextView txtTip = dialogView.findViewById(R.id.txtTipText);
            txtTip.setText(Common.formatDecimal(payment.getTip()));
        } else {
            dialogView.findViewById(R.id.rowShowTip).setVisibility(View.GONE);
            tipField = dialogView.findViewById(R.id.txtTipField);
            tipField.addTextChangedListener(this);
            dialogView.findViewById(R.id.btnTip15).setOnClickListener(this);
            dialogView.findViewById(R.id.btnTip20).setOnClickListener(this);
        }

        // The booking fee row appears only for a surcharge above 0.
        if (payment.getSurcharge() > 0.0) {
            TextView txtFee = dialogView.findViewById(R.id.txtBookingFee);
            txtFee.setText(Common.formatDecimal(payment.getSurcharge()));
        } else {
            dialogView.findViewById(R.id.rowBookingFee).setVisibility(View.GONE);
        }

        discountView = dialogView.findViewById(R.id.txtDiscount);
        discountRow = dialogView.findViewById(R.id.rowDiscount);
        couponButton = dialogView.findViewById(R.id.btnCoupon);
        totalView = dialogView.findViewById(R.id.txtTotalAmount);

        couponButton.setOnClickListener(this);
        dialogView.findViewById(R.id.btnPayFare).setOnClickListener(this);
        dialogView.findViewById(R.id.btnPayCancel).setOnClickListener(this);

        getDialog().setTitle(R.string.title_pay_fare);
        // Keeps the keyboard closed on open even though the dialog contains a text field.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Fills in the total and discount rows for the starting values.
        refreshTotal();
        return dialogView;
    }

    /**
     * Applies a coupon and redraws the totals. It must be called after onCreateView, since it uses
     * payment and the views set there.
     */
    public void setCoupon(CouponData couponData) {
        payment.setCoupon(couponData);
        refreshTotal();
    }

    // TextWatcher

    public void afterTextChanged(Editable s) {
        try {
            String value = s.toString();

            // A trailing point is dropped before parsing, so "12." is read as 12. A lone "."
            // becomes empty and sets the tip to 0.
            if(value.endsWith("."))
                value = value.substring(0, value.length() - 1);

            if(value.length() > 0) {
                if (value.equals(".")) {
                    s.replace(0, 0, "0", 0, 1);  // check for leading decimal point
                    return;
                }
                else
                    payment.setTip(Double.parseDouble(value));
            } else
                payment.setTip(0.0);

            // Reached only after the tip has been updated.
            refreshTotal();

        } catch (Exception ex) {
            // Text that is still not a number, such as "1.2.3", makes parseDouble throw and is
            // only logged, leaving the tip at its previous value.
            Common.logError(ex, "DlgPayFare.afterTextChanged");
        }
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    // View.OnClickListener

    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btnTip20:
                // calculateTip stores the tip. Writing it into tipField fires afterTextChanged,
                // which parses it back into the tip and calls refreshTotal, so no refresh is
                // needed here.
                payment.calculateTip(0.20);
                tipField.setText(Common.formatDecimal(payment.getTip()));

                break;
            case R.id.btnTip15:
                payment.calculateTip(0.15);
                tipField.setText(Common.formatDecimal(payment.getTip()));
                break;
            case R.id.btnCoupon:
                // A couponId above 0 means a coupon is applied, so the button removes it locally;
                // otherwise the activity is asked for one with action 1.
                if (payment.getCouponId() > 0) {
                    payment.setCoupon(null);
                    refreshTotal();
                } else {
                    try {
                        int dlgId = getArguments().getInt("dlgId");
                        // action 1: a coupon is requested
                        ((PaymentResultListener) getActivity()).onPaymentResult(dlgId, 1, payment);
                    } catch (Exception ignore) {
                        // ignore the cast error
                    }
                }
                break;
            case R.id.btnPayFare:
                // Dismisses before reporting. The activity receives payment with the tip and
                // coupon as last set.
                dismiss();
                try {
                    int dlgId = getArguments().getInt("dlgId");
                    // action 0: pay the fare
                    ((PaymentResultListener) getActivity()).onPaymentResult(dlgId, 0, payment);
                } catch (Exception ignore) {
                    // ignore the cast error
                }
                break;
            case R.id.btnPayCancel:
                // Cancel closes the dialog without any callback.
                dismiss();
                break;
        }
    }
}

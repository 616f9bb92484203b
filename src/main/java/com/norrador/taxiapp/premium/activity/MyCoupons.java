/*
 * Lists the stored coupons and, when started with map data, lets the user pick one and return it
 * as the activity result. Each row is inflated from li_coupon; the row's tag holds its RadioButton
 * and the button's tag holds its CouponData, so a touched row reaches its coupon through two tag
 * lookups. onTouch keeps a single button checked by tracking selectedButton, and btnSet returns
 * that button's coupon. Entering a code opens an EnterTextDialog whose text comes back through
 * onStringResult and starts a CouponWebServiceTask.
 */
package com.norrador.taxiapp.premium.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.norrador.taxiapp.common.Common;
import com.norrador.taxiapp.odo.R;
import com.norrador.taxiapp.premium.data.CouponData;
import com.norrador.taxiapp.premium.data.MapData;
import com.norrador.taxiapp.premium.dialog.EnterTextDialog;
import com.norrador.taxiapp.premium.dialog.StringResultListener;

import java.util.ArrayList;

public class MyCoupons extends FragmentActivity implements
        View.OnClickListener,
        View.OnTouchListener,
        StringResultListener
{
    //***Private vars
    ArrayList coupons;
    /**
     * Null when the caller passed no map data; the screen is then read-only, with no buttons, no
     * radio buttons and no touch handling on rows.
     */
    protected MapData mapData;
    private int highlightColor;
    /**
     * The rows are separate inflated views rather than members of a RadioGroup, so this field is
     * the only thing that keeps one button checked; null until the first pick.
     */
    private RadioButton selectedButton;
    /**
     * Kept between dialogs so the code dialog reopens showing the last entry.
     */
    String couponCode;

    //*** StringResultListener implementation
    @Override
    public void onStringResult(int dlgIdentifier, String result)  {
        // Trimming makes an entry of only spaces count as empty, so it sends no request.
        String trimmed = result.trim();

        switch (dlgIdentifier) {
            case 2: //Enter coupon code
                couponCode = trimmed;

                if (couponCode.length() > 0) {
                    // Started only for a non-empty code, with mode 0.
                    new CouponWebServiceTask(this, 0).execute((Void) null);
                }

                break;
        } //end switch
    } //end onStringResult


    protected void showCoupons() {
        LayoutInflater inf = LayoutInflater.from(this);
        LinearLayout ll = findViewById(R.id.layoutCoupons);

        // Removing the old rows first lets this run again to redraw the list without duplicating
        // rows.
        ll.removeAllViews();

        for (Object o : coupons) {
            CouponData cd = (CouponData) o;
            View v = inf.inflate(R.layout.li_coupon, ll, false);

            ((TextView) v.findViewById(R.id.txtFleetName)).setText(cd.getFleetName());
            ((TextView) v.findViewById(R.id.txtCoupon)).setText(cd.toString());

            //Set the radio button
            RadioButton rb = v.findViewById(R.id.rbCoupon);

            // Without map data there is nothing to attach a coupon to, so the button is hidden and
            // the row gets no touch listener.
            if (mapData != null) {
                rb.setTag(cd);

                v.setOnTouchListener(this);
                v.setTag(rb);
            } else {
                rb.setVisibility(View.GONE);
            }

            ll.addView(v);
        }
    } //end showCoupons ------------------------------------------------------

    //*** OnClickListener
    @Override
    public void onClick(View view) {
        Intent intent;

        switch(view.getId()) {
            case R.id.btnEnterCode:
                EnterTextDialog etd = EnterTextDialog.newInstance(
                    2 //dlgIdentifier
                );

                etd.setInputType(
                        InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                );

                etd.setTitleId(R.string.btn_enter_code);
                etd.setMessage("Enter promotional coupon code to generate a coupon:");
                // Prefills the last code entered; empty on the first open because onCreate sets it
                // to an empty string.
                etd.setEnteredText(couponCode);

                etd.show(getSupportFragmentManager(), "dlg_enter_code");
                break;
            case R.id.btnSet: //Set coupon
                // Tapping Set with nothing picked does nothing, and the activity stays open.
                if (selectedButton != null) {
                    intent = new Intent();

                    intent.putExtra("com.norrador.taxiapp.coupon",
                            (CouponData) selectedButton.getTag());
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
        }
    }

    //*** OnCreate event
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.activity_coupons);
            ((TextView) findViewById(R.id.txtCouponMsg)).setText(
                    R.string.lbl_coupon_select);

            coupons = Common.getInstance().getCoupons();
            mapData = getIntent().getParcelableExtra(
                    "com.norrador.taxiapp.mapdata");
            selectedButton = null; //No selected coupon (yet)
            couponCode = ""; //No coupon code yet
            // The touch highlight is the table background lightened by 0.25; onTouch restores the
            // plain background on release or cancel.
            highlightColor = Common.lightenColor(getResources().getColor(
                    R.color.table_bg_color), 0.25);

            //If mapData is not present, hide the layout of buttons
            if (mapData == null) {
                findViewById(R.id.layoutCouponBtns).setVisibility(View.GONE);
            } else {
                //Set up button event handlers
                findViewById(R.id.btnEnterCode).setOnClickListener(this);
                findViewById(R.id.btnSet).setOnClickListener(this);
            }

            showCoupons();
        } catch (Exception ex) {
            Common.logError(ex, "MyCoupons.OnCreate");
        }
    } //end OnCreate event



    //*** OnTouchListener implementation --------------------------------------
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        try {
            // Returning true on ACTION_DOWN is what makes the view deliver the later ACTION_UP and
            // ACTION_CANCEL events to this listener.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                view.setBackgroundColor(highlightColor);
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                //Turn off the highlight
                view.setBackgroundColor(getResources().getColor(R.color.table_bg_color));

                //See if we need to set the radio button selection
                if (Common.isPointWithinView(view, event.getX(), event.getY())) {
                    //Pick it
                    RadioButton rb = (RadioButton) view.getTag();

                    // Touching the row that is already checked changes nothing; otherwise the new
                    // button is checked before the old one is cleared.
                    if (selectedButton != rb) {
                        rb.setChecked(true);

                        if (selectedButton != null) {
                            selectedButton.setChecked(false);
                        }

                        selectedButton = rb;
                    }
                }

                // Reports the touch as a click, as Android expects of views that handle touch
                // themselves, even though the row has no click listener set here.
                view.performClick();

                return true;
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                //Turn off the highlight
                view.setBackgroundColor(getResources().getColor(R.color.table_bg_color));

                return true;
            } //else noop ACTION_MOVE

            // ACTION_MOVE and any other action are not consumed.
            return false;
        } catch (Exception ex) {
            Common.logError(ex, "MyCoupons.onTouch");
            return false;
        }
    } //end onTouch --------------------------------------------------------------
}

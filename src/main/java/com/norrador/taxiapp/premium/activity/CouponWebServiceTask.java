/*
 * Verifies a coupon code entered on the MyCoupons screen as an Android AsyncTask that shows a
 * progress dialog while it runs. onPreExecute shows the dialog on the UI thread. doInBackground
 * reads the stored user, sends the code with the user id, the digits of the phone number and the
 * fleet, site and server values from myCoupons.mapData, and returns the raw response text.
 * onPostExecute dismisses the dialog. For an accepted code it adds the parsed coupon to
 * myCoupons.coupons and redraws the list, and otherwise it shows the server's message. Only
 * request type 0 does any work.
 */
package com.norrador.taxiapp.premium.activity;

import android.os.AsyncTask;

import com.norrador.taxiapp.common.Common;
import com.norrador.taxiapp.premium.cache.DbAdapter;
import com.norrador.taxiapp.premium.cache.WSHelper;
import com.norrador.taxiapp.premium.data.CouponData;
import com.norrador.taxiapp.premium.data.UserInfo;
import com.norrador.taxiapp.premium.data.WebResponse;
import com.norrador.taxiapp.premium.dialog.MessageDialog;
import com.norrador.taxiapp.premium.dialog.ProgressDialogFragment;

import org.json.JSONObject;

class CouponWebServiceTask extends AsyncTask<Void, Void, Object> {
    final MyCoupons myCoupons;
    /**
     * Selects both the request and its response handling. Only 0 is handled; any other value sends
     * nothing and returns an empty string, so the dialog is dismissed and nothing else happens.
     */
    private int requestType;
    /**
     * Created in onPreExecute and dismissed as the first step of handleResponse.
     */
    private ProgressDialogFragment progressDialog;

    public CouponWebServiceTask(MyCoupons myCoupons, int requestType) {
        this.myCoupons = myCoupons;
        this.requestType = requestType;
    }

    protected String requestInBackground(Void... params) {
        // An empty string marks failure. An exception or an unknown type leaves it empty, and
        // handleResponse then skips parsing.
        String json = "";
        try {
            WSHelper wsHelper = WSHelper.getInstance();

            switch (requestType) {
                case 0: // verify coupon code
                    DbAdapter db = DbAdapter.getInstance(myCoupons.getApplicationContext());
                    // The database is open only for the single user read and is closed before the
                    // network call starts.
                    db.open();
                    UserInfo myInfo = db.getUserInfo();
                    db.close();
                    json = wsHelper.checkCouponCode(myCoupons.couponCode, myInfo.getId(),
                            Common.extractDigits(myInfo.getPhone()), myCoupons.mapData.getFleetId(),
                            myCoupons.mapData.getSiteName(), myCoupons.mapData.getServerIp());
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Common.logError(e, "MyCoupons.WebServiceTask.doInBackground");
        }

        return json;
    }

    protected void handleResponse(String resp) {
        try {
            progressDialog.dismiss();
            // Empty or non-200 replies give the user no message once the dialog is gone.
            if (resp.length() > 0) {
                WebResponse webResponse = WebResponse.parseResponse(resp);
                int statusCode = webResponse.getStatus();
                if (statusCode == 200) {
                    switch (requestType) {
                        case 0: // verify coupon code
                            JSONObject jo = new JSONObject(webResponse.getData());
                            // JSONObject.getBoolean throws if "WasCreated" is missing or not a
                            // boolean; the catch below logs it and no dialog is shown.
                            boolean accepted = jo.getBoolean("WasCreated");
                            if (accepted) {
                                JSONObject jsonCoupon = jo.getJSONObject("Coupon");
                                CouponData data = CouponData.fromJson(jsonCoupon);
                                // A null from CouponData.fromJson leaves the coupon list and the
                                // screen unchanged.
                                if (data != null) {
                                    myCoupons.coupons.add(data);
                                    myCoupons.showCoupons();
                                }
                            } else {
                                String strMsg = jo.getString("Message");
                                MessageDialog dlg = MessageDialog.newInstance(3, false);
                                dlg.setTitle("Coupon Code");
                                dlg.setMessage(strMsg);
                                dlg.show(myCoupons.getSupportFragmentManager(), "dlg_coupon_code_resp");
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        } catch (Exception e) {
            Common.logError(e, "MyCoupons.WebServiceTask.onPostexecute");
        }
    }

    @Override
    protected Object doInBackground(Void... params) {
        return requestInBackground(params);
    }

    @Override
    protected void onPostExecute(Object result) {
        // doInBackground always returns the String from requestInBackground, so this cast holds.
        handleResponse((String) result);
    }

    @Override
    protected void onPreExecute() {
        progressDialog = ProgressDialogFragment.newInstance(1);
        if (requestType == 0) {
            progressDialog.setMessageText("Verifying coupon code...");
        }
        progressDialog.setCentered(false);
        progressDialog.show(myCoupons.getSupportFragmentManager(), "dlg_progress");
    }
}

/*
 * Runs one web service request off the UI thread, picked by type (1 coupons, 2 serviced cities, 3
 * pricing matrix), while a progress dialog is shown. onPreExecute shows the dialog and sets
 * running. doInBackground returns the raw response string, and onPostExecute dismisses the dialog
 * and acts on the result. For type 1 the coupons are stored in Common during the background step,
 * and the result step only checks how many there are. For type 2 the city names go to mainNew. For
 * type 3 the rows are added to mainNew.pricingData. Clearing running in onCancelled stops the
 * coupon loop between servers.
 */
package com.norrador.taxiapp.premium.activity;

import android.content.Intent;
import android.os.AsyncTask;

import com.norrador.taxiapp.common.Common;
import com.norrador.taxiapp.odo.R;
import com.norrador.taxiapp.premium.cache.WSHelper;
import com.norrador.taxiapp.premium.data.PricingData;
import com.norrador.taxiapp.premium.data.WebResponse;
import com.norrador.taxiapp.premium.dialog.ProgressDialogFragment;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;

class MainNewWebServiceTask extends AsyncTask<Void, Void, String> {
    final MainNew mainNew;
    private final int type;
    private ProgressDialogFragment progressDialog;
    /**
     * Volatile because onPreExecute and onCancelled write it on the UI thread while requestData
     * reads it on the background thread.
     */
    private volatile boolean running;

    /**
     * Class initializer.
     *
     * @param parent Activity that created the object.
     * @param type   Web Service request to make.
     */
    public MainNewWebServiceTask(MainNew parent, int type) {
        super();
        mainNew = parent;
        this.type = type;
    }

    /**
     * Parse JSON and store coupon data.
     *
     * @param resultStr Raw JSON response string.
     * @param fullList  Flag indicating whether <i>resultStr</i> holds a full list of current
     *                  coupons (<b>true</b>), or a partial list (<b>false</b>).
     * @return List of IP addresses for other servers in the cluster, or <b>null</b> if there
     * aren't any.
     */
    private ArrayList<String> parseCoupons(String resultStr, boolean fullList) {
        // Stays null when the response is empty or its status is not 200, so callers then query no
        // further servers.
        ArrayList<String> otherIps = null;

        if (resultStr.length() > 0) {
            WebResponse resp = WebResponse.parseResponse(resultStr);

            if (resp.getStatus() == 200) {
                // fullList is true only for the first server's response and false for each
                // follow-up server.
                Common.getInstance().loadCoupons(resp.getData(), fullList);
                otherIps = resp.getOtherServerIps();
            }
        }

        return otherIps;
    }

    protected String requestData(Void... params) {
        String resultStr = "";

        try {
            WSHelper helper = WSHelper.getInstance();

            // Type 1 first queries with a null IP, then each IP listed in that first response.
            // With two IPs that is three requests: the first is parsed with true and the other two
            // with false. IPs in later responses are not followed because their return value is
            // ignored.
            if (type == 1) {
                resultStr = helper.getSiteCoupons(mainNew.userInfo.getId(), null);

                // If cancelled during the first request, the raw string is returned without being
                // parsed.
                if (running) {
                    ArrayList<String> otherIps = parseCoupons(resultStr, true);

                    if (otherIps != null) {
                        for (String ip : otherIps) {
                            resultStr = helper.getSiteCoupons(mainNew.userInfo.getId(), ip);

                            // Checked after each request and before parsing, so a response that
                            // arrives after cancellation is not loaded.
                            if (!running) break;

                            parseCoupons(resultStr, false);
                        }
                    }
                } else {
                    return resultStr;
                }
            } else if (type == 2) {
                resultStr = helper.getServicedCities();
            } else if (type == 3) {
                resultStr = helper.getPricingMatrix("R,P,K", "203.0.113.10");
            }
        } catch (Exception ex) {
            Common.logError(ex, "MainNew.WebServiceTask.doInBackground");
        }

        return resultStr;
    }

    protected void handleResult(String resultStr) {
        try {
            // The dialog was created in onPreExecute and is dismissed first for every type.
            progressDialog.dismiss();

            if (type == 1) {
                // The decision rests on the coupon count held in Common, not on resultStr, so
                // coupons loaded from any server count.
                if (Common.getInstance().getCoupons().size() > 0) {
                    Intent intent = new Intent(mainNew, MyCoupons.class);
                    mainNew.startActivity(intent);
                } else {
                    mainNew.showOkDialogByIds(R.string.title_my_coupons, R.string.dlg_msg_no_coupons);
                }
            } else if (type == 2) {
                // An empty string or a status other than 200 shows nothing to the user.
                if (resultStr.length() > 0) {
                    WebResponse resp = WebResponse.parseResponse(resultStr);

                    if (resp.getStatus() == 200) {
                        JSONArray cities = new JSONArray(resp.getData());
                        ArrayList<String> cityStrs = new ArrayList<>();

                        for (int i = 0, iCount = cities.length(); i < iCount; ++i) {
                            cityStrs.add(cities.getString(i));
                        }

                        mainNew.showServicedCities(cityStrs);
                    }
                }
            } else if (type == 3) {
                WebResponse resp = WebResponse.parseResponse(resultStr);

                if (resp.getStatus() == 200) {
                    JSONArray pricing = new JSONArray(resp.getData());

                    // The list is created only if absent, and new rows are appended to any entries
                    // already in it.
                    if (mainNew.pricingData == null) {
                        mainNew.pricingData = new ArrayList<>();
                    }

                    for (int i = 0, iCount = pricing.length(); i < iCount; ++i) {
                        PricingData item = PricingData.fromJson(pricing.getJSONObject(i));
                        mainNew.pricingData.add(item);
                    }

                    // When isRedSelect is true the list is sorted by PricingData's natural
                    // ordering. Otherwise the whole list, including earlier entries, is reversed.
                    if (Common.isRedSelect()) {
                        Collections.sort(mainNew.pricingData);
                    } else {
                        Collections.reverse(mainNew.pricingData);
                    }

                    mainNew.showPricingMatrix();
                }
            }
        } catch (Exception ex) {
            // JSON errors land here after the dialog has already been dismissed.
            Common.logError(ex, "MainNew.WebServiceTask.onPostExecute");
        }
    }

    @Override
    protected String doInBackground(Void... params) {
        return requestData(params);
    }

    @Override
    protected void onCancelled() {
        // The flag is cleared before the superclass call, so the background loop sees it at its
        // next check.
        running = false;
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(String resultStr) {
        handleResult(resultStr);
    }

    @Override
    protected void onPreExecute() {
        running = true;
        progressDialog = ProgressDialogFragment.newInstance(2);

        // Sets the dialog text by type; any other type gets an empty message.
        switch (type) {
            case 2:
                progressDialog.setMessageText("Getting serviced cities list...");
                break;

            case 1:
                progressDialog.setMessageText("Checking for coupons...");
                break;

            case 3:
                progressDialog.setMessageText("Getting rate information...");
                break;

            default:
                progressDialog.setMessageText("");
                break;
        }

        progressDialog.show(mainNew.getSupportFragmentManager(), "dlg_progress");
    }
}

/*
 * Hosts the app's main menu: two booking tiles, a share button and a list of further screens.
 * Booking now starts Map at once, while booking later first shows a DateTimeDialog whose result
 * comes back through onDateSet and then starts Map with the chosen date. List items either start
 * other activities or, for cities, coupons and the price matrix, show a dialog from cached data or
 * start a MainNewWebServiceTask with a mode number. userInfo is reloaded from the database in
 * every onResume and read when My Coupons is tapped, and loadTask holds the latest task so dialog
 * 2 can cancel it.
 */
package com.norrador.taxiapp.premium.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.norrador.taxiapp.common.Common;
import com.norrador.taxiapp.odo.R;
import com.norrador.taxiapp.premium.cache.DbAdapter;
import com.norrador.taxiapp.premium.cache.GpsChecker;
import com.norrador.taxiapp.premium.data.UserInfo;
import com.norrador.taxiapp.premium.dialog.DateTimeResultListener;
import com.norrador.taxiapp.premium.dialog.DateTimeDialog;
import com.norrador.taxiapp.premium.dialog.DialogActionListener;
import com.norrador.taxiapp.premium.dialog.ListDialog;
import com.norrador.taxiapp.premium.dialog.MessageDialog;
import com.norrador.taxiapp.premium.dialog.PricingMatrixDialog;
import com.norrador.taxiapp.premium.gcm.GcmHelper;

import java.util.ArrayList;
import java.util.Calendar;

public class MainNew extends FragmentActivity implements
        View.OnClickListener,
        AdapterView.OnItemClickListener,
        DateTimeResultListener,
        DialogActionListener
{
    //***Protected vars
    protected UserInfo userInfo;
    /**
     * Holds the rows handed to PricingMatrixDialog; once non-null, the Price Matrix item shows it
     * directly instead of starting a task in mode 3.
     */
    protected ArrayList pricingData; //Price matrix


    //***Private vars
    private MainNewWebServiceTask loadTask;

    /**
     * Static, so it outlives any one instance of this activity in the same process: the GPS prompt
     * appears at most once per process, even when the activity is recreated, for example on
     * rotation.
     */
    private static boolean gpsPromptPending = true;

    //Show a "light" dialog that has only a message and an OK button
    protected void showOkDialogByIds(int titleId, int messageId) {
        // Identifier 1 has no case in onDialogAction, so closing this dialog triggers nothing
        // here.
        MessageDialog md = MessageDialog.newInstance(
                1, //dlgIdentifier
                false
        );

        md.setMessageId(messageId);
        md.setTitleId(titleId);

        md.show(getSupportFragmentManager(), "dlg_ok");
    }

    //*** DialogActionListener implementation
    @Override
    public void onDialogAction(int dlgIdentifier,
                               int action,
                               int value) {
        // Identifiers match those passed to each dialog's newInstance: 2 is the dialog tied to a
        // running web task, and 5 is the GPS prompt built in onCreate.
        switch(dlgIdentifier) {
            case 2: //cancel background web request
                if (action == 2) {
                    // Actions 1 and 2 both cancel the same way, with interruption allowed;
                    // loadTask is whichever task onItemClick started last.
                    loadTask.cancel(true); //Don't bother updating UI
                } else if (action == 1) {
                    loadTask.cancel(true); //Don't bother updating UI
                }
                break;
            case 5: //GPS disabled
                if (action == 0) {
                    // Action 0 is the prompt's OK button, labelled with title_settings, and opens
                    // the system location settings; the Continue button does nothing here.
                    startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
                break;
        }
    }

    //*** DateTimeResultListener implementation ---------------------------------
    @Override
    public void onDateSet(int dialogId, Calendar date) {
        Intent intent = new Intent(this, Map.class);

        // Calendar is Serializable, so it travels as a serializable extra; Map can tell a later
        // booking from an immediate one because only this path sets the extra.
        intent.putExtra("com.norrador.taxiapp.date", date);
        startActivity(intent);
    }

    protected void showServicedCities(ArrayList cities) {
        ListDialog ld = ListDialog.newInstance(
                4, //dlgIdentifier,
                cities,
                true
        );

        ld.setTitle("Cities We Service");
        ld.show(getSupportFragmentManager(), "dlg_serviced_cities");
    }

    protected void showPricingMatrix() {
        PricingMatrixDialog md = PricingMatrixDialog.newInstance(pricingData);

        md.show(getSupportFragmentManager(), "dlg_pricing_matrix");
    }

    //***OnClickListener implementation
    @Override
    public void onClick(View view) {
        try {
            Intent intent;
            DateTimeDialog dtd;

            // Any exception from a tap is logged and swallowed, so a failed start leaves the menu
            // open.
            switch (view.getId()) {
                case R.id.layoutBookLater:
                    // Identifier 3 marks this picker; it starts at the current time, and its
                    // result arrives in onDateSet.
                    dtd = DateTimeDialog.newInstance(
                            3, //dlgIdentifier,
                            Calendar.getInstance()
                    );
                    dtd.show(getSupportFragmentManager(), "dlg_date_time");
                    break;
                case R.id.layoutBookNow:
                    startActivity(new Intent(this, Map.class));
                    break;
                case R.id.btnFacebookShare:
                    // The Play Store address is appended as the u parameter, and the result is
                    // opened with ACTION_VIEW by whatever app handles web links.
                    String s = "http://www.facebook.com/sharer.php?u=" +
                            Common.getPlayStoreUrl();
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(s));
                    startActivity(intent);
                    break;
            }
        } catch (Exception ex) {
            Common.logError(ex, "MainNew.onClick");
        }
    } //end onClick -----------------------------------------------------------------------


    //*** OnCreate
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.activity_main_new);


            // Cleared on every creation, so the first Price Matrix tap in a new instance always
            // goes through the task.
            pricingData = null; //Don't keep the price matrix

            //Setup event listeners
            findViewById(R.id.layoutBookLater).setOnClickListener(this);
            findViewById(R.id.layoutBookNow).setOnClickListener(this);
            findViewById(R.id.btnFacebookShare).setOnClickListener(this);

            //Check for GPS (location)
            if (!GpsChecker.isLocationEnabled(getApplicationContext())) {
                //GPS is not enabled
                if (gpsPromptPending) {
                    //Show the prompt only once
                    gpsPromptPending = false;

                    MessageDialog md = MessageDialog.newInstance(
                            5, //dlgIdentifier,
                            true
                    );

                    md.setTitleId(R.string.dlg_title_gps_disabled);
                    md.setMessageId(R.string.dlg_msg_no_gps);
                    md.setOkId(R.string.title_settings);
                    md.setCancelId(R.string.btn_continue);

                    md.show(getSupportFragmentManager(), "dlg_gps_disabled");
                }
            }

            //Register in background for Google cloud messaging
            if (GcmHelper.checkPlayServices(this)) {
                GcmHelper.ensureRegistered(getApplicationContext());
            } else {
                Common.logInfo("No valid Google Play Services APK found.");
            }

            // The order of these labels fixes the positions onItemClick switches on: 0 trips, 1 my
            // information, 2 cities, 3 preview, 4 coupons, 5 terms.
            String[] mainItems = new String[6];

            mainItems[0] = "Current / Previous Trips";
            mainItems[1] = "My Information";
            mainItems[2] = "Cities We Service";
            mainItems[3] = "Screen Preview";
            mainItems[4] = "My Coupons";
            mainItems[5] = "Terms of Service";
            ArrayList<String> items = new ArrayList<String>(java.util.Arrays.asList(mainItems));
            // Inserting at index 1 shifts every later label down by one; onItemClick undoes that
            // shift by reading the same flag.
            if (Common.isPriceMatrixEnabled()) items.add(1, "Price Matrix"); //onItemClick's position 1

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                    R.layout.li_main,
                    R.id.txtLabel,
                    items
            );

            ListView lv = findViewById(R.id.lvMain);

            lv.setAdapter(adapter);
            lv.setOnItemClickListener(this);
        } catch (Exception ex) {
            Common.logError(ex, "Main.onCreate");
        }
    } //end onCreate ----------------------------------------------------------------

    //***OnItemClickListener implementation
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            //With the price matrix enabled, item 1 opens it and the later items move down
            if (Common.isPriceMatrixEnabled()) {
                // Relies on isPriceMatrixEnabled giving the same answer as when onCreate built the
                // list. Example with the matrix on: tapping Cities We Service at position 3
                // becomes 2, My Information at 2 becomes 1, and position 1 becomes 10, a value
                // outside 0 to 5 so it cannot collide with a real item.
                if (position == 1 ) {
                    position = 10;
                } else if (position > 1) {
                    position--;
                }
            }

            switch (position) {
                case 0:
                    startActivity(new Intent(this, Main.class));
                    break;
                case 1:
                    startActivity(new Intent(this, Register.class));
                    break;
                case 2: //Cities we service
                    //If we have the list, display it
                    String[] cities = Common.getRegionNames();

                    // A null array from Common means the region names are not available yet; the
                    // task in mode 2 is started instead of showing the list.
                    if (cities == null) {
                        //Run a task to get the list and display it
                        loadTask = new MainNewWebServiceTask(this, 2);
                        loadTask.execute((Void) null);
                    } else {
                        // Copies the array into a raw ArrayList because ListDialog.newInstance
                        // takes a list rather than an array.
                        ArrayList cityList = new ArrayList();

                        for (String city : cities) {
                            cityList.add(city);
                        }

                        showServicedCities(cityList);
                    }
                    break;
                case 3: //Screen preview
                    startActivity(new Intent(this, ScreenPreview.class));
                    break;
                case 4: //My Coupons
                    // userInfo comes from the database read in onResume; users who are not
                    // activated get a message instead of a coupon request.
                    if (userInfo.isActivated()) {
                        loadTask = new MainNewWebServiceTask(this, 1);
                        loadTask.execute((Void) null);
                    } else {
                        //Tell the user to register their phone
                        showOkDialogByIds(
                            R.string.title_my_coupons,
                            R.string.dlg_msg_coupon_not_registered
                        );
                    }
                    break;
                case 5: //Terms of Service
                    startActivity(new Intent(this, ToS.class));
                    break;
                // Reachable only through the remapping above, so this case runs only while the
                // price matrix is enabled.
                case 10: //Price matrix
                    if (pricingData == null) {
                        loadTask = new MainNewWebServiceTask(this, 3);
                        loadTask.execute((Void) null);
                    } else {
                        showPricingMatrix();
                    }
                    break;
            }
        } catch (Exception ex) {
            Common.logError(ex, "MainNew.onItemClick");
        }
    } //end onItemClick --------------------------------------------------------


    //*** onResume
    @Override
    protected void onResume() {
        super.onResume();

        try {
            //Load registration info
            DbAdapter db = DbAdapter.getInstance(getApplicationContext());

            // Opening, reading and closing on every resume means changes saved by Register are
            // seen as soon as the user comes back here.
            db.open();
            userInfo = db.getUserInfo();
            db.close();
        } catch (Exception ex) {
            Common.logError(ex, "MainNew.onResume");
        }
    } //onResume
}

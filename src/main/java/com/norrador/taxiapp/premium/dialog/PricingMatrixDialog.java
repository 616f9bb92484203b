/*
 * Builds an alert dialog titled Rates that lists one table row for each PricingData in the
 * arguments. Each row shows a car image by fleet, the vehicle name, the drop charge as currency
 * and the rate text. onCreateDialog inflates the table without a parent, clears it down to its
 * first child and fills it. Any failure there is logged, and the dialog is still returned without
 * the table if it was not yet set.
 */
package com.norrador.taxiapp.premium.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.norrador.taxiapp.odo.R;
import com.norrador.taxiapp.premium.data.PricingData;
import com.norrador.taxiapp.common.Common;

import java.util.ArrayList;

public class PricingMatrixDialog extends android.support.v4.app.DialogFragment {

    public static PricingMatrixDialog newInstance(ArrayList<PricingData> data) {
        PricingMatrixDialog f = new PricingMatrixDialog();
        Bundle args = new Bundle();
        args.putParcelableArrayList("matrix", data);
        f.setArguments(args);
        return f;
    }

    /**
     * The layout is inflated with a null root because it goes to the builder rather than into a
     * parent.
     */
    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        try {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            TableLayout tableLayout = (TableLayout) inflater.inflate(R.layout.table_pricing, null);

            ArrayList<PricingData> data = getArguments().getParcelableArrayList("matrix");
            // Keeps only the first child of the inflated table; with 4 children, it removes 3
            // starting from index 1.
            tableLayout.removeViews(1, tableLayout.getChildCount() - 1);

            for (PricingData d:data) {

                // Inflating with the table as parent, but without attaching, gives the row
                // TableLayout.LayoutParams, which the cast below relies on. The bottom margin is
                // then set to 8 pixels.
                View row = inflater.inflate(R.layout.row_pricing, tableLayout, false);
                TableLayout.LayoutParams layoutParams = (TableLayout.LayoutParams) row.getLayoutParams();
                layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin,
                        layoutParams.rightMargin, 8);
                row.setLayoutParams(layoutParams);

                ImageView imgCar = row.findViewById(R.id.imgRowCar);
                // Only fleet ids "P" and "R" change the image; any other id keeps the layout's
                // default.
                if (d.fleetId.equals("P"))
                    imgCar.setImageResource(R.drawable.car_pfleet_45);
                else if (d.fleetId.equals("R"))
                    imgCar.setImageResource(R.drawable.car_redtop_45);

                TextView txtCarType = row.findViewById(R.id.txtRowCarType);
                txtCarType.setText(d.getVehicleName());

                TextView txtStartAmt = row.findViewById(R.id.txtRowStartAmt);
                txtStartAmt.setText(Common.formatCurrency(d.dropCharge));

                TextView txtRates = row.findViewById(R.id.txtRowRates);
                txtRates.setText(d.getRateText());

                tableLayout.addView(row);
            }

            builder.setView(tableLayout);

        } catch(Exception ex) {
            Common.logError(ex, "DlgPricingMatrix.onCreateDialog");
        }

        builder.setTitle("Rates");

        // A null listener means OK just closes the dialog.
        builder.setPositiveButton(android.R.string.ok, null);

        return builder.create();
    }

}

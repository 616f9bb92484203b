/*
 * Marks the tapped row of ListDialog's listView as checked, so the OK button can read it through
 * getCheckedItemPosition.
 */
package com.norrador.taxiapp.premium.dialog;

import android.view.View;
import android.widget.AdapterView;

class ListItemClickListener implements android.widget.AdapterView.OnItemClickListener {

    final ListDialog outer;

    ListItemClickListener(ListDialog listDialog) {
        this.outer = listDialog;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        outer.listView.setItemChecked(position, true);
    }
}

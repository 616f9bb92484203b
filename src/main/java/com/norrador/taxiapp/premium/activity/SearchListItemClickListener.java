/*
 * Marks the tapped row as the list's single checked item, which the Set button later reads back by
 * position.
 */
package com.norrador.taxiapp.premium.activity;

import android.view.View;
import android.widget.AdapterView;

class SearchListItemClickListener implements android.widget.AdapterView.OnItemClickListener {
	final SearchListActivity activity;
	
	SearchListItemClickListener(SearchListActivity act) {
		activity = act;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		activity.resultList.setItemChecked(position, true);
	}

}

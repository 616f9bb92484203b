/*
 * Lets the user pick one building location from a searchable catalog, then either returns it to
 * the caller or opens trip booking with it. Typing in the filter box refills the list behind the
 * adapter with the catalog's search results, or with the full catalog when the box is empty. The
 * Set button turns the checked row into MapData. When started with a mapdata extra the activity
 * returns that data; otherwise it starts BookTrip and passes an OK result from that screen back to
 * its own caller.
 */
package com.norrador.taxiapp.premium.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.norrador.taxiapp.common.Common;
import com.norrador.taxiapp.odo.R;
import com.norrador.taxiapp.premium.data.BuildingLocation;
import com.norrador.taxiapp.premium.data.BuildingDirectory;
import com.norrador.taxiapp.premium.data.MapData;

import java.util.ArrayList;
import java.util.Calendar;

public class SearchListActivity extends FragmentActivity implements TextWatcher, android.view.View.OnClickListener {
	
	ListView resultList;
	private boolean returnResult;
	private Calendar selectedTime;
	private MapData mapData;
	private ArrayAdapter adapter;
	private ArrayList locations;
	private BuildingDirectory catalog;

	/**
	 * The list is refilled in place because the adapter holds this same list object; checks are
	 * cleared since row positions no longer match the earlier items.
	 */
	public void afterTextChanged(Editable text) {
		try {
			String query = text.toString();
			if (query.length() > 0) {
				locations.clear();
				locations.addAll(catalog.search(query));
			} else {
				locations.clear();
				locations.addAll(catalog.getLocations());
			}
			resultList.clearChoices();
			adapter.notifyDataSetChanged();
		} catch (Exception ex) {
			Common.logError(ex, "SearchList.afterTextChanged");
		}
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK from the started booking screen is forwarded, with its data, before
		// closing; other result codes leave this screen open.
		switch (resultCode) {
			case RESULT_OK:
				setResult(RESULT_OK, data);
				finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnSearchListSet:
				// With no row checked this is -1, which leads to the toast.
				int pos = resultList.getCheckedItemPosition();
				if (pos >= 0) {
					Intent intent = new Intent(this, BookTrip.class);
					if (mapData == null) {
						mapData = new MapData();
					}
					// Site, fleet and server are fixed values; only the location code depends on
					// the chosen row.
					mapData.setSiteName("BNA");
					mapData.setFleetId("N");
					mapData.setServerIp("203.0.113.36");
					// The catalog id of the chosen location is its location code.
					mapData.setLocationCode(((BuildingLocation)locations.get(pos)).id);
					if (returnResult) {
						intent.putExtra("com.norrador.taxiapp.mapdata", mapData);
						setResult(RESULT_OK, intent);						
						finish();
					} else {
						intent.putExtra("com.norrador.taxiapp.mapdata", mapData);
						intent.putExtra("com.norrador.taxiapp.date", selectedTime);
						startActivityForResult(intent, 1);
					}
				} else {
					Toast.makeText(this, "Must select a location first.", Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			
			setContentView(R.layout.activity_search_list);
			
			Intent intent = getIntent();
			selectedTime = (Calendar) intent.getSerializableExtra("com.norrador.taxiapp.date");
			mapData = intent.getParcelableExtra("com.norrador.taxiapp.mapdata");
			// A mapdata extra marks a caller that wants the chosen location back rather than a new
			// booking screen.
			returnResult = mapData != null;
			
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	
			catalog = BuildingDirectory.getInstance();
			// The shared catalog is loaded on first use only.
			if (!catalog.isLoaded()) {
				catalog.loadList(getApplicationContext());
			}
	
			locations = new ArrayList(240);
			locations.addAll(catalog.getLocations());
			((EditText) findViewById(R.id.txtSearchListFilter)).addTextChangedListener(this);
			findViewById(R.id.btnSearchListSet).setOnClickListener(this);
	
			resultList = findViewById(R.id.lvSearchList);
			resultList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			// ArrayAdapter shows each location by its toString value in a single-choice row
			// layout.
			adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_single_choice, locations);
			resultList.setAdapter(adapter);
			resultList.setOnItemClickListener(new SearchListItemClickListener(this));
		} catch (Exception e) {
			Common.logError(e, "SearchList.onCreate");
		}
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {}

}

/*
 * Shows a list of attachment names as selectable items and keeps their state across recreation.
 * onCreate builds one MultipleSelectionItem per entry of the "Attachments" extra and binds them
 * through MultipleSelectionListAdapter. onSaveInstanceState stores the list as parcelables under
 * "list", and onRestoreInstanceState rebuilds the adapter from that saved list.
 */
package com.telnobex.galaxkeyandroid;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.widget.ListView;

import com.telnobex.galaxkeyandroid.MultipleSelectionList.MultipleSelectionItem;
import com.telnobex.galaxkeyandroid.MultipleSelectionList.MultipleSelectionListAdapter;

import java.util.ArrayList;

public class MulitiSelection extends AppCompatActivity {

	String DEBUG_STRING = this.getClass().getName();

	ArrayList<MultipleSelectionItem> listMultiSelect = new ArrayList<MultipleSelectionItem>();

	ListView list = null;
	MultipleSelectionListAdapter adapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title is blanked first, so a launch without extras shows no default title.
		this.setTitle("");
		setContentView(R.layout.activity_muliti_selection);


		list = (ListView) findViewById(R.id.list_multiSelect);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String title = extras.getString("title");
			this.setTitle(title);

			// When any extras exist, "Attachments" must be present, because the loop below
			// iterates over it without a null check.
			String[] Attachments = extras.getStringArray("Attachments");
			listMultiSelect.clear();

			for (String attachment : Attachments) {
				MultipleSelectionItem multipleSelectionItem = new MultipleSelectionItem(attachment);
				listMultiSelect.add(multipleSelectionItem);
			}

			adapter = new MultipleSelectionListAdapter(MulitiSelection.this,
					listMultiSelect);
			list.setAdapter(adapter);

		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putParcelableArrayList("list", listMultiSelect);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// This runs after onCreate, so the list restored here replaces the one just built from
		// extras and keeps each item's saved state.
		listMultiSelect = savedInstanceState.getParcelableArrayList("list");
		adapter = new MultipleSelectionListAdapter(MulitiSelection.this,
				listMultiSelect);
		list.setAdapter(adapter);
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.muliti_selection, menu);
		return true;
	}
}

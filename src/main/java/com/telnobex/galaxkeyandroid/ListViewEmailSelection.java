/*
 * Shows every logged-in identity from TelnobexApp in a grouped list and returns the one the user
 * taps. onCreate sorts the identities into buckets by status and key type. It then flattens them
 * into items: a header followed by its entries, in the order personal, corporate, unregistered,
 * unconfigured, and it skips empty buckets. onItemClick indexes that same items list by the
 * clicked position, so the adapter and the list have to stay in step.
 */
package com.telnobex.galaxkeyandroid;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.telnobex.galaxkeyandroid.GroupedListView.EntryItem;
import com.telnobex.galaxkeyandroid.GroupedListView.Item;
import com.telnobex.galaxkeyandroid.GroupedListView.SectionItem;

import telnobex.KIdentity;
import telnobex.LoggerTelnobex;

import java.util.ArrayList;
import java.util.List;

/**
 * ListView for the user to select between an email address in the FromSpinner.
 * Every single user logged in would be shown in this minimal list-view.
 */
public class ListViewEmailSelection extends AppCompatActivity implements AdapterView.OnItemClickListener {

    public String DEBUG_STRING = "ListViewEmailSelection";
    /**
     * Flat list that backs the adapter, with SectionItem headers mixed in among EntryItem rows; a
     * ListView position maps straight to an index here.
     */
    ArrayList<Item> items = new ArrayList<Item>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        try {
            super.onCreate(savedInstanceState);
            setTitle("");
            setContentView(R.layout.activity_list_view_email_selection);

            final ListView listView = (ListView) findViewById(R.id.listIdentity);
            TelnobexApp appState = ((TelnobexApp) this.getApplicationContext());
            List<String> arrPersonal = new ArrayList<>();
            List<String> arrUnregistered = new ArrayList<>();
            List<String> arrCorporate = new ArrayList<>();
            List<String> arrUnConfigured = new ArrayList<>();
            String personalHeader=getString(R.string.personal_accounts);
            String corporateHeader=getString(R.string.corporate_accounts);
            String unavailableHeader=getString(R.string.unconfigured_accounts);
            // The subtitle is blank for every row except unconfigured ones, which carry the mail
            // configuration error message.
            String misc="";
            String unregisteredHeader=getString(R.string.unregistered_accounts);
            // The unregistered status is checked before key type. keyType 0 goes to corporate, 1
            // to personal and -1 to unconfigured, and any other value is left out. Rows show
            // identity.toString().
            for (KIdentity identity : appState.mListUserLoggedInIdentities) {
                if (identity.getStatus().equalsIgnoreCase("unregistered")) {
                    arrUnregistered.add(identity.toString());
                } else if (identity.keyType() == 0) {
                    arrCorporate.add(identity.toString());
                } else if (identity.keyType() == 1) {
                    arrPersonal.add(identity.toString());
                } else if (identity.keyType() == -1) {
                    arrUnConfigured.add(identity.toString());
                }
            }

            // Example: two personal identities and one unconfigured identity give items [personal
            // header, entry, entry, unconfigured header, entry].
            if (arrPersonal.size() > 0) {
                items.add(new SectionItem(personalHeader));
                for (String a : arrPersonal) {
                    items.add(new EntryItem(a, misc));
                }

            }
            if (arrCorporate.size() > 0) {
                items.add(new SectionItem(corporateHeader));
                for (String b : arrCorporate) {
                    items.add(new EntryItem(b, misc));
                }
            }
            if (arrUnregistered.size() > 0) {
                items.add(new SectionItem(unregisteredHeader));
                for (String b : arrUnregistered) {
                    items.add(new EntryItem(b, misc));
                }
            }
            if (arrUnConfigured.size() > 0) {
                items.add(new SectionItem(unavailableHeader));
                for (String b : arrUnConfigured) {
                    items.add(new EntryItem(b, getString(R.string.mail_config_error_msg)));
                }
            }

            GroupedListView.EntryAdapter adapter = new GroupedListView.EntryAdapter(this, items);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
        } catch (Exception e) {
            // A failure while building the list is only logged, and the screen keeps whatever was
            // set up before the failure.
            LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
        }


    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Position i indexes items directly, and the cast assumes the tapped row is an EntryItem
        // rather than a section header.
        GroupedListView.EntryItem item = (GroupedListView.EntryItem) items.get(i);
        Intent returnIntent = new Intent();
        // The caller reads the selection under the key "from:", colon included.
        returnIntent.putExtra("from:", item.title);
        setResult(RESULT_OK, returnIntent);
        finish();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isOptionItemSelected = false;
        switch (item.getItemId()) {
            case R.id.action_cancel:

                // Cancel also finishes with RESULT_OK, so only the missing "from:" extra tells it
                // apart from a pick.
                Intent returnIntent = new Intent();
                setResult(RESULT_OK, returnIntent);
                finish();
                isOptionItemSelected = true;
                break;

            default:
                isOptionItemSelected = super.onOptionsItemSelected(item);
                break;
        }
        return isOptionItemSelected;

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.list_view_email_selection, menu);
        return true;
    }
}

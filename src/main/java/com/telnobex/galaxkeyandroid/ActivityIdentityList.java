/*
 * Shows the logged-in user's identities in a sectioned list and returns the one picked to the
 * caller. onCreate sorts app.mListUserLoggedInIdentities into four groups and builds items,
 * placing a SectionItem header before each non-empty group. The adapter and the click handler both
 * index that same items list. A tap returns the entry's title under "from:", while back, home and
 * cancel finish with RESULT_OK and no extra.
 */
package com.telnobex.galaxkeyandroid;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.telnobex.galaxkeyandroid.Telnobex.KIdentity;
import com.telnobex.galaxkeyandroid.Telnobex.LoggerTelnobex;
import com.telnobex.galaxkeyandroid.GroupedListView.EntryAdapter;
import com.telnobex.galaxkeyandroid.GroupedListView.EntryItem;
import com.telnobex.galaxkeyandroid.GroupedListView.Item;
import com.telnobex.galaxkeyandroid.GroupedListView.SectionItem;

import java.util.ArrayList;
import java.util.List;

public class ActivityIdentityList extends AppCompatActivity implements AdapterView.OnItemClickListener
{


    String DEBUG_STRING = this.getClass().getName();

    private Toolbar toolbar;

    /**
     * Headers and entries in display order; the list position passed to onItemClick indexes this
     * list.
     */
    ArrayList<Item> items = new ArrayList<Item>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_list_view_email_selection);


            toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            toolbar.setTitle("Accounts");


            getSupportActionBar().setTitle("Accounts");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);

            ListView lv = (ListView) findViewById(R.id.listIdentity);

            TelnobexApp app = ((TelnobexApp) this.getApplicationContext());

            List<String> arrayList = new ArrayList<String>();
            List<String> arrayList2 = new ArrayList<String>();
            List<String> arrayList3 = new ArrayList<String>();
            List<String> arrayList4 = new ArrayList<String>();


            for(KIdentity identity:app.mListUserLoggedInIdentities)
            {
                // A status of "unregistered" takes precedence over key type. Otherwise keyType 1
                // goes to personal, 0 to corporate and -1 to unconfigured, and any other value is
                // not listed.
                if(identity.getStatus().equalsIgnoreCase("unregistered"))
                {
                    arrayList3.add(identity.toString());
                }
                else
                {
                    if (identity.keyType() == 0) arrayList2.add(identity.toString());
                    else if (identity.keyType() == 1) arrayList.add(identity.toString());
                    else if (identity.keyType() == -1) arrayList4.add(identity.toString());
                }

            }


            // Sections appear in the fixed order personal, corporate, unregistered, unconfigured,
            // each only when it has entries.
            if (arrayList.size() > 0)
            {
                items.add(new SectionItem(getString( R.string.personal_accounts)));
                 for (String item : arrayList) {
                    items.add(new EntryItem(item, ""));
                 }
            }

            if (arrayList2.size() > 0)
            {
                items.add(new SectionItem(getString( R.string.corporate_accounts)));
                for (String item : arrayList2) {
                    items.add(new EntryItem(item, ""));
                }

            }
            if (arrayList3.size() > 0)
            {
                items.add(new SectionItem(getString( R.string.unregistered_accounts)));
                for (String item : arrayList3) {
                    items.add(new EntryItem(item, ""));
                }

            }
            if (arrayList4.size() > 0)
            {
                items.add(new SectionItem(getString( R.string.unconfigured_accounts)));
                for (String item : arrayList4) {
                    // Only unconfigured entries carry a subtitle, the mail-config error message;
                    // all other entries get an empty one.
                    items.add(new EntryItem(item, getString(R.string.mail_config_error_msg)));
                }

            }

            EntryAdapter adapter = new EntryAdapter(this, items);

            lv.setAdapter(adapter);
            lv.setOnItemClickListener(this);
        } catch (Exception e)
        {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);
        }

    }



    /**
     * Cancelling still reports RESULT_OK, so callers tell it apart from a pick only by the missing
     * "from:" extra.
     */
    private void fnCancelSelection()
    {
        Intent output= new Intent();
        setResult(RESULT_OK, output);
        finish();
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        EntryItem item = (EntryItem)items.get(position);
        Intent output= new Intent();
        // The key includes the trailing colon, so callers must read it as "from:".
        output.putExtra("from:", item.title);
        setResult(RESULT_OK, output);
        finish();
    }

    @Override
    public void onBackPressed()
    {
        fnCancelSelection();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        Intent output= new Intent();

        switch (item.getItemId())
        {

            case android.R.id.home:
                fnCancelSelection();
                return true;
            // Same outcome as fnCancelSelection: RESULT_OK with an empty intent.
            case R.id.action_cancel:
                setResult(RESULT_OK, output);
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

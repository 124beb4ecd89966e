/*
 * Lets the user pick email addresses from device contacts and returns them as a comma-separated
 * "emails" result extra. On creation it loads every email row when READ_CONTACTS is granted, drops
 * repeated addresses, and pre-selects contacts whose address appears in the incoming "emails"
 * extra. Incoming addresses with no matching contact stay in existing. The selection map, shared
 * with ContactsAdapter, is toggled by taps and survives searching, because the search only swaps
 * the displayed list. The add menu item joins the selected addresses with the leftover incoming
 * ones into the result, and Up cancels.
 */
package com.telnobex.galaxkeyandroid;

import android.Manifest;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnobex.galaxkeyandroid.Adapters.ContactsAdapter;
import com.telnobex.galaxkeyandroid.Adapters.ItemDecorator;
import com.telnobex.galaxkeyandroid.Adapters.RecyclerTouchListener;
import com.telnobex.galaxkeyandroid.POJO.pojo_Contacts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Contacts extends AppCompatActivity {

    SwipeRefreshLayout mSwipeRefreshLayout;
    ArrayList<pojo_Contacts> mListEmailContacts;
    /**
     * Maps each contact address, exactly as read, to whether it is selected; it is shared with the
     * adapter and read when the result is built.
     */
    Map<String, Boolean> selection;
    ContactsAdapter contactsAdapter;
    /**
     * Addresses already listed, used to skip repeated email rows.
     */
    ArrayList<String> mDuplicate;
    RecyclerView recyclerView;
    EditText searchInput;
    /**
     * Incoming addresses. Matched entries are blanked during loading and then dropped, so
     * afterwards this holds mostly addresses not found among the contacts.
     */
    String[] existing;
    String temp;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recyclerview);

        getSupportActionBar().setTitle(getString(R.string.activity_contacts_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        searchInput = (EditText) findViewById(R.id.inputSearch);
        recyclerView = (RecyclerView) findViewById(R.id.recy_list);

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        // The pull-to-refresh gesture is turned off; the layout only holds the list.
        mSwipeRefreshLayout.setEnabled(false);

        try {
            temp = getIntent().getStringExtra("emails");

            // A null extra leaves existing null, so nothing is pre-selected; "a@x,,b@y" yields an
            // empty middle entry, which every later loop skips.
            if (temp != null)
                existing = temp.split(",");

        } catch (Exception e) {
            e.printStackTrace();
        }

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new ItemDecorator(100));

        mListEmailContacts = new ArrayList<>();
        selection = new HashMap<>();
        contactsAdapter = new ContactsAdapter(this, mListEmailContacts,selection);
        recyclerView.setAdapter(contactsAdapter);

        // Without permission the list stays empty, but add still works and returns only the
        // incoming addresses.
        boolean bHasPermission = (ContextCompat.checkSelfPermission(this,  Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED);

        if (mDuplicate == null)
            mDuplicate = new ArrayList<>();

        if (bHasPermission) {
            Cursor emailCursor = getContacts();
            mDuplicate.clear();

            if (emailCursor.moveToFirst()) {
                do {
                    String strName = emailCursor.getString(emailCursor.getColumnIndex(CommonDataKinds.Email.DISPLAY_NAME));
                    String strAddress = emailCursor.getString(emailCursor.getColumnIndex(CommonDataKinds.Email.ADDRESS));
                    long strContactId = emailCursor.getLong(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                    Uri pic = getPictureUri(strContactId);

                    // Duplicate detection is an exact, case-sensitive match on the address; the
                    // first row for an address supplies the name and photo.
                    if (strAddress != null &&  !mDuplicate.contains(strAddress)) {
                        mDuplicate.add(strAddress);
                        if (strName == null)
                            strName = "Unknown";

                        mListEmailContacts.add(new pojo_Contacts(strName, strAddress, pic,strContactId));
                        temp = null;

                        // Trace with incoming "a@x,b@y" and contact b@y: entry 0 does not match,
                        // so b@y is marked false; entry 1 matches, so it is marked true, blanked
                        // and the loop breaks, which keeps the true from being overwritten.
                        if (existing != null) {
                            for (int i = 0; i < existing.length; i++) {
                                if (!existing[i].isEmpty()) {
                                    if (existing[i].equalsIgnoreCase(strAddress)) {
                                        selection.put(strAddress, true);
                                        existing[i] = "";
                                        break;
                                    } else {

                                        selection.put(strAddress, false);
                                        if (temp == null)
                                            temp = existing[i];
                                        else
                                            temp = temp + "," + existing[i];
                                    }
                                } else
                                    selection.put(strAddress, false);

                            }
                        } else
                            selection.put(strAddress, false);

                    }

                } while (emailCursor.moveToNext());

                // Rebuilds existing from the entries still non-empty, e.g. leaving ["a@x"]. If
                // every entry matched, temp stays null and the blanked array is kept, which the
                // add handler skips anyway.
                temp = null;
                if (existing != null)
                    for (String entry : existing)
                        if (!entry.isEmpty())
                            temp = (temp == null) ? entry : temp + "," + entry;
                if (temp != null)
                    existing = temp.split(",");
            }
        }

        contactsAdapter.setSelection(selection);
        contactsAdapter.notifyDataSetChanged();

        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(this, recyclerView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, final int position) {
                try {

                    LinearLayout viewSelcted = (LinearLayout) view.findViewById(R.id.lay_square);
                    TextView tv_Email = (TextView) view.findViewById(R.id.tv_pemail);

                    // Toggles by the address shown in the tapped row, so it stays correct while a
                    // filtered list is displayed; notifyItemChanged redraws only that row. An
                    // address missing from the map unboxes null and throws, which the catch
                    // absorbs.
                    if (selection.get(tv_Email.getText().toString())) {
                        viewSelcted.setBackgroundColor(Color.WHITE);
                        selection.put(tv_Email.getText().toString(), false);

                    } else {
                        viewSelcted.setBackgroundColor(getResources().getColor(R.color.telnobex_red));
                        selection.put(tv_Email.getText().toString(), true);
                    }

                    contactsAdapter.setSelection(selection);
                    contactsAdapter.notifyItemChanged(position);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                filter(s.toString().trim());
            }
        });


    }

    /**
     * An empty query restores the full list; otherwise it keeps contacts whose name or address
     * contains the query, ignoring case. Selection is not touched, so marks persist across
     * searches.
     */
    private void filter(String text) {
        try {

            if (text.length() == 0) {
                contactsAdapter.filterList(mListEmailContacts);
            } else {

                ArrayList<pojo_Contacts> filterdList = new ArrayList<>();
                for (pojo_Contacts item : mListEmailContacts) {
                    // With both fields present either may match. Otherwise only the present field
                    // is tested, and since at most one field can then match, an item is added only
                    // once.
                    if ((item.get_DISPLAY_NAME() != null) && (item.get_ADDRESS() != null)) {
                        if (item.get_DISPLAY_NAME().toLowerCase().contains(text.toLowerCase()) || item.get_ADDRESS().toLowerCase().contains(text.toLowerCase())) {
                            filterdList.add(item);
                        }
                    } else {
                        if (item.get_DISPLAY_NAME() != null && item.get_DISPLAY_NAME().toLowerCase().contains(text.toLowerCase())) {
                            filterdList.add(item);
                        }
                        if (item.get_ADDRESS() != null && item.get_ADDRESS().toLowerCase().contains(text.toLowerCase())) {
                            filterdList.add(item);
                        }
                    }
                }

                contactsAdapter.filterList(filterdList);
            }

            contactsAdapter.setSelection(selection);
            contactsAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_contacts, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        Intent resultIntent = new Intent();
        switch (item.getItemId()) {
            // respond to menu item selection

            case R.id.action_add:

                String emails = null;

                // Iterates a HashMap, so the addresses come out in no fixed order rather than in
                // list order.
                for (Map.Entry<String, Boolean> entry : selection.entrySet()) {
                    String key = entry.getKey();
                    boolean value = entry.getValue();

                    if (value && !key.trim().isEmpty()) {
                        if (emails == null)
                            emails = key.trim();
                        else
                            emails = emails + "," + key.trim();
                    }
                }

                // Keep addresses passed in that are not among the device contacts
                if (existing != null) {
                    for (int i = 0; i < existing.length; i++) {
                        if (!existing[i].isEmpty()) {
                            if (emails == null)
                                emails = existing[i].trim();
                            else
                                emails = emails + "," + existing[i].trim();
                        }
                    }
                }

                // The add action always ends with RESULT_OK, using an empty string when nothing is
                // selected or kept.
                if (emails != null) {
                    resultIntent.putExtra("emails", emails);
                    setResult(RESULT_OK, resultIntent);
                } else {
                    resultIntent.putExtra("emails", "");
                    setResult(RESULT_OK, resultIntent);
                }

                finish();
                return true;
            case android.R.id.home:
                // Up returns RESULT_CANCELED without an "emails" extra.
                setResult(RESULT_CANCELED, resultIntent);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Queries every email row for display name, address and contact id, sorted by address with
     * localized collation; any exception makes it return null.
     */
    private Cursor getContacts() {
        Cursor cursor;
        try {
            Uri uri = CommonDataKinds.Email.CONTENT_URI;
            String[] projection = new String[]{CommonDataKinds.Email.DISPLAY_NAME, CommonDataKinds.Email.ADDRESS, CommonDataKinds.Phone.CONTACT_ID};
            String selection = null;
            String[] selectionArgs = null;
            String sortOrder = CommonDataKinds.Email.ADDRESS+ " COLLATE LOCALIZED ASC";

            cursor = getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (Exception e) {
            e.getMessage();
            cursor = null;
        }

        return cursor;
    }

    /**
     * Returns the contact's photo directory URI only when a photo data row exists for that contact
     * id; a missing row, a null cursor or any exception gives null.
     */
    public Uri getPictureUri(long CONTACT_ID) {
        try {
            // The selection is built by concatenation; CONTACT_ID is a long, so only digits enter
            // the query text.
            Cursor cur = getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,  ContactsContract.Data.CONTACT_ID + "=" + CONTACT_ID + " AND "
                            + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'", null, null);
            if (cur != null) {
                boolean hasPhoto = cur.moveToFirst();
                cur.close();
                if (!hasPhoto)
                    return null;

            } else
                return null;

            // Appends the id to the contacts URI and then the photo directory segment; contact 42
            // gives the contact-42 photo URI.
            Uri person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, CONTACT_ID);
            return Uri.withAppendedPath(person, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);


        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}

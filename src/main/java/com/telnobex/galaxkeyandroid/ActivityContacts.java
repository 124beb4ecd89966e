/*
 * Lets the user pick email addresses from the device contacts and returns them as one
 * comma-separated string. The caller passes addresses it has already chosen in the "emails" extra.
 * On each onResume, fnRefresh reloads the shared app phonebook from the Email content provider,
 * removes duplicate addresses and marks the passed-in addresses as selected in the selection map.
 * Row taps toggle entries in that map, and the search box narrows the adapter's list through
 * filter. The add menu action joins the selected addresses with any passed-in ones that matched no
 * contact. The adapter is handed the same map and told to redraw after each change.
 */
package com.telnobex.galaxkeyandroid;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnobex.galaxkeyandroid.Adapters.ContactsAdapter;
import com.telnobex.galaxkeyandroid.Adapters.ItemDecorator;
import com.telnobex.galaxkeyandroid.Adapters.RecyclerTouchListener;
import com.telnobex.galaxkeyandroid.Telnobex.LoggerTelnobex;
import com.telnobex.galaxkeyandroid.POJO.pojo_Contacts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ActivityContacts extends AppCompatActivity
{
    String DEBUG_STRING = this.getClass().getName();
    RecyclerView recyclerView;
    ContactsAdapter contactsAdapter;
    EditText searchInput;
    /**
     * Maps each lowercased address to whether it is chosen. The map lives as long as the activity,
     * so choices survive each fnRefresh on resume and each filter pass.
     */
    Map<String, Boolean> selection;
    /**
     * Addresses handed in by the caller. fnRefresh blanks or drops those it matches to a contact,
     * so what remains here is appended unchanged by the add action.
     */
    String[] existing;
    /**
     * Scratch string used first for the raw extra in onCreate and later in fnRefresh to rebuild
     * the unmatched part of existing.
     */
    String temp;

    /**
     * Application object holding the lists shared with the adapter: mListEmailPhoneBook is the
     * full contact list, and mDuplicatePhoneBook holds the addresses already seen during a load.
     */
    TelnobexApp app;

    private Toolbar toolbar;

    SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recyclerview);
        findViewById(R.id.appbarlay).setVisibility(View.VISIBLE);


        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setTitle(getString(R.string.activity_contacts_title));

        app = ((TelnobexApp) this.getApplicationContext());

        ActionBar ab = this.getSupportActionBar();
        ab.setTitle(this.getString(R.string.activity_contacts_title));
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);

            searchInput = (EditText) findViewById(R.id.inputSearch);
            recyclerView = (RecyclerView) findViewById(R.id.recy_list);

            mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
            // Swipe-to-refresh is switched off, so the list reloads only through onResume.
            mSwipeRefreshLayout.setEnabled(false);

            try {
                Intent i = getIntent();
                // A missing extra leaves existing null, and every later reader checks for that.
                temp = i.getStringExtra("emails");
                if (temp != null)
                    existing = temp.split(",");
            } catch (Exception e) {
                e.printStackTrace();
                LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);
            }

            LinearLayoutManager llm = new LinearLayoutManager(getApplicationContext());
            llm.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(llm);
            recyclerView.setItemAnimator(new DefaultItemAnimator());

            ItemDecorator itemDecorator = new ItemDecorator(100);
            recyclerView.addItemDecoration(itemDecorator);

            selection = new HashMap<>();
            // The adapter is given the app's list object, so when fnRefresh clears and refills
            // that list the adapter shows the new contents once notified.
            contactsAdapter = new ContactsAdapter(ActivityContacts.this,app.mListEmailPhoneBook, selection);
            recyclerView.setAdapter(contactsAdapter);

            recyclerView.addOnItemTouchListener(new RecyclerTouchListener(ActivityContacts.this, recyclerView, new RecyclerTouchListener.ClickListener() {
                @Override
                public void onClick(final View view, final int position) {
                    registerForContextMenu(view);
                    try {
                        LinearLayout rl = ((LinearLayout) view.findViewById(R.id.lay_square));
                        TextView email = (TextView) view.findViewById(R.id.tv_pemail);
                        TextView name = (TextView) view.findViewById(R.id.tv_pname);
                        // The address shown in the row is the map key. fnRefresh puts every loaded
                        // address into the map, so a tap flips that entry between true and false
                        // and restyles the row to match the new state.
                        if (selection.get(email.getText().toString())) {
                            selection.put(email.getText().toString(), false);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                // Centre of the square is taken from its bounds, e.g. left 0 and
                                // right 120 give cx 60. The radius is the larger side, so the
                                // reveal covers the whole square.
                                int cx = (rl.getLeft() + rl.getRight()) / 2;
                                int cy = (rl.getTop() + rl.getBottom()) / 2;
                                int finalRadius = Math.max(rl.getWidth(), rl.getHeight());

                                rl.setBackgroundColor(Color.WHITE);
                                email.setTextColor(ActivityContacts.this.getResources().getColor(R.color.textGray));
                                name.setTextColor(ActivityContacts.this.getResources().getColor(R.color.textGray));

                                ViewAnimationUtils.createCircularReveal(rl, cx, cy,0, finalRadius).start();

                            } else {
                                rl.setBackgroundColor(Color.WHITE);
                                email.setTextColor(ActivityContacts.this.getResources().getColor(R.color.textGray));
                                name.setTextColor(ActivityContacts.this.getResources().getColor(R.color.textGray));
                            }
                        } else {
                            selection.put(email.getText().toString(), true);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                int cx = (rl.getLeft() + rl.getRight()) / 2;
                                int cy = (rl.getTop() + rl.getBottom()) / 2;
                                int finalRadius = Math.max(rl.getWidth(), rl.getHeight());

                                rl.setBackgroundColor(ActivityContacts.this.getResources().getColor(R.color.telnobex_red));
                                email.setTextColor(Color.WHITE);
                                name.setTextColor(Color.WHITE);

                                ViewAnimationUtils.createCircularReveal(rl, cx, cy,0, finalRadius).start();

                            } else {
                                rl.setBackgroundColor(ActivityContacts.this.getResources().getColor(R.color.telnobex_red));
                                email.setTextColor(Color.WHITE);
                                name.setTextColor(Color.WHITE);
                            }
                        }
                        // The adapter is handed the map again and redraws only this row, so its
                        // bound views agree with the new selection state.
                        contactsAdapter.setSelection(selection);
                        contactsAdapter.notifyItemChanged(position);
                    } catch (Exception e) {
                        e.printStackTrace();
                        LoggerTelnobex.fnLogException(ActivityContacts.this, DEBUG_STRING, e);
                    }
                }

                @Override
                public void onLongClick(View view, int position) {

                }
            }));
            searchInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Runs after every edit. Leading and trailing spaces are trimmed, so a blank
                    // query restores the full list.
                    filter(editable.toString().trim());
                }
            });

    }

    @Override
    protected void onResume() {
        super.onResume();
        {
            fnRefresh();
        }
    }

    //Based on user input, currently Name Or Email
    private void filter(String text)
    {
        try {
            if (text.length() != 0) {
                ArrayList<pojo_Contacts> filteredList = new ArrayList<>();

                for (pojo_Contacts s : app.mListEmailPhoneBook) {

                    if (s.get_DISPLAY_NAME() != null && s.get_ADDRESS() != null) {

                        if (s.get_DISPLAY_NAME().toLowerCase().contains(text.toLowerCase()) || s.get_ADDRESS().toLowerCase().contains(text.toLowerCase())) {
                            filteredList.add(s);
                        }

                    } else {

                        if (s.get_DISPLAY_NAME() != null) {

                            if (s.get_DISPLAY_NAME().toLowerCase().contains(text.toLowerCase())) {

                                filteredList.add(s);
                            }

                        }

                        if (s.get_ADDRESS() != null) {

                            if (s.get_ADDRESS().toLowerCase().contains(text.toLowerCase())) {

                                filteredList.add(s);
                            }
                        }

                    }
                }

                // Only the adapter's shown list changes; app.mListEmailPhoneBook stays whole for
                // the next query.
                contactsAdapter.filterList(filteredList);
            } else {
                contactsAdapter.filterList(app.mListEmailPhoneBook);
            }
            // The selection map is passed again so rows rebound after filtering keep their chosen
            // state.
            contactsAdapter.setSelection(selection);
            contactsAdapter.notifyDataSetChanged();
        } catch (Exception e){
            e.printStackTrace();
            LoggerTelnobex.fnLogException(ActivityContacts.this, DEBUG_STRING, e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_contacts, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            // Hides the keyboard before leaving or opening another screen. If nothing has focus,
            // the failure is logged and handling of the item goes on.
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(ActivityContacts.this, DEBUG_STRING, e);
        }

        Intent output = new Intent();
        switch (item.getItemId())
        {

            // Opens the system insert-contact screen with an empty email field. The new contact
            // appears when the return to this screen runs onResume and fnRefresh again.
            case R.id.action_new:
                String email = "";
                fnAddContact(email);
                return true;
            case android.R.id.home:
                setResult(RESULT_CANCELED, output);
                finish();
                return true;
            // Home and cancel both return RESULT_CANCELED with an empty intent.
            case R.id.action_cancel:
                setResult(RESULT_CANCELED, output);
                finish();
                return true;
            case R.id.action_add:
                // Joins the chosen addresses first, then the leftover passed-in ones. For example,
                // selection {a@x=true, c@z=false} with existing ["", "b@y"] gives "a@x,b@y". The
                // order of the selected part follows HashMap iteration order.
                String Final = null;

                for(Map.Entry<String, Boolean> entry : selection.entrySet())
                {
                    String key = entry.getKey();
                    boolean val = entry.getValue();
                    if(val && !key.trim().isEmpty())
                    {
                        if(Final == null)Final = key.trim();
                        else Final += ","+key.trim();

                    }
                }
                if(existing != null)
                {
                    for(int i = 0; i < existing.length; i++)
                    {
                        if(!existing[i].isEmpty())
                        {
                            if(Final == null)Final = existing[i].trim();
                            else Final += ","+existing[i].trim();
                        }
                    }
                }
                // The result is RESULT_OK with an "emails" extra in both branches, set to an empty
                // string when nothing was chosen.
                if(Final != null)
                {
                    output.putExtra("emails", Final);
                    setResult(RESULT_OK, output);
                }
                else
                {
                    output.putExtra("emails", "");
                    setResult(RESULT_OK, output);
                }
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }



    @SuppressWarnings("deprecation")
    private Cursor getContacts()
    {
        try {
            // Run query
            Uri uri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
            // Returns one row per email data row, so a contact with two addresses yields two rows,
            // sorted by address with locale collation.
            String[] projection = new String[] {
                    ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Email.DATA,
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID
            };

            return getContentResolver().query(uri, projection, null, null, ContactsContract.CommonDataKinds.Email.DATA
                    + " COLLATE LOCALIZED ASC");
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            LoggerTelnobex.fnLogException(ActivityContacts.this, DEBUG_STRING, ex);
        }
        return null;
    }
    public Uri getPictureUri(long id) {
        try {
            // Checks whether any Data row of this contact has the photo MIME type. Only the
            // existence of such a row matters, and the cursor is closed on both outcomes.
            Cursor cursor = this.getContentResolver()
                    .query(Data.CONTENT_URI, null, Data.CONTACT_ID + "="
                            + id + " AND " + Data.MIMETYPE + "='"
                            + Photo.CONTENT_ITEM_TYPE + "'", null, null);

            if (cursor != null) {
                if (!cursor.moveToFirst()) {
                    cursor.close();
                    return null; // no photo
                }
                cursor.close();
            } else {
                return null; // error in cursor process
            }
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);
            return null;
        }
        // Builds the contact's photo directory URI, e.g. id 42 gives the Contacts URI with
        // /42/photo appended.
        Uri person = ContentUris.withAppendedId(
                ContactsContract.Contacts.CONTENT_URI, id);
        return Uri.withAppendedPath(person,
                ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
    }
    private void fnRefresh()
    {
        // The list is emptied even when READ_CONTACTS is not granted; in that case nothing is
        // loaded but the adapter is still notified.
        app.mListEmailPhoneBook.clear();

        boolean permission = ContextCompat.checkSelfPermission(ActivityContacts.this, Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED;
        // Read and show data
        if (app.mDuplicatePhoneBook == null) {
            app.mDuplicatePhoneBook = new ArrayList<String>();
        }
        if (permission) {
            Cursor mContacts = getContacts();
            long contactId;
            Uri contactImage;

            // The set used to detect duplicates is reset on every load, so it only holds addresses
            // from this query.
            app.mDuplicatePhoneBook.clear();

            if (mContacts.moveToFirst()) {
                do
                {
                    String name = mContacts
                            .getString(mContacts
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME));
                    String phone = mContacts
                            .getString(mContacts
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                    contactId = mContacts
                            .getLong(mContacts
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID));
                    // The photo lookup runs before the null and duplicate checks, so it also
                    // happens for rows that are then skipped.
                    contactImage = getPictureUri(contactId);

                    if(phone == null) continue;

                    // Addresses are lowercased before the duplicate check and before use as
                    // selection keys, so case variants collapse into one entry.
                    phone = phone.toLowerCase();


                    if( app.mDuplicatePhoneBook.contains(phone)) continue;

                    else  app.mDuplicatePhoneBook.add(phone);

                    // A missing name, or a name equal to the address, is shown as "Unknown".
                    if(name == null || name.equalsIgnoreCase(phone) )
                    {
                        name = "Unknown";
                    }


                    app.mListEmailPhoneBook.add(new pojo_Contacts(name, phone, contactImage,contactId));

                    // temp is rebuilt for each contact from the passed-in addresses that are not
                    // yet matched.
                    temp = null;

                    // Reconciles passed-in addresses with this contact: a match is marked true and
                    // blanked so later contacts skip it, and each unmatched non-blank address goes
                    // into temp. For example, existing ["a@x","b@y"] with contacts a@x then c@z:
                    // a@x is set true and existing[0] becomes "", both passes leave temp "b@y",
                    // and existing ends as ["b@y"].
                    if(existing != null)
                    {
                        for(int i = 0; i < existing.length; i++)
                        {
                            if(!existing[i].isEmpty())
                            {
                                if(existing[i].equalsIgnoreCase( phone) )
                                {
                                    selection.put(phone, true);
                                    existing[i] = "";
                                    // This continue moves on to the next existing entry, which
                                    // keeps the matched address out of temp.
                                    continue;
                                }
                                else if(!selection.containsKey(phone))
                                    selection.put(phone, false);

                                if(temp == null)
                                    temp = existing[i];
                                else
                                    temp += ","+existing[i];

                            }
                            else
                            {

                                if(!selection.containsKey(phone))
                                    selection.put(phone, false);
                            }
                        }
                    }


                    // Ensures every loaded address has a key, so the tap handler can read a value
                    // for it.
                    if(!selection.containsKey(phone)) selection.put(phone, false);


                } while (mContacts.moveToNext());

                // If every passed-in address matched, temp stays null and existing keeps its
                // blanked entries, which the add action skips.
                if(temp != null)
                    existing = temp.split(",");

            }
            mContacts.close();
        }
        contactsAdapter.setSelection(selection);
        contactsAdapter.notifyDataSetChanged();

    }

    private void fnAddContact(String phone) {
        // Opens the contacts app's insert screen with the given address prefilled in the email
        // field.
        Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
        intent.putExtra(ContactsContract.Intents.Insert.EMAIL, phone);
        startActivity(intent);
    }

}

/*
 * Shows a list of two-step verification accounts stored in a greenDAO table, and keeps a six-digit
 * time-based pin fresh on screen for each one. onCreate loads every TwoStep row into subEntries,
 * binds that list to the adapter and starts a one-second timer that recomputes each pin on the UI
 * thread. The menu starts a ZXing scan. onActivityResult Base64-decodes the scanned text twice,
 * decrypts it with KSecure and reads the account and secret from XML. It then inserts or updates
 * the row, passes the details to fnSend2FADetails and relaunches the activity so onCreate rereads
 * the table. Long-pressing a row offers a confirmed delete from both the table and the list.
 */
package com.telnobex.galaxkeyandroid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telnobex.galaxkeyandroid.GreenDAO.DaoMaster;
import com.telnobex.galaxkeyandroid.GreenDAO.DaoSession;
import com.telnobex.galaxkeyandroid.GreenDAO.TwoStep;
import com.telnobex.galaxkeyandroid.GreenDAO.TwoStepDao;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import telnobex.KSecure;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Holds the greenDAO session and DAO opened in onCreate. subEntries is the one list shared by the
 * adapter, the pin timer and the delete handler, and each of them changes it on the UI thread.
 */
public class TwoStepActivity extends AppCompatActivity {

    private TextView textViewResult;

    private TextView textViewName;

    private TextView textViewAddress;

    private TextView textViewRandom;

    private IntentIntegrator qrScan;

    EditText meditTextUserid,meditTextIssuer,meditTextKey;

    Dialog mDialogForOptions,mDialogForManualEntry;

    QRDetailsListAdapter adapter;
    ListView mlistViewQRDeatils;

    Button mSubmitManualDeatils;

    private DaoMaster daoMaster;
    private DaoSession daoSession;
    private SQLiteDatabase db;
    public final String fileName = "QRCodeDetailsFile";
    private TwoStepDao mTwoStepDao;
    /**
     * Set on long-press to the row the delete dialog acts on, and reused in onActivityResult for
     * the scanned account's row.
     */
    TwoStep mTwoStep;
    ArrayList<TwoStep> subEntries = new ArrayList<>();
    boolean mbIsEdit = false;
    Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_two_step);

        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // Opens the app database through greenDAO's DevOpenHelper; the DAO obtained below
            // serves every later read, insert and delete in this class.
            DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this, "telnobexGSS.db", null);
            db = helper.getWritableDatabase();
            daoMaster = new DaoMaster(db);
            daoSession = daoMaster.newSession();
            mTwoStepDao = daoSession.getTwoStepDao();

            mlistViewQRDeatils = (ListView) findViewById(R.id.qrdetails_list);
            qrScan = new IntentIntegrator(this);

            // Loads all stored rows once. Later changes reach the list only by direct edits to
            // subEntries or by the relaunch after a scan.
            List<TwoStep> itemsUserId = mTwoStepDao.queryBuilder().list();
            if (itemsUserId.size() > 0) {
                for (int i = 0; i < itemsUserId.size(); i++) {
                    subEntries.add(itemsUserId.get(i));
                }
            }

            adapter = new QRDetailsListAdapter(TwoStepActivity.this, subEntries);
            mlistViewQRDeatils.setAdapter(adapter);

            // Refresh the TOTP pins of all entries every second
            timer = new Timer();
            // Runs first at once, then every 1000 ms. The task runs on the Timer's own thread, so
            // the pin work is posted to the UI thread, where the adapter's data may be changed.
            timer.schedule(new TimerTask() {

                public void run() {

                    TwoStepActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            // Pull the Seed
                            for (int i = 0; i < subEntries.size(); i++) {
                                // The seed is the hex of the stored key string's bytes in the
                                // default charset, not a decoding of the key; e.g. a key "AB"
                                // yields the bytes 0x41 and 0x42, each turned into two hex digits.
                                String seed = bytesToHex(subEntries.get(i).getKey().getBytes());
                                long T0 = 0;
                                long X = 30;
                                long T = 0;
                                String steps = "0";

                                long currenttime = System.currentTimeMillis() / 1000;
                                // Counts 30-second steps since the epoch; e.g. at 1000000 s, T is
                                // 33333, which is 8235 in hex. The pin is recomputed every second
                                // but only changes when a new 30-second window begins.
                                T = (currenttime - T0) / X;
                                steps = Long.toHexString(T).toUpperCase();
                                // 0's must be added to the start of the string to do the proper hash
                                while (steps.length() < 16) steps = "0" + steps;

                                // Six digits from HMAC-SHA1 over the padded step counter. The pin
                                // is set only on the entity in memory; no DAO call here saves it.
                                String result = TOTP.generateTOTP(seed, steps, "6", "HmacSHA1");
                                String abc = String.valueOf(result);
                                subEntries.get(i).setStrPin(abc);
                            }
                            // One refresh after every entry is updated redraws the whole list.
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }, 0, 1000);

            mlistViewQRDeatils.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long l) {
                    // Kept in the field so the confirm handler below deletes the row that was
                    // pressed; position is final so the same handler can remove it from the list.
                    mTwoStep = subEntries.get(position);


                    AlertDialog.Builder builder = new AlertDialog.Builder(TwoStepActivity.this);
                    final String[] itemsArray = new String[]{"Delete"};
                    builder.setItems(itemsArray, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:

                                    AlertDialog.Builder builderText = new AlertDialog.Builder(TwoStepActivity.this);

                                    builderText.setMessage("Removing this account will NOT TURN OFF 2 step verification. This may prevent you from signing into your account.");

                                    builderText.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Deletes from the table first, then from the
                                            // in-memory list at the captured position, so both
                                            // stay in step without a reload.
                                            mTwoStepDao.delete(mTwoStep);
                                            subEntries.remove(position);
                                            adapter.notifyDataSetChanged();
                                            Toast.makeText(getApplicationContext(),"Record deleted", Toast.LENGTH_LONG).show();
                                            dialog.dismiss();
                                        }
                                    });
                                    builderText.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    builderText.show();

                                    break;
                                default:
                                    break;
                            }
                        }
                    });

                        builder.show();



                    return true;
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        // Inflates the menu that holds the new_code item, which starts a scan.
        inflater.inflate(R.menu.new_code, menu);


        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                break;

            // Starts the ZXing scanner activity; its result comes back through onActivityResult.
            case R.id.new_code:
                try {
                    qrScan.initiateScan();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            default:
                // Unhandled items go to the superclass, and its return value is reported.
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    //Getting the scan results
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //retrieve scan result
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

        // parseActivityResult returns null when the request was not a ZXing scan; such results go
        // to the superclass.
        if (result != null) {
            //we have a result
            if (result.getContents() == null) {
                // A null content means the scan was cancelled or read nothing.
                Toast.makeText(this, "Result Not Found", Toast.LENGTH_LONG).show();
            } else {
                try {
                    // The scanned text is Base64 twice over. The first decode yields Base64 text,
                    // and the second yields the encrypted bytes passed to AESDecrypt.
                    byte[] byteOriginal = Base64.decode(result.getContents(), Base64.DEFAULT);
                    String byteString = new String(byteOriginal);
                    byte[] actualOriginal = Base64.decode(byteString, Base64.DEFAULT);
                    KSecure objKSecure = new KSecure(getApplicationContext());
                    byte[] bytePlainIdentity = objKSecure.AESDecrypt(actualOriginal, "AES_KEY_PLACEHOLDER");
                    String strResult = new String(bytePlainIdentity);

                    String email ="";
                    String secret ="";
                    // The decrypted text is read as XML: the first e element gives the account and
                    // the first s element the secret. If either is absent, the node is null,
                    // getTextContent throws, and the outer catch shows the message as a toast.
                    if (strResult.length() > 0) {


                        XPath xPath = XPathFactory.newInstance().newXPath();

                        StringReader reader = new StringReader(strResult);
                        InputSource inputSource = new InputSource(reader);

                        Node nodeQR = (Node) xPath.evaluate("/", inputSource, XPathConstants.NODE);

                         Node nodeEmail = (Node) xPath.evaluate("//e", nodeQR, XPathConstants.NODE);
                         email = nodeEmail.getTextContent();


                        Node nodesecret = (Node) xPath.evaluate("//s", nodeQR, XPathConstants.NODE);
                         secret = nodesecret.getTextContent();

                    }

                    try{
                        // Looks up an existing row by user name, so rescanning the same account
                        // replaces its secret instead of adding a duplicate. If the query throws,
                        // the account is treated as new.
                        mTwoStep = mTwoStepDao.queryBuilder().where(TwoStepDao.Properties.UserName.eq(email)).unique();
                    }catch(Exception e) {
                        mTwoStep = null;
                    }

                    if (mTwoStep == null) {
                        // The service label passed here is always the same fixed string.
                        mTwoStep = new TwoStep(null, "Telnobex", email, secret);
                        mTwoStepDao.insert(mTwoStep);
                        Toast.makeText(this, "inserted rows for scanning", Toast.LENGTH_LONG).show();
                    } else {
                        mTwoStep.setKey(secret);
                        mTwoStepDao.insertOrReplace(mTwoStep);
                        Toast.makeText(this, "updated!", Toast.LENGTH_LONG).show();
                    }

                    // Runs after either branch with the decrypted values; any exception it throws
                    // is caught below and shown as a toast.
                    fnSend2FADetails("Telnobex", email, secret);



                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(TwoStepActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }


        // Reached for every result, including cancelled scans and requests handled by the
        // superclass. The screen is therefore always relaunched, and onCreate rereads the table
        // into a fresh list.
        onRestart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onActivityResult calls this too; the screen is started again only once.
        if (isFinishing())
            return;
        // Starts a new instance and finishes this one, so the new onCreate reloads all rows and
        // starts its own timer.
        Intent i = new Intent(TwoStepActivity.this, TwoStepActivity.class);
        startActivity(i);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Stops the pin timer, which otherwise keeps posting updates for a destroyed activity.
        // timer is null if onCreate threw before creating it.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs when setContentView installs the layout, so the empty view is attached before onCreate
     * goes on to use the list.
     */
    @Override
    public void onContentChanged() {
        super.onContentChanged();

        View empty = findViewById(R.id.empty);
        ListView list = (ListView) findViewById(R.id.qrdetails_list);
        list.setEmptyView(empty);
    }

    public static String bytesToHex(byte[] bytes) {
        // Each byte becomes two characters, so the output is twice the input length.
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masks to 0..255 because Java bytes are signed; e.g. -85 becomes 171, whose high
            // nibble 10 and low nibble 11 index TOTP.hexArray.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = TOTP.hexArray[v >>> 4];
            hexChars[j * 2 + 1] = TOTP.hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }




    public void fnSend2FADetails(final String service, final String account, final String secretkey)
    {

        // Identifies the device by its ANDROID_ID and a model-and-manufacturer label. Both go to
        // KSecure together with the service, account and secret.
        String deviceid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        String deviceName = Build.MODEL + " " + Build.MANUFACTURER;

        KSecure kSecure = new KSecure(TwoStepActivity.this);
        kSecure.fnSendTwoFactorInfo(service,account,secretkey,deviceid,deviceName);

    }


}

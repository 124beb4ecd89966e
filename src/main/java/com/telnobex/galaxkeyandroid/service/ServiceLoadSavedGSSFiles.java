/*
 * Retries GSS file uploads that were left behind. For each identity folder under the app's private
 * "Appliance" directory, it reads the reference number from Gss_Ref.txt and copies each listed
 * attachment from the app data directory into that folder. It then sends the copy in chunks of up
 * to 512 KB. Each chunk is gzipped and Base64 encoded, then wrapped in a small XML parameters
 * document together with values passed through cryptoHelper.c, and finally sent as a GSS
 * UPLOAD_GSS_FILE request under the folder's identity. onStartCommand starts a new task on the
 * thread pool on each call, and onPostExecute stops the service.
 */
package com.telnobex.galaxkeyandroid.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Base64;

import com.telnobex.galaxkeyandroid.ActivityAuthentication;
import com.telnobex.galaxkeyandroid.core.TelnobexSession;
import com.telnobex.galaxkeyandroid.core.AppLog;
import com.telnobex.galaxkeyandroid.core.RequestBuilder;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * A started, unbound service; every start returns START_STICKY.
 */
public class ServiceLoadSavedGSSFiles extends Service {

    public ServiceLoadSavedGSSFiles() 
    {
    }

    Context appContext;
    String logTag = this.getClass().getName();

    @Override
    public void onCreate() {
        super.onCreate();
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Set before the task starts, because the task's catch blocks log with appContext.
        appContext=getApplicationContext();
        try {
            // A fresh task is created on each start, with no check for a running one, so two
            // starts can overlap two passes.
            UploadSavedGssTask uploadSavedGssTask=new UploadSavedGssTask();
            uploadSavedGssTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);

        }catch(Exception ex){
            ex.printStackTrace();
            AppLog.logException(appContext, logTag, ex);
        }
        return START_STICKY;

    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    class UploadSavedGssTask extends AsyncTask<String, Integer, String> {

        public UploadSavedGssTask() {
        }

        @Override
        protected String doInBackground(String... params) {

            try {
                AppLog.log(logTag+": Executing background task to upload any GSS files if any failed before");

               Context context =getApplicationContext();


                //List all files in location to get the identity folder names
                String gssRefNo ="";
 					// getDir creates the directory when it is missing, so on a first run an empty
 					// directory is returned and the loop below finds no folders.
 					File fileLocation= context.getDir("Appliance", Context.MODE_PRIVATE);
					if(!fileLocation.exists()){//Making sure to check on path at which these files should be.
                        return "";
                    }
					// This is the same path as fileLocation, wrapped again as a File.
					File dataDirectory = new File(String.valueOf(fileLocation));
					String[] folderList = dataDirectory.list();

					// list() returns null when the path is not a directory or cannot be read.
					if (folderList==null){
       					return "";
    				}
      
                for (String folder:folderList) {

                    // Each entry is treated as a folder named after an identity; the name is later
                    // passed to selectIdentity and used in the encoded file name.
                    File savedGssFolder = new File(fileLocation+"/"+folder);
                    if (savedGssFolder.exists()==true){
                        String[] fileList = savedGssFolder.list();
                        // Only the first line of Gss_Ref.txt is used. A folder without that file
                        // uses "" for gssRefNo.
                        gssRefNo = "";
                        File file = new File(savedGssFolder+"/Gss_Ref.txt");
                        // A null list means the entry is a plain file or could not be read, and it
                        // is skipped.
                        if (fileList==null){
                            continue;
                        }else
                        {
                            if (Arrays.asList(fileList).contains("Gss_Ref.txt")) {
                                // Only the first line is read. An empty file makes readLine return
                                // null, and that null becomes gssRefNo.
                                BufferedReader br = new BufferedReader(new FileReader(file.getAbsolutePath()));
                                String gssRef = br.readLine();
                                gssRefNo = gssRef;
                                br.close();
                            }

                            // A folder with no entries is removed in the else branch; File.delete
                            // removes a directory only when it is empty.
                            if (fileList.length>0){
                                for (String attachment:fileList) {
                                    // The reference file holds metadata and is never sent as an
                                    // attachment.
                                    if (attachment.equals("Gss_Ref.txt"))
                                        continue;
                                    String xml ="";
                                    // The session is built from the static
                                    // ActivityAuthentication.context, not from this service's
                                    // context.
                                    TelnobexSession telnoBexSession = new TelnobexSession(ActivityAuthentication.context);
                                    c.c.a.h_2 cryptoHelper = new c.c.a.h_2();

                                    // The attachment's data comes from a file of the same name in
                                    // the app data directory. If that source is missing, nothing
                                    // is sent for this name, and each run overwrites the copy in
                                    // the folder.
                                    File source = new File(getApplicationInfo().dataDir+"/"+attachment);
                                    File dest  = new File(savedGssFolder,attachment);
                                    if (source.exists()) {
                                        InputStream in = new FileInputStream(source);
                                        OutputStream out = new FileOutputStream(dest);

                                        // Copy the bits from instream to outstream
                                        byte[] buf = new byte[1024];
                                        int len;
                                        while ((len = in.read(buf)) > 0) {
                                            out.write(buf, 0, len);
                                        }
                                        in.close();
                                        out.close();
                                    }else{
                                        continue;
                                    }
                                    // The size of the fresh copy. It marks the last chunk and
                                    // decides whether the copy is deleted.
                                    long expectedSize = dest.length();

                                    // Reads can return up to 512 KB each. For example, a
                                    // 1,200,000-byte file goes as 524288, 524288 and 151424 bytes,
                                    // and only the third chunk has lp set to True.
                                    byte[] bytes =new byte[512*1024];
                                    long totalRead=0; 
                                    boolean isUploadFailed = false;
                                    int len=0;
                                    InputStream instream = new FileInputStream(dest);

                                    while((len = instream.read(bytes, 0, bytes.length)) > 0){
                                        totalRead=totalRead+len;



                                        //GZIP the byte array

                                        ByteArrayOutputStream rstBao = new ByteArrayOutputStream();
                                        // Each chunk is gzipped as its own complete stream, so the
                                        // receiver can decompress every request alone.
                                        GZIPOutputStream zos = new GZIPOutputStream(rstBao);

                                        zos.write(bytes,0, len);//Write The Compressed Data Into ByteArrayOutputStream

                                        zos.close();
                                        byte[] compressedBytes = rstBao.toByteArray();//Get The Compressed Bytes

                                        String base64CompressedByteString = Base64.encodeToString(compressedBytes, Base64.NO_WRAP);



                                        // The path "/folder/attachment", this chunk's byte count
                                        // and the constant "0" each go through cryptoHelper.c with
                                        // the fixed string and are Base64 encoded without line
                                        // breaks.
                                        String cipherTextfileName = Base64.encodeToString(cryptoHelper.c(("/"+folder + "/" + attachment).getBytes(StandardCharsets.UTF_8),"REPLACE_WITH_KEY"),Base64.NO_WRAP);
                                        String cipherTextByteCount = Base64.encodeToString(cryptoHelper.c(String.valueOf(len).getBytes(StandardCharsets.UTF_8),"REPLACE_WITH_KEY"),Base64.NO_WRAP);
                                        String cipherTextGssid = Base64.encodeToString(cryptoHelper.c(("0").getBytes(StandardCharsets.UTF_8),"REPLACE_WITH_KEY"),Base64.NO_WRAP);

                                        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
                                        DocumentBuilder docBuilder = null;
                                        try {
                                            docBuilder = docFactory.newDocumentBuilder();

                                            // root elements
                                            Document doc = docBuilder.newDocument();
                                            // The elements are appended in the order fn, ds, d,
                                            // lp, m, ref under a single parameters root.
                                            org.w3c.dom.Element rootElement = doc.createElement("parameters");
                                            doc.appendChild(rootElement);

                                            /*
                                            Creating elements and node in document

                                             */
                                            org.w3c.dom.Element fn = doc.createElement("fn");
                                            fn.appendChild(doc.createTextNode(cipherTextfileName));
                                            rootElement.appendChild(fn);

                                            org.w3c.dom.Element ds = doc.createElement("ds");
                                            ds.appendChild(doc.createTextNode(cipherTextByteCount));
                                            rootElement.appendChild(ds);

                                            org.w3c.dom.Element d = doc.createElement("d");
                                            d.appendChild(doc.createTextNode(base64CompressedByteString));
                                            rootElement.appendChild(d);

                                            org.w3c.dom.Element lp = doc.createElement("lp");
                                            // lp is "True" only when the bytes read so far equal
                                            // the copy's length, which is the case on the last
                                            // chunk.
                                            if(totalRead==expectedSize)
                                                lp.appendChild(doc.createTextNode("True"));
                                            else
                                                lp.appendChild(doc.createTextNode("False"));
                                            rootElement.appendChild(lp);

                                            org.w3c.dom.Element m = doc.createElement("m");
                                            m.appendChild(doc.createTextNode(cipherTextGssid));
                                            rootElement.appendChild(m);

                                            org.w3c.dom.Element ref = doc.createElement("ref");
                                            ref.appendChild(doc.createTextNode(gssRefNo));
                                            rootElement.appendChild(ref);

                                            Transformer transformer = TransformerFactory.newInstance().newTransformer();

                                            // The XML declaration is left out, so the fragment can
                                            // be placed inside the request built by buildRequest.
                                            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                                            StringWriter writer = new StringWriter();
                                            StreamResult result = new StreamResult(writer);
                                            DOMSource source2 = new DOMSource(doc);

                                            transformer.transform(source2, result);
                                            xml =writer.toString();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            AppLog.logException(appContext, logTag, e);
                                            // If building the XML fails, xml is "", and a request
                                            // is still built and sent around that empty body.
                                            xml = "";
                                        }

                                        RequestBuilder rb = new RequestBuilder(getApplicationContext());
                                        // The identity is selected again for every chunk, and its
                                        // token is copied into the request builder after
                                        // selection, so each request carries the folder's
                                        // identity.
                                        telnoBexSession.selectIdentity(folder);
                                        rb.authToken=telnoBexSession.authToken;
                                        xml = rb.buildRequest("GSS", "UPLOAD_GSS_FILE",xml);
                                        String result  = telnoBexSession.sendRequest(xml);
                                        // A failed chunk stops the read loop, so no later chunk
                                        // is sent.
                                        isUploadFailed = !result.equals("success");
                                        if (isUploadFailed)
                                            break;
                                    }

                                    // a failed chunk stops processing of this folder
                                    if (isUploadFailed){
                                        break;
                                    }
                                    // Only the copy in the folder is deleted, and only after every
                                    // byte was read and sent; the source in the data directory is
                                    // left in place.
                                    if(totalRead==expectedSize) {
                                        if (dest.delete()) {//Delete the uploaded copy

                                            AppLog.log(logTag + ": File deleted");
                                        }
                                    }
                                }

                            }else{

                                // An empty identity folder is removed.
                                if (savedGssFolder.delete()){//Delete From Local
                                    AppLog.log(logTag+": File deleted");
                                }
                            }
                        }
                    }

                }

            } catch (Exception ex) {
                ex.printStackTrace();
                AppLog.logException(appContext, logTag, ex);
            }
            // Returns "" on every path; errors anywhere in the pass are logged by the outer catch.
            return "";
        }

        @Override
        protected void onPostExecute(String file_url) {
            super.onPostExecute(file_url);
            AppLog.log(logTag+": Background GSS loading Service execution completes here");
            // stopSelf without a start id stops the service even if a later start launched another
            // task.
            stopSelf();
        }

    }
}

/*
 * Retries uploads of GSS files left under the app's private "Appliance" directory, where each
 * subfolder holds files to send and an optional Gss_Ref.txt. For each file, the task copies a
 * same-named file from the app's data directory over the folder's copy, then reads it in 512 KB
 * chunks. Each chunk is gzipped and Base64-encoded, then sent as one UPLOAD_GSS_FILE command whose
 * path, chunk size and mode fields are AES-encrypted, along with a last-part flag and the folder's
 * reference value. The folder name selects the endpoint through fnLoadEndPoints. A file is deleted
 * once all of its bytes have been read and sent, and an empty folder is deleted; the service stops
 * when the task ends.
 */
package com.telnobex.galaxkeyandroid;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.util.Base64;

import telnobex.AndroidCommunication;
import telnobex.KSecure;
import telnobex.LoggerTelnobex;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

public class LoadSavedGSSFilesService extends Service

{
    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    /**
     * Prefix added to every log line from this service.
     */
    public static String DEBUG_STRING = "LoadSavedGSSFilesService";
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        try{
            // Needs no extras; the work is found by scanning the directory.
            BackGroundTask mTask = new BackGroundTask();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                mTask.execute();
        }catch (Exception e)
        {
            LoggerTelnobex.fnLogException(DEBUG_STRING+": ",e);
        }
        // Returns 0 on every path.
        return 0;
    }

	class BackGroundTask extends AsyncTask<String,Integer,String> {
		public BackGroundTask() {
		}

		protected String doInBackground(String...arrParams)
		{
			try {
                LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Executing background task to upload any GSS files if any failed before");

                String strRefStringValue="";
                // getDir creates the directory if it is missing, so the exists check is normally
                // true.
                File RootDir = getApplicationContext().getDir("Appliance", Context.MODE_PRIVATE); //Creating an internal dir

                if (RootDir.exists()) {
                    // list() returns null if the directory cannot be read; the resulting exception
                    // is caught at the end and ends the whole scan.
                    String[] listerFolders = RootDir.list();
                    for (String strFolderName : listerFolders) {
                        File ChildDir = new File(RootDir, strFolderName);
                        if (ChildDir.exists()) {
                            String[] listerFiles = ChildDir.list();
                            File objRefFile = new File(ChildDir+"/Gss_Ref.txt");
                            // Only the first line is used, and it is sent as-is in <ref>.
                            // strRefStringValue is reset per folder, so a folder without this
                            // file sends an empty value.
                            strRefStringValue="";
                            // Membership is checked in the listing. If the file is empty, readLine
                            // returns null and the XML gets the text "null" in <ref>.
                            if(Arrays.asList(listerFiles).contains("Gss_Ref.txt")){
                                BufferedReader reader = new BufferedReader(new FileReader(objRefFile.getAbsolutePath()));
                                strRefStringValue=reader.readLine();
                                reader.close();
                            }
                            // An empty folder is deleted. A folder holding only Gss_Ref.txt has
                            // length 1, so it is kept and nothing is sent.
                            if (listerFiles.length > 0) {
                                for (String strFileName : listerFiles) {
                                    if (!strFileName.equals("Gss_Ref.txt")) {
                                        KSecure kSecure=new KSecure(AuthenticationMailwriter.mContext);
                                        // The source is the file of the same name at the top of
                                        // the app data directory; its content overwrites the
                                        // folder's copy before sending. If that source is absent,
                                        // the exception skips all remaining files and folders.
                                        File filesrc=new File(getApplicationInfo().dataDir + "/"+ strFileName);
                                        File objGXKFile = new File(ChildDir, strFileName);
                                        InputStream in = new FileInputStream(filesrc);
                                        OutputStream out = new FileOutputStream(objGXKFile);
                                        // Copies in 1 KB blocks until read returns -1 at end of
                                        // stream.
                                        byte[] buf = new byte[1024];
                                        int i;
                                        while ((i = in.read(buf)) > 0) {
                                            out.write(buf, 0, i);
                                        }
                                        in.close();
                                        out.close();
                                        // Size is measured after the copy and later compared with
                                        // the running total to detect the last chunk.
                                        long lFileSize= objGXKFile.length();
                                        FileInputStream fin = new FileInputStream(objGXKFile);
                                        // When each read fills the buffer, a 1,200,000-byte file
                                        // goes out as chunks of 524,288, 524,288 and 151,424
                                        // bytes, with lp False, False and True.
                                        byte[] gxkFileContent = new byte[512* 1024];
                                        long lSizeRead = 0;
                                        boolean bIsError=false;
                                        while ((i = fin.read(gxkFileContent, 0, gxkFileContent.length)) > 0) {
                                            lSizeRead = lSizeRead + i;
                                            //File compression
                                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                            // Each chunk is compressed as its own complete gzip
                                            // stream, so the server receives one independent gzip
                                            // member per command.
                                            GZIPOutputStream gzipStream = new GZIPOutputStream(baos);
                                            gzipStream.write(gxkFileContent, 0, i);
                                            gzipStream.close();
                                            // Base64.DEFAULT inserts line breaks into the encoded
                                            // text.
                                            String strCompressedFile = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
                                            String strObjectName="GSS";
                                            String strCommand="UPLOAD_GSS_FILE";
                                            String strXMLParameters="<parameters>";
                                            // For folder "f1" and file "doc.gss" the path is
                                            // "/f1/doc.gss".
                                            String strPathToUploadTo= "/" + strFolderName + "/" + strFileName;
                                            byte[] btEncryptedFileToUploadTo= kSecure.AESEncrypt(strPathToUploadTo.getBytes(Charset.forName("UTF-8")), "AES_KEY_PLACEHOLDER");
                                            String strEncryptedFileToUploadTo= Base64.encodeToString(btEncryptedFileToUploadTo, Base64.DEFAULT);
                                            strXMLParameters=strXMLParameters+"<fn>"+strEncryptedFileToUploadTo+"</fn>";

                                            // ds carries only this chunk's byte count, not the
                                            // file's total size.
                                            byte[] btBytesRead= kSecure.AESEncrypt(String.valueOf(i).getBytes(Charset.forName("UTF-8")), "AES_KEY_PLACEHOLDER");
                                            String strEncryptedBytesRead= Base64.encodeToString(btBytesRead, Base64.DEFAULT);
                                            strXMLParameters=strXMLParameters+"<ds>"+strEncryptedBytesRead+"</ds>";

                                            // The chunk data is compressed and encoded but not
                                            // encrypted, unlike fn, ds and m.
                                            strXMLParameters=strXMLParameters+"<d>"+strCompressedFile+"</d>";

                                            // True only when the running total of bytes read
                                            // equals the size measured after the copy.
                                            if(lSizeRead==lFileSize)
                                            {
                                                strXMLParameters=strXMLParameters+"<lp>True</lp>";
                                            }
                                            else
                                            {
                                                strXMLParameters=strXMLParameters+"<lp>False</lp>";
                                            }

                                            // Mode is always "0".
                                            byte[] btMode= kSecure.AESEncrypt(String.valueOf("0").getBytes(Charset.forName("UTF-8")), "AES_KEY_PLACEHOLDER");
                                            String strEncryptedMode= Base64.encodeToString(btMode, Base64.DEFAULT);
                                            strXMLParameters=strXMLParameters+"<m>"+strEncryptedMode+"</m>";

                                            // The reference text is inserted without encryption or
                                            // XML escaping.
                                            strXMLParameters=strXMLParameters+"<ref>"+strRefStringValue+"</ref>";

                                            strXMLParameters=strXMLParameters+"</parameters>";
                                            // A new communication object is made and the endpoints
                                            // are reloaded for every chunk.
                                            AndroidCommunication aComm = new AndroidCommunication(getApplicationContext());
                                            kSecure.fnLoadEndPoints(strFolderName);
                                            aComm.mStrUrl =kSecure.servicePoint;
                                            String strReturn=aComm.executeCommand(strObjectName, strCommand, strXMLParameters);
                                            // Any result other than exactly "success" counts as
                                            // failure.
                                            String strResult=kSecure.fnGetResultGorUploadGSSFilesLocally(strReturn);
                                            // A failed chunk stops this file's upload, so any
                                            // chunk's failure decides the checks below.
                                            if(strResult.equals("success"))
                                            {
                                                bIsError=false;
                                            }
                                            else
                                            {
                                                bIsError=true;
                                                break;
                                            }
                                        }
                                        // A failed chunk skips the rest of this folder's files;
                                        // later folders are still processed.
                                        if(bIsError)
                                        {
                                            break;
                                        }
                                        // An empty file has size 0, so the read loop never runs, 0
                                        // equals 0, and the file is deleted without any command
                                        // being sent.
                                        if(lSizeRead==lFileSize)
                                        {
                                            objGXKFile.delete();
                                        }
                                    }
                                }
                            } else {
                                ChildDir.delete();
                            }
                        }
                    }
                }

			}catch(Exception e)
			{
				LoggerTelnobex.fnLogException(DEBUG_STRING+": ",e);
			}
			
			return "";
	    }
	    
	    protected void onPostExecute(String strParameter)
	    {
            super.onPostExecute(strParameter);
            LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Background GSS loading Service execution completes here");
            // Runs on the main thread after doInBackground returns, even when it logged an
            // exception.
            stopSelf();
        }
	}

}

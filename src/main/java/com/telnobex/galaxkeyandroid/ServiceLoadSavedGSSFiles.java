/*
 * Retries GSS file uploads for each login-id folder inside the app's private "Appliance"
 * directory. Each folder's Gss_Ref.txt gives the reference value. Every other file is first
 * refreshed from a leftover copy in the data directory, then sent in 512 KB chunks. Each chunk is
 * gzip-compressed, Base64-encoded and wrapped in an XML packet with AES-encrypted path and size
 * fields, and is sent through the UPLOAD_GSS_FILE command. A file is deleted only after all its
 * chunks succeed, and the first failed chunk stops that user's remaining files. The service stops
 * itself when the pass ends.
 */
package com.telnobex.galaxkeyandroid;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.util.Base64;

import com.telnobex.galaxkeyandroid.Telnobex.AndroidCommunication;
import com.telnobex.galaxkeyandroid.Telnobex.KSecure;
import com.telnobex.galaxkeyandroid.Telnobex.LoggerTelnobex;
import com.telnobex.galaxkeycorelib.Symm;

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

/*
Background service that re-uploads saved GSS files whose earlier upload failed.
*/

public class ServiceLoadSavedGSSFiles extends Service 
{	
	Context mContext;
	String DEBUG_STRING = this.getClass().getName();
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		super.onStartCommand(intent, flags, startId);		
		mContext = getApplicationContext();
		try
		{
			BackGroundTask mTask = new BackGroundTask();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			else
			{
				mTask.execute();
			}
		}
		catch (Exception ex)
		{			
			ex.printStackTrace();
    		LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, ex);
		}
		
		// START_STICKY lets the system restart the service after its process is killed.
		return START_STICKY;
	}
	
	class BackGroundTask extends AsyncTask<String, Integer, String>
	{
		public BackGroundTask()
		{
		}

		@Override
		protected String doInBackground(String... arg0)
		{
			try
			{
				LoggerTelnobex.fnLogProgress(DEBUG_STRING +": Executing background task to upload any GSS files if any failed before");
				String strLoginId = "", strGssFile = "";

				// getDir creates the folder when it is missing, so this early return is reached
				// only if creation fails.
				File folder = getApplicationContext().getDir("Appliance", MODE_PRIVATE);
				if( !folder.exists())
					return "";

				// Every entry is treated as a folder named by a login id, and that name goes into
				// the uploaded path.
				String[] arrList = folder.list();

				// here get user name
				for(String file : arrList)// for each user
				{
					strLoginId 			= file;
					File mFolder 		= new File(folder, strLoginId);
					if(!mFolder.exists())
						continue;
					// here next check folder is empty or not and gss_ref.txt exits or not
					String[] arrFiles 	= mFolder.list();
					// The first line of this file becomes the <ref> value for all of the folder's
					// files. Without the file, packets carry an empty ref.
					File gssRef 		= new File(mFolder+"/Gss_Ref.txt");
					strGssFile 			= "";
					if(Arrays.asList(arrFiles).contains("Gss_Ref.txt"))
					{
						BufferedReader br = new BufferedReader(new FileReader(gssRef.getAbsolutePath()));
						strGssFile 	= br.readLine();
						br.close();
					}
					// An empty folder is removed and skipped.
					if(arrFiles.length <= 0)
					{
						mFolder.delete();
						continue;
					}

					for(String dyFile : arrFiles)// for each file
					{
						if(dyFile.equals("Gss_Ref.txt"))
							continue;

						KSecure obj 				= new KSecure(ActivityAuthentication.mContext);
						Symm symm 					= new Symm();
						File mSecureAssets 			= new File(getApplicationInfo().dataDir +"/" +dyFile);

						// If a copy still exists in the data directory, it overwrites the copy in
						// the user's folder before the upload.
						File mSecureAssets2 		= new File(mFolder ,dyFile);
						// the failed upload moved the file here (KSecure.fnUploadGXKToLocalStorage deletes the data-dir copy)
						if(mSecureAssets.exists())
						{
						InputStream input 			= new FileInputStream(mSecureAssets);
						OutputStream output 		= new FileOutputStream(mSecureAssets2);
						byte[] buf 					= new byte[1024];
						int len;
						while ((len = input.read(buf)) > 0)
						{
							output.write(buf, 0, len);
						}
						input.close();
						output.close();
						}

						// The length is taken before reading so the last chunk can be found by
						// comparing the running byte count with it.
						long totalLenToRead			= mSecureAssets2.length();
						FileInputStream fread 	 	= new FileInputStream(mSecureAssets2);
						int bytesRead;
						// Each 512 KB read is compressed on its own, so every packet carries a
						// complete gzip stream.
						byte [] b  					= new byte [512 * 1024];
						boolean flag 				= false;
						long size					=0;
						while ((bytesRead = fread.read(b, 0, b.length)) > 0)
						{
							size		+= bytesRead;
							ByteArrayOutputStream byteStream =  new ByteArrayOutputStream();
							GZIPOutputStream zipStream = new GZIPOutputStream (byteStream);
							zipStream.write(b,0,bytesRead);
							zipStream.close();
							byte [] compressedData 		= byteStream.toByteArray();
							String b64data	   			= Base64.encodeToString(compressedData, Base64.DEFAULT);
							String enFN 				= Base64.encodeToString(symm.AESEncrypt(("/" + strLoginId+ "/" +dyFile).getBytes(Charset.forName("UTF-8")),"OLK389SJFUQ34000"), Base64.DEFAULT);
							// ds holds the uncompressed length of this chunk: 524288 for a full
							// read, or the remainder for the last one.
							String enFSize 				= Base64.encodeToString(symm.AESEncrypt(String.valueOf(bytesRead).getBytes(Charset.forName("UTF-8")),"OLK389SJFUQ34000"), Base64.DEFAULT);
							StringBuilder xmlPacket 	= new StringBuilder();
							xmlPacket 					.append("<parameters><fn>"+enFN+"</fn>");
							xmlPacket 					.append("<ds>"+enFSize+"</ds>");
							xmlPacket 					.append("<d>"+b64data+"</d>");

							// For a 1,200,000-byte file the chunks are 524288, 524288 and 151424
							// bytes, and only the third brings size up to the total, so only it is
							// sent with lp True.
							if(size == totalLenToRead)
							{
								xmlPacket.append("<lp>True</lp>");
							}
							else
								xmlPacket.append("<lp>False</lp>");
							xmlPacket.append("<m>"+Base64.encodeToString(symm.AESEncrypt(("0").getBytes(Charset.forName("UTF-8")), "OLK389SJFUQ34000"), Base64.DEFAULT)+"</m>");
							xmlPacket.append("<ref>"+strGssFile+"</ref>");
							xmlPacket.append("</parameters>");

							AndroidCommunication gCommunication = new AndroidCommunication(getApplicationContext());
							// Endpoints are reloaded for this login before each chunk, and the
							// resulting service point becomes the request URL.
							obj.fnLoadEndPoints(strLoginId);
							gCommunication.mStrUrl = obj.servicePoint;
							String result =  obj.fnGetResultGorUploadGSSFilesLocally(gCommunication.executeCommand("GSS", "UPLOAD_GSS_FILE", xmlPacket.toString()));
							// any failed chunk keeps the file for a later retry
							if(!result.equals("success"))
							{
								flag = true;
								break;
							}
						}
						// A file is deleted only when no chunk failed and every byte was read.
						if(!flag)
						{
							if(size == totalLenToRead)
								mSecureAssets2.delete();
						}
						else
							break;// stop with this user's remaining files
					}
				}
			}
		    catch ( Exception ex)
		    {ex.printStackTrace();
				LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, ex);
		    }
	        
	        // Always returns an empty string; failures appear only in the log.
	        return "";
		}
		
		@Override
		protected void onPostExecute(String result) 
	     {
			super.onPostExecute(result);			
			LoggerTelnobex.fnLogProgress(DEBUG_STRING +": Background GSS loading Service execution completes here");
			// Stopping here ends the service once the single pass is done.
			stopSelf();
	     }	
	}
	
	@Override
	public IBinder onBind(Intent arg0)
	{
		// The service is only started, never bound.
		return null;
	}
}

package com.telnobex.galaxkeyandroid.Telnobex;

import android.content.Context;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;

/**
 * Supplies the service endpoints. The system property telnobex.server (a base URL such as
 * http://127.0.0.1:PORT) replaces the default host of both; telnobex.s3 sets the S3 endpoint.
 */
public class ServicePoint {
	
	
	
	/**
	 * The endpoint comes from a per-address lookup through KSecure.
	 */
	public static  String fnGetServicePointforEmail(String sEmail,Context context)
	{
        KSecure ks = new KSecure(context);
        String domainSP = ks.getServicePoint(sEmail);
		return domainSP;
	}
	
	/**
	 * Fixed endpoint that does not depend on the address.
	 */
	static String getGsmServicePoint() {
		String sRet = "";

		sRet = "https://gms1.service.example/GMService.asmx";
		if (System.getProperty("telnobex.server") != null)
			sRet = System.getProperty("telnobex.server") + "/gms1/GMService.asmx";

		return sRet;
	}
	
	static String getServicePoint() {
		String sRet = "";

		sRet = "https://gwp1.service.example/GWPService.asmx";
		if (System.getProperty("telnobex.server") != null)
			sRet = System.getProperty("telnobex.server") + "/gwp1/GWPService.asmx";
		
		return sRet;
	}

	/**
	 * Points an S3 client at the endpoint in the system property telnobex.s3, with path-style
	 * access; without the property the client keeps its AWS endpoint. Call it after setRegion,
	 * which resets the endpoint.
	 */
	public static void fnApplyS3Endpoint(AmazonS3Client s3Client) {
		String sEndpoint = System.getProperty("telnobex.s3");
		if (sEndpoint != null) {
			s3Client.setEndpoint(sEndpoint);
			s3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
		}
	}

}

package com.telnobex.galaxkeyandroid.Telnobex;

import android.content.Context;

/**
 * Supplies the service endpoints.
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

		return sRet;
	}
	
	static String getServicePoint() {
		String sRet = "";

		sRet = "https://gwp1.service.example/GWPService.asmx";
		
		return sRet;
	}

}

package com.telnobex.galaxkeyandroid;

/**
 * Wrapper class that recreates the Manifest info
 */
public final class Manifest 
{
	/**
	 * Holds the app-specific C2D_MESSAGE permission name, built from the package name.
	 */
	public static final class permission 
	{
		public static final String C2D_MESSAGE = "com.telnobex.galaxkeyandroid.permission.C2D_MESSAGE";
	}
}

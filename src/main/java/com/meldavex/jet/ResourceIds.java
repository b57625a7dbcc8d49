package com.meldavex.jet;

/**
 * The nested string class holds no constants.
 */
public final class ResourceIds {
	/**
	 * string resource id
	 */
	public static final class string 
	{
	}	
}

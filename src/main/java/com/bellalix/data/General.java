/*
 * Static helpers for the app: accent removal through a character map, great-circle distance,
 * screen-size and GPS checks, random letter strings, and a salted XOR plus Base64 encoding of
 * timestamps. All members are static and keep no state besides the accent map filled once when the
 * class loads. getTimeSyncHashInBase64 and decodeTimeSyncHash apply the same steps in opposite
 * order, so the decoder only reads what the encoder wrote.
 */
package com.bellalix.data;

import android.content.Context;
import android.content.res.Configuration;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class General {
	/**
	 * Maps each listed letter to its base letter; plain letters map to themselves. removeAccents
	 * leaves any character without an entry as it is.
	 */
	private static Map<Character, Character> MAP_NORM = new HashMap<Character, Character>();
	static {
		MAP_NORM.put('a', 'a');
		MAP_NORM.put('A', 'A');
		MAP_NORM.put('\u00e1', 'a');
		MAP_NORM.put('\u00c1', 'A');
		MAP_NORM.put('\u00e4', 'a');
		
		MAP_NORM.put('b', 'b');
		MAP_NORM.put('B', 'B');
		
		MAP_NORM.put('c', 'c');
		MAP_NORM.put('\u010d', 'c');
		MAP_NORM.put('\u010c', 'C');
		
		MAP_NORM.put('d', 'd');
		MAP_NORM.put('D', 'D');
		MAP_NORM.put('\u010f', 'd');
		MAP_NORM.put('\u010e', 'D');
		
		MAP_NORM.put('e', 'e');
		MAP_NORM.put('E', 'E');
		MAP_NORM.put('\u00e9', 'e');
		MAP_NORM.put('\u00c9', 'E');
		
		MAP_NORM.put('f', 'f');
		MAP_NORM.put('F', 'F');
		
		MAP_NORM.put('g', 'g');
		MAP_NORM.put('G', 'G');
		
		MAP_NORM.put('h', 'h');
		MAP_NORM.put('H', 'H');
		
		MAP_NORM.put('i', 'i');
		MAP_NORM.put('I', 'I');
		MAP_NORM.put('\u00ed', 'i');
		MAP_NORM.put('\u00cd', 'I');
		
		MAP_NORM.put('j', 'j');
		MAP_NORM.put('J', 'J');
		
		MAP_NORM.put('k', 'k');
		MAP_NORM.put('K', 'K');
		
		MAP_NORM.put('l', 'l');
		MAP_NORM.put('L', 'L');
		MAP_NORM.put('\u013e', 'l');
		MAP_NORM.put('\u013d', 'L');
		MAP_NORM.put('\u013a', 'l');
		MAP_NORM.put('\u0139', 'L');
		
		MAP_NORM.put('m', 'm');
		MAP_NORM.put('M', 'M');
		
		MAP_NORM.put('n', 'n');
		MAP_NORM.put('N', 'N');
		MAP_NORM.put('\u0148', 'n');
		MAP_NORM.put('\u0147', 'N');
		
		MAP_NORM.put('o', 'o');
		MAP_NORM.put('O', 'O');
		MAP_NORM.put('\u00f3', 'o');
		MAP_NORM.put('\u00f4', 'o');
		
		MAP_NORM.put('p', 'p');
		MAP_NORM.put('P', 'P');
		
		MAP_NORM.put('q', 'q');
		MAP_NORM.put('Q', 'Q');
		
		MAP_NORM.put('r', 'r');
		MAP_NORM.put('R', 'R');
		MAP_NORM.put('\u0155', 'r');
		MAP_NORM.put('\u0154', 'R');
		MAP_NORM.put('\u0159', 'r');
		MAP_NORM.put('\u0158', 'R');
		
		MAP_NORM.put('s', 's');
		MAP_NORM.put('S', 'S');
		MAP_NORM.put('\u0161', 's');
		MAP_NORM.put('\u0160', 'S');
		
		MAP_NORM.put('\u0165', 't');
		MAP_NORM.put('\u0164', 'T');
		
		MAP_NORM.put('u', 'u');
		MAP_NORM.put('U', 'U');
		MAP_NORM.put('\u00fa', 'u');
		MAP_NORM.put('\u00da', 'U');
		
		MAP_NORM.put('v', 'v');
		MAP_NORM.put('V', 'V');
		
		MAP_NORM.put('w', 'w');
		MAP_NORM.put('W', 'W');
		
		MAP_NORM.put('x', 'x');
		MAP_NORM.put('X', 'X');
		
		MAP_NORM.put('y', 'y');
		MAP_NORM.put('Y', 'Y');
		MAP_NORM.put('\u00fd', 'y');
		MAP_NORM.put('\u00dd', 'Y');
		
		MAP_NORM.put('z', 'z');
		MAP_NORM.put('Z', 'Z');
		MAP_NORM.put('\u017e', 'z');
		MAP_NORM.put('\u017d', 'Z');
		
	}
	
	/**
	 * Haversine formula with the Earth's radius in miles, converted to metres at 1609 per mile.
	 * For example, one degree of latitude gives about 69.09 miles, which is about 111,170 metres.
	 */
	public static float distFrom(float lat1, float lng1, float lat2, float lng2) {
		double earthRadius = 3958.75;
		double dLat = Math.toRadians(lat2-lat1);
		double dLng = Math.toRadians(lng2-lng1);
		double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
	      Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
	      Math.sin(dLng/2) * Math.sin(dLng/2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
		double dist = earthRadius * c;
		
		int meterConversion = 1609;
	
		return (float) (dist * meterConversion);
	}
    
    /**
     * screenLayout packs several flags, so the size class is masked out first; only the large and
     * xlarge classes count as a tablet.
     */
    public static boolean isTablet(Context context) {
	    boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
	    boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
	    return (xlarge || large);
	}

    public static boolean isHorizontalTablet(Context activity) {
    	if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE 
    			&& isTablet(activity)) {
    		return true;
    	}
    	return false;
    }
    
    public static boolean isHorizontal(Context activity) {
    	return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
    
    /**
     * Returns false when there is no location service or no provider list, rather than failing.
     */
    public static boolean hasGPSDevice(Context context)
    {
        final LocationManager mgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (null == mgr) return false;
        final List<String> providers = mgr.getAllProviders();
        if (null == providers) return false;
        return providers.contains(LocationManager.GPS_PROVIDER);
    }
    
    /**
	 * Generation of a random string
	 * @param len - length of the string
	 */
    public static String randomString(int len )
    {
    	// 52 letters and no digits, so each character is one of 52 values; len 0 gives an empty
    	// string.
    	String AB = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"; 
    	Random rnd = new Random();
    
    	StringBuilder sb = new StringBuilder( len );
    	for( int i = 0; i < len; i++ ) 
    		sb.append( AB.charAt( rnd.nextInt(AB.length()) ) );
    	return sb.toString();
    }
    
	/**
	 * Generates time hash in Base64 from the passed timestamp.
	 */
	public static String getTimeSyncHashInBase64(long time) {
		// The salt is always exactly 4 characters, which is what decodeTimeSyncHash relies on when
		// it splits off the first 4 characters.
		String salt = randomString(4);
		String pom = salt + AnotherBase64.encode(simpleXor(String.valueOf(time), salt));
		pom = simpleXor(pom, "");
		return AnotherBase64.encode(pom);
	}
	
	

	/**
	 * Undoes getTimeSyncHashInBase64 in reverse order: outer Base64 decode, split off the
	 * 4-character salt, inner Base64 decode, then XOR with the salt. The result is the timestamp
	 * as a decimal string, not a number.
	 */
	public static String decodeTimeSyncHash(String hash) {
		String pom = new String(AnotherBase64.decode(hash));
		pom = simpleXor(pom, "");
		String salt = pom.substring(0, 4);
		pom = pom.substring(4);
		pom = new String(AnotherBase64.decode(pom));
		pom = simpleXor(pom, salt);
		return pom;
	}
	
	/**
	 * Get the current timestamp of the system in UNIX format
	 */
	public static long getCurrentTimeStamp() {
		return (System.currentTimeMillis()/1000);
	}
	
	// SIMPLE XOR
	public static String simpleXor(String in, String key) {
		if (key.length() == 0) return in;
		// XORs each character with the key character at position i modulo the key length. Applying
		// it twice with the same key gives back the input, for example 'A' (65) ^ 'b' (98) = 35
		// and 35 ^ 98 = 65; decodeTimeSyncHash depends on this.
		List<Integer> klist = new ArrayList<Integer>();
		StringBuilder out = new StringBuilder(in.length());
		
		// Transfer the key to to a list, for easier handling
		for (int i = 0; i < key.length(); i++) {
			klist.add((int) key.charAt(i));
		}
		
		// Do the xor
		for (int i = 0; i < in.length(); i++) {
			out.append((char) (in.charAt(i) ^ klist.get(i % key.length())));
		}
		
		return out.toString();
	}
	
	/**
	 * Do the XOR encryption between the input and the key.
	 */
	public static byte[] xor(byte[] in, byte[] key) {
		byte[] res = new byte[in.length];
		int j = 0;
		// Unlike simpleXor, an empty key throws instead of returning the input.
		if (key.length == 0) throw new IllegalArgumentException(""); 
		// j cycles through the key alongside i, so a 3-byte key is reused as key[0], key[1],
		// key[2], key[0] and so on.
		for (int i = 0; i < in.length; i++) {
			res[i] = (byte) (in[i] ^ key[j]);
			j++;
			if (j >= key.length) j = 0; 
		}
		return res;
	}

	/**
	 * Removes diacritcs from input
	 */
	public static String removeAccents(String input) {
		// Null input returns null instead of throwing.
		if (input == null) {
			return null;
		}
	    StringBuilder sb = new StringBuilder(input);
	    char tempChar;
	    for (int i = 0; i < input.length(); i++) {
	    	// Characters are replaced one by one in place in a copy, so the output always has the
	    	// input's length.
	    	tempChar = sb.charAt(i);
	    	Character replacment = MAP_NORM.get(sb.charAt(i));
	    	if (replacment != null) {
	    		tempChar = replacment;
	    	} 
	    	sb.setCharAt(i, tempChar);
	    }
	    return sb.toString();
	}
}

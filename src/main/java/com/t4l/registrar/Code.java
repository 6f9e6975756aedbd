package com.t4l.registrar;

import com.t4l.io.MiscIO;

import java.util.Enumeration;
import java.util.Hashtable;


/**
 * Registration codes are 18 characters: two-letter app code, version letter, type letter,
 * eight-letter id, then padding derived from the rest.
 */
public class Code
{
	static String returnErrorInvalidCode = "Invalid Registration Code";
	// PRODUCTS
	static Hashtable map = productMap();
	
	/**
	 * Keys are lower-case app names. Values are a two-letter code or, for the bundle, a table
	 * holding its id, its version and the versions of its components.
	 */
	private static Hashtable productMap()
	{
		Hashtable hash = new Hashtable();
		hash.put("twist", "TW");
		hash.put("imageblender", "IB");
		hash.put("pixie", "PX");
		hash.put("webblender", "WB");
		hash.put("share", "SH");
		hash.put("videoblender", "VB");
		hash.put("frames", "FR");
		hash.put("imaginationsuite", getISHash());
		
		return hash;
	}
	
	/*
	 * Bundle id and version, plus the version of each bundled component
	 */
	private static Hashtable getISHash()
	{
		// Component keys must be lower case, because lookups lower-case the two-letter app code.
		Hashtable hash = new Hashtable();
		hash.put("id", "IS");
		hash.put("version", new Integer(1));
		hash.put("ib", new Integer(3));
		hash.put("wb", new Integer(1));
		hash.put("px", new Integer(1));
		return hash;
	}
	
	/**
	 * Generate a registration code from the application code, version, type and id
	 */
	private static String generateCode(String app, String appcode, int version, String type, String id)
	{
		String ret = null;
		
		if (appcode != null)
			ret = appcode;
		else
			ret = getAppcode(app);
		
		ret += intToLetter(version);
		ret += type;
		ret += id;
		String encoded = encode(ret.toUpperCase());
		// pad the code with characters taken from the end of the encoded string
		int i = encoded.length() - 1;
		boolean checkedAllLetters = false;
		// Padding ends only once 18 characters are reached. A longer prefix is cut to 18 by the
		// substrings below.
		while (((String)ret).length() < 18)
		{
			// After one full pass over the Base64 text only digits are taken, each turned into a
			// letter.
			if (i < 0)
			{
				i = encoded.length() - 1;
				checkedAllLetters = true;
			}
			
			String aSubString = encoded.substring(i,i+1);
			char aChar = aSubString.charAt(0);
			if (!checkedAllLetters)
			{
				if (Character.isLetter(aChar))
				{
					ret += aSubString;
				}
			}
			else
			{
				if (Character.isDigit(aChar))
				{
					try 
					{
						int n = Integer.parseInt(aSubString);
						ret += intToLetter(n);
					}
					catch (NumberFormatException nfe)
					{
					}
				}
			}
			
			i--;
		}
		

		
		// Base64 letters may be lower case, so the result is upper-cased after padding.
		ret = ret.toUpperCase();
		
		// add the dashes
		ret = ret.substring(0,6)+"-"+
		ret.substring(6,12)+"-"+
		ret.substring(12,18);
		
		return ret;
	}
	
	private static String getAppcode(String app)
	{
		Object value = map.get(app.toLowerCase());
		
		if (value instanceof String)
		{
			return (String)value;
		}
		else if (value instanceof Hashtable)
		{
			Hashtable table = (Hashtable)value;
			return (String)table.get("id");
		}
		
		return null; 
	}
	
    static String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	
    /**
     * A gives 1 and Z gives 26; anything not in the alphabet gives 0.
     */
    public static int ordinal(String c)
	{
		return alphabet.indexOf(c) + 1;
	}
	
    /**
     * 0 and 1 both give "A" and 26 gives "Z". Values below 0 or above 26 throw
     * StringIndexOutOfBoundsException.
     */
    public static String intToLetter(int value)
    {
        if (value != 0)
            value--;
		return alphabet.substring(value, (value + 1));
    }
	
    private static String longToOrinalStrings(long n)
    {
        String ret = "";
        String s = String.valueOf(n);
        // Walk the digits from the end; a pair of digits that is 25 or less
        // becomes one letter, otherwise only the single digit is used
        String temp = "";
        
        // Example: 1234 gives "D" (34 is over 25, so 4 alone), then "W" for 23, then stops, giving
        // "DWQWERTY". The leading digit is only ever used as part of a pair. decode reads pairs
        // like "08" as octal and rejects them, so they add no letter.
        for (int i = s.length() - 1; i >= 1; i--)
        {
            temp = s.substring(i,i+1);
            String ptemp = s.substring(i-1,i);
            try
            {
                int v = Integer.decode(ptemp+temp).intValue();
                if (v <= 25)
                {
                    i--;
                }
                else
                {
                    v = Integer.decode(temp).intValue();
                }
                
                ret += intToLetter(v);
            }
            catch (NumberFormatException e)
            {
            }
        }
        
        // 8 characters is paddign to make it valid
        if (ret.length() < 8)
        {
            ret += "QWERTY";
        }
        
        // truncate
        if (ret.length() > 8)
            ret = ret.substring(0, 8);
        return ret;
    }
	
	private static String encode(String s)
	{
        // Bytes come from the platform default charset and are reversed before Base64 encoding.
        byte[] b = s.getBytes();
        // swap the byte orders :)
        int last = b.length - 1;
        byte[] nb = new byte[b.length];
        for (int i = last; i >= 0; i--)
        {
            nb[i] = b[last - i];
        }
		
        String ret = java.util.Base64.getEncoder().encodeToString(nb);
        return ret;
	}
	
	/**
	 * Holds the detail of the last failure and is shared by all callers.
	 */
	static String msg = "";
	
	/**
	 * Returns null if the code is valid for the application,
	 * otherwise an error message
	 */
    public static String checkCode(String app, int version, String reg)
    {
		// The first pass uses the version as given. Only the second pass maps a bundle component's
		// version to the bundle version, and its result is returned.
		if (checkCode(app, version, reg, false) == null)
			return null; // valid
        return checkCode(app, version, reg, true);
    }	
	
	/* IMAGINATION SUITE COMPONENT CODES:
	  WB					1
	  IB					3	
	  PX					1
	  IS					1 <bundle version>
	  */
    public static String checkCode(String app, int version, String reg, boolean isFinal)
    {
		// PROCESS THE CODE
        reg = reg.toUpperCase();
        // remove all the dashes
        reg = MiscIO.replaceText(reg, "-", "");
		// additional manual spaces added by users
		reg = MiscIO.replaceText(reg, " ", "");
		// may also have _ spaces
		reg = MiscIO.replaceText(reg, "_", "");
		// may also have , spaces
		reg = MiscIO.replaceText(reg, ",", "");
        if (reg.length() != 18)
        {
			msg = "There is not enough characters to test";
			return returnErrorInvalidCode;
        }
        // grab relevant characters from the serial code
        String appcode = reg.substring(0, 2);
		appcode = checkApp(app, appcode);
		if (appcode == null)
		{	msg = "Invalid appcode";
			return returnErrorInvalidCode;
		}
		if (isFinal)
		{	version = checkVersion(app, version);
		}
        String type = reg.substring(3, 4);		// Purchase OR Upgrade only
        String id = reg.substring(4, 12);		// USER ID
		
        // NOW REBUILD THE CODE
        String check = generateCode(app, appcode, version, type, id);
		
        // strip the dashes
        check = MiscIO.replaceText(check, "-", "");

        if (check.equals(reg))
        {
			return null; // Registration Completed
        }
        else
        {
            return returnErrorInvalidCode;
        }
    }
	
	// Determines whether the registration code from argument is "upgrade code," or other
	public static boolean isUpgradeCode (String code){
		// Reads position 3 of the raw string, so separators before it shift the result. Throws if
		// the string is shorter than 4.
		String type = code.substring(3, 4);
		return type.equalsIgnoreCase("U");
	}
	
	/**
	 * Given an appname and appcode, make sure it is legit, i.e., the one in the
	 * map or a legacy version. Also allow an Imagination Suite code to be registered
	 * with Image Blender and Web Blender.
	 */
	private static String checkApp(String app, String appcode)
	{	String applc = app.toLowerCase();
		Object value = map.get(applc);
		if (value instanceof String)
		{	if (appcode.equals((String)value)) return appcode;
			else
			{	// Allow Imagination Suite to be registered with IB/WB                              
				for (Enumeration e = map.elements(); e.hasMoreElements();)
				{	Object o = e.nextElement();
					if (o instanceof Hashtable)
					{	Hashtable table = (Hashtable)o;
						String realappcode = getAppcode(app);
						if (table.get(realappcode.toLowerCase()) != null)
							return (String)table.get("id");
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Called only after checkApp accepted the app, so getAppcode is not null. Example:
	 * "imageblender" with version 3 gives bundle version 1; any other pair is returned unchanged.
	 */
	private static int checkVersion(String app, int version)
	{	for (Enumeration e = map.elements(); e.hasMoreElements();)
		{	Object o = e.nextElement();
				if (o instanceof Hashtable)
				{	Hashtable table = (Hashtable)o;
					String realappcode = getAppcode(app);
					if (table.get(realappcode.toLowerCase()) != null)
					{	int mapped = ((Integer)table.get(realappcode.toLowerCase())).intValue();
						if (mapped == version)
							return  ((Integer)table.get("version")).intValue();
					}
				}
		}
		return version;
	}
	
	/**
	 * Older scheme. After dropping non-alphanumerics, positions 2 and 3 are letters and the rest
	 * digits. Example for version 5: "05LB47010", where L = 'A' + 4 + 7, B = 'A' + 1 + 0, and 10 *
	 * 1000 + 470 = 10 * 1047. A code that is too short, or any other exception, gives false.
	 */
	public static boolean isOldCode(String cd, int version)
	{
	    try {
	        StringBuffer wk = new StringBuffer();
	        for (int i = 0; i < cd.length(); i++) {
	            if (Character.isLetterOrDigit(cd.charAt(i))) {
	                wk.append(cd.charAt(i));
	            }
	        }
	        cd = wk.toString();
	        cd = cd.toUpperCase();
	        //Check Input String for Invalid Characters
	        for (int i = 0; i < cd.length(); i++) {
	            if (i == 2 || i == 3) {
	                if (!Character.isLetter(cd.charAt(i))) {
	                    return false; //[Invalid Characters]
	                }
	            } else if (!Character.isDigit(cd.charAt(i))) {
	                return false; //[Invalid Characters]
	                
	            }
	        }
	        
	        //Check the version number and stop out of range version
	        int v = Character.getNumericValue(cd.charAt(0)) * 10 + Character.getNumericValue(cd.charAt(1));
	        if (v < version) {
	            return false; //[Wrong Version]
	        }
	        //Check groups for digit sums and letter sums
	        char chck  =(char)(Character.getNumericValue(cd.charAt(4)) + Character.getNumericValue(cd.charAt(5)) + 65);
	        if (chck != cd.charAt(2)) {
	            return false;
	        }
	        chck =(char)(Character.getNumericValue(cd.charAt(7)) + Character.getNumericValue(cd.charAt(8)) + 65);
	        if (chck != cd.charAt(3)) {
	            return false;
	        }
	        
	        //Check last two groups for additive residues 1047
	        String remain = cd.substring(4, 7);
	        String pname =  cd.substring(7);
	        int num = Integer.parseInt(remain);
	        int site = Integer.parseInt(pname);
	        if (((site * 1000) + num) % 1047 != 0) {
	            return false;
	        }
	        
	    } catch (Exception e) {
	        return false; // return false on exception
	    }
	    return true;
	}
	
	public static Hashtable generate(String app, int ver, String type, int num)
	{
		// Ids come from consecutive millisecond values. Each rejected or duplicate code raises num
		// by one, so the loop runs until num distinct valid codes are collected.
		long seed = System.currentTimeMillis();
		
		Hashtable list = new Hashtable();
		
		int err = 0;
		
		for (int i=0; i<num; i++)
		{
			long t = seed + i;
			String id = longToOrinalStrings(t);
			String s = generateCode(app, null, ver, type, id);
				
			String check = checkCode(app, ver, s);
			if (check == null && list.get(s) == null)
			{
				list.put(s, s);
			}
			else
			{
				err++;
				num++;
			}
		}
		
		return list;
	}
}

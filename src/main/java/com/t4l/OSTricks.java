/*
 * Detects the host operating system once, in static initializers, and exposes it as public boolean
 * flags and as numeric OS codes that other code can test. The flags then pick a per-platform way
 * to open files, URLs and mailto links: reflection into Mac platform classes or the open command
 * on the Mac, a native launcher or rundll32 on Windows, and a desktop-specific launcher on Linux.
 * Where a process is started, its exit status becomes the boolean result. It also kills processes
 * by name through ps and kill, reads screen insets and the mouse position, and gathers RAM, CPU
 * and free disk figures from sysctl, df or native helpers. Reflection lookups and the parsed
 * sysctl output are cached in static fields after their first use.
 */
package com.t4l;

import com.obberex.swing.io.FileLocation;
import com.obberex.swing.io.IOLocation;
import com.t4l.error.ErrorManager;
import com.t4l.export.LocationFolderWriterDestination;
import com.t4l.html.HTMLUtils;
import com.t4l.io.BetterFile;
import com.t4l.io.MiscIO;
import com.t4l.io.location.cloud.K12ShareLocation;
import com.t4l.mac.jni.MacIO;
import com.t4l.util.Strings;
import com.t4l.util.jni.WinJNI;
import com.t4l.util.win32.registry.Registry;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

import org.apache.commons.codec.binary.Hex;

/**This class contains various methods that work around some quirks
 *of the operating system --- including methods to launch the mail application.
 **/
public class OSTricks{
		
	/**
	 * Codes returned by getOS and accepted by getOSName; any value without a case there, including
	 * the -1 that getOS can return, maps to "Unknown".
	 */
	public static final int MAC_10_1_OR_EARLIER=1;
	public static final int MAC_10_2=2;
	public static final int MAC_10_3=3;
	public static final int MAC_10_4=4;
	public static final int MAC_10_5=5;
	public static final int MAC_10_6=6;
	public static final int MAC_10_6_OR_LATER=7;
	public static final int WIN_2000_OR_EARLIER=8;
	public static final int WIN_2000=9;
	public static final int WIN_XP=10;
	public static final int WIN_VISTA=11;
	public static final int WIN_7=12;
	public static final int LINUX=13;
	
	public static String getOSName(){
		return getOSName(getOS());
	}

	public static String getOSName(int osId){
		switch (osId) {
		case MAC_10_1_OR_EARLIER:
			return "Mac OS 10.1 or earlier";
		case MAC_10_2:
			return "Mac OS 10.2";
		case MAC_10_3:
			return "Mac OS 10.3";
		case MAC_10_4:
			return "Mac OS 10.4";
		case MAC_10_5:
			return "Mac OS 10.5";
		case MAC_10_6:
			return "Mac OS 10.6";
		case MAC_10_6_OR_LATER:
			return "Mac OS 10.6 or later";
		case WIN_2000_OR_EARLIER:
			return "Windows 2000 or earlier";
		case WIN_2000:
			return "Windows 2000";
		case WIN_XP:
			return "Windows XP";
		case WIN_VISTA:
			return "Windows Vista";
		case WIN_7:
			return "Windows 7";
		case LINUX:
			return "Linux";
		default:
			return "Unknown";
		}
	}

	public static String getSimpleOSName(){
		// Checks Windows before Mac before Linux, so the first flag that is set decides; with none
		// set the result is "unknown".
		return usingWindows ? "windows" : usingMac ? "osx" : usingLinux ? "linux" : "unknown";
	}
	
	public static String getOSVersionString(){
		return System.getProperty("os.version");
	}

	public static String getOSNameString(){
		return System.getProperty("os.name");
	}

	/**
	 * Keeps only the text before the first space of os.name, so "Mac OS X" gives "Mac" and
	 * "Windows 7" gives "Windows"; a name with no space is returned whole.
	 */
	public static String getOSNameKernel(){
		String os = System.getProperty("os.name");
		if(os.indexOf(" ")!=-1){
			os = os.substring(0,os.indexOf(" "));
		}
		return os;
	}

	/** Returns one of the MAC_, WIN_ or LINUX constants, or -1 if the OS was not recognized. **/
	public static int getOS(){
		// Mac versions come from getSystemVersion: 10.5.8 reads as 10.5, which is below 10.599 and
		// gives MAC_10_5, while 10.10 reads as 10.91 and falls through to MAC_10_6_OR_LATER.
		if(usingMac){
			float f = OSTricks.getSystemVersion();
			if(f<10.2f) return MAC_10_1_OR_EARLIER;
			else if(f<10.299) return MAC_10_2;
			else if(f<10.399) return MAC_10_3;
			else if(f<10.499) return MAC_10_4;
			else if(f<10.599) return MAC_10_5;
			else if(f<10.699) return MAC_10_6;
			else return MAC_10_6_OR_LATER;
		}else
		if(usingWindows){
			// Substrings of the upper-cased os.name are tested in this order; a Windows name
			// containing none of them falls through to -1, as does any system with none of the
			// three OS flags set.
			String s = System.getProperty("os.name").toUpperCase();
			if(s.indexOf("2000")!=-1) return WIN_2000;
			if(s.indexOf("XP")!=-1) return WIN_XP;
			if(s.indexOf("VISTA")!=-1) return WIN_VISTA;
			if(s.indexOf("WINDOWS 7")!=-1) return WIN_7;
		}else
		if(usingLinux){
			return LINUX;
		}
		return -1;
	}
	
	/**
	 * These three flags must stay above the static block, because static initializers run in
	 * textual order and that block reads them, including through getOS.
	 */
	public static boolean usingMac = System.getProperty("os.name").toUpperCase().indexOf("MAC")!=-1;

	public static boolean usingWindows = System.getProperty("os.name").toUpperCase().indexOf("WINDOWS")!=-1;

	public static boolean usingLinux = System.getProperty("os.name").toUpperCase().indexOf("LINUX")!=-1;

	/**
	 * This initializer runs before the static block, so false remains on systems that are not
	 * Linux and is overwritten only by the block.
	 */
	public static boolean usingLinuxGnome = false;

	public static boolean usingLinuxKDE = false;

	public static boolean usingVista;

	public static boolean usingVistaOrLater = false;

	public static boolean usingWindows7;

	public static boolean usingWindows7OrLater;
	
	public static boolean usingXPOrLater = false;
	
	public static boolean usingIntelMac = false;

	public static boolean usingTiger = false;
	
	public static boolean usingTigerOrLater = false;
	
	public static boolean usingLeopard = false;

	public static boolean usingLeopardOrLater = false;

	public static boolean usingOSX103 = false;
	
	public static boolean usingOSX102 = false;
	
	public static boolean usingQuartzRenderer = true;
	
	static{
		// The Linux desktop is inferred from session environment variables; openLinuxResource uses
		// these two flags to choose its launcher.
		if(usingLinux){
			try{
				usingLinuxGnome = System.getenv("GNOME_DESKTOP_SESSION_ID")!=null;
				usingLinuxKDE = System.getenv("KDE_FULL_SESSION")!=null;
			}catch(Exception e){
				System.out.println("Can't determine Linux flavor: "+e);
				usingLinuxGnome = false;
				usingLinuxKDE = false;
			}
		}
		// The exact Vista and 7 checks match substrings of os.version, while the OrLater checks
		// compare the parsed number, so "6.1" counts both as Vista-or-later (6.1 >= 5.99) and as
		// Windows-7-or-later (6.1 >= 6.099).
		usingVista = usingWindows && System.getProperty("os.version").indexOf("6.0")!=-1;
		usingVistaOrLater = usingWindows && getSystemVersion()>=5.99f;
		usingWindows7 = usingWindows && System.getProperty("os.version").indexOf("6.1")!=-1;
		usingWindows7OrLater = usingWindows && getSystemVersion()>=6.0990f;
		usingXPOrLater = usingWindows && (getOS()==OSTricks.WIN_XP || usingVistaOrLater);
		// True only when os.arch starts with "i", as "i386" does.
		usingIntelMac = usingMac && System.getProperty("os.arch").startsWith("i");
		usingTiger = usingMac && getOS()==MAC_10_4;
		// Tiger-or-later compares the parsed version: 10.4 > 10.39 qualifies, and 10.10, read as
		// 10.91, also qualifies.
		usingTigerOrLater = usingMac && getSystemVersion()>10.39f;
		usingLeopard = usingMac && getOS()==MAC_10_5;
		usingLeopardOrLater = usingMac && getSystemVersion()>10.49f;
		usingOSX103 = usingMac && getOS()==MAC_10_3;
		usingOSX102 = usingMac && getOS()==MAC_10_2;
		// Before Tiger this stays true; from Tiger on it is true only when the
		// apple.awt.graphics.UseQuartz property equals "true", ignoring case.
		usingQuartzRenderer = !usingTigerOrLater || "true".equalsIgnoreCase(System.getProperty("apple.awt.graphics.UseQuartz"));
	}
	
	/**For example, if the user's OS is Mac OS 10.2.7, this will return 10.2, and for 10.10.5 it
	 * will return 10.91, which is above 10.9 and below 11**/
	public static float getSystemVersion(){
		// Keeps digits up to the second '.', skipping any other character, so "10.2.7" gives 10.2
		// and "6.1" gives 6.1. A minor version of two digits is read after a 9, so "10.10" gives
		// 10.910 and "10.15" gives 10.915. Input with no digits fails to parse and yields 0.
		String s = System.getProperty("os.version");
		StringBuffer sb = new StringBuffer();
		boolean foundDecimalYet = false;
		loop:
		for(int i = 0; i<s.length(); i++){
			char c = s.charAt(i);
			if(Character.isDigit(c)) sb.append(c);
			else if(c=='.'){
				if(!foundDecimalYet){
					foundDecimalYet = true;
					sb.append('.');
				}else{
					// Moving i past the end stops the loop at the second dot, so the patch number
					// is dropped.
					i = s.length();
				}
			}else{
				continue loop;
			}
		}
		int dot = sb.indexOf(".");
		// The dot itself is counted, so the length minus the dot index exceeds 2 only when two or
		// more digits follow it; a single digit, as in 10.9, is left alone.
		if(dot!=-1 && sb.length()-dot>2) sb.insert(dot+1, '9');
		try{
			return Float.parseFloat(sb.toString());
		}catch(Exception e){
			return 0;
		}
	}

	/**
	 * Returns null when no supported OS flag is set; otherwise the item is always built, but
	 * disabled when MiscIO.findFile finds no file.
	 */
	public static JMenuItem getJMenuItemForFile(String name, String fileName, KeyStroke shortcut){
		if(!canOpenFiles())
			return null;

		File file = MiscIO.findFile(fileName, System.out);

		Action action = new AbstractAction(){
			public void actionPerformed(ActionEvent e) {
				// The action opens the File that was found when the item was built; the lookup is
				// not repeated on each click.
				openFile(file);
			}
		};
		action.putValue(Action.NAME, name);

		JMenuItem item = new JMenuItem(action);
		if(shortcut!=null)
			item.setAccelerator(shortcut);
		if(file==null)
			item.setEnabled(false);
		return item;
	}

	public static File getDockFile(){
		if(!OSTricks.usingMac){
			return null;
		}else{
			// Builds the dock preferences path under user.home; the File is returned without
			// checking that it exists.
			String name = System.getProperty("user.home")+File.separator+"Library"+File.separator+"Preferences"+File.separator+"com.apple.dock.plist";
			return new File(name);
		}
	}

	/**
	 * Matches the first ps ax line that contains s anywhere, arguments included; returns false
	 * when no line matches or when any exception is thrown.
	 */
	public static boolean kill(String s){
		try{
			Process p = Runtime.getRuntime().exec("ps ax");
			byte[] b = MiscIO.readInputStream(p.getInputStream(), null, -1);
			String[] id = MiscIO.separateLines(new String(b));
			for(int i = 0; i<id.length; i++){
				if(id[i].indexOf(s)!=-1){
					id[i] = id[i].trim();
					StringBuffer sb = new StringBuffer();
					// Gathers the digits of the leading process id: for "123 ?? 0:01 app" the
					// digits 1, 2 and 3 are kept, the space is skipped, and "?" triggers
					// kill(123).
					for(int j = 0; j<id[i].length(); j++){
						char c = id[i].charAt(j);
						if(Character.isDigit(c)){
							sb.append(c);
						}else{
							if(Character.isWhitespace(c)){
								//continue, and get sb filled up
							}else{
								//now break, and kill
								return kill(Integer.parseInt(sb.toString()));
							}
						}
					}
				}
			}
			return false;
		}catch(Exception e){
			ErrorManager.println(e);
			return false;
		}
	}

	/**
	 * Succeeds only when the kill command exits with status 0.
	 */
	protected static boolean kill(int i){
		try{
			Process p = Runtime.getRuntime().exec("kill "+i);
			return p.waitFor()==0;
		}catch(Exception e){
			ErrorManager.println(e);
			return false;
		}
	}

	private static Class macAppClass;
	private static boolean macAppLookedBefore = false;
	private static Method macAppMouseMethod;
	
	/** System-wide mouse position, looked up through com.apple.eawt.Application.
	 * Returns null if that isn't available.*/
	public static Point getMouseLocation() {
		// The lookup runs once; after a failure the method stays null and every later call returns
		// null without retrying.
		if(!macAppLookedBefore){
			try{
				macAppClass = Class.forName("com.apple.eawt.Application");
				macAppMouseMethod = macAppClass.getMethod("getMouseLocationOnScreen");
			}catch(Throwable t){
				//this is ok
			}
			macAppLookedBefore = true;
		}
		if(macAppMouseMethod==null) return null;
		try{
			// Invoked with a null receiver, so the method is called as a static one.
			return (Point)macAppMouseMethod.invoke(null, new Object[]{});
		}catch(Throwable t){
			return null;
		}
	}

	public static JMenuItem getJMenuItemForURL(String name, final String url, KeyStroke shortcut){
		if(!canOpenURLs()) return null;
		Action action = new AbstractAction(){
			public void actionPerformed(ActionEvent e) {
				openURL(url);
			}
		};
		action.putValue(Action.NAME,name);
		if(shortcut!=null) action.putValue(Action.ACCELERATOR_KEY, shortcut);
		return new JMenuItem(action);
	}

	public static Insets getScreenInsets(){
		try{
			// Found by reflection and applied to the first screen device's default configuration;
			// any failure, including a missing screen device, yields zero insets.
			Method m = Toolkit.class.getMethod("getScreenInsets", new Class[]{GraphicsConfiguration.class});
			return (Insets)m.invoke(Toolkit.getDefaultToolkit(), new Object[]{GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()[0].getDefaultConfiguration()});
		}catch(Exception e){
			return new Insets(0,0,0,0);
		}
	}

	public static boolean openURL(URL url){
		boolean encode = false;
		String s = url.toString();
		String d = HTMLUtils.decode(s,false);
		if(s.equals(d)){
			encode = true;
		}
		// The URL's own string s is passed as it is, with encoding off, so the encode variable
		// computed above has no effect on the call.
		return openURL(s, false);
	}

	/**
	 * The public string form encodes the URL with encodeURL, but only the Mac launchers apply that
	 * encoding; the Windows and Linux paths use the text as given.
	 */
	public static boolean openURL(String url){
		return openURL(url, true);
	}

	/**
	 * A successful Mac launcher call returns true at once, with no process to wait on; on Windows
	 * and Linux the launcher's exit status decides, with 0 meaning success.
	 */
	private static boolean openURL(String url, boolean encode){
		Process process = null;
		if(usingMac){
			//try the eio class
			try{
				// The eio class is tried first, and the mrj class only if anything in that attempt
				// throws; if both fail, process stays null and the result is false.
				Class c = Class.forName("com.apple.eio.FileManager");
				Method m = c.getMethod("openURL", new Class[]{String.class});
				if(encode) url = OSTricks.encodeURL(url);
				m.invoke(null, new Object[]{url});
				return true;
			}catch(Throwable t){
				//try the mrj class
				try{
					Class c = Class.forName("com.apple.mrj.MRJFileUtils");
					Method m = c.getMethod("openURL", new Class[]{String.class});
					if(encode) url = OSTricks.encodeURL(url);
					m.invoke(null, new Object[]{url});
					return true;
				}catch(Throwable t2){
					//this is ok
				}
			}
		}else if(usingWindows){
			try{
				if(OSTricks.getOS()==OSTricks.WIN_2000 && (url.toLowerCase().endsWith(".htm") || url.toLowerCase().endsWith(".html"))){
					//on Windows 2000, add "?" to the end of HTML URLs
					url = url+"?";
				}
				
				if(url.startsWith("file:")){
					//convert file URLs (which may contain spaces) to plain paths
					try {
						// Spaces are escaped first because the conversion from URL to URI rejects
						// them, so "file:/C:/My Docs/a.htm" becomes the path C:\My Docs\a.htm; if
						// the conversion throws, the file: URL is passed on unchanged.
						url = url.replaceAll(" ", "%20");
						URI uri = new URL(url).toURI();
						File f = new File(uri);
						url = f.getAbsolutePath();
					} catch (Exception e) {
						ErrorManager.println(e);
					}
				}
				
				System.out.println("launching URL with rundll:"+url);
				// The arguments are passed as an array, so a path containing spaces reaches the
				// handler as a single argument.
				process = Runtime.getRuntime().exec(new String[]{"rundll32.exe","url.dll","FileProtocolHandler", url});
			}catch(Throwable t){
				ErrorManager.println(t);
			}
		}else if(usingLinux){
			process = openLinuxResource(url);
		}

		if(process==null){
			System.err.println("The process was null");
			return false;
		}
		try{
			// Blocks until the launcher exits; an interrupt ends the wait and returns false.
			int i = process.waitFor();
			return i==0;
		}catch(InterruptedException e){
			ErrorManager.println(e);
			return false;
		}
	}

	/**Opens the OS's default mail application to send an email.**/
	public static boolean openMailURL(String to, String title, String body){
		try{
			float javaVersion = SystemConfiguration.getJavaVersion();
			if(javaVersion<1.39){	//older Java versions lack the charset argument
				body = URLEncoder.encode(body);
				title = URLEncoder.encode(title);
			}else{
				body = URLEncoder.encode(body, "ISO-8859-1");
				title = URLEncoder.encode(title, "ISO-8859-1");
			}
			
			// URLEncoder turns spaces into "+" and a literal "+" into "%2B", so this replacement
			// affects only encoded spaces: "Hi there" becomes "Hi+there" and then "Hi%20there".
			title = replaceText(title, "+","%20", true);
			body = replaceText(body, "+", "%20", true);
			
			// The recipient is inserted as given, without encoding, and openURL is called with
			// encoding off so the escaped subject and body are not escaped a second time.
			String s = "mailto:"+to+"?subject="+title+"&body="+body;
			return openURL(s, false);
		}catch(Exception e){
			// Any exception, such as an unsupported charset, is printed and reported as false.
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Scanning resumes after the inserted text, so it is never rescanned: replacing "+" with "%20"
	 * in "a+b+c" gives "a%20b%20c". With replaceAll false only the first match changes, and empty
	 * text is returned unchanged.
	 */
	private static String replaceText(String text, String find, String replace, boolean replaceAll){
		replace:
		for(int i = 0; i<text.length();){
			int t = text.indexOf(find,i);
			if(t==-1){
				i = text.length();
				continue replace;
			}else{
				text = text.substring(0,t)+replace+text.substring(t+find.length(),text.length());
				i = t+replace.length();
				if(!replaceAll){
					i = text.length();
				}
			}
		}
		return text;
	}

	/**This encodes a URL using UTF-8 encoding.  Letters, digits and
	the characters / : . ? &amp; _ = - are left as they are.**/
	public static String encodeURL(String s){
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i<s.length(); i++){
			char c = s.charAt(i);
			// Any other character, space included, is written as percent-escaped UTF-8 bytes in
			// lowercase hex: a space becomes "%20" and "é" becomes "%c3%a9".
			if( (c>='a' && c<='z') || (c>='A' && c<='Z') || (c>='0' && c<='9') || c=='/' || c==':' || c=='.' || c=='?' || c=='&' || c=='_' || c=='=' || c=='-'){
				sb.append(c);
			}else if(c=='\r'){
				//drop carriage returns
			}else{
				try{
					byte[] bytes = Character.toString(c).getBytes("UTF-8");
					for(int j = 0; j<bytes.length; j++){
						sb.append('%');
						// encodeHex of one byte gives two hex characters, which are appended as a
						// char array.
						sb.append(Hex.encodeHex(new byte[]{bytes[j]}));
					}
				}catch(UnsupportedEncodingException uee){
					//shouldn't happen
				}
			}
		}
		return sb.toString();
	}
	
	/**Can the operating system open files?  Handy to know for
	whether to turn on some hyperlinks.**/
	public static boolean canOpenFiles(){
		// Both this check and canOpenURLs come down to whether any of the three OS flags is set.
		return OSTricks.usingMac || OSTricks.usingWindows || OSTricks.usingLinux;
	}
	
	/**Can the operating system open URLs?**/
	public static boolean canOpenURLs(){
		return OSTricks.usingMac || OSTricks.usingWindows || OSTricks.usingLinux;
	}
	
	private static Class nsasClass;
	private static Class nsmdClass;
	private static Constructor nsasConstructor;
	private static Constructor nsmdConstructor;
	private static Method nsasCompileMethod;
	private static Method nsasExecuteMethod;
	@Deprecated
	public static void runAppleScript(String scriptText){
		if(!usingMac) throw new RuntimeException("AppleScripts can only be run on Macs.");
		initAppleScriptReflection();
		// nsasClass is null when the reflection setup failed, and then the script is skipped
		// without any message.
		if(nsasClass != null){
			try{
				Object script = nsasConstructor.newInstance(new Object[]{scriptText});
				Object dict = nsmdConstructor.newInstance(new Object[]{});
				nsasCompileMethod.invoke(script, new Object[]{dict});
				System.err.println("compile");
				System.err.println(dict);
				System.err.println("execute:");
				Object result = nsasExecuteMethod.invoke(script, new Object[]{dict});
				System.err.println(result);
				System.err.println(dict);
			}catch(Throwable t){t.printStackTrace();}
		}
	}
	
	private static boolean initializedAppleScriptReflection;
	private static void initAppleScriptReflection(){
		if(initializedAppleScriptReflection) return;
		// The flag is set before the lookup, so a failed lookup is attempted only once per run.
		initializedAppleScriptReflection = true;
		try{
			nsasClass = Class.forName("com.apple.cocoa.foundation.NSAppleScript");
			nsasConstructor = nsasClass.getDeclaredConstructor(new Class[]{String.class});
			nsmdClass = Class.forName("com.apple.cocoa.foundation.NSMutableDictionary");
			nsmdConstructor = nsmdClass.getDeclaredConstructor(new Class[]{});
			nsasCompileMethod = nsasClass.getDeclaredMethod("compile", new Class[]{nsmdClass});
			nsasExecuteMethod = nsasClass.getDeclaredMethod("execute", new Class[]{nsmdClass});
		}catch(Throwable t){
			t.printStackTrace();
			// runAppleScript checks only this field; the other reflected members may be partly
			// set.
			nsasClass = null;
		}
	}
	
	/**
	 * Throws NullPointerException for null. A K12ShareLocation gets a URL built from its URI
	 * string plus an extension from LocationFolderWriterDestination; if that throws, it falls
	 * through to the location's own getURL like any other type, and a null URL yields false.
	 */
	public static boolean open(IOLocation loc){
		if(loc==null) throw new NullPointerException();
		if(loc instanceof FileLocation){
			File f = ((FileLocation)loc).getFile();
			return openFile(f);
		}else
		if(loc instanceof K12ShareLocation){
			try{
				String u = ((K12ShareLocation)loc).getURL().toURI().toString()+LocationFolderWriterDestination.getPublicKeyExtension((K12ShareLocation)loc);
				return openURL(new URL(u));
			}catch(Exception e){
				e.printStackTrace();
			}
			
		}
		URL url = loc.getURL();
		if(url!=null){
			return openURL(url);
		}else{
			System.err.println("Unsupported location type: "+loc.getClass().getName());
			return false;
		}
	}
	
	public static boolean openFile(File inFile){
		BetterFile file = BetterFile.getBetterFile(inFile);
		// Throws NullPointerException when getBetterFile returns null and UserFriendlyException
		// with a localized message when the file does not exist, so callers get these exceptions
		// rather than a false result.
		if(file==null) throw new NullPointerException("There was no file provided to open.");
		if(!file.exists()) throw new UserFriendlyException(Strings.Get("Tech4Learning.filenotfound", file.getName()));
		Process process = null;
		if(usingMac){
			// On the Mac the file type is looked up through MiscIO before the open command runs.
			MiscIO.getFileType(file, true);
			URL url = null;
			try{
				url = file.toURI().toURL();
			}catch(MalformedURLException e){
			}
			try{
				String[] cmd = new String[]{"open",file.getAbsolutePath()};
				
				process = Runtime.getRuntime().exec(cmd);
			}catch(Throwable t){
				//fall through
			}
		}else if(usingWindows){
			try{
				// On Vista or later the native launcher is tried first, and a successful launch
				// returns true at once; otherwise rundll32 is used.
				if(usingVistaOrLater){
					boolean launched = WinJNI.launchProcess(file, "");
					if(launched) return true;
				}
				
				String cmd = "rundll32 url.dll,FileProtocolHandler " + file.getAbsolutePath();
				process = Runtime.getRuntime().exec(cmd);
			}catch(Throwable t){
				//fall through
			}
		}else if(usingLinux){
			process = openLinuxResource(file.getAbsolutePath());
		}
		
		// A null process means each launch attempt threw, or none of the three OS flags was set.
		if(process==null) return false;
		
		// Interruptions do not end the wait: the loop sleeps 20 ms and calls waitFor again, so the
		// method returns only once the launcher exits, with true for exit status 0.
		while(true){
			try{
				int i = process.waitFor();
				return i==0;
			}catch(InterruptedException e){
				try{
					Thread.sleep(20);
				}catch(InterruptedException e2){
					Thread.yield();
				}
			}
		}
	}
	
	/**This is like openFile, but checks the file with exists(true)
	and doesn't look up the file type on the Mac.**/
	public static boolean openFileForHyperlink(File inFile){
		BetterFile file = BetterFile.getBetterFile(inFile);
		if(file==null) throw new NullPointerException("There was no file provided to open.");
		if(!file.exists(true)) throw new UserFriendlyException(Strings.Get("Tech4Learning.filenotfound", file.getName()));
		Process process = null;
		if(usingMac){
			try{
				String[] cmd = new String[]{"open",file.getAbsolutePath()};
				process = Runtime.getRuntime().exec(cmd);
			}catch(Throwable t){
				//fall through
			}
		}else if(usingWindows){
			// Unlike openFile, the native launcher call sits outside the try, so any exception it
			// throws reaches the caller.
			if(usingVistaOrLater){
				boolean launched = WinJNI.launchProcess(file, "");
				if(launched) return true;
			}
			try{
				String cmd = "rundll32 url.dll,FileProtocolHandler " + file.getAbsolutePath();
				process = Runtime.getRuntime().exec(cmd);
			}catch(Throwable t){
				//fall through
			}
		}else if(usingLinux){
			process = openLinuxResource(file.getAbsolutePath());
		}
		
		if(process==null) return false;
		
		while(true){
			try{
				int i = process.waitFor();
				return i==0;
			}catch(InterruptedException e){
				try{
					Thread.sleep(20);
				}catch(InterruptedException e2){
					Thread.yield();
				}
			}
		}
	}
	
	/**
	 * Picks gnome-open, then kfmclient exec, then sensible-browser, based on the desktop flags; if
	 * exec throws, for example when the program is not installed, the error is logged and null is
	 * returned.
	 */
	private static Process openLinuxResource(String resource){
		String[] cmdargs;
		if (usingLinuxGnome) {
			cmdargs = new String[] { "gnome-open", resource};
		} else if (usingLinuxKDE) {
			cmdargs = new String[] { "kfmclient", "exec", resource };
		} else {
			cmdargs = new String[] { "sensible-browser", resource };
		}
		
		Process process;
		try {
			process = Runtime.getRuntime().exec(cmdargs);
		} catch (Exception e) {
			process = null;
			ErrorManager.println(e);
		}
		return process;
	}
	
	// *************** HARDWARE INFORMATION *************************
	private static Properties macHardWare;
	/**
	 * Runs sysctl hw once and caches the parsed properties for later calls; if sysctl cannot be
	 * started, the exception goes to the caller and nothing is cached.
	 */
	private static Properties getMacHardware() throws Exception {
		if (macHardWare != null)
			return macHardWare;

		Runtime r = Runtime.getRuntime();
		Process p = r.exec(new String[] { "sysctl", "hw" });
		BufferedReader br = new BufferedReader(new InputStreamReader(p
				.getInputStream()));
		String line;
		int idx;
		String key;
		String value;
		Properties hw = new Properties();

		while ((line = br.readLine()) != null) {
			// Splits on the first '=' or, if there is none, on the first ':', so "hw.memsize:
			// 8589934592" gives the key hw.memsize and the value 8589934592; lines with no
			// separator, or with one at position 0, are skipped.
			idx = line.indexOf('=');
			if (idx == -1)
				idx = line.indexOf(':');

			if (idx > 0) {
				key = line.substring(0, idx);
				value = line.substring(idx + 1);
				hw.put(key.trim(), value.trim());
			}
		}
		macHardWare = hw;
		return hw;
	}

	/** Get RAM, in megabytes (Macintosh only)
	 * Returns -1 if it can't be found.*/
	public static int getRAM(){
		try{
			if(usingWindows) return -1;	//not supported
			if(!usingMac) return -1;
			Properties hw = getMacHardware();
			String ret = ((String)hw.get("hw.memsize")).trim();
			// Divides the byte count by 1024 twice, so 8589934592 gives 8192; a missing key throws
			// NullPointerException, which the catch turns into -1.
			return (int)(Long.parseLong(ret.trim())/1024/1024);
		}catch(Exception e){
			return -1;
		}
	}
	

	/** Get CPU speed, in megahertz (Macintosh only)
	 * Returns -1 if it can't be found.*/
	public static int getCPU(){
		try{
			if(usingWindows) return -1;	//not supported
			if(!usingMac) return -1;
			Properties hw = getMacHardware();
			String ret = ((String)hw.get("hw.cpufrequency")).trim();
			// hw.cpufrequency is in hertz, so 2400000000 becomes 2400.
			return (int)(Long.parseLong(ret)/1000000L);
		}catch(Exception e){
			return -1;
		}
	}

	/** Returns machine info, or null if it can't be obtained.**/
	public static String hwInfo() {
		// Windows delegates to Registry.getCPU, and other systems that are not Macs return null.
		// On the Mac, a value that fails to parse as a number is appended raw, with no unit or
		// trailing space, and the leading space is trimmed at the end, giving e.g. "machine model
		// CPU: 2400mhz Memory: 8192mb".
		if(usingWindows) return Registry.getCPU();
		if(!usingMac) return null;
		try {
			Properties hw = getMacHardware();
			String ret = " ";
			if (hw.get("hw.machine") != null)
				ret = ret + hw.get("hw.machine") + " ";
			if (hw.get("hw.model") != null)
				ret = ret + hw.get("hw.model") + " ";
			try {
				if (hw.get("hw.cpufrequency") != null) {
					String cpu = ((String) hw.get("hw.cpufrequency")).trim();
					ret = ret + "CPU: " + Long.parseLong(cpu) / 1000000L + "mhz ";
				}
			} catch (Exception e) {
				if (hw.get("hw.cpufrequency") != null)
					ret = ret + "CPU: " + ((String) hw.get("hw.cpufrequency")).trim();
			}
			try {
				if (hw.get("hw.memsize") != null) {
					String mem = ((String) hw.get("hw.memsize")).trim();
					ret = ret + "Memory: " + Long.parseLong(mem) / 1048576L + "mb ";
				}
			} catch (Exception e) {
				if (hw.get("hw.memsize") != null)
					ret = ret + "Memory: " + ((String) hw.get("hw.memsize")).trim();
			}

			return ret.trim();
		} catch (Exception e) {
			return null;
		}
	}
	
	/**Returns the amount of disk space free on a particular disk, in bytes.
	 * You can pass in the root (i.e. "/"), or by passing in a folder,
	 * you'll see its disk free.
	 */
	public static long getDiskFreeSpace(String path) {
		// Dispatches on the OS flags: native helpers on Windows and the Mac, and parsed df output
		// on every other system.
		if(usingWindows){
			return WinJNI.getDiskFreeSpace(path);
		}else if(usingMac){
			return MacIO.getDiskFreeSpace(path);
		}else{
			return getDiskFreeSpaceFromUnix(path);
		}
	}
	
	/**Uses "df -k" to find the free space, in bytes.  Returns -1 if that fails.*/
	public static long getDiskFreeSpaceFromUnix(String path){
		long available = -1;

		java.lang.Process process = null;

		try{
			process = Runtime.getRuntime().exec(new String[]{"df", "-k", path});
			// Waits for df to finish before reading its output; a non-zero exit raises an
			// IOException carrying the first stderr line, which is logged and leaves the result at
			// -1.
			if (process.waitFor() != 0) {
				throw new IOException(
						new BufferedReader(
								new InputStreamReader(
										process.getErrorStream())).readLine());
			} else {
				BufferedReader lines = new BufferedReader( new InputStreamReader(process.getInputStream()));
				// skip headings
				String s = lines.readLine();
				// process output
				s = lines.readLine();
				// Tokens are split on whitespace and '%', so a capacity of "62%" parses as 62.
				StringTokenizer tokens = new StringTokenizer(s, " \t\n\r\f%");
				tokens.nextToken();
				if (!tokens.hasMoreTokens())
				{
					// this is a line ending in the file system name, skip it
					s = lines.readLine();
					tokens = new StringTokenizer(s, " \t\n\r\f%");
				}

				Long.parseLong(tokens.nextToken());	//total, discarded
				Long.parseLong(tokens.nextToken());	//used, discarded
				// Figures are in 1024-byte blocks because of -k: for "/dev/sda1 488245288
				// 300000000 187989288 62% /" the result is 187989288 * 1024 bytes. A missing or
				// non-numeric field throws and leaves -1.
				available = Long.parseLong(tokens.nextToken()) * 1024;
				Integer.parseInt(tokens.nextToken());	//capacity, discarded
			} 
		}catch (Exception e){
			ErrorManager.println(e);
		} finally {
			// The df process is destroyed whether or not the parsing succeeded.
			if (process != null)
				process.destroy();
		}
		return available;
	}

}

package com.t4l.doc;

import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.error.ErrorManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.MessageDialog;
import com.t4l.window.WindowManager;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.UIManager;

/**
 * Prevents multiple JVMs from launching a new instance of a specific class.
 * <br><br>
 * The first program launched listens on a local port.  When a second program is launched, it communicates with the first; in this communication, the name of each class as well as a user name is exchanged to ensure the same user and the same type of class.  The arguments of the second program are then passed to the first, which constructs a new instance of the class with them.
 */
public class JVMConsolidator implements Runnable {
	
	ServerSocket server;
	String[] args;
	Class<?> execClass;
	long constructedTime;
	String key, user;
	String msg;
	String appName = null;
	/**
	 * Calls this initialize method with port number -1 so that the defaulted port number is employed.
	 * @param execClass The class to run
	 * @param args arguments to send to the class
	 * @return true if this is the only instance; false if there is already an instance running.
	 */
	public static boolean initialize(Class<?> execClass, String[] args) {
		return initialize(execClass, args, -1);
	}
	
	public static boolean initialize(String appName, Class<?> execClass, String[] args) {
		return initialize(appName, execClass, args, -1);
	}
	
	/**
	 * Calls this initialize method with port number -1 so that the defaulted port number is employed.
	 * @param execClass the class to run
	 * @param args arguments to send to the class
	 * @param port ignored; the stored or default port number is always used
	 * @return true if this is the only instance; false if there is already an instance running.
	 */
	public static boolean initialize(Class<?> execClass, String[] args, int port) {
		return initialize(null, execClass, args, -1);
	}
	
	/**
	 * Starts listening for later launches, or passes the arguments to an instance that is already running.
	 * @param execClass the class to run
	 * @param args arguments to send to the class
	 * @param port the port number to use, or a negative value to use the stored or default port number
	 * @return true if this is the only instance; false if there is already an instance running.
	 */
	public static boolean initialize(String appName, Class<?> execClass, String[] args, int port) {
		// On Mac this always reports the only instance and opens no port, so every launch runs its
		// own class.
		if(OSTricks.usingMac) return true;
		// Setting the roaming preference "skipJVMConsolidator" turns consolidation off, and every
		// launch then runs independently.
		if(PreferenceManager.roaming.getBoolean("skipJVMConsolidator", false)) return true;
		JVMConsolidator jvm = new JVMConsolidator();
		jvm.execClass = execClass;
		jvm.args = args;
		// The port is stored under a key built from the class name, so each consolidated class
		// keeps its own port.
		jvm.key = "com.t4l.doc.JVMConsolidator."+execClass.getName()+".magicPort";
		jvm.user = SystemConfiguration.getUserName();
		jvm.appName = appName;
		// The default is 49995 plus the character sum of the simple name and major version. For
		// "Foo" at major version 2, "Foo2" sums to 342, giving 50337.
		int defaultPort = getDefaultPort(getSimpleName(execClass)+Integer.toString((int)Application.getApplicationMajorVersion()));
		System.out.println("Default port for "+getSimpleName(execClass)+": "+defaultPort);
		int portNumber = port;
		if(portNumber < 0) portNumber = PreferenceManager.roaming.getInt(jvm.key, defaultPort);
		try {
			// Backlog -1 keeps the default queue length. The null host binds to loopback only. A
			// bind failure is read as another instance already holding the port.
			jvm.server = new ServerSocket(portNumber, -1, InetAddress.getByName(null));
		} catch(IOException ioex) {
			System.out.println("Already running: "+portNumber);
			// If relaunch returns false, it has just stored a new random port. The retry below
			// reads that port and tries to become the primary there.
			if(jvm.relaunch(portNumber)) {
				if(jvm.msg != null) {
					setLookAndFeel();
					System.err.println(jvm.msg);
					MessageDialog.showErrorDialog((Frame)null, jvm.msg);
				}
				// The caller should not build its own instance, because the running one was handed
				// the arguments.
				return false;
			}
			else return initialize(execClass, args);
		}
		Thread jvmc = new Thread(jvm, "JVM Consolidator");
		// Daemon, so the listener never keeps the JVM alive after the application's own threads
		// end.
		jvmc.setDaemon(true);
		jvmc.start();
		return true;
	}
	
	private JVMConsolidator() {
		msg = null;
		constructedTime = System.currentTimeMillis();
	}
	
	/**
	 * Sends this launch's arguments to the instance listening on the given port.
	 * @param portNumber the port the running instance listens on
	 * @return false if the running instance could not take the arguments
	 */
	public boolean relaunch(int portNumber) {
		
		boolean ret = true;
		
		try {
			Socket sock = new Socket(InetAddress.getByName(null), portNumber);
			OutputStream osw = sock.getOutputStream();
			System.out.println("Secondary:  Talking out: "+sock.getPort()+" "+sock.getLocalPort());
			// The secondary half of the protocol runs in a fixed order: send the class name,
			// expect "ok", send the user, read the echoed user, send the count, send one line per
			// argument, expect "ok". An argument containing a line break is split into several.
			osw.write((execClass.getName()+"\n").getBytes());
			BufferedReader br = new BufferedReader(new InputStreamReader(sock.getInputStream()));
			if(!br.readLine().equals("ok")) throw new ConsolidatorException("Was not communicating with a \""+execClass.getName()+"\" object...");
			osw.write((user+"\n").getBytes());
			String o = br.readLine();
			if(!o.equals(user)) throw new ConsolidatorException("Was not communicating with the same user: \""+o+"\" has already launched...");
			osw.write((Integer.toString(args.length)+"\n").getBytes());
			for(int i = 0; i < args.length; i++) osw.write((args[i]+"\n").getBytes());
			if(!br.readLine().equals("ok")) throw new ConsolidatorException("Error communicating with a \""+execClass.getName()+"\" object...");
			br.close();
			osw.close();
			sock.close();
		} catch(ConsolidatorException e) {
			ErrorManager.println(e);
			// The new port skips the version digits, so for "Foo" it falls between 50287 and
			// 56286.
			portNumber = (int)(getDefaultPort(getSimpleName(execClass))+6000.0*Math.random());
			System.err.println("Reassigning the port number to: "+portNumber);
			PreferenceManager.roaming.setInt(key, portNumber);
			PreferenceManager.roaming.save();
			ret = false;
		} catch(Exception ex) {
			System.out.println("ex: "+ex);
			ErrorManager.println(ex);
			portNumber = (int)(getDefaultPort(getSimpleName(execClass))+6000.0*Math.random());
			System.err.println("Reassigning the port number to: "+portNumber);
			PreferenceManager.roaming.setInt(key, portNumber);
			PreferenceManager.roaming.save();
			ret = false;
		}
		
		return ret;
		
	}
	
	/**
	 * Gets only the name of the class (not the package)
	 */
	public static String getSimpleName(Class<?> clazz) {
		int i;
		String s = clazz.getName();
		// With no dot the whole name is returned. "com.t4l.Foo" becomes "Foo", and a nested class
		// keeps its "Outer$Inner" form.
		if((i = s.indexOf('.')) != -1) {
			s = s.substring((i = s.lastIndexOf('.')) == -1 ? 0 : i+1);
		}
		return s;
	}
	
	/**
	 * Runs in the primary process: accepts connections from secondary launches and constructs a new instance of the class with their arguments.
	 */
	public void run() {
		
		System.out.println("Waiting for connection");
		System.out.println("    Port: "+server.getLocalPort());
		System.out.println("    User: "+user);
		System.out.println("    Time: "+((System.currentTimeMillis()-constructedTime))+"ms");
		
		Socket sock;
		Constructor<?> con;
		BufferedReader br;
		OutputStream osw;
		int i;
		String s;
		
		String heardUser;
		// Connections are served one at a time on this thread, and the new instance is also built
		// here. A slow constructor delays the next launch.
		for(;;) {
			try {
				sock = server.accept();
				br = new BufferedReader(new InputStreamReader(sock.getInputStream()));
				osw = sock.getOutputStream();
				System.out.println("Primary ("+user+"): waiting for a line");
				s = br.readLine();
				System.out.println("Primary ("+user+"): received: "+s);
				// A different class name gets "not ok", which the secondary treats as a mismatch
				// and answers by moving to a new port.
				if(!s.equals(execClass.getName())) {
					osw.write("not ok\n".getBytes());
					sock.close();
					continue;
				}
				osw.write("ok\n".getBytes());
				heardUser = br.readLine();
				System.out.println("Primary ("+user+"): I heard a user: "+heardUser);
				// The own user is sent back before comparing, so the secondary can name who holds
				// the port.
				osw.write((user+"\n").getBytes());
				if(!heardUser.equals(user)) {
					sock.close();
					continue;
				}
				i = Integer.parseInt(br.readLine());
				System.out.println("Primary ("+user+"): I heard a number: "+i);
				// A negative count is rejected, and too few argument lines fail before anything is
				// constructed.
				if(i < 0) throw new IOException("Invalid argument count: "+i);
				List<String> argList = new ArrayList<String>();
				for(int j = 0; j < i; j++) {
					String arg = br.readLine();
					if(arg == null) throw new IOException("Expected "+i+" arguments, received "+j);
					argList.add(arg);
					System.out.println("Primary ("+user+"): args["+j+"]="+arg);
				}
				String[] args = argList.toArray(new String[argList.size()]);
				osw.write("ok\n".getBytes());
				// While the window system is closing, the loop ends after acknowledging and no
				// instance is created.
				if(WindowManager.systemClosing) break;
				osw.write("ok\n".getBytes());
				osw.close();
				br.close();
				String[] argsCopy = args;
				if(argsCopy == null) argsCopy = new String[0];
				// execClass must have a public constructor taking a String[], or getConstructor
				// throws and only this launch is dropped.
				Class<?>[] paramTypes = {argsCopy.getClass()};
				con = execClass.getConstructor(paramTypes);
				System.out.println("Primary ("+user+"): I tried to close up this socket and invoke a constructor...");
				System.out.println("Primary ("+user+"): results.length: "+args.length);
				System.out.println(con);
				con.newInstance(new Object[] {args});
			} catch(SocketException ex) {
				// A socket failure outside of quitting is treated as fatal and ends the whole
				// process with status 1.
				if(WindowManager.isTryingToQuit()) continue;
				System.out.println("ex: "+ex);
				MessageDialog.showErrorDialog((Frame)null, "Critial Error", "A critical error occured during launch: "+ex.getMessage());
				System.exit(1);
				return;
			} catch(Exception ex) {
				// Other failures are logged, and the loop keeps listening for later launches.
				if(WindowManager.isTryingToQuit()) continue;
				System.out.println("ex: "+ex);
				ex.printStackTrace();
			}
		}
	}
	
	private static int getDefaultPort(String app) {
		int def = 49995;
		for(int i = 0; i < app.length(); i++) {
			char ch = app.charAt(i);
			def += (int)ch;
		}
		return def;
	}
	
	/**
	 * Failures are ignored, and the dialog then uses whatever look and feel is current.
	 */
	private static void setLookAndFeel() {
		try {
			String lf = UIManager.getSystemLookAndFeelClassName();
			UIManager.setLookAndFeel(lf);
		} catch(Throwable e) { }
	}
	
}

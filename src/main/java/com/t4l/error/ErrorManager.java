/*
 * Gathers all error reporting in one place. Throwables pass through a stack of handlers, messages
 * are queued and shown in one shared modal dialog on the Swing event thread, and stack traces are
 * rendered to strings through a shared byte buffer. Loading the class wraps System.out and
 * System.err and registers the built-in handlers. showErrorDialog only queues an ErrorHolder;
 * errorWatcher drains the queue, merges every pending message into the one dialog, and can upload
 * the session log or terminate, depending on the button chosen.
 */
package com.t4l.error;

import com.google.common.collect.Lists;
import com.t4l.UserCancelledException;
import com.t4l.awt.MiscAWT;
import com.t4l.debug.Debugger;
import com.t4l.io.SessionManager;
import com.t4l.util.Strings;
import com.t4l.window.WindowManager;

import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * This class manages incoming errors. It is the central place where errors are reported, logged, and handled.
 * It wraps System.out and System.err in an ErrorFilter, passes caught throwables to the registered error handlers,
 * and shows queued errors in an error dialog.
 */
public final class ErrorManager
{
    /**
     * A list of all error handlers. The first one that can handle the throwable is allowed to handle it.
     */
    private static Vector<ErrorHandler> errorHandlers = new Vector<ErrorHandler>();

    /**
     * carbonCopy writes into this buffer, and getStackTrace reads and resets it while holding a
     * lock on carbonCopy.
     */
    private static ByteArrayOutputStream byteStream = null;
    private static PrintStream carbonCopy = null;


    static
    {
        long start = System.currentTimeMillis();
        long initTime = System.currentTimeMillis() - start;
        start = System.currentTimeMillis();
        byteStream = new ByteArrayOutputStream();
        long byteStreamTime = System.currentTimeMillis() - start;
        start = System.currentTimeMillis();
        carbonCopy = new PrintStream(byteStream);
        // Each stream is wrapped only if it is not already an ErrorFilter, so filters are never
        // stacked.
        if(!(System.out instanceof ErrorFilter)){
        	System.setOut(new ErrorFilter(System.out));
        }
        long outFilterTime = System.currentTimeMillis() - start;
        start = System.currentTimeMillis();
        if(!(System.err instanceof ErrorFilter)){
        	System.setErr(new ErrorFilter(System.err));
        }
        long errFilterTime = System.currentTimeMillis() - start;
        start = System.currentTimeMillis();
        // Order matters here. Handlers are consulted last-added first, so the two later handlers
        // see each throwable before DefaultErrorHandler, which accepts everything and so acts as
        // the final fallback.
        addErrorHandler(new DefaultErrorHandler());
        long defaultHandlerTime = System.currentTimeMillis() - start;
        start = System.currentTimeMillis();
        addErrorHandler(new IgnorableErrorHandler());
        long ignorableHandlerTime = System.currentTimeMillis() - start;
        start = System.currentTimeMillis();
        addErrorHandler(new UnsatisfiedLinkPrintBugHandler());
        long unsatisfiedHandlerTime = System.currentTimeMillis() - start;
        if(Debugger.isDebugging()){
        	System.out.println("ErrorManager {} init:" + initTime + " " + byteStreamTime + " " + outFilterTime + " " + errFilterTime + " " + defaultHandlerTime + " " + ignorableHandlerTime + " " + unsatisfiedHandlerTime);
        }
    }

    public static void dumpOnce(){
    	String s = getStackTrace();
    	printOnce(s);
    }

    /**
     * Ensures the manager is initialized. Other classes do not need to call this method.
     *
     */
    public static void initialize()
    {
    }

    /**
     * Add an error handler. The error handler that is added last will be the first to handle an error.
     */
    public static void addErrorHandler(ErrorHandler e)
    {
        errorHandlers.add(e);
    }

    /**
     * Remove an error handler.
     */
    public static void removeErrorHandler(ErrorHandler e)
    {
        errorHandlers.remove(e);
    }

    /**
     * When we catch an error, this method is called.
     * @param source The object that may have generated the error.
     * @param t The error that may be handled.
     */
    public static void catchError(Object source, Throwable t)
    {
        // Walks the whole cause chain, so a cancellation or ThreadDeath wrapped inside another
        // exception is also dropped silently.
        for(Throwable t2 = t; t2 != null; t2 = t2.getCause())
        {
            if ((t2 instanceof ThreadDeath) ||
                (t2 instanceof UserCancelledException) ||
                (t2 instanceof com.obberex.UserCancelledException))
            {
                return;
            }
        }

        for(int i = errorHandlers.size() - 1; i >= 0; i--)
        {
            ErrorHandler h = errorHandlers.get(i);
            if (h.handleThrowable(source, t)) return;
        }

        // This line is reached only if every handler returns false, for example after
        // DefaultErrorHandler has been removed.
        System.err.println("The ErrorManager wasn't correctly initialized, so the error " + t + " " + "was not correctly reported.");
    }

    public static String getStackTrace(){
    	// The exception is created here, so its trace shows this call's stack, and its message
    	// text becomes the first line of the result.
    	return getStackTrace(new Exception("Stack Trace"));
    }


    /**
     * Get a stack trace as a String from a Throwable. The trace is printed to the carbonCopy PrintStream,
     * which writes into byteStream; the byte stream is then read as a String and reset.
     */
    public static String getStackTrace(Throwable t)
    {
        if (t == null) return "null stack trace";

        String msg = "";
        String s = null;
        // The lock keeps concurrent callers from mixing their traces in the shared buffer.
        // Resetting the buffer before leaving means each call starts from an empty buffer.
        synchronized(carbonCopy)
        {
            try
            {
                msg = t.getLocalizedMessage();
                if (msg == null || msg.equals("")) msg = t.toString();
                if (msg == null || msg.equals("")) msg = Strings.Get("ErrorManager.UnknownError") + ": " + t.getClass().getName();

                t.printStackTrace(carbonCopy);
            }
            catch(Throwable describeFailure)
            {
                // If describing the throwable itself fails, that failure's trace is written
                // instead, or a fixed line if even that fails.
                try
                {
                    carbonCopy.println("A serious error occurred while trying to describe a " + t.getClass().getName() + ":\n");
                    describeFailure.printStackTrace(carbonCopy);
                }
                catch(Throwable secondFailure)
                {
                    carbonCopy.println("Two serious errors occurred while trying to describe an error.");
                }
            }
            s = byteStream.toString();
            byteStream.reset();
        }

        // The result is the headline, a newline, then the printed trace, for example
        // "boom\njava.lang.RuntimeException: boom\n\tat ...".
        return msg + "\n" + s;
    }

    public static void println(Throwable t)
    {
    	System.err.println(getStackTrace(t));
    }

    static private Vector<String> printedMessages = null;
    public static boolean printOnce(Throwable t)
    {
        return printOnce(getStackTrace(t));
    }
    public static boolean printOnce(String s)
    {
        // Exact strings already printed are kept for the life of the class. A repeated string
        // returns false and prints nothing.
        if (printedMessages == null) printedMessages = new Vector<String>();

        if (printedMessages.contains(s))
        {
            return false;
        }
        printedMessages.add(s);

        System.err.println(s);
        return true;
    }

    public static void showErrorDialog(Throwable t, boolean fatal, boolean printTraceToo){
        if (printTraceToo)
        {
            ErrorManager.println(t);
        }

        // Falls back to getMessage, then to the localized unknown-error text, and to toString only
        // if that lookup yields null.
        String msg = t.getLocalizedMessage();
        if (msg == null) msg = t.getMessage();
        if (msg == null || msg.length() == 0) msg = Strings.Get("unknownError");
        if (msg == null) msg = t.toString();
        ErrorManager.showErrorDialog(t, msg, fatal);
    }

    public static void showErrorDialog(String error){
    	showErrorDialog(null, error, false);
    }

    public static void flush(){
    	System.out.println("ERRORMANAGER.FLUSH _ IMPLEMENTATION");
    }


    static Frame errorFrame = null;
    static JPanel errorPanel;
    static JLabel warningLabel;
    static JTextArea textArea;
    static JScrollPane scrollPane;
    static JLabel introLabel;
    static public void showErrorDialog(Throwable t, String s, boolean fatal){
    	showErrorDialog(t, s, fatal, false, false);
    }


    static ArrayList<ErrorHolder> errors = new ArrayList<ErrorHolder>();
    static Object errorDialogLock = new Object();
    static boolean showingError = false;
    static public void showErrorDialog(Throwable t, String s, boolean fatal, boolean includeSubmitButton, boolean block){
        // Sets the string table to the default locale on every call, and the intro label text is
        // re-read below so it follows that locale.
        Strings.getDefaultStrings().setLocale(Locale.getDefault());
        // The panel is built once on first use and reused by every later dialog, with the intro
        // label, the scrolling text area and the warning label in rows 0 to 2.
        if(errorPanel==null){
            errorPanel = new JPanel(new GridBagLayout());
            textArea = new JTextArea(6, 20);
            textArea.setLineWrap(true);
            textArea.setWrapStyleWord(true);
            textArea.setEditable(false);
            textArea.setOpaque(false);
            textArea.setTabSize(2);
            textArea.setFont(new Font("dialog", Font.PLAIN, 10));
            scrollPane = new JScrollPane(textArea);

            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 1;
            c.weighty = 0;
            c.fill = GridBagConstraints.HORIZONTAL;
            introLabel = new JLabel(Strings.Get("ErrorManager.DialogLabel") + ":");
            errorPanel.add(introLabel, c);
            c.gridy = 1;
            c.weighty = 1;
            c.fill = GridBagConstraints.BOTH;
            errorPanel.add(scrollPane, c);
            c.gridy = 2;
            c.weighty = 0;
            c.fill = GridBagConstraints.HORIZONTAL;
            warningLabel = new JLabel();
            errorPanel.add(warningLabel, c);
        }
        if(introLabel!=null){
        	introLabel.setText(Strings.Get("ErrorManager.DialogLabel") + ":");
        }

        // Slot 0 is the shown message, slot 1 is the fatal warning or empty, and slot 2 is the
        // throwable's toString or empty, later used as the upload title.
        String[] msg = new String[3];
        msg[0] = s;
        if (fatal) msg[1] = Strings.Get("ErrorManager.SaveAndExitMessage");
        else msg[1] = "";
        if (t != null) msg[2] = t.toString();
        else msg[2] = "";


        if(errors==null) errors = Lists.newArrayList();
        errors.add(new ErrorHolder(t, msg, includeSubmitButton));

        // A blocking call made on the event thread runs the watcher directly, because waiting
        // there would stall the very dialog it waits for.
        if(!block){
        	SwingUtilities.invokeLater(errorWatcher);
        }else{
        	if(SwingUtilities.isEventDispatchThread()){
        		errorWatcher.run();
        	}else{
        		// The array cell lets the posted task signal completion. Its finally block sets
        		// the cell even if the watcher throws, and this thread polls every 20 ms until
        		// then.
        		final Boolean[] finished = new Boolean[]{null};
        		SwingUtilities.invokeLater(new Runnable(){
					@Override
					public void run() {
						try{
							errorWatcher.run();
						}finally{
							finished[0] = Boolean.TRUE;
						}
					}
        		});
        		while(finished[0]==null){
        			try{
        				Thread.sleep(20);
        			}catch(Exception e){

        			}
        		}
        	}
        }
    }

    static Runnable errorWatcher = new Runnable(){
		@Override
		public void run() {
			// In a headless environment, the queue is left untouched and nothing is shown.
			if(GraphicsEnvironment.isHeadless()) return; //headless environments should not launch frames!
			// The dialog is parented on the foremost application frame, or on one hidden Frame
			// created the first time no frame exists.
			Frame frame = WindowManager.getForemostFrame();
			if(frame==null){
				if(errorFrame==null){
					errorFrame = new Frame();
				}
				frame = errorFrame;
			}
			String throwableMessage = null;
			String message = null;
			Throwable dialogThrowable = null;
			boolean includeSubmitButton = false;
			// The outer loop repeats after each dialog closes, so errors queued while the modal
			// dialog was open get their own round.
			while(errors.size()>0){

				StringBuffer sb = new StringBuffer();
				while(errors.size()>0){
					ErrorHolder err = errors.remove(0);
					if(err.includeSubmitButton) includeSubmitButton = true;
					Throwable t = err.t;
					String[] msg = err.msg;
	                sb.append(msg[0] + "\n");
	                // The warning label keeps the longest slot-1 text seen, so a fatal error's
	                // save-and-exit warning is not replaced by an empty one.
	                if (msg[1].length() > warningLabel.getText().length())
	                {
	                    warningLabel.setText(msg[1]);
	                }
	                // Only the first drained error's message, throwable text and throwable are
	                // kept for the report and upload.
	                if(message==null) message = msg[0];
	                if(throwableMessage==null) throwableMessage = msg[2];
	                if(dialogThrowable==null) dialogThrowable = t;
				}
                textArea.setText(textArea.getText() + sb.toString() + "\n");

                // When a dialog is already open, the new text is already in its text area, so the
                // window is only raised.
                if(showingError){
                	Window w = SwingUtilities.getWindowAncestor(textArea);
                	if(w!=null) w.toFront();
                	return;
                }

	            synchronized(errorDialogLock){
	            // The flag is raised before the modal dialog blocks, so watcher runs from the
	            // nested event loop only append text.
	            showingError = true;
	            if(!WindowManager.isTryingToQuit()){
	            //show an error dialog with the msg
	            float fontSize = MiscAWT.getDialogFontSize();
	            introLabel.setFont(introLabel.getFont().deriveFont(fontSize));
	            warningLabel.setFont(introLabel.getFont());
	            textArea.setFont(introLabel.getFont());

                scrollPane.setAutoscrolls(true);
                scrollPane.getVerticalScrollBar().setValue(0);
                ArrayList<String> possibleValues = new ArrayList<String>();
                possibleValues.add(Strings.Get("ErrorManager.DialogButton"));
                // The send-log button is offered only when uploads are possible and either the
                // throwable is reportable or a merged error asked for the button.
                if(SessionManager.canUploadSessionLog() && (ReportableErrorHandler.reportThrowable(dialogThrowable) || includeSubmitButton)){
                	possibleValues.add(Strings.Get("ErrorManager.DialogSendLog"));
                }
                if(Debugger.isDebugging()){
                	possibleValues.add("Terminate");
                }
                // Message type 0 is JOptionPane.ERROR_MESSAGE. The return value is the index of
                // the chosen label, or -1 if the dialog is closed.
                int choice = JOptionPane.showOptionDialog(
                		frame, errorPanel, Strings.Get("ErrorManager.DialogTitle"), 0,
                                        0, null, possibleValues.toArray(), possibleValues.get(0));
                // Clearing the text lets the next dialog start empty instead of repeating messages
                // already shown.
                textArea.setText("");
                showingError = false;
                // Choice 1 uploads the session log, titled by the first throwable's text, or by
                // its message if that text is empty.
                if(choice==1){
                	if(throwableMessage==null||throwableMessage.length()==0) throwableMessage = message;
                    SessionManager.uploadSessionLog(throwableMessage, message, false);
                }
                if(Debugger.isDebugging()){
                	if(choice==possibleValues.indexOf("Terminate")){
	                	System.exit(1);
	                }
                }
	            }
			}
			}
		}
    };
}

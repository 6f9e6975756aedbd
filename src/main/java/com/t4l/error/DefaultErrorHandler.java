/*
 * Turns a throwable into a short user-facing message and shows it in the error dialog, and every
 * path reports the throwable as handled. Cancellations, and exceptions whose message is exactly
 * "Stack trace", return at once with nothing shown. Messages that look technical, such as bare
 * numbers or text starting with a class name, are replaced by the localized unknown-error text.
 * Errors are shown as fatal, and the current stack is dumped to standard error.
 */
package com.t4l.error;

import com.t4l.TechnicalException;
import com.t4l.UserCancelledException;
import com.t4l.util.Strings;

import java.util.MissingResourceException;

/**
 * Reduces a throwable to a user-facing message and shows it in the error dialog.
 */
class DefaultErrorHandler implements ErrorHandler
{
    @Override
    public boolean handleThrowable(Object source, Throwable t)
    {
        //we have to let some things through
        if (t instanceof UserCancelledException) return true;
        if (t instanceof Exception)
        {
            String msg = t.getMessage();
            if ("Stack trace".equals(msg)) return true;
        }

        String message = t.getLocalizedMessage();
        if (message == null) message = t.getMessage();
        if (message == null) message = t.toString();
        // The fallback chain ends in an empty string, so the checks below never see null.
        if (message == null) message = "";


        if (t instanceof MissingResourceException)
        {
            message = Strings.Get("UserFriendlyErrorHandler.MissingResource");
        }
        else if (t instanceof OutOfMemoryError)
        {
            message = Strings.Get("UserFriendlyErrorHandler.MemoryError");
        }
        else if (t instanceof ArithmeticException)
        {
            message = "";
        }
        else
        {
            if (t instanceof ClassCastException || t instanceof TechnicalException || t instanceof NullPointerException)
            {
                message = "";
            }
            else
            {
                try
                {
                    String s = t.getMessage();
                    // A message that parses as an integer, such as "42", is treated as
                    // meaningless. Any parse failure, including one on a null message, leaves the
                    // message as it is.
                    Integer.parseInt(s);
                    message = "";
                }
                catch(Exception e)
                {

                }
                // Tries prefixes from longest to shortest. If one loads as a class, as
                // "java.io.File" does in "java.io.File missing", the message is blanked, and its
                // empty length ends the loop.
                for(int i = message.length(); message.length() > 0 && i >= 1; i--)
                {
                    String substring = message.substring(0, i);
                    try
                    {
                        Class.forName(substring);
                        message = "";
                    }
                    catch(ClassNotFoundException e)
                    {
                    }
                }
            }
        }

        if (message == null || message.length() == 0)
        {
            message = Strings.Get("unknownError");
        }

        if (message == null) message = "";


        System.err.println(message);

        ErrorManager.showErrorDialog(t, message, t instanceof Error);
        if(t instanceof Error){
            System.err.println("Intercepted at:");
        	Thread.dumpStack();
        }
        return true;
    }
}

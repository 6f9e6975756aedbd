package com.t4l.io;

import java.io.IOException;
import java.io.PrintStream;

/**
 * Wraps a PrintStream (a NullPrintStream when given null) and copies text written through the
 * overridden methods to SessionManager.logger as well as to the wrapped stream. The writing
 * counter is raised around each logger call, so if the logger's output comes back into this
 * stream, the nested call reaches only the wrapped stream instead of recursing. Bytes passed to
 * either write method are decoded with the default charset and logged as one line per call.
 */
class LogFilter extends PrintStream
{
    /**
     * Greater than zero only while a logger call from this object is in progress.
     */
    int      writing = 0;

    PrintStream root;

    public LogFilter(PrintStream s)
    {
        // The same null substitution is applied twice, so the superclass and root each get their
        // own NullPrintStream when s is null.
        super(((s != null) ? s : new NullPrintStream()));
        root = ((s != null) ? s : new NullPrintStream());
    }

    public void print(Object s)
    {
        root.print(s);
        if (writing > 0)
            return;
        writing++;
        try
        {
            SessionManager.logger.print(s);
        }
        finally
        {
            writing--;
        }
    }

    public void print(String s)
    {
        root.print(s);
        if (writing > 0)
            return;
        writing++;
        try
        {
            SessionManager.logger.print(s);
        }
        finally
        {
            writing--;
        }
    }

    public void println(String s)
    {
        root.println(s);
        if (writing > 0)
            return;
        writing++;
        try
        {
            SessionManager.logger.println(s);
        }
        finally
        {
            writing--;
        }
    }

    public void println(Object s)
    {
        root.println(s);
        if (writing > 0)
            return;
        writing++;
        try
        {
            SessionManager.logger.println(s);
        }
        finally
        {
            writing--;
        }
    }

    public void write(byte[] buf, int off, int len)
    {
        // Goes through the superclass, which writes to the stream given to its constructor, the
        // same one as root when s is not null.
        super.write(buf, off, len);
        if (writing > 0)
            return;
        writing++;
        try
        {
            SessionManager.logger.println((new String(buf, off, len)));
        }
        finally
        {
            writing--;
        }
    }

    public void write(byte b[]) throws IOException
    {
        super.write(b);
        if (writing > 0)
            return;
        writing++;
        try
        {
            SessionManager.logger.println((new String(b)));
        }
        finally
        {
            writing--;
        }
    }
}

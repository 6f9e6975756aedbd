/*
 * Holds one queued error report: the throwable, its three display strings, and whether to offer
 * log submission.
 */
package com.t4l.error;

class ErrorHolder
{
    Throwable t = null;
    String[] msg = null;
    boolean includeSubmitButton;

    ErrorHolder(Throwable t, String[] msg, boolean includeSubmitButton)
    {
        this.t = t;
        this.msg = msg;
        this.includeSubmitButton = includeSubmitButton;
    }
}

package com.t4l.online;

import java.io.IOException;

/**
 * Exception thrown when a user tries to save online files that would exceed his online disk quota
 * 
 */
public class OnlineDiskQuotaException extends IOException {
}

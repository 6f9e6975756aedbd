package com.t4l.audio;

/** Thrown when an audio entry would be placed or cut outside the bounds allowed. */
public class InvalidPlacementException extends Exception
{
	/**
	 * There is no message; use the other constructor to name the bound that was broken.
	 */
	public InvalidPlacementException()
	{
		super();
	}

	public InvalidPlacementException(String message)
	{
		super(message);
	}
}

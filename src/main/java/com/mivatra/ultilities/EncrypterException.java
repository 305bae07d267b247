/*
 * Checked exception thrown by the masking utilities, wrapping the underlying I/O or other failure
 * as its cause.
 */
package com.mivatra.ultilities;

public class EncrypterException extends Exception {
	
	private static final long serialVersionUID = 1L;

	public EncrypterException()
	{
		super();
	}
	
	public EncrypterException(final String detailMessage)
	  {
		   super(detailMessage);
	  }
	
	public EncrypterException(final Throwable throwable)
	  {
		   super(throwable);
	  }
	
}

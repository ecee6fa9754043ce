/*
 * Signals an upload larger than its allowed size; the servlet reports it with its own return code.
 */
package brarilio.std.applications.smartweb;

public class MaxSizeExceededException extends Exception
{
	
	public MaxSizeExceededException (String errMsg)
	{
		super(errMsg);
	}
	
}

/*
 * Shared keys and values for the upload parser and servlet: form field names read from the
 * request, redirect parameter names, result codes and the boundary marker sought in the content
 * type.
 */
package brarilio.std.applications.smartweb;

/** Constants for onclick uploading
*/

public class Constants
{
	public static final String MAX_SIZE_EXCEEDED = "MAX_SIZE_EXCEEDED";
	// HTTP constants
	public static final int DEFAULT_BUFFER_SIZE = (8 * 1024);
	
	/**
	 * The text after this marker in the Content-Type header, prefixed with two dashes, is the line
	 * that separates parts.
	 */
	public static final String BOUNDARY = "boundary=";
	public static final String CONTENT_TYPE = "text/html";
	
	// Final parameters for new URL
	public static final String RETURN_CODE = "ReturnCode";
	public static final String ERROR_DESCRIPTION = "ErrorDescription";
	public static final String SUCCESS_RESPONSE = "SUCCESS";
	public static final String FAIL_RESPONSE = "FAIL";
	
	// Parameters for HTML form controls
	public static final String FILENAME = "FileName";
	public static final String MODE = "mode";
	
	public static final String GUIID = "GuiID";
	public static final String DIRECTORY = "Directory";
	
	public static final String MAXIMUM_SIZE = "MaximumSize";
	public static final String REDIRECT_URL = "RedirectUrl";

}

package brarilio.std.applications.smartweb;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Standard onclick(WEB) uploading servlet
 * User should add these parameters to his html form:
 * 1. hidden field with parameter RedirectUrl, setting the url that should be redirected to.
 * 2. Set "enctype = "multipart/form-data"" in form statement in html form.
 * 
 * In case that uploading fails, parameter ReturnCode is set to FAIL (or MAX_SIZE_EXCEEDED), 
 * and parameter ErrorDescription will be set to the description of the exception.
 * 
*/

public class UploadServlet extends HttpServlet
	{
	
	
	/**
	  * Initialize global variables
	  */
	public void init (ServletConfig cfg) throws ServletException
	{
		super.init(cfg);
	}
	
	/** GET method handler
	 * sets content type and writes a short reply page
	 * @param req HttpServlet request
	 * @param res HttpServlet response
	 * @exception ServletException
	 * @exception IOException
	 */

	public void doGet (HttpServletRequest req, HttpServletResponse res)
		throws ServletException, IOException
	{
		// GET only returns a fixed page; uploads must be sent by POST.
		res.setContentType(Constants.CONTENT_TYPE);
		PrintWriter out = res.getWriter();
		out.println("<html>");
		out.println("<head><title>Servlet1</title></head>");
		out.println("<body>");
		out.println("<p>The servlet has received a GET. This is the reply.</p>");
		out.println("</body></html>");
	}
	
	/**
	  * POST method
	  * Parses the multipart upload, stores the file and redirects
	  * to the given RedirectUrl with the results as parameters.
	  * @param req HttpServlet request
	  * @param res HttpServlet response
	  * @exception ServletException
	  * @exception IOException
	  */

	protected void doPost(HttpServletRequest req, HttpServletResponse res)
		throws IOException, ServletException
	{
		// Variables to be used to set redirected URL:
		MultiPartRequestParser mpr = null;
		
		// Reported as is when parsing succeeds; the description stays empty.
		String returnCode = Constants.SUCCESS_RESPONSE;
		String	errorDescription = "";
		// Open the input stream
		try
		{
			mpr = new MultiPartRequestParser(req);
			mpr.parseRequest();
		}
		catch (Exception e)
		{
			// Only a size overrun gets its own code; every other exception is reported as FAIL.
			if(e instanceof MaxSizeExceededException)
				returnCode = Constants.MAX_SIZE_EXCEEDED;
			else
			{
				returnCode = Constants.FAIL_RESPONSE;
			}
			
			// The exception text goes into the query string, so it is URL-encoded.
			errorDescription = URLEncoder.encode(e.toString(), "UTF-8");
		}
		

		// Set HTML page to show.
		String url = mpr.getRedirectURL();
			
		// Redirect; every web variable is added as a URL parameter.

		
		StringBuffer paramsForCGI = new StringBuffer (url);
		paramsForCGI.append("?");
		paramsForCGI.append(Constants.RETURN_CODE);
		paramsForCGI.append("=");
		paramsForCGI.append(returnCode);

		paramsForCGI.append("&");
		paramsForCGI.append(Constants.ERROR_DESCRIPTION);
		paramsForCGI.append("=");
		paramsForCGI.append(errorDescription);
		
					
		// Add all web variables to redirected url as parameter:
		HashMap webVars = mpr.getWebVars();
		String param;
		String value;
		  
		// Every parsed field is appended, including FileName and Directory set during storing;
		// HashMap gives no fixed order.
		for (Iterator it = webVars.keySet().iterator(); it.hasNext();)
		{
			param = (String) it.next();
			value = (String) webVars.get(param);

			paramsForCGI.append("&");
			paramsForCGI.append(param);
			paramsForCGI.append("=");
			// Value URL-encoded (UTF-8):
			paramsForCGI.append(URLEncoder.encode(value, "UTF-8"));
		}
		url = paramsForCGI.toString();

		// Do redirection
		res.sendRedirect(url);

	}
}

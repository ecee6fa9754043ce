/*
 * Parses a multipart/form-data servlet request line by line, keeping plain form fields in a map
 * and writing each uploaded file to disk. parseRequest takes the boundary from the content type,
 * skips to the first boundary, then loops: getDisposition reads a part's header, and storeVariable
 * or storeFile consumes its body through the next boundary. Fields sent before the file, such as
 * Directory and MaximumSize, decide where the file goes and how large it may be, so field order in
 * the form matters. All reads share the one request stream, so each step must leave it at the next
 * part's headers.
 */
package brarilio.std.applications.smartweb;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;

/**
Class used for file uploads using web.
*/


public class MultiPartRequestParser
	{
	private final static int KBYTE = 1024;
	/**
	 * Largest chunk one readLine call fills; longer lines arrive in pieces.
	 */
	private final static int BUFFER_SIZE = (8 * KBYTE);
	private ServletRequest request;
	private ServletInputStream in;
	private MultipartStreamReader msr;
	private String boundary;
	private String fileSeparator;
	/**
	 * Field name to value; storeFile overwrites FileName and Directory here, and the servlet
	 * copies every entry into the redirect URL.
	 */
	private HashMap webVars;

	private String fileName; // name of file, after upload

	// Default values, in case they are not given by the caller using
	// the "UploadServlet".
	private String DEFAULT_DIRECTORY = "c:\\mydir";
	/**
	 * getMaxSize turns this into bytes: 20 becomes 20971520.
	 */
	private int DEFAULT_MAX_SIZE = 20; // In megabytes

	/**
	 * Takes the body stream at once; nothing is parsed until parseRequest.
	 */
	public MultiPartRequestParser (ServletRequest request) throws IOException
	{
		this.request = request;
		in = request.getInputStream();
		msr = new MultipartStreamReader();
		fileSeparator = System.getProperty("file.separator");
		webVars = new HashMap();
	}

	public HashMap getWebVars()
	{
		return webVars;
	}

	public String getRequestVariable (String variableName)
	{
		String value = null;
		HashMap webVars = getWebVars();
		if (webVars.containsKey(variableName))
		{
			value = (String) webVars.get(variableName);
		}
		return value;
	}

	public void parseRequest() throws Exception
	{
		String contentType = request.getContentType();
		if (!contentType.startsWith("multipart/form-data"))
			throw new Exception("Request not multipart/form-data.");
		boundary = getBoundary(contentType);
		// Skips the preamble through the first boundary line so processParts starts at the first
		// part's headers.
		findNextBoundary();
		processParts();
	}

	private void processParts() throws Exception
	{
		ContentDisposition contentDisp = getDisposition();
		// name and filename (if exists) saved in contentDisp object
		while (!contentDisp.getName().equals(""))
		{
			if (contentDisp.getFilename().equals("")) // not file
			{
				storeVariable(contentDisp.getName());
			}
			else  // file
			{
				// Maximum size exception thrown here:
				if(request.getContentLength() > getMaxSize())
					throw new MaxSizeExceededException (Constants.MAX_SIZE_EXCEEDED);
				// Reaching here means the declared length of the whole request, fields included,
				// is within the limit; an undeclared length of -1 always passes, so storeFile also
				// counts the bytes it writes.
				storeFile(contentDisp);
			}

			// next part
			contentDisp = getDisposition();
		}
	}


	/**
	 * Keeps only the first line after the blank header separator; further lines of a value are
	 * skipped by findNextBoundary.
	 */
	private void storeVariable (String name) throws IOException
	{
		findEmptyLine();
		webVars.put(name,msr.readLine());
		findNextBoundary();
		return;
	}


	private String getSaveDirectory()
	{
		String directory = DEFAULT_DIRECTORY;
		HashMap webVars = getWebVars();
		if (webVars.containsKey(Constants.DIRECTORY))
		{
			directory = (String) webVars.get(Constants.DIRECTORY);
		}
		StringBuffer sbDir = new StringBuffer (directory);
		if(sbDir.charAt(sbDir.length() -1) != fileSeparator.charAt(0))
			sbDir.append(fileSeparator);

		for ( int i = 0; i < sbDir.length(); i++ )
		{
			if( sbDir.charAt(i) == fileSeparator.charAt(0))
			{
				sbDir.replace(i, i+1, fileSeparator + fileSeparator);
				// Steps past the inserted copy so it is not doubled again.
				i++;
			}
		}

		sbDir.append(fileSeparator + fileSeparator);
		return sbDir.toString();
	}

	public String getRedirectURL()
	{
		String redirectURL = "";
		HashMap webVars = getWebVars();
		if (webVars.containsKey(Constants.REDIRECT_URL))
		{
			redirectURL = (String) webVars.get(Constants.REDIRECT_URL);
		}
		return redirectURL;
	}

	/**
	 * MaximumSize is in megabytes; a non-numeric value throws NumberFormatException and ends the
	 * parse.
	 */
	private long getMaxSize()
	{
		long maxSize = DEFAULT_MAX_SIZE;

		HashMap webVars = getWebVars();
		if (webVars.containsKey(Constants.MAXIMUM_SIZE))
		{
			String sizeInMB = (String) webVars.get(Constants.MAXIMUM_SIZE);
			maxSize = Integer.parseInt(sizeInMB);
		}
		maxSize = maxSize * KBYTE * KBYTE;
		return maxSize;
	}



	/**
	 * Lines are copied as read, but a trailing CRLF is held back and written only before the next
	 * line, so the CRLF preceding the closing boundary never reaches the file.
	 */
	private void storeFile (ContentDisposition contentDisp) throws Exception
	{
		FileOutputStream fos = null;
		try
		{
			fileName = contentDisp.getFilename();
			// The name has its path already stripped, so only these two could name the directory
			// itself or its parent.
			if (fileName.equals(".") || fileName.equals(".."))
				throw new Exception("Invalid file name: " + fileName);
			// Save filename:
			webVars.put(Constants.FILENAME,fileName);

			//	get directory
			String dirName = getSaveDirectory();

			// Save dir:
			webVars.put(Constants.DIRECTORY,dirName);

			//	create directory
			File directory = new File(dirName);
			// Creates only the last level; the result is ignored, so an existing directory is fine
			// and a missing parent surfaces when the stream opens.
			directory.mkdir();

			File uploadedFile = new File(dirName + contentDisp.getFilename());
			fos = new FileOutputStream(uploadedFile);
			// Skips the remaining part headers, such as Content-Type, through the blank line
			// before the data.
			findEmptyLine();

			boolean appendCRLF = false;

			// The spare byte holds the LF read after a full buffer ending in CR.
			byte [] buf = new byte[BUFFER_SIZE + 1];
			int readBytes;
			long size = 0;
			long maxSize = getMaxSize();

			while (true)
			{
				readBytes = in.readLine(buf,0,BUFFER_SIZE);

				// End of stream without a closing boundary returns normally, leaving the partial
				// file in place.
				if (readBytes == -1) return; // EOF
				// A full buffer may end between the CR and LF of a line break: read the LF too.
				if (readBytes == BUFFER_SIZE && buf[readBytes - 1] == '\r')
					readBytes += Math.max(0, in.readLine(buf, readBytes, 1));
				// Stop at the next boundary line.
				if((buf[0] == '-') && (buf[1]== '-') && (readBytes < 500) &&
					(new String(buf,0,readBytes,"ISO8859_1").startsWith(boundary)))
					break;
				// The length of a request may not be declared: count what is stored.
				if ((size += readBytes) > maxSize)
				{
					// Closing first releases the file for deletion; the finally block closing it
					// again is harmless.
					fos.close();
					uploadedFile.delete();
					throw new MaxSizeExceededException (Constants.MAX_SIZE_EXCEEDED);
				}

				// The held-back CRLF did not precede the boundary, so it belongs to the data.
				if (appendCRLF)
				{
					fos.write('\r');
					fos.write('\n');
					appendCRLF = false;
				}

				// For a read of a, b, CR, LF only ab is written now and the CRLF waits; a lone LF
				// or a line cut by the buffer is written whole.
				if (readBytes >= 2 && buf[readBytes - 2] == '\r' &&
					buf[readBytes - 1] == '\n')
				{
					readBytes -= 2;
					appendCRLF = true;
				}
				fos.write(buf, 0, readBytes);
			}
		}
		finally
		{
			if (fos != null)
				fos.close();
		}
	}

	/**
	 * For boundary=XyZ returns --XyZ, the prefix of every separator line.
	 */
	private String getBoundary (String contentType)
	{
		String boundaryTag = Constants.BOUNDARY;
		int startIndex = contentType.indexOf(boundaryTag) + boundaryTag.length();
		return "--" + contentType.substring(startIndex);
	}

	/**
	 * Consumes lines through the next one starting with the boundary, which also matches the final
	 * one ending in two dashes; stops quietly at end of stream.
	 */
	private void findNextBoundary() throws IOException
	{
		String line = msr.readLine();
		while (line != null && !line.startsWith(boundary))
		{
			line = msr.readLine();
		}
	}

	/**
	 * Reads one line of at most BUFFER_SIZE bytes as ISO-8859-1, one char per byte, dropping a
	 * trailing CRLF; returns null at end of stream.
	 */
	class MultipartStreamReader
	{
		public String readLine() throws IOException
		{
			String bufferString = "";
			byte[] buffer = new byte[BUFFER_SIZE];
			int readBytes = in.readLine(buffer, 0, BUFFER_SIZE);
			if (readBytes == -1) return null;
			bufferString = new String(buffer, 0, readBytes, "ISO8859_1");
			if (bufferString.endsWith("\r\n")) {
				bufferString = bufferString.substring(0, bufferString.length()-2);
			}
			return bufferString;
		}
	}

	/**
	 * Stops at a Content-Disposition line, matched case-insensitively, a blank line or end of
	 * stream; only the first fills in name and filename.
	 */
	private ContentDisposition getDisposition() throws Exception
	{
	  String line = msr.readLine();
	  while (line != null && !line.equals("") &&
			 !line.toLowerCase().startsWith("content-disposition:"))
		 {
		line = msr.readLine();
	  }
	  ContentDisposition disp = new ContentDisposition();

	  if (line != null &&
		  line.toLowerCase().startsWith("content-disposition:"))
	  {
		disp.setName(getDispositionName(line));
		disp.setFilename(getDispositionFilename(line));
		
	  }
		 
	  return(disp);
	}

	/**
	 * Returns the quoted value after name=, file for the typical line, or an empty string, which
	 * processParts treats as the end of parts.
	 */
	private String getDispositionName (String disp)
	{
		//  typical disp: Content-Disposition: form-data; name="file"; filename="123.txt"
		String nameTag = "name=\"";
		int nameIndex = disp.toLowerCase().indexOf(nameTag);
		if( nameIndex == -1) // if no name declared:
		{
			return "";
		}

		else
		{
			int startIndex = nameIndex + nameTag.length();
			int endIndex = disp.indexOf("\"",startIndex + 1);
			String name = disp.substring(startIndex, endIndex); // maybe -1 error!
			return name;
		}
	}

	/**
	 * Cuts after the last slash, backslash or local separator, so C:\docs\123.txt and /tmp/123.txt
	 * both give 123.txt; an empty result marks a plain field.
	 */
	private String getDispositionFilename (String disp)
	{
		//  typical disp: Content-Disposition: form-data; name="file"; filename="123.txt"
		String fileNameTag = "filename=\"";
		int fileNameIndex = disp.toLowerCase().indexOf(fileNameTag);
		if (fileNameIndex == -1) // If no filename parameter declared for this disposition.
		{
			return "";
		}
		else
		{
			int startIndex = fileNameIndex + fileNameTag.length();
			int endIndex = disp.indexOf("\"",startIndex);
			String fileName = disp.substring(startIndex, endIndex); // maybe -1 error.

			int pn = Math.max(fileName.lastIndexOf(fileSeparator),
				Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')));

			if(pn < 0)  // No path in filename
			{
				return fileName;
			}
			else // remove path
			{
				String modifiedName = fileName.substring(pn+1);
				return modifiedName;
			}
		}
	}


	/**
	 * Consumes lines through the blank one that ends a part's headers, or until end of stream.
	 */
	private void findEmptyLine() throws IOException
	{
		String line = msr.readLine();
		while (line != null && !line.equals(""))
		{
			line = msr.readLine();
		}
	}
}

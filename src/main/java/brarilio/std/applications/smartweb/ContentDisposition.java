package brarilio.std.applications.smartweb;

/** Name and filename of one part of a multipart/form-data request,
 * as given in its Content-Disposition header ("" when not given).
*/

public class ContentDisposition
{
	/**
	 * Both start empty, so the getters return null only after a setter is given null.
	 */
	private String name = "";
	private String filename = "";

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getFilename()
	{
		return filename;
	}

	public void setFilename(String filename)
	{
		this.filename = filename;
	}
}

/*
 * Adds captcha fields and the offered packages to the inherited response code, message and
 * warning.
 */
package ta.smestorageg.xml.dataobjects;

public class RegFormData extends XMLResponse
{
	public String captcha;
	public String captcha_sessionid;
	public PackagesData[] mPackagesData;
}

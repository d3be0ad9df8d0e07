/*
 * Base holder for a response's code, message and warning strings; RegFormData extends it.
 */
package ta.smestorageg.xml.dataobjects;

public class XMLResponse 
{
	public String mCode;
	public String mRespMsg;
	public String mWarning;
}

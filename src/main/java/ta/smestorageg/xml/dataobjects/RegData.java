/*
 * Plain holder of registration input: user details, password, image code, session id and package
 * id.
 */
package ta.smestorageg.xml.dataobjects;

public class RegData 
{
	public String mUserName;
	public String mUserLogin;
	public String mPass;
	public String mImageCode;
	public String mSessionID;
	public int mPackageID;
	public String mMail;
}

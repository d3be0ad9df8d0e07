/*
 * Typed view over a login response record, reading token, last-login and auto-login code by key.
 */
package ta.smestorageg.xml.dataobjects;

public class LoginTokenData extends XmlData {
	
	public LoginTokenData(XmlData xml_data) {
		mData = xml_data.mData;
	}
	
	public String getToken() {
		return getValue("token");
	}
	
	public String getLastLogin() {
		return getValue("lastlogin");
	}
	
	public String getAutoLoginCode() {
		return getValue("autologincode");
	}
}

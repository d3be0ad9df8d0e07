/*
 * Typed view over a group member record, giving user name and ID.
 */
package ta.smestorageg.xml.dataobjects;

public class GroupUser extends XmlData {

	public GroupUser(XmlData xml_data) {
		mData = xml_data.mData;
	}

	public String getUserName() {
		return getValue("us_name");
	}

	public String getUserID() {
		return getValue("us_id");
	}

}

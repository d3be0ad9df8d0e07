/*
 * Typed view over an XML record describing a background job, reading each property by its key from
 * the shared data.
 */
package ta.smestorageg.xml.dataobjects;

public class BackgroundTask extends XmlData {

	public BackgroundTask(XmlData xml_data) {
		mData = xml_data.mData;
	}

	public String getID() {
		return getValue("bt_id");
	}

	public String getUID() {
		return getValue("us_id");
	}
	
	public String getBtType() {
		return getValue("bt_type");
	}	

	public String getStatustext() {
		return getValue("bt_statustext");
	}

	public String getMessage() {
		return getValue("bt_message");
	}

	public String getProcent() {
		return getValue("bt_procent");
	}
	
	public String getDateAdded() {
		return getValue("bt_added");
	}
	
	public String getStatus() {
		// Read with getValueSafe, unlike the neighbouring getters that use getValue.
		return getValueSafe("status");
	}
        
        public String getCompleted() {
            return getValue("bt_completed");
        }
        
	public String getTitle() {
		String s = "";
		// Any exception while reading the title leaves the empty string, so toString, which relies
		// on this method, does not fail on a missing title.
		try {
			s = getValue("bt_title");
		} catch (Exception e) {
			
		}
		return s;
	}
        
        public String getSettings() {
            return getValue("settings");
        }

	public String toString() {
		return getTitle();
	}

	public boolean isCompleted() {
		// Exact, case-sensitive match; a null status gives false.
		return "Completed".equals(getStatus());
	}
}

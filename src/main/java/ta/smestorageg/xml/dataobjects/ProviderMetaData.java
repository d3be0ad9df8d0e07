/*
 * Holds one provider setting, copying tags n0 to n5 into public fields, with an empty string for
 * any absent tag. The constructor never fills mValue.
 */
package ta.smestorageg.xml.dataobjects;

public class ProviderMetaData 
{
	public ProviderMetaData(XmlData data)
	{
		mName = data.getValueSafe("n0");
		mLabel = data.getValueSafe("n1");
		mDefaultValue = data.getValueSafe("n2");
		mDescription = data.getValueSafe("n3");
		mType = data.getValueSafe("n4");
		mRadioValues = data.getValueSafe("n5");
	}
	/**
	 * Leaves every field null, for callers that fill the fields themselves.
	 */
	public ProviderMetaData()
	{}
	public String mName;
	public String mLabel;
	public String mDefaultValue;
	public String mDescription;
	public String mType;
	public String mRadioValues;
	public String mValue;
}

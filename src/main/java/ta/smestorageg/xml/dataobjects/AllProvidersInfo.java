/*
 * Plain holder for two ProviderInfo arrays, with no behaviour of its own.
 */
package ta.smestorageg.xml.dataobjects;

public class AllProvidersInfo {
	public ProviderInfo[] mUsed;
	public ProviderInfo[] mAllowed;
}

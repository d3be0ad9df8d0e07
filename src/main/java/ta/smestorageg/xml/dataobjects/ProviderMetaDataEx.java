/*
 * Groups a provider's ordinary parameters with a separate OAuth parameter list and a flag for
 * OAuth.
 */
package ta.smestorageg.xml.dataobjects;

import java.util.ArrayList;

public class ProviderMetaDataEx 
{
	public boolean mHasOAuth;
	public ArrayList<ProviderMetaData> mOAuthParams;
	public ArrayList<ProviderMetaData> mParams;
}

/*
 * Runs a login request in the background: fetches and parses the server response for a URL with
 * the activity's settings.
 */
package ta.smestorageg.utils;

import ta.smestorageg.forms.BaseActivity;
import ta.smestorageg.xml.XmlPullParsing;

public class LoginCallTask extends ServerCallTask{
	
	public LoginCallTask(BaseActivity activity, int request_code, Object user_data, String url)
	{
		super(activity,request_code,user_data,url);
	}
	
	@Override
	protected Void doInBackground(Void... args) {
		try {
			mResult = XmlPullParsing.getResponseData(mActivity.getSettings(), mURL);
		} catch (Exception e) {
			// Any exception is kept in mError instead of propagating, leaving mResult unset.
			mError = e;
		}
		return null;
	}
}

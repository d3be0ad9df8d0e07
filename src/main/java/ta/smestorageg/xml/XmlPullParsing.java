/*
 * Fetches XML responses from the storage server, checks their status header, and walks them with
 * an XmlPullParser into the app's data objects. getResponseData and its POST, cached and
 * folder-listing variants download the bytes and run checkResponseHeader. When the server reports
 * an expired token, they renew it and retry once, then hand back a parser standing on the first
 * payload start tag. The readers share one position rule: text reads and skipCurrentTag leave the
 * parser on an end tag, while whole-element and list readers leave it on the start tag that
 * follows, which is why many loops test for START_TAG before calling getNextTag. Lists are read by
 * depth: the first item's depth marks the level, and reading stops at the first shallower tag.
 * Folder listings may be served from FoldersCache, and a listing is dropped from it when its
 * response fails.
 */
package ta.smestorageg.xml;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import ta.smestorageg.forms.LoginForm;
import ta.smestorageg.utils.FileUtils;
import ta.smestorageg.utils.FoldersCache;
import ta.smestorageg.utils.HttpRequest;
import ta.smestorageg.utils.SMELogger;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.utils.SettingsStore;
import ta.smestorageg.xml.dataobjects.AllProvidersInfo;
import ta.smestorageg.xml.dataobjects.AllSharedInfo;
import ta.smestorageg.xml.dataobjects.BackgroundTask;
import ta.smestorageg.xml.dataobjects.BucketInfo;
import ta.smestorageg.xml.dataobjects.BucketsInfo;
import ta.smestorageg.xml.dataobjects.BusinessGroup;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;
import ta.smestorageg.xml.dataobjects.CommentData;
import ta.smestorageg.xml.dataobjects.FileListData;
import ta.smestorageg.xml.dataobjects.FileProp;
import ta.smestorageg.xml.dataobjects.FilesFilterData;
import ta.smestorageg.xml.dataobjects.GroupUser;
import ta.smestorageg.xml.dataobjects.LoginTokenData;
import ta.smestorageg.xml.dataobjects.OrgSharingOptions;
import ta.smestorageg.xml.dataobjects.PackagesData;
import ta.smestorageg.xml.dataobjects.ProviderInfo;
import ta.smestorageg.xml.dataobjects.ProviderMetaData;
import ta.smestorageg.xml.dataobjects.ProviderMetaDataEx;
import ta.smestorageg.xml.dataobjects.RegFormData;
import ta.smestorageg.xml.dataobjects.SharedFileInfo;
import ta.smestorageg.xml.dataobjects.SharedFolderInfo;
import ta.smestorageg.xml.dataobjects.XMLResponse;
import ta.smestorageg.xml.dataobjects.XmlData;

public class XmlPullParsing
{
	
	
	/**
	 * Advances past everything before the first element and checks that this element is the
	 * expected root. On return the parser sits on that root start tag. Input with no element, or a
	 * root with another name, throws XmlPullParserException.
	 */
	public static void beginDocument(XmlPullParser parser, String firstElementName) throws XmlPullParserException, IOException
	{
        int type;
        while ((type=parser.next()) != XmlPullParser.START_TAG
                   && type != XmlPullParser.END_DOCUMENT) {
               ;
           }

           if (type != XmlPullParser.START_TAG) {
               throw new XmlPullParserException("No start tag found");
           }

           if (!parser.getName().equals(firstElementName)) {
               throw new XmlPullParserException("Unexpected start tag: found " + parser.getName() +
                       ", expected " + firstElementName);
           }
	}
	
	/**
	 * Builds a pull parser over the whole stream and positions it on the response root, so
	 * checkResponseHeader can start reading status tags with getNextTag. The InputStreamReader is
	 * created without a charset, so bytes are decoded with the platform default.
	 */
	static XmlPullParser getParser( InputStream sIn ) throws  XmlPullParserException, IOException
	{
		  XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		  XmlPullParser parser = factory.newPullParser();
	      parser.setInput( new InputStreamReader( sIn ) );
	      beginDocument( parser, "response" );
	      return parser;
	}	
	
	/**
	 * Same setup as getParser, but the parser is returned together with its stream in an
	 * XmlPullParserEx so the caller can close the stream later. If setup fails, the stream is
	 * closed here before the exception is rethrown, since the caller never receives an object to
	 * close.
	 */
	static XmlPullParserEx getParserEx( InputStream sIn ) throws  Exception
	{
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
		      parser.setInput( new InputStreamReader( sIn ) );
		      beginDocument( parser, "response" );
		      return new XmlPullParserEx(parser, sIn);
		}
		catch (Exception e )
		{
			sIn.close();
			throw e;
		}
	}	
	
	/**
	 * Rebuilds a request url with the auth token now held in settings, so resendAuth must have
	 * stored the new token first. The url is expected to contain token=. Everything up to and
	 * including it is kept, the old value is dropped up to the next '&', and the rest is appended.
	 * Example: a?token=OLD&x=1 with stored token NEW gives a?token=NEW&x=1, and a?x=1&token=OLD
	 * gives a?x=1&token=NEW because no '&' follows.
	 */
	static String replaceToken(SettingsStore settings, String full_url)
	{
		final String first = "token=";
		StringBuffer res = new StringBuffer(); 
		int index1 = full_url.indexOf(first);
		index1+=first.length();
		res.append(full_url.subSequence(0, index1));
		res.append(settings.getAuthToken());
		int index2 = full_url.indexOf('&',index1);
		if (index2!=-1)
			res.append(full_url.substring(index2));

		return res.toString();
	}
	
	// hides the auth token value of a request url before it goes to the log
	static String maskToken(String full_url)
	{
		final String first = "token=";
		int index1 = full_url.indexOf(first);
		if (index1==-1)
			return full_url;
		index1+=first.length();
		StringBuffer res = new StringBuffer();
		res.append(full_url.subSequence(0, index1));
		res.append("***");
		// Like replaceToken, only the value up to the next '&' is hidden, so later parameters stay
		// readable in the log.
		int index2 = full_url.indexOf('&',index1);
		if (index2!=-1)
			res.append(full_url.substring(index2));

		return res.toString();
	}
	
	/**
	 * Requests a fresh token and stores it, with its auto-login code, in settings. The response
	 * loaders call this when the server reports an expired token, before they rewrite the url and
	 * retry. Credentials last entered in LoginForm are used when both are set; otherwise the ones
	 * kept in settings are used.
	 */
	static void resendAuth(SettingsStore settings) throws IOException, SMEServerError, XmlPullParserException
	{
		LoginTokenData token_data;
			if (LoginForm.mLastUser!=null && LoginForm.mLastPass!=null  )
				token_data = ServerCalls.getToken(settings, LoginForm.mLastUser, LoginForm.mLastPass);
			else
				token_data = ServerCalls.getToken(settings, settings.getUserName(), settings.getUserPass());
			settings.setAuthToken(token_data.getToken(), token_data.getAutoLoginCode());
	}
	
	/**
	 * Moves forward to the next start tag anywhere in the document and returns its name, or null
	 * at END_DOCUMENT. Text and end tags in between are passed over. The call can therefore leave
	 * the current element and land on a sibling or on a tag further out, so callers that care
	 * compare parser.getDepth() afterwards.
	 */
	static String getNextTag( XmlPullParser parser ) throws  XmlPullParserException, IOException 
	{
		int eventType;
		do
		{
			eventType = parser.next();
			switch ( eventType)
			{
			  case XmlPullParser.START_TAG:
			      return parser.getName();			      
			  case XmlPullParser.END_DOCUMENT:			      			      
			      return null;			      
			}			
		}
		while (true );		
	}
	
	/**
	 * Reads the text of a leaf element whose start tag is current and leaves the parser on that
	 * element's end tag. An empty element such as <a/> or <a></a> gives an empty string. An
	 * element holding a child element, before or after its text, makes it throw.
	 */
	static String getNextText( XmlPullParser parser) throws XmlPullParserException, IOException
	{
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new XmlPullParserException(parser.getPositionDescription()+": parser must be on START_TAG to read next text", parser, null);
	    }
		
		int eventType = parser.next();
		String result;
		
        if (eventType == XmlPullParser.TEXT) {
            result = parser.getText();
            eventType = parser.next();
            if (eventType != XmlPullParser.END_TAG) {
            	throw new XmlPullParserException(
                              parser.getPositionDescription() 
                              + ": event TEXT it must be immediately followed by END_TAG", parser, null);
            }
        } 
        else 
        if (eventType == XmlPullParser.END_TAG) {
            result = "";
        }
        else
        {
        	throw new XmlPullParserException(
                    parser.getPositionDescription() 
                    + ": parser must be on START_TAG or TEXT to read text", parser, null);
        }
        
        return result;
	}		
	
	/**
	 * Tolerant form of getNextText: text followed by child markup gives an empty string instead of
	 * an exception. Either way the parser ends on the end tag of the element that was read. A
	 * child element right after the start tag, with no text before it, still throws.
	 */
	static String getNextTextEx( XmlPullParser parser) throws XmlPullParserException, IOException
	{
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new XmlPullParserException(parser.getPositionDescription()+": parser must be on START_TAG to read next text", parser, null);
	    }
		
		int eventType = parser.next();
		String result;
		
        if (eventType == XmlPullParser.TEXT) {
            result = parser.getText();
            eventType = parser.next();
            
            if (eventType != XmlPullParser.END_TAG) {
	            if (eventType == XmlPullParser.START_TAG) {
	            	// skipCurrentTagEx stops at the first end tag shallower than this child, which
	            	// is the end tag of the element being read, so the parser ends where
	            	// getNextText would leave it.
	            	skipCurrentTagEx(parser);
	            }                
            	result = "";
            }
        } 
        else 
        if (eventType == XmlPullParser.END_TAG) {
            result = "";
        }
        else
        {
        	throw new XmlPullParserException(
                    parser.getPositionDescription() 
                    + ": parser must be on START_TAG or TEXT to read text", parser, null);
        }
        
        return result;
	}		
	
	/**
	 * Passes over the rest of the element that encloses the current start tag. At an end tag the
	 * parser depth equals that of its start tag, so the loop runs on through the current element's
	 * own end tag and stops at the first end tag of lower depth. Example: on <b> at depth 4 inside
	 * <a> at depth 3, it stops at </a>. It also stops at END_DOCUMENT.
	 */
	static void skipCurrentTagEx( XmlPullParser parser ) throws XmlPullParserException, IOException
	{		
		int outerDepth = parser.getDepth();

	    int type;
	    while ((type=parser.next()) != XmlPullParser.END_DOCUMENT
	           && (type != XmlPullParser.END_TAG
	                   || parser.getDepth() >= outerDepth)) {
	        ;
	    }		
	}
	
	/**
	 * Skips the current element with all its descendants and leaves the parser on its matching end
	 * tag. Example: on <a> at depth 3 holding <b></b> at depth 4, </b> has depth 4 and is passed,
	 * while </a> has depth 3 and ends the loop. Callers then use getNextTag to reach the following
	 * tag.
	 */
	static void skipCurrentTag( XmlPullParser parser ) throws XmlPullParserException, IOException
	{
		int outerDepth = parser.getDepth();

	    int type;
	    while ((type=parser.next()) != XmlPullParser.END_DOCUMENT
	           && (type != XmlPullParser.END_TAG
	                   || parser.getDepth() > outerDepth )) {
	        ;
	    }
	}
	
	/**
	 * Called on a start tag, returns the name of its first child element and leaves the parser on
	 * that child. When the element has no children the next start tag is not deeper, so null is
	 * returned. By then the parser has already moved past the empty element to that later tag or
	 * to END_DOCUMENT.
	 */
	static String getFirstChild( XmlPullParser parser ) throws XmlPullParserException, IOException 
	{
		int curDepth = parser.getDepth();
		String res = getNextTag( parser );
		if (parser.getDepth() > curDepth )
		 return res;
		return null;
	}
	
	/**
	 * Called on the end tag of a child that was just read, returns the next sibling's name with
	 * the parser on it. If the parent has ended, the next start tag is shallower (END_DOCUMENT has
	 * depth 0), so null is returned with the parser already on that tag.
	 */
	static String getNextChild( XmlPullParser parser ) throws XmlPullParserException, IOException 
	{
		int curDepth = parser.getDepth();
		String res = getNextTag( parser );
		if (parser.getDepth() == curDepth )
			 return res;
			return null;
	}
	
	
	/**
	 * Collects the children of the current element as tag name and text pairs, reading each value
	 * with getNextTextEx so children holding markup yield empty strings. Returns null for an
	 * element without children. On return the parser is on the first start tag after the element,
	 * or at END_DOCUMENT, not on the element's end tag.
	 */
	static XmlData getCurrnetTagDataEx( XmlPullParser parser ) throws XmlPullParserException, IOException
	{
		XmlData data = new XmlData();
		String name = getFirstChild( parser );
		
		if (name!=null )
		{
			String value = getNextTextEx(parser);
			data.addTag(name, value);
		}
		else
		{
			return null;				
		}
		
		for (;;)
		{
			 // Each value read leaves the parser on the child's end tag, which is the position
			 // getNextChild needs to tell a sibling from the end of the parent.
			 name = getNextChild( parser );
			 if (name!=null )
			 {
				 String value = getNextTextEx(parser);
				 data.addTag(name, value);
			 }
			 else
			 {
				 break;				
			 }
		}
		
		return data;
	}	
	
	
	static XmlData getCurrnetTagData( XmlPullParser parser ) throws XmlPullParserException, IOException
	{
		XmlData data = new XmlData();
		String name = getFirstChild( parser );
		
		if (name!=null )
		{
			String value = getNextText(parser);
			data.addTag(name, value);
		}
		else
		{
			return null;				
		}
		
		for (;;)
		{
			 name = getNextChild( parser );
			 if (name!=null )
			 {
				 String value = getNextText(parser);
				 data.addTag(name, value);
			 }
			 else
			 {
				 break;				
			 }
		}
		
		return data;
	}	
	
	/**
	 * Reads the status, statusmessage and warning tags that open a response. Unless the status is
	 * exactly ok, it throws SMEServerError with the message, code and url. The loop stops at the
	 * first other tag without consuming it, so on success the parser sits on the first payload
	 * start tag, the position most readers expect when they test for START_TAG. Status tags placed
	 * after a payload tag are never seen.
	 */
	static void checkResponseHeader( XmlPullParser parser, String url ) throws XmlPullParserException, IOException, SMEServerError 
	{
		XMLResponse resp = new XMLResponse();
		
		for (;;)
		{
			String name = getNextTag( parser );
			if (name == null )
				break;
			if (name.equals("status"))
			{
				resp.mCode = getNextText(parser);
			}
			else
			if (name.equals("statusmessage"))
			{
				resp.mRespMsg = getNextText(parser);
			}
			else
			if (name.equals("warning"))
			{
				resp.mWarning = getNextText(parser);
			}
			else
				break;
		}
		
		if (!resp.mCode.equals("ok"))
			throw new SMEServerError( resp.mRespMsg, resp.mCode, url );
	}
	

	/**
	 * Reads every element from the current tag to the end of the document as a flat name and text
	 * pair, and wraps them in LoginTokenData. The parser must be on a start tag, as
	 * getResponseData leaves it. Each element reached must hold only text, because getNextTag
	 * steps into nested elements and getNextText then throws on their parent.
	 */
	public static LoginTokenData getLoginToken( XmlPullParser parser, String url ) throws XmlPullParserException, IOException, SMEServerError 
	{
		XmlData data = new XmlData();
		String name = parser.getName();
		
		String value = getNextText(parser);
		data.addTag(name, value);
		for (;;)
		{
			 name = getNextTag( parser );
			 if (name!=null )
			 {
				 value = getNextText(parser);
				 data.addTag(name, value);			 
			 }
			 else
			 {
				 break;
			 }
		}
		
		return new LoginTokenData(data);
	}
	
	
	/**
	 * Fetches and header-checks the response, then reads it as a flat token record.
	 */
	public static LoginTokenData getLoginToken( SettingsStore settings, String url ) throws XmlPullParserException, IOException, SMEServerError 
	{
		XmlPullParser parser = getResponseData( settings, url );		
		return getLoginToken( parser, url );
	}	
	
	
	/**
	 * Reads a list element whose start tag is current into one XmlData per item. The depth of the
	 * first item marks the item level. getCurrnetTagData leaves the parser on the next start tag,
	 * and reading continues while that tag is at the same depth. A shallower tag, or END_DOCUMENT
	 * at depth 0, ends the list and leaves the parser there. Items without children are left out,
	 * and an empty list gives an empty result with the parser already past it.
	 */
	static ArrayList<XmlData> getListData (  XmlPullParser parser ) throws XmlPullParserException, IOException 
	{
		ArrayList<XmlData> res = new ArrayList<XmlData>();
		
		String name = getFirstChild (parser);
		int depth;
		
		if (name != null)
		{
			depth = parser.getDepth();
		}
		else
			return res;

		XmlData curData;
		curData = getCurrnetTagData(parser);
		if (curData!=null && !curData.isEmpty() )
		  res.add(curData);
		while (depth == parser.getDepth())
		{
			curData = getCurrnetTagData(parser);
			if (curData!=null  && !curData.isEmpty() )
			 res.add(curData);			
		}
				
		return res;
	}
	
	
	/**
	 * Same walk as getListData, but items are read with getCurrnetTagDataEx, so an item field
	 * holding markup becomes an empty string instead of throwing.
	 */
	static ArrayList<XmlData> getListDataEx (  XmlPullParser parser ) throws XmlPullParserException, IOException 
	{
		ArrayList<XmlData> res = new ArrayList<XmlData>();
		
		String name = getFirstChild (parser);
		int depth;
		
		if (name != null)
		{
			depth = parser.getDepth();
		}
		else
			return res;

		XmlData curData;
		curData = getCurrnetTagDataEx(parser);
		if (curData!=null && !curData.isEmpty() )
		  res.add(curData);
		while (depth == parser.getDepth())
		{
			curData = getCurrnetTagDataEx(parser);
			if (curData!=null  && !curData.isEmpty() )
			 res.add(curData);			
		}
				
		return res;
	}	
	
	/**
	 * Reads the current list element as files. bSort chooses between the sorted and the unsorted
	 * conversion in SortHelpers.
	 */
	static CloudFileInfo[] getFiles( XmlPullParser parser, boolean bSort ) throws XmlPullParserException, IOException, SMEServerError 
	{
		ArrayList<XmlData> foundFiles = getListData( parser );
		return !bSort ? SortHelpers.convertToFiles( foundFiles ) : SortHelpers.convertToSortedFiles( foundFiles );  			
	}
	
	/**
	 * Builds one file from the children of the current element, leaving the parser on the next
	 * start tag after it.
	 */
	static CloudFileInfo getFile( XmlPullParser parser ) throws XmlPullParserException, IOException, SMEServerError 
	{		
		XmlData file_info = getCurrnetTagData( parser );
		return new CloudFileInfo(file_info);
	}
	
	/**
	 * Walks the response payload and converts each filelist element into the directory's files,
	 * skipping any other element whole. When several filelist elements occur the last one wins;
	 * with none, mCloudFiles keeps FileListData's own default. The parent id is passed through
	 * from the caller.
	 */
	static FileListData getCloudDir(XmlPullParser parser, String parrent_id, boolean bSort) throws XmlPullParserException, IOException, SMEServerError
	{
		FileListData res = new FileListData();
		for (;;)
		{
		String name;
		// getFiles leaves the parser on the start tag that follows the list, which must be read
		// where it is. After skipCurrentTag the parser is on an end tag and has to move on.
		if ( parser.getEventType()==XmlPullParser.START_TAG)
		{
			name = parser.getName();
		}
		else
		{
			name = getNextTag( parser );
		}
		
			if ( name == null )
			  break;
			
			if (name.equals("filelist") )
			{
				res.mCloudFiles = getFiles( parser, bSort );
			}
			else
			{
				skipCurrentTag( parser );
			}
		}
		res.mParentID = parrent_id;
		return res;
	}
	
	/**
	 * Finds the tasks element and reads its items with the tolerant list reader. Without that
	 * element, the conversion gets an empty list.
	 */
	static BackgroundTask [] getBackgroundTask( XmlPullParser parser ) throws XmlPullParserException, IOException, XmlPullParserException, SMEServerError
	{
		
		ArrayList<XmlData> foundTasks;
		if (goToTag ( parser, "tasks"))
		{
			foundTasks = getListDataEx( parser );
		}
		else
			foundTasks = new ArrayList<XmlData>();
		return SortHelpers.convertToBackgroundTask(foundTasks);
	}

	
	public static BackgroundTask[] getBackgroundTask( SettingsStore settings, String full_url ) throws XmlPullParserException, IOException, SMEServerError 
	{
		XmlPullParser parser = getResponseData(settings, full_url);    
		return getBackgroundTask(parser);
	}	
	
	/**
	 * Reads the current list element and converts each item to a ProviderInfo.
	 */
	static ProviderInfo [] getProviderInfo( XmlPullParser parser ) throws XmlPullParserException, IOException
	{
		ArrayList<XmlData> foundFiles = getListData( parser );
		return SortHelpers.convertToProviderInfo( foundFiles );  			
	}
	
	public static ProviderInfo[] getProviderInfo( SettingsStore settings, String url) throws XmlPullParserException, IOException, SMEServerError 
	{
		XmlPullParser parser = getResponseData(settings, url);    
		return getProviderInfo(parser);
	}		
	
	/**
	 * Reads the current list element and converts each item to a SharedFileInfo.
	 */
	static SharedFileInfo [] getSharedFiles( XmlPullParser parser ) throws XmlPullParserException, IOException
	{
		ArrayList<XmlData> foundFiles = getListData( parser );
		return SortHelpers.convertToSharedFiles( foundFiles );  			
	}	
	
	public static SharedFileInfo[] getSharedFiles( SettingsStore settings, String url) throws XmlPullParserException, IOException, SMEServerError 
	{
		XmlPullParser parser = getResponseData(settings, url);    
		return getSharedFiles(parser);
	}	
	
	/**
	 * Returns the text of the first element named tag found after the current position, or null at
	 * the end of the document. Each non-matching element is skipped whole, so a tag nested inside
	 * one of them is not found. Unlike goToTag, the current start tag itself is never compared,
	 * since getNextTag moves off it first.
	 */
	public static String getTagValue ( XmlPullParser parser, String tag ) throws XmlPullParserException, IOException, SMEServerError 
	{
		for (;;)
		{
			String name = getNextTag( parser );
			if ( name == null )
			  break;
			
			if (name.equals(tag) )
			{
				return getNextText( parser );
			}
			else
			{ 
				skipCurrentTag( parser );
			}
		}
		
		return null;
	}
	
	
	/**
	 * Positions the parser on the next start tag named tag and returns true, or returns false at
	 * the end of the document. A current start tag with that name counts at once, without moving.
	 * Otherwise getNextTag first enters the current element's children, and each later
	 * non-matching element is skipped with its descendants. Example: from <integrations>, a search
	 * for twitter finds a child <twitter> but not one buried inside a skipped sibling.
	 */
	public static boolean goToTag ( XmlPullParser parser, String tag ) throws XmlPullParserException, IOException, SMEServerError
	{
		if ( parser.getEventType()==XmlPullParser.START_TAG)
		{
			String name = parser.getName(); 
			if ( name.equals( tag ) )
				return true;
		}
		
		for (;;)
		{
					String name = getNextTag( parser );
					if ( name == null )
						return false;
					
					if (name.equals(tag) )
					{
						return true;
					}
					else
					{
					  skipCurrentTag( parser );
					}
		}						
	}
	
	
	/**
	 * Reads the current list element and turns each item into a GroupUser, in document order.
	 */
	static GroupUser [] getUsers( XmlPullParser parser) throws XmlPullParserException, IOException, SMEServerError 
	{		
		ArrayList<XmlData> found_users = getListData( parser );
		GroupUser [] res = new GroupUser[found_users.size()];
		for ( int i = 0; i<res.length; i++)
			res[i] = new GroupUser(found_users.get(i));
				
		return res;		
		
	}
	
	/**
	 * Reads one group element whose start tag is current. The recorded depth is that of the group,
	 * so a tag at that depth or shallower means the group has ended. The parser is left on that
	 * tag, which the caller's depth test relies on. Known gr_ fields are read as text, gr_users is
	 * read as a nested list, and other children are skipped whole.
	 */
	public static BusinessGroup getGroup(XmlPullParser parser) throws XmlPullParserException, IOException, SMEServerError 
	{
		BusinessGroup res = new BusinessGroup();
		int depth = parser.getDepth();
		getNextTag( parser );
		for (;;)
		{
			// getUsers stops on the start tag after the list, which is the one to read next.
			String name = parser.getEventType() == XmlPullParser.START_TAG ? parser.getName() : getNextTag( parser );
			// At END_DOCUMENT the depth is 0, so this test also returns the group before the null
			// name is examined.
			if ( depth>=parser.getDepth() )
			{
			 return res;
			}
			if ( name == null )
				break;
			
			if (name.equals("gr_users"))
			{
				res.mUsers  =  getUsers( parser );
			}
			else 
			if (name.equals("gr_id"))
			{
				// Text reads leave the parser on an end tag, so the next pass calls getNextTag.
				res.gr_id = getNextText(parser);
			}
			else 
			if (name.equals("gr_creator"))
			{
				res.gr_creator = getNextText(parser);
			}
			else 
			if (name.equals("gr_title"))
			{
				res.gr_title = getNextText(parser);
			}
			else 
			if (name.equals("gr_description"))
			{
				res.gr_description = getNextText(parser);
			}
			else 
			if (name.equals("gr_permissions"))
			{
				res.gr_permissions = getNextText(parser);
			}
			else 
			if (name.equals("gr_private"))
			{
				res.gr_private = getNextText(parser);
			}
			else
			{
				skipCurrentTag( parser );
			}
		}

		return null;
	}
	
	
	
	/**
	 * Reads the groups in the current grouplist element. The first group's depth marks the item
	 * level, and getGroup is called again while the tag it stopped on is at that depth, meaning it
	 * is a sibling group. An empty grouplist, or a null first group, gives an empty array.
	 */
	public static BusinessGroup[] getGroups(XmlPullParser parser) throws XmlPullParserException, IOException, SMEServerError 
	{
		Vector<BusinessGroup> groups = new Vector<BusinessGroup>();
		
		String name = getFirstChild (parser);
		int depth;
		
		if (name != null)
		{
			depth = parser.getDepth();
		}
		else
			return new BusinessGroup[0];

		BusinessGroup curData = getGroup(parser);
		if (curData == null )
			return new BusinessGroup[0];
		
		groups.add(curData);
		while (depth == parser.getDepth())
		{
			curData = getGroup(parser);
			if (curData != null)
			 groups.add(curData);			
		}	
		
		BusinessGroup [] res = new BusinessGroup[groups.size()];
		
		for ( int i = 0; i<res.length; i++)
			res[i] = groups.elementAt(i);
		
		return res;		
	}	
	
	
	/**
	 * Returns an empty array when the response has no grouplist element.
	 */
	public static BusinessGroup[] getGroups(SettingsStore settings, String url) throws XmlPullParserException, IOException, SMEServerError 
	{
		XmlPullParser parser = getResponseData(settings, url);
		
		if (!goToTag(parser, "grouplist" ))
		 return new BusinessGroup[0];
		return getGroups(parser);
	}		
	
	/**
	 * Favourites come back sorted; a response without a files element gives an empty array.
	 */
	public static CloudFileInfo[] getFavorites( SettingsStore settings, String url ) throws XmlPullParserException, IOException, SMEServerError 
	{
		XmlPullParser parser = getResponseData(settings, url);
		if (!goToTag(parser, "files" ))
			 return new CloudFileInfo[0];
		else
		 return getFiles(parser, true);			
	}
	
	
	/**
	 * Reads one shared folder element. Its branch child becomes the folder's files, read as a
	 * sorted list, and every other child is stored as text, so those must be leaf elements.
	 * Reading stops at the first tag not deeper than the folder and leaves the parser there for
	 * getSharedFolders. With no branch, the folder gets an empty file array.
	 */
	static SharedFolderInfo getSharedFolder( XmlPullParser parser ) throws XmlPullParserException, IOException, SMEServerError
	{
		XmlData data = new XmlData();
		CloudFileInfo[] files = new CloudFileInfo[0];
		int depth = parser.getDepth();
		getNextTag( parser );
		for (;;)
		{
			String name = parser.getEventType() == XmlPullParser.START_TAG ? parser.getName() : getNextTag( parser );
			// The depth test comes before name is used. At END_DOCUMENT the name is null and the
			// depth is 0, so the loop ends here instead of calling equals on null.
			if ( depth>=parser.getDepth() )
			 break;
			
			if ( name.equals("branch") )
			{
				files = getFiles( parser, true );
			}
			else
			{
				data.addTag(name, getNextText(parser));			
			}	
		}
		SharedFolderInfo res = new SharedFolderInfo(data); 
		res.mBranches = files;
		return res;
	}
	
	/**
	 * Same sibling walk as getGroups, reading each folder with getSharedFolder; an empty list
	 * gives an empty array.
	 */
	static SharedFolderInfo [] getSharedFolders ( XmlPullParser parser ) throws XmlPullParserException, IOException, SMEServerError 
	{
		Vector<SharedFolderInfo> folders = new Vector<SharedFolderInfo>();
		
		String name = getFirstChild (parser);
		int depth;
		
		if (name != null)
		{
			depth = parser.getDepth();
		}
		else
			return new SharedFolderInfo[0];

		 SharedFolderInfo folderData = getSharedFolder( parser );
		if (folderData == null )
			return new SharedFolderInfo[0];

		if (folderData!=null )
		  folders.add(folderData);
		while (depth == parser.getDepth())
		{
			folderData = getSharedFolder( parser );
			if (folderData!=null )
			 folders.add(folderData);			
		}	
		
		SharedFolderInfo [] res = new SharedFolderInfo[folders.size()];
		
		for ( int i = 0; i<res.length; i++)
			res[i] = folders.elementAt(i);
				
		return res;
	}
	
	/**
	 * Dispatches the three sharing sections of the payload to their readers. Every array starts
	 * empty, so a section the server leaves out shows up as no entries rather than null. A section
	 * that appears twice keeps its last value.
	 */
	static AllSharedInfo getAllShared( XmlPullParser parser, boolean byMe ) throws XmlPullParserException, IOException, SMEServerError
	{
		AllSharedInfo res = new AllSharedInfo();
		res.mFilesSharedForMe = new SharedFileInfo[0];
		res.mDirsSharedForMe = new SharedFolderInfo[0];
		res.mFilesIshare = new SharedFileInfo[0];
		
		for (;;)
		{
			String name;
			if ( parser.getEventType()==XmlPullParser.START_TAG)
			{
				name = parser.getName();
			}
			else
			{
				name = getNextTag( parser );
			}
			
			if ( name == null )
				break;
			
			if (name.equals("foruser") )
			{
				res.mFilesSharedForMe = getSharedFiles(parser);
			}
			else 
			if (name.equals("foruserfolders") )
			{
				res.mDirsSharedForMe = getSharedFolders(parser);
			}
			else 
			if( name.equals("byuser") )
			{
				res.mFilesIshare = getSharedFiles(parser);
			}
			else
			  skipCurrentTag( parser );			
		}
		
		return res;
		
	}
	
	public static AllSharedInfo getAllShared( SettingsStore settings, String url, boolean byMe ) throws XmlPullParserException, IOException, SMEServerError 
	{
		XmlPullParser parser = getResponseData(settings, url);    
		return getAllShared(parser, byMe);
	}	
	
	
	/**
	 * Reads the task items from a files element with the strict list reader; a response without
	 * that element gives no tasks.
	 */
	public static BackgroundTask[] getBackgroundTasks( SettingsStore settings, String url ) throws XmlPullParserException, IOException, SMEServerError 
	{
		XmlPullParser parser = getResponseData(settings, url);    
		if (!goToTag ( parser, "files"))
			return new BackgroundTask[0];		

		ArrayList<XmlData> tasks = getListData( parser );
		return SortHelpers.convertToBackgroundTask( tasks );  			
	}
	
	public static ProviderInfo[] getProviders(SettingsStore settings, String full_url) throws XmlPullParserException, IOException, SMEServerError 
	{
		XmlPullParser parser = getResponseData(settings, full_url);    
		return getProviders(parser);
	}
	
	/**
	 * Reads the used providers and the defaultprovider id from the payload, then flags the first
	 * provider whose id equals that value. Example: ids 3 and 7 with defaultprovider 7 flag the
	 * second entry. Without a match, including when defaultprovider is absent and the id stays
	 * empty, no provider is flagged.
	 */
	public static ProviderInfo[] getProviders( XmlPullParser parser ) throws XmlPullParserException, IOException, SMEServerError
	{
		ProviderInfo [] res = new ProviderInfo[0];
		String defID="";
		for (;;)
		{
			String name;
			if ( parser.getEventType()==XmlPullParser.START_TAG)
			{
				name = parser.getName();
			}
			else
			{
				name = getNextTag( parser );
			}
			
			if ( name == null )
				break;
			
			if (name.equals("used") )
			{
				res = getProviderInfo( parser );
			}
			else 
			if( name.equals("defaultprovider") )
			{				
				defID = getNextText( parser );
			}
			else
			  skipCurrentTag( parser );			
		}

		for ( int i = 0; i<res.length; i++)
		{
			String curID = res[i].getID();
			if (curID.equals(defID) )
			{
				res[i].setDefault();
				break;
			}
		}
		
		return res;		
	}		
	
	/**
	 * Returns the text of the next element named nodeName, found the way goToTag finds it, or null
	 * when there is none.
	 */
	static String getNodeText( XmlPullParser parser, String nodeName ) throws  XmlPullParserException, IOException, SMEServerError
	{
		if ( goToTag(parser, nodeName) )
		 return getNextText(parser);
		return null;		
	}
	
	/**
	 * Compares the exists text without regard to case, so Y and y both mean the file exists.
	 */
	public static boolean fileExists(XmlPullParser parser) throws XmlPullParserException, IOException, SMEServerError
	{
		return getNodeText(parser, "exists").equalsIgnoreCase("y");
	}
	
	public static String getFileID(XmlPullParser parser) throws XmlPullParserException, IOException, SMEServerError
	{
		return getNodeText(parser, "objectid");
	}	
	
	public static CloudFileInfo [] getFoundFiles( SettingsStore settings, String full_url ) throws XmlPullParserException, IOException, SMEServerError
	{
		XmlPullParser parser = getResponseData(settings, full_url);
		return getFoundFiles(parser);
	}
	
	/**
	 * Search results come back sorted; no files element gives an empty array.
	 */
	public static CloudFileInfo [] getFoundFiles( XmlPullParser parser ) throws XmlPullParserException, IOException, SMEServerError
	{
		if ( !goToTag(parser, "files") )
		  return new CloudFileInfo[0];
		else
		  return getFiles(parser, true);
	}
	
	/**
	 * Reads the current packages list with the tolerant reader and wraps each item in
	 * PackagesData.
	 */
	public static PackagesData[] getPackages( XmlPullParser parser ) throws XmlPullParserException, IOException, SMEServerError
	{
		ArrayList<XmlData> foundPacks = getListDataEx(parser);
		PackagesData [] res = new PackagesData[foundPacks.size()];
		for ( int i = 0; i<res.length; i++)
			res[i] = new PackagesData(foundPacks.get(i));
		
		return res;
	}
	

	/**
	 * Stores the packages list, the captcha text and the captcha session id of a registration
	 * response into regData. Fields whose tags are absent keep whatever regData already held.
	 */
	public static void fillRegData(XmlPullParser parser, RegFormData regData) throws XmlPullParserException, IOException, SMEServerError
	{
		for (;;)
		{
			String name;
			if ( parser.getEventType()==XmlPullParser.START_TAG)
			{
				name = parser.getName();
			}
			else
			{
				name = getNextTag( parser );
			}
			
			if ( name == null )
				break;
			
			if (name.equals("packages") )
			{
				regData.mPackagesData = getPackages(parser);
			}
			else 
			if( name.equals("captcha"))
			{
				regData.captcha =  getNextText( parser );
			}
			else 
			if( name.equals("captcha_sessionid"))
			{
				regData.captcha_sessionid =  getNextText( parser );
			}
			else
			  skipCurrentTag( parser );			
		}				
	}
	
	public static void fillRegData(SettingsStore settings, String full_url, RegFormData regData) throws XmlPullParserException, IOException, SMEServerError
	{
		XmlPullParser parser = getResponseData(settings, full_url);
		fillRegData(parser, regData);
	}
	
	/**
	 * This and the next few single-value readers each return the text of one named element, or
	 * null when the response lacks it.
	 */
	public static String getUserID(XmlPullParser parser) throws XmlPullParserException, IOException, SMEServerError
	{
		return getNodeText(parser, "userid");		
	}	
	
	public static String getFileURL(XmlPullParser parser) throws XmlPullParserException, IOException, SMEServerError
	{
		return getNodeText(parser, "url");		
	}
	
	public static String getFileTinyURL(XmlPullParser parser) throws XmlPullParserException, IOException, SMEServerError
	{
		return getNodeText(parser, "shorturl");		
	}		
	
	public static String getUploadcode(XmlPullParser parser) throws XmlPullParserException, IOException, SMEServerError
	{
		return getNodeText(parser, "uploadcode");		
	}
	
	/**
	 * Asks the checkPathExists call for the object id of defaultfolder inside the provider root
	 * pi_rootfolder, and returns that id. Both values are appended to the request as given.
	 */
	public static String getDefProviderDir(SettingsStore settings, String pi_rootfolder, String defaultfolder) throws XmlPullParserException, IOException, SMEServerError
	{
		StringBuffer url = ServerCalls.makeReqBuffer( settings,"checkPathExists", null );
							   url.append("&pid=");
							   url.append(pi_rootfolder);
							   
	    url.append("&path=");
		url.append(defaultfolder);
		
		XmlPullParser parser = getResponseData(settings, url.toString() );
		return getFileID( parser );
	}
	
	/**
	 * Returns the folder id to use for the default provider. A provider whose pr_fileslisttype is
	 * not "2" gives its pi_rootfolder directly; for "2", a second request resolves defaultfolder
	 * inside that root. With no provider flagged as default, the result is "0".
	 */
	public static String getDefProviderDir(SettingsStore settings, String full_url) throws XmlPullParserException, IOException, SMEServerError
	{
		XmlPullParser parser = getResponseData(settings, full_url );
		ProviderInfo[] res = getProviders( parser );
		
		for (int i = 0; i<res.length; i++)
		{
			if (res[i].isDefault())
			{
				if (!"2".equals(res[i].getValueSafe("pr_fileslisttype")))
					return res[i].getValueSafe("pi_rootfolder");
				else
					return getDefProviderDir( settings, res[i].getValueSafe("pi_rootfolder"), res[i].getValueSafe("defaultfolder") );					
			}
		}
		
		return "0";
	}
	
	/**
	 * Reads the file element of an upload response with the tolerant reader, or returns null when
	 * the response has none.
	 */
	public static CloudFileInfo getUploadedFile( SettingsStore settings, String url ) throws XmlPullParserException, IOException, SMEServerError 
	{
		XmlPullParser parser = getResponseData( settings, url );				
		if ( goToTag(parser, "file") )
		{
			XmlData curData = getCurrnetTagDataEx(parser);
			return new CloudFileInfo( curData );
		}
		return null;
	}
	
	
	/**
	 * Reads the allowed provider list, or returns an empty array when there is none.
	 */
	public static ProviderInfo[] getAllowedProviders( XmlPullParser parser ) throws XmlPullParserException, IOException, SMEServerError
	{
		if ( goToTag(parser, "allowed") )
		{
			return getProviderInfo(parser);
		}
		else
			return new ProviderInfo[0];
	}
	
	/**
	 * Scans the activation response for completed or payurl and acts on whichever comes first:
	 * completed gives null, and payurl gives its text. When neither appears, the result is also
	 * null.
	 */
	public static String doActivation( SettingsStore settings, String url ) throws IOException, SMEServerError, XmlPullParserException 
	{
		XmlPullParser parser = XmlPullParsing.getResponseData(settings, url );	
		for (;;)
		{
			String name;
			if ( parser.getEventType()==XmlPullParser.START_TAG)
			{
				name = parser.getName();
			}
			else
			{
				name = getNextTag( parser );
			}
			
			if ( name == null )
				break;
			
			if (name.equals("completed") )
			{
				return null;
			}
			else
			if (name.equals("payurl") )
			{
			  return getNextText( parser );
			}
			else
			  skipCurrentTag( parser );			
		}
		
		return null;
	}
	
	/**
	 * Like getProviders, but keeps the used and the allowed providers apart; only the used ones
	 * are searched for the default id.
	 */
	public static AllProvidersInfo getAllProviders(SettingsStore settings, String full_url) throws XmlPullParserException, IOException, SMEServerError 
	{
		AllProvidersInfo res = new AllProvidersInfo();
		
		XmlPullParser parser = getResponseData(settings, full_url);    
		String defID="";
		for (;;)
		{
			String name = parser.getEventType()==XmlPullParser.START_TAG ? parser.getName() : getNextTag( parser );
			
			if ( name == null )
				break;
			
			if (name.equals("used") )
			{
				res.mUsed = getProviderInfo( parser );
			}
			else 
			if (name.equals("allowed") )
			{
				res.mAllowed = getProviderInfo( parser );
			}
			else
			if( name.equals("defaultprovider") )
			{				
				defID = getNextText( parser );
			}
			else
			  skipCurrentTag( parser );			
		}
		
		for ( int i = 0; i<res.mUsed.length; i++)
		{
			String curID = res.mUsed[i].getID();
			if (curID.equals(defID) )
			{
				res.mUsed[i].setDefault();
				break;
			}
		}
		
		return res;
	}	
	
	/**
	 * Collects the field descriptions needed to add a provider, plus whether OAuth is offered and
	 * its fields. aouthsupport counts as on when its text starts with y, so both yes and y enable
	 * it. Lists the response leaves out stay empty.
	 */
	public static ProviderMetaDataEx getAddProviderMetaFields(SettingsStore settings, String full_url) throws XmlPullParserException, IOException, SMEServerError
	{
		boolean oAuthOn=false;
		ArrayList<XmlData> fields=new ArrayList<XmlData>();
		ArrayList<XmlData> oauth_fields=new ArrayList<XmlData>();
		
		XmlPullParser parser = getResponseData(settings, full_url);
		
		for (;;)
		{
			String name;
			if ( parser.getEventType()==XmlPullParser.START_TAG)
			{
				name = parser.getName();
			}
			else
			{
				name = getNextTag( parser );
			} 
			
			if ( name == null )
				break;
			
			if (name.equals("fields") )
			{
				fields = getListData(parser);
			}
			else
			if (name.equals("aouthsupport") )
			{
				String yes = getNextText(parser);
				oAuthOn = yes.startsWith("y");
			}
			else
			if (name.equals("aouthfields") )
			{
				oauth_fields = getListData(parser);
			}
			else
			  skipCurrentTag( parser );			
		}
		
		return getGetProviderMetaFields(oAuthOn, fields, oauth_fields);
	}
	

	/**
	 * Wraps each field item in ProviderMetaData. The OAuth fields are copied only when hasOAuth is
	 * true, so otherwise they stay empty even if the server sent some.
	 */
	public static ProviderMetaDataEx getGetProviderMetaFields( boolean hasOAuth, ArrayList<XmlData> params, ArrayList<XmlData> oauth_params ) throws XmlPullParserException, IOException, SMEServerError
	{
		ProviderMetaDataEx res = new ProviderMetaDataEx();
		res.mParams = new ArrayList<ProviderMetaData>();
		res.mOAuthParams = new ArrayList<ProviderMetaData>();
		int i;
		for ( i = 0; i<params.size(); i++)
			res.mParams.add(new ProviderMetaData( params.get(i) ) ); 
		res.mHasOAuth = hasOAuth;
		if (res.mHasOAuth)
			for ( i = 0; i<oauth_params.size(); i++)
				res.mOAuthParams.add(new ProviderMetaData( oauth_params.get(i) ) ); 
		return res;
	}

	
	/**
	 * Reads the provider element strictly, or returns null when it is absent.
	 */
	public static ProviderInfo getNewProviderInfo(SettingsStore settings, String full_url) throws IOException, XmlPullParserException, SMEServerError 
	{
		XmlPullParser parser = getResponseData(settings, full_url );				
		if ( goToTag(parser, "provider") )
		{			
			XmlData cur = getCurrnetTagData(parser);
			return new ProviderInfo(cur);
		}
		return null;		
	}	
	
	
	/**
	 * Returns the taskid text, read tolerantly, or null when there is none.
	 */
	public static String getSyncTaskID(SettingsStore settings, String full_url ) throws IOException, XmlPullParserException, SMEServerError 
	{
		XmlPullParser parser = getResponseData(settings, full_url);
		if ( goToTag(parser, "taskid") )
		{			
			return getNextTextEx(parser);
		}
		return null;				
	}
	
	/**
	 * Fills filter settings from the payload. isfilter is parsed as an integer and only 1 marks
	 * the filter in use; text that is not a number makes parseInt throw NumberFormatException.
	 */
	public static FilesFilterData getFilesFilter(SettingsStore settings, String full_url) throws IOException, XmlPullParserException, SMEServerError
	{
		FilesFilterData res = new FilesFilterData();
		
		XmlPullParser parser = getResponseData ( settings, full_url);		
		for (;;)
		{
			String name;
			if ( parser.getEventType()==XmlPullParser.START_TAG)
			{
				name = parser.getName();
			}
			else
			{ 
				name = getNextTag( parser );
			} 
			
			if ( name == null )
				break;
			
			if (name.equals("isfilter") )
			{
				res.mIsInUse = (Integer.parseInt(getNextText(parser))==1);
			}
			else 
			if (name.equals("fl_target") )
			{
				res.mTarget = getNextText(parser);
			}
			else 
			if (name.equals("fl_type") )
			{				
				res.mType = getNextText(parser);
			}
			else 
			if (name.equals("fl_data") )
			{				
				res.mData = getNextText(parser);
			}
			else
			if (name.equals("filter") )
			{				
				// Stepping onto the first child, rather than skipping, lets the loop read
				// fl_target, fl_type and fl_data from inside the filter element as if they were
				// top level.
				getNextTag(parser);//we'll stay inside!!!			
			}
			else
			  skipCurrentTag( parser );			
		}
		
		return res;
	}
	
	/**
	 * Returns the requesttoken text, or null when the response has none.
	 */
	public static String getRequestTokenInit(SettingsStore settings, String full_url) throws XmlPullParserException, IOException, SMEServerError 
	{
		XmlPullParser parser = getResponseData(settings, full_url);
		if ( goToTag(parser, "requesttoken") )		
			return getNextText (parser);
		return null; 
	}
	
	public static String getOAuthToken(SettingsStore settings, String full_url) throws XmlPullParserException, IOException, SMEServerError 
	{
		XmlPullParser parser = getResponseData(settings, full_url);
		if ( goToTag(parser, "oauthtoken") )
			return getNextText (parser);
		return null; 
	}
	
	/**
	 * Options come back as name and value pairs; the result is null without a us_options element.
	 */
	public static XmlData getUserInfoOptions(SettingsStore settings, String full_url) throws XmlPullParserException, IOException, SMEServerError 
	{
		XmlPullParser parser = getResponseData(settings, full_url);
		if ( goToTag(parser, "us_options") )
		 return getCurrnetTagDataEx(parser);
		return null; 
	}	
	
	
	/**
	 * Looks for twitter only after finding integrations, so goToTag starts from the integrations
	 * start tag and searches its children. Returns null when either element is absent.
	 */
	public static XmlData getUserInfoTwiter(SettingsStore settings, String full_url) throws XmlPullParserException, IOException, SMEServerError 
	{
		XmlPullParser parser = getResponseData(settings, full_url);
		if ( goToTag(parser, "integrations") )
			 if ( goToTag(parser, "twitter") )
			  return getCurrnetTagDataEx(parser);
		return null; 
	}	
	
	/**
	 * Every child of the buckets element becomes one bucket named by its text, whatever the
	 * child's tag name. Each bucket starts marked "n". An empty buckets element gives none.
	 */
	static BucketInfo [] getBucketsList(XmlPullParser parser)throws XmlPullParserException, IOException 
	{
		XmlData curData = getCurrnetTagData(parser);
		if (curData == null)
			return new BucketInfo[0];
		BucketInfo [] res = new BucketInfo[curData.getElementsCount()];
		Iterator<String> keys = curData.getTags();
		for ( int i = 0; i<res.length; i++)
		{
			res[i] = new BucketInfo();
			res[i].mName=curData.getValue(keys.next());
			res[i].mUsed="n"; 
		}
		return res;
	}
	
	
	/**
	 * Reads the bucket list and the suggested default bucket name from the payload; a missing
	 * element leaves that BucketsInfo field as constructed.
	 */
	public static BucketsInfo getProviderBuckets( SettingsStore settings, String full_url ) throws XmlPullParserException, IOException, SMEServerError 
	{		
		BucketsInfo res = new BucketsInfo();
		
		XmlPullParser parser = getResponseData(settings, full_url);
		for (;;)
		{
			String name;
			if ( parser.getEventType()==XmlPullParser.START_TAG)
			{
				name = parser.getName();
			}
			else
			{ 
				name = getNextTag( parser );
			} 			
			if (name == null )
				break;
			
			if (name.equals("buckets") )
			{
				res.mBuckets = getBucketsList(parser);
			}
			else 
			if (name.equals("defaultbucketsuggest") )
			{
				res.mDefaultBucketName = getNextText(parser);
			}
			else
			  skipCurrentTag( parser );			
		}
		
		return res;
	}
	
	
	/**
	 * POST form of getResponseData, without logging. When the header reports an error whose
	 * message contains Token expired, the token is renewed and swapped into the url, and the same
	 * params are posted once more; a second failure propagates. Any other server error is
	 * rethrown.
	 */
	public static XmlPullParser getResponseDataPost( SettingsStore settings, String full_url, String params) throws IOException, XmlPullParserException, SMEServerError
	{
		XmlPullParser parser = getParser (new ByteArrayInputStream(HttpRequest.getRequestBytesPOST(full_url,params,settings.isHackedSSL()))); 
		try
		{
			checkResponseHeader(parser, full_url);	
		}
		catch ( SMEServerError sme_e )
		{
			if ( sme_e.getMessage().contains("Token expired") )
			{						
	         resendAuth(settings);
	         String new_url = replaceToken(settings, full_url);
	         parser = getParser (new ByteArrayInputStream(HttpRequest.getRequestBytesPOST(new_url,params,settings.isHackedSSL()))); 
	         checkResponseHeader(parser, new_url);
			}				
			else
				throw sme_e;
		}
		return parser;	
	}
	
	/**
	 * Adds a row labelled prop_name only when tag_name has a non-empty value, so absent or blank
	 * fields leave no empty rows.
	 */
	static void getAndAddValue( XmlData file_data, ArrayList<FileProp> props, String tag_name, String prop_name )
	{
		String value = file_data.getValueSafe(tag_name);
		if ( value != null )
		 if (value.length()>0)
		  props.add(new FileProp(prop_name, value));
	}
	
	/**
	 * Adds a Creator: heading row with an empty value, then the name and email rows, reading the
	 * current creator element tolerantly.
	 */
	static void getCreatorDetails ( XmlPullParser parser, ArrayList<FileProp> props ) throws XmlPullParserException, IOException
	{
		XmlData file_data = getCurrnetTagDataEx(parser);
		props.add(new FileProp("Creator:","") );
		getAndAddValue( file_data, props, "name", "Name");
		getAndAddValue( file_data, props, "email", "eMail");		                                                    
	}
	
	/**
	 * Adds a File Details: heading followed by name, created, modified and size rows, in that
	 * order.
	 */
	static void getFileDetails ( XmlPullParser parser, ArrayList<FileProp> props ) throws XmlPullParserException, IOException
	{
		XmlData file_data = getCurrnetTagDataEx(parser);
		props.add(new FileProp("File Details:","") );
		getAndAddValue( file_data, props, "fi_name", "Name");
		getAndAddValue( file_data, props, "fi_created", "Created");
		getAndAddValue( file_data, props, "fi_modified", "Modified");
		getAndAddValue( file_data, props, "fi_size", "Size");
	}
	
	
	/**
	 * Turns a file details response into display rows, starting from the current tag. Elements
	 * read whole leave the parser on the next start tag and skip the advance at the bottom; single
	 * text reads leave it on an end tag, and getNextTag then moves on. An unrecognised tag is not
	 * skipped: getNextTag steps into its children, which are examined in turn. The geo, provider
	 * and shared elements are read only to move past them. The loop ends at END_DOCUMENT, where
	 * getName is null.
	 */
	public static ArrayList<FileProp> getFileDetials(XmlPullParser parser) throws XmlPullParserException, IOException, SMEServerError
	{
		ArrayList<FileProp> res = new ArrayList<FileProp>();
		while (true)
		{
			String name = parser.getName();
			if ( name==null)
				break;
			
			// reading a whole element already leaves the parser on the following tag
			if ( name.equals("file") )
			{
				getFileDetails( parser, res );
				continue;
			}
			else
			if ( name.equals("filepath") )
			{
				res.add(new FileProp("Path", getNextText(parser)) );
			}
			else 
			if ( name.equals("creator") )
			{
				getCreatorDetails( parser, res );
				continue;
			}
			else
			if ( name.equals("geoinfo") )
			{
				getCurrnetTagDataEx(parser);
				continue;
			}
			else
			if ( name.equals("geostorageinfo") )
			{
				getCurrnetTagDataEx(parser);	
				continue;
			}
			else
			if ( name.equals("provider") )
			{
				getCurrnetTagDataEx(parser);	
				continue;
			}
			else
			if ( name.equals("shared") )
			{
				getCurrnetTagDataEx(parser);	
				continue;
			}
			else
			if ( name.equals("lockedusername") )
			{
				res.add(new FileProp("Locked by", getNextText( parser) ) );	
			}
			
			if ( getNextTag(parser) == null )
				break;
		}
		return res;
	}
	
	/**
	 * Same walk as getListDataEx: items are read tolerantly, childless items are dropped, and the
	 * parser is left on the tag after the list.
	 */
	static ArrayList<XmlData> getListElements(XmlPullParser parser) throws XmlPullParserException, IOException  
	{
		ArrayList<XmlData> res = new ArrayList<XmlData>();
		
		String name = getFirstChild (parser);
		int depth;
		
		if (name != null)
		{
			depth = parser.getDepth();
		}
		else
			return res;

		XmlData curData;
		curData = getCurrnetTagDataEx(parser);
		if (curData!=null && !curData.isEmpty() )
		  res.add(curData);
			
		while (depth == parser.getDepth())
		{
			curData = getCurrnetTagDataEx(parser);
			if (curData!=null  && !curData.isEmpty() )
			 res.add(curData);			
		}
						
		return res;
	}

	
	/**
	 * Reads the items of a comments element into CommentData in document order; no comments
	 * element gives an empty array.
	 */
	public static CommentData[] getFileCommnets(XmlPullParser parser) throws XmlPullParserException, IOException, XmlPullParserException, SMEServerError 
	{
		ArrayList<XmlData> datas;
		
		if (goToTag(parser, "comments"))
		{
			datas = getListElements(parser);
		}
		else
			datas = new ArrayList<XmlData>();
		
		CommentData [] res = new CommentData[datas.size()];
		for ( int i = 0; i<res.length; i++)
			res[i] = new CommentData(datas.get(i));
				
		return res;		

	}	
	
	/**
	 * Reads one comment element tolerantly, or returns null when it is absent.
	 */
	public static CommentData getFileComment ( XmlPullParser parser ) throws XmlPullParserException, IOException, XmlPullParserException, SMEServerError 
	{
		CommentData curData;
		if (goToTag(parser, "comment"))
		{
			curData = new CommentData( getCurrnetTagDataEx(parser) );
		}
		else
			return null;
						
		return curData;		
	}	
	
	
	/**
	 * Parser form of getUploadedFile(settings, url), with the same null result when no file
	 * element is found.
	 */
	public static CloudFileInfo getUploadedFile( XmlPullParser parser ) throws XmlPullParserException, IOException, SMEServerError 
	{
		if ( goToTag(parser, "file") )
		{
			XmlData curData = getCurrnetTagDataEx(parser);
			return new CloudFileInfo( curData );
		}
		return null;
	}		

	
	/**
	 * Finds the first filelist element among the payload elements, skipping others whole, and
	 * reads its children as the fields of a single file. Returns null when the document ends
	 * without one.
	 */
	static CloudFileInfo getCloudFile(XmlPullParser parser) throws XmlPullParserException, IOException, SMEServerError
	{
		for (;;)
		{
			String name;
			if ( parser.getEventType()==XmlPullParser.START_TAG)
			{
				name = parser.getName();
			}
			else
			{
				name = getNextTag( parser );
			}
			
			if ( name == null )
			  return null;
			
			if ( name.equals("filelist") )
			{
				return getFile( parser );
			}
			else
			  skipCurrentTag( parser );
		}
	}
	
	
	
	public static CloudFileInfo getCloudFile( SettingsStore settings, String url ) throws XmlPullParserException, IOException, SMEServerError
	{
		XmlPullParser parser = getResponseData ( settings, url );
		return getCloudFile( parser );
	}

	
	/**
	 * Never returns null: without an orgoptions element, the options wrap an empty XmlData.
	 */
	public static OrgSharingOptions getOrgSharingOptions( SettingsStore settings, String url ) throws XmlPullParserException, IOException, SMEServerError
	{
		XmlPullParser parser = getResponseData ( settings, url );
		if ( goToTag(parser, "orgoptions") )
		 return new OrgSharingOptions(getCurrnetTagDataEx( parser ));
		return new OrgSharingOptions(new XmlData());
	}
	
	public static OrgSharingOptions getOrgSharingOptions( XmlPullParser parser ) throws XmlPullParserException, IOException, SMEServerError
	{
		if ( goToTag(parser, "orgoptions") )
		 return new OrgSharingOptions(getCurrnetTagDataEx( parser ));
		return new OrgSharingOptions(new XmlData());
	}	
	  
	/**
	 * Requires the first payload element to have children, then scans the following start tags,
	 * nested ones included, for solr. The result is true only when its text is exactly y, and
	 * false when that element is empty or no solr tag appears.
	 */
	public static boolean hasUserInfoSOLR( SettingsStore settings, String full_url) throws XmlPullParserException, IOException, SMEServerError 
	{
		XmlPullParser parser = getResponseData(settings, full_url);
		String name = getFirstChild (parser);
		if (name != null )
		{			
		for (;;)
		{
			name = getNextTag( parser);			
			if (name==null)
				return false;
			else				
			if (name.equals("solr") ) 
			{				
				return "y".equals(getNextText(parser));
			}				
		}
		}	
		return false;
	}
	
	
	/**
	 * Opens the listing stored for folder_id in FoldersCache, first downloading and storing it
	 * from full_url when there is none. At log level 5 the whole file is read into memory and
	 * logged, and parsing runs over that copy. If the parser cannot be set up on the stored bytes,
	 * the stream is closed and the cache file deleted before rethrowing, so a bad listing is
	 * fetched afresh next time.
	 */
	public static XmlPullParserEx getCachedParser( Context ctx, String folder_id, SettingsStore settings, String full_url) throws Exception
	{
		File cache_file = FoldersCache.getListingByID(ctx, folder_id);
		if ( cache_file==null )
		{				
			InputStream sIn = HttpRequest.getRequestBytesEx(full_url,settings.isHackedSSL());	
			try
			{
				cache_file = FoldersCache.addListing(ctx, folder_id, sIn);
			}
			catch (Exception e2)
			{				
			}
		}		
		InputStream sIn = new FileInputStream(cache_file);
			if (settings.getLogLevel() == 5 )
			{
				byte[] data_t = FileUtils.readStream( sIn ) ;                    
				sIn = new ByteArrayInputStream(data_t );
				SMELogger.addLog( settings.getContext(), 5, new String( data_t ) );
			}		
			
			try
			{
			  return getParserEx( sIn  );
			}
			catch ( Exception e )
			{
				sIn.close();
				cache_file.delete();
				throw e;
			}
					
	}
	
	/**
	 * Returns a cached parser positioned past a checked response header. On a server error the
	 * cache entry is removed and the parser closed first, so the stored error response is not
	 * served again. For an expired token, the token is renewed and the listing is downloaded and
	 * stored again under the new url; other errors are rethrown. The caller closes the returned
	 * parser, as getCloudDirEx does.
	 */
	public static XmlPullParserEx getCachedResponseData( Context ctx, String folder_id, SettingsStore settings, String full_url) throws Exception
	{
	       XmlPullParserEx parser = getCachedParser(ctx,folder_id, settings, full_url);
	       
	       try
	        {
	        	checkResponseHeader(parser.getParser(), full_url);
	        }
	        catch ( SMEServerError sme_e )
			{
				FoldersCache.removeListingByID(ctx, folder_id);
				if (parser != null )
				  parser.close();
				if ( sme_e.getMessage().contains("Token expired") )
				{
					resendAuth(settings);
					String new_url = replaceToken(settings, full_url);
					parser = getCachedParser(ctx,folder_id, settings, new_url);
					try
					{
						checkResponseHeader(parser.getParser(), new_url);
					}
					catch ( Exception e )
					{
					  if (parser != null )
						parser.close();
					}                     
										
				}
				else
					throw sme_e;
	        }
	        
          return parser;
	}
	
	
	
	/**
	 * Central GET path used by most readers: it fetches the bytes, logs them at log level 5 with
	 * the token masked, parses them and checks the header. A failure while logging is itself
	 * logged and does not stop the request. On return the parser sits on the first payload start
	 * tag, or at END_DOCUMENT when there is none. An expired token leads to one retry with a
	 * renewed token; any other server error, or a second failure, propagates.
	 */
	public static XmlPullParser getResponseData( SettingsStore settings, String full_url) throws IOException, XmlPullParserException, SMEServerError
	{
		XmlPullParser parser;		
		byte [] resp = HttpRequest.getRequestBytes(full_url,settings.isHackedSSL());
		
		try
		{
			if (settings.getLogLevel() == 5) 
			{
				SMELogger.addLog( settings.getContext(), 5, "calling:" ); 
				SMELogger.addLog( settings.getContext(), 5, maskToken(full_url));
				SMELogger.addLog( settings.getContext(), 5, "results:");
				SMELogger.addLog( settings.getContext(), 5, new String( resp) );			
			}
		}
		catch ( Exception e )
		{			
			SMELogger.addLog( settings.getContext(), "E231", e);
		}
		
		parser = getParser (new ByteArrayInputStream( resp )); 	
        try
        {
        	checkResponseHeader(parser, full_url);
        }
        catch ( SMEServerError sme_e )
		{
			if ( sme_e.getMessage().contains("Token expired") )
			{
				resendAuth(settings);
				String new_url = replaceToken(settings, full_url);
				parser = getParser (new ByteArrayInputStream(HttpRequest.getRequestBytes(new_url,settings.isHackedSSL()))); 
                checkResponseHeader(parser, new_url);				
			}
			else
			  throw sme_e;
		}
				
        return parser;
	}	
	
	/**
	 * Uncached listing: fetches the response, checks the header and reads its filelist.
	 */
	public static FileListData getCloudDir( SettingsStore settings, String url, String parent_id, boolean bSort) throws XmlPullParserException, IOException, SMEServerError
	{
		XmlPullParser parser = getResponseData ( settings, url );
		return getCloudDir( parser, parent_id, bSort );
	}
	
	/**
	 * Loads a folder listing through the cache when settings enable it, and directly otherwise.
	 * force_renew drops the stored listing first, so getCachedParser downloads it again. The
	 * cached parser is closed after reading or on failure. With caching on, any failure also
	 * removes the listing, so one that failed to parse is not reused.
	 */
	public static FileListData getCloudDirEx( SettingsStore settings, String url, String parent_id, boolean bSort, boolean force_renew) throws Exception
	{
		Context ctx = settings.getContext();		
		boolean use_cache = settings.useCache();		
		XmlPullParserEx parser_ex = null;
		if (force_renew )
			FoldersCache.removeListingByID(settings.getContext(), parent_id);
		try
		{
			XmlPullParser parser;
			if (use_cache)
			{
		      parser_ex = getCachedResponseData ( ctx, parent_id, settings, url );
			  parser = parser_ex.getParser();
			}
			else
			  parser = getResponseData ( settings, url );
			FileListData res = getCloudDir( parser, parent_id, bSort );
			
			if (parser_ex != null )
			{
			 parser_ex.close();
			}
			return res;
		}
		catch ( Exception e )
		{
			if (parser_ex != null )
			{
			 parser_ex.close();
			}
			if ( use_cache )
				FoldersCache.removeListingByID(ctx, parent_id);
			throw e;
		}
	}
	
	
	/**
	 * Looks past the first child of the first payload element for account_type; the result is true
	 * only when its text is exactly personal. When that element has no children or no account_type
	 * follows, the result defaults to true.
	 */
	public static boolean isFreeAccount( XmlPullParser parser ) throws XmlPullParserException, IOException, SMEServerError 
	{
		String name = getFirstChild (parser);
		if (name != null )
		{			
		for (;;)
		{
			name = getNextTag( parser);			
			if (name==null)
				break;
			else			
			if (name.equals("account_type") )
				return ("personal".equals( getNextText(parser) ) );
		}
		}
		return true;		
	}	
	
	
	/**
	 * Collects the text of every start tag after the files element whose name is n followed by a
	 * digit, such as n0 or n12; a tag called name is passed over because its second letter is not
	 * a digit. The scan runs to the end of the document and descends into every element. Matching
	 * tags must hold only text, or getNextText throws.
	 */
	public static ArrayList<String> getFilesIDs(XmlPullParser parser) throws XmlPullParserException, IOException, SMEServerError 
	{
		ArrayList<String> res = new ArrayList<String>();
		
		if( goToTag(parser, "files") )
		{
			for(;;)
			{
				String name = getNextTag( parser);			
				if (name==null)
					break;
				else
				if ( name.startsWith("n") && name.length()>1 )
				  if ( Character.isDigit( name.charAt(1) ) )
					res.add( getNextText(parser)  );				  
				
			}
			
			return res;
		}		
		
		return res;
	}	
	
	/**
	 * Reads the files element as a sorted list, or returns an empty array when it is absent.
	 */
	public static CloudFileInfo [] getFilesList( XmlPullParser parser ) throws XmlPullParserException, IOException, SMEServerError 
	{
		if( !goToTag(parser, "files") )
		  return new CloudFileInfo[0];
		
		return getFiles( parser, true );		
	}	
	
	/**
	 * Returns true only when us_isorg holds exactly 1; a missing element gives false.
	 */
	public static boolean isOrgUser(SettingsStore settings, String url ) throws XmlPullParserException, IOException, SMEServerError
	{
		XmlPullParser parser = getResponseData(settings, url);		
		return goToTag(parser, "us_isorg") ? "1".equals( getNextTextEx(parser) ) : false;
	}
	  
}

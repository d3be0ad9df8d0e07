/*
 * Wraps Apache HttpClient calls: multipart uploads that send their content as a part named
 * "datafile", and GET or form POST requests that return the body as a stream or byte array. Every
 * request treats any status other than 200 as a failure and throws an IOException whose message is
 * the status code. Uploads take a client from the caller, while the fetch methods build their own
 * and use the one from getClient2 only for https urls when use_ssl_hack is set.
 */
package ta.smestorageg.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

/**
 * Special utility class for internet operations
 *
 */
public class HttpRequest {

    /**
     * Posts the contents to the url as the multipart part datafile
     * @param client HttpCLient to use
     * @param url url to call
     * @param contents string contents
     * @throws IOException
     */
    public static void doContentsUpload(HttpClient client, String url, String contents) throws IOException{
        // Sets a 5000 ms connect timeout on the client's own parameters, so it also applies to
        // later requests made with the same client.
        HttpConnectionParams.setConnectionTimeout(client.getParams(), 5000);
        HttpPost httpPost = new HttpPost(url);
        MultipartEntity multipartEntity = new MultipartEntity();
        // The whole string becomes a single text part of the multipart body.
        StringBody string_body= new StringBody(contents);
        multipartEntity.addPart("datafile", string_body);
        httpPost.setEntity(multipartEntity);
        checkUploadResponse(client.execute(httpPost));
    }

    /**
     *
     * Run HTTP POST and upload given file
     *
     * @param client Http client to use
     * @param url url to call
     * @param full_path path of the file to upload
     * @throws IOException
     */
    public static void doSingleFileUpload(HttpClient client, String url, String full_path) throws IOException{
        HttpConnectionParams.setConnectionTimeout(client.getParams(), 5000);
        HttpPost httpPost = new HttpPost(url);
        MultipartEntity multipartEntity = new MultipartEntity();
        // The MIME type comes from Utils.getFileMime for the path and is sent with the file part.
        String mime=Utils.getFileMime(full_path);
        FileBody fileBody= new FileBody(new File(full_path), mime);
        multipartEntity.addPart("datafile", fileBody);
        httpPost.setEntity(multipartEntity);
        checkUploadResponse(client.execute(httpPost));
    }

    /**
     * Open HTTP GET request and obtain the response stream
     *
     * @param url url to load
     * @return response content stream
     * @throws IOException if it cannot connect or server fails
     */
    public static InputStream getRequestEx(String url) throws IOException{
    	// A new client for each call; the returned stream belongs to the caller, who must read and
    	// close it.
    	DefaultHttpClient client= new DefaultHttpClient();
    	HttpGet httpGet=new HttpGet(url);
    	HttpResponse response=client.execute(httpGet);
    	int respCode=response.getStatusLine().getStatusCode();
    	// Any other code, including 204 or 304, throws with the bare code as its message, for
    	// example "404".
    	if(respCode!=200){
    		throw new IOException(""+respCode);
    	}
    	return response.getEntity().getContent();
    }

    /**
     * Creates an HTTP client whose https scheme uses EasySSLSocketFactory
     */
    public static DefaultHttpClient getClient2() {
        // HTTP/1.1 with a utf-8 content charset and Expect: 100-continue turned off, so POST
        // bodies are sent without waiting for an interim response.
        HttpParams params= new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "utf-8");
        HttpProtocolParams.setUseExpectContinue(params, false);
        SchemeRegistry registry= new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        // Plain sockets serve http on port 80, and EasySSLSocketFactory serves https on port 443.
        registry.register(new Scheme("https", new EasySSLSocketFactory(), 443));
        // The thread-safe connection manager lets the returned client be shared between threads.
        ThreadSafeClientConnManager manager= new ThreadSafeClientConnManager(params, registry);
        return new DefaultHttpClient(manager, params);
    }

    /**
     *
     * Upload stream to server under specified url
     *
     * @param client Http client
     * @param url url to call
     * @param sIn input stream
     * @param file_name local file name
     * @param mime ready mime
     * @param file_size total size of the file
     * @throws IOException if it cannot upload
     */
    public static void doSingleFileUpload(HttpClient client, String url, InputStream sIn, String file_name, String mime, long file_size) throws IOException{
        HttpConnectionParams.setConnectionTimeout(client.getParams(), 5000);
        HttpPost httpPost = new HttpPost(url);
        MultipartEntity multipartEntity = new MultipartEntity();
        // file_size travels with the stream so the part can report a known length; the stream
        // itself is read only when execute sends the request.
        InputStreamKnownSizeBody isb=new InputStreamKnownSizeBody(sIn, file_size, mime, file_name);
        multipartEntity.addPart("datafile", isb);
        httpPost.setEntity(multipartEntity);
        checkUploadResponse(client.execute(httpPost));
    }

    /**
     * Reads the upload's response to its end, so that its connection is released, and fails on
     * any status but 200, as the requests below do
     *
     * @param response the upload's response
     * @throws IOException if the server refused the upload
     */
    static void checkUploadResponse(HttpResponse response) throws IOException{
        int respCode=response.getStatusLine().getStatusCode();
        // The entity is drained before the status check so that the connection is released even
        // when an exception follows.
        EntityUtils.consume(response.getEntity());
        if(respCode!=200){
            throw new IOException(""+respCode);
        }
    }

    /**
     * Checks for SSL exception (cannot connect to SSL service)
     *
     * @param err error
     * @return ssl error?
     */
    public static boolean isSSLError(Exception err){
        try{
            StringBuffer buff= new StringBuffer();
            // Message and class name are searched together, so an SSLHandshakeException matches by
            // its class name even when its message never mentions SSL; a null message is appended
            // as "null".
            buff.append(err.getMessage());
            buff.append(err.getClass().getName());
            return (buff.toString().toUpperCase().contains("SSL"));
        }catch(Exception e){//nils
        }
        return false;
    }

    /**
     * POSTs form data and returns the whole response body; a non-200 response throws before any of
     * the body is read.
     */
    public static byte[] getRequestBytesPOST(String url, String params, boolean use_ssl_hack) throws IOException{
        HttpClient client;
        if(!url.toUpperCase().startsWith("HTTPS://")||!use_ssl_hack){
            client=new DefaultHttpClient();
        }else{
            client=getClient2();
        }

        HttpPost httpPost= new HttpPost(url);
        // params is sent as given, so it must already be url-encoded form data such as "a=1&b=2".
        httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
        httpPost.setEntity(new StringEntity(params));
        HttpResponse response=client.execute(httpPost);
        int respCode=response.getStatusLine().getStatusCode();
        if(respCode!=200){
            throw new IOException(""+respCode);
        }
        InputStream sIn=response.getEntity().getContent();
        // The body is read completely before the stream is closed, so all of it is held in memory.
        byte[ ] res=FileUtils.readStream(sIn);
        sIn.close();
        return res;
    }

    /**
     * Load URL as byte array
     *
     * @param url url to open
     * @param use_ssl_hack use the client from getClient2 for https urls
     * @return response content
     * @throws IOException if it cannot connect or server fails
     */
    public static byte[] getRequestBytes(String url, boolean use_ssl_hack) throws IOException{
        // Delegates the request and the status check, then reads the stream to its end and closes
        // it.
        InputStream sIn= getRequestBytesEx(url, use_ssl_hack);
        byte[ ] res=FileUtils.readStream(sIn);
        sIn.close();
        return res;
    }

    /**
     *
     * Load url data using http client
     *
     * @param url url to open
     * @param use_ssl_hack use the client from getClient2 for https urls
     * @return response content stream
     * @throws IOException if it cannot connect or server fails
     */
    public static InputStream getRequestBytesEx(String url, boolean use_ssl_hack) throws IOException{
        HttpClient client;
        // Same client choice as getRequestBytesPOST.
        if(!url.toUpperCase().startsWith("HTTPS://")||!use_ssl_hack){
            client= new DefaultHttpClient();
        }else{
            client=getClient2();
        }
        HttpGet httpGet=new HttpGet(url);
        HttpResponse response=client.execute(httpGet);
        int respCode=response.getStatusLine().getStatusCode();
        if(respCode!=200){
            throw new IOException(""+respCode);
        }
        // The caller must read and close this stream.
        return response.getEntity().getContent();
    }
}

/*
 * Sends form-encoded HTTP requests to one server whose URL and timeouts come from the default
 * shared preferences and are rebuilt when those preferences change. Callers name a target as
 * app/module/action, which is added as form parameters before the request goes to the configured
 * URL. Responses are returned as a string, parsed into an XmlMessage with Simple XML, saved to an
 * app-private file, or only counted for multipart uploads. The request method, POST by default, is
 * state that only the string send path reads; download and multipart always POST.
 */
package com.android.lib.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.lib.network.message.XmlMessage;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class Server {

	/**
	 * Chooses how send(List) delivers its parameters; sendAndDownload and sendMultipart ignore it.
	 */
	public enum REQUEST_TYPE { 
    	GET, 
    	POST
    }

	/**
	 * Form parameter names: each constant is sent through toString, so its spelling is the name
	 * the server receives.
	 */
	public enum BP {
		app, module, action, deviceId, battery, data, type, latitud, longitud, altitud, datetime, user, pass
	}
	
	static final String TAG = Server.class.getSimpleName();
    /**
     * url is the target of every request; lcmUrl is only built and returned by getLCMServer.
     */
    private String url, lcmUrl;
    private Context ctx;
    /**
     * Milliseconds as HttpConnectionParams expects; the preference default 0 means no timeout in
     * Apache HttpClient.
     */
    private Integer timeoutConnection, timeoutSocket;
	private REQUEST_TYPE requestType;

    public Server(Context ctx) {
        this.ctx = ctx;
		this.requestType = REQUEST_TYPE.POST;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.ctx);
        // Field initializers run before the constructor body, so the listener already exists here;
        // it is kept in a field because SharedPreferences holds listeners only by weak reference.
        sp.registerOnSharedPreferenceChangeListener(mSharedPreferenceChangeListener);

        createUrl(sp);
        createTimeouts(sp);
        createLCMUrl(sp);
    }

	public REQUEST_TYPE getRequestType() {
		return requestType;
	}

	public void setRequestType(REQUEST_TYPE requestType) {
		this.requestType = requestType;
	}

	private SharedPreferences.OnSharedPreferenceChangeListener mSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
            if(key.equals("server_name") || key.equals("server_port") || key.equals("server_script"))
                createUrl(sp);

            if(key.equals("server_conn_timeout") || key.equals("server_socket_timeout"))
                createTimeouts(sp);

            // server_name and server_port feed both URLs, so a change to either rebuilds both.
            if(key.equals("server_name") || key.equals("server_port") || key.equals("lcm_server_script"))
                createLCMUrl(sp);
        }
    };

    private void createUrl(SharedPreferences sp)
    {
        this.url = String.format("http://%1$s:%2$s/%3$s",
                                sp.getString("server_name", "www2.server.example"),
                                sp.getString("server_port", "9080"),
                                sp.getString("server_script", "WebApps/servlet/TerminalLoader"));
    }

    private void createLCMUrl(SharedPreferences sp)
    {
        this.lcmUrl = String.format("http://%1$s:%2$s/%3$s",
                sp.getString("server_name", "www2.server.example"),
                sp.getString("server_port", "9080"),
                sp.getString("lcm_server_script", "WebApps/service/laboratorio/laboratorio.html?ly=ly1"));

    }

    private void createTimeouts(SharedPreferences sp)
    {
        // Timeouts are stored as strings; a non-numeric value makes Integer.valueOf throw, here or
        // inside the change listener.
        this.timeoutConnection = Integer.valueOf(sp.getString("server_conn_timeout", "0"));
        this.timeoutSocket = Integer.valueOf(sp.getString("server_socket_timeout", "0"));
    }

    /**
     * This override lasts only until server_name, server_port or server_script next changes, when
     * the listener rebuilds url.
     */
    public void setUrl(String url)
    {
        this.url = url;
    }

    public String getUrl()
    {
        return url;
    }

    public String getLCMServer()
    {
        return this.lcmUrl;
    }

    /**
     * Uses the same app/module/action path rule as send and maps the body onto XmlMessage with
     * Simple XML's Persister.
     */
    public XmlMessage sendAndGetXml(String url, List<NameValuePair> params) throws Exception
    {
        String ret = send(url, params);
        Serializer serializer = new Persister();
        XmlMessage message = serializer.read(XmlMessage.class, ret);
        return message;
    }

    public String send(String url, List<NameValuePair> params) throws Exception
    {
        // The path must split into exactly three parts: "shop/cart/add" gives app shop, module
        // cart, action add, while "a/b" or "a/b/c/d" throws.
        String[] para = url.split("/");
        if(para != null && para.length == 3)
            return send(para[0], para[1], para[2], params);
        throw new Exception("Error en parametros.");
    }

    public String send(String app, String module, String action, List<NameValuePair> params) throws Exception
    {
        // A non-null list is changed in place, so the caller's list gains the three routing pairs
        // and gets them again if reused.
        if(params == null)
            params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair(BP.app.toString(), app));
        params.add(new BasicNameValuePair(BP.module.toString(), module));
        params.add(new BasicNameValuePair(BP.action.toString(), action));

        return send(params);
    }

	public String send(List<NameValuePair> params) throws Exception
	{
		try {
			// A new client is built per call from the current timeouts and url, so preference
			// changes apply to the next request.
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			Log.d(TAG, "HTTP Params: " + timeoutConnection + ", " + timeoutSocket);

			Log.i("URL:", url);

			HttpClient client = new DefaultHttpClient(httpParameters);

            HttpUriRequest request;
            if(requestType == REQUEST_TYPE.GET) {
                // a GET carries the parameters in its query
                request = new HttpGet(params == null || params.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + URLEncodedUtils.format(params, "UTF-8"));
            }
            else  {
                request = new HttpPost(url);
                // POST sends the pairs as a URL-encoded form body in UTF-8; the routing overloads
                // always pass a non-null list.
                UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params, "UTF-8");
                ((HttpPost)request).setEntity(ent);
            }

			HttpResponse responsePOST = client.execute(request);
			StatusLine status = responsePOST.getStatusLine();
			
			// Any status but 200, including other 2xx codes, yields null rather than an exception.
			if (status.getStatusCode() != 200) {
	    		Log.d("RESPONSE: ", "HTTP error, invalid server status code: " + responsePOST.getStatusLine());
	    		return null;
	    	}
			
			HttpEntity resEntity = responsePOST.getEntity();

			if(resEntity == null)
				return null;

			// Decodes with the entity's declared charset, falling back to ISO-8859-1 when none is
			// given.
			return EntityUtils.toString(resEntity);
		} 
		catch (Exception e) {
			// Network, encoding and timeout failures are logged and rethrown wrapped, with the
			// original as the cause.
			Log.e("ERROR: ", "[SOCKET NO DISPONIBLE]");
			e.printStackTrace();
			throw new Exception(e);
		}
	}

    /**
     * Same three-part path rule as send; returns the number of bytes saved, or -1 on a non-200
     * status.
     */
    public int sendAndDownload(String url, List<NameValuePair> params, String fileName) throws Exception
    {
        String[] para = url.split("/");
        if(para != null && para.length == 3)
            return sendAndDownload(para[0], para[1], para[2], params, fileName);
        throw new Exception("Error en parametros.");
    }

    public int sendAndDownload(String app, String module, String action, List<NameValuePair> params, String fileName) throws Exception
    {
        if(params == null)
            params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair(BP.app.toString(), app));
        params.add(new BasicNameValuePair(BP.module.toString(), module));
        params.add(new BasicNameValuePair(BP.action.toString(), action));

        return sendAndDownload(params, fileName);
    }

	/**
	 * Always POSTs whatever requestType is set, and writes the body to an app-private file,
	 * replacing any file with that name.
	 */
	public int sendAndDownload(List<NameValuePair> params, String fileName) throws Exception
	{
		try {
            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			Log.d(TAG, "HTTP Params: " + timeoutConnection + ", " + timeoutSocket);

			HttpClient client = new DefaultHttpClient(httpParameters);
			
			Log.i("URL:", url);
			HttpPost post = new HttpPost(url);
			
			UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params, "UTF-8");
			
			post.setEntity(ent);
			
			HttpResponse responsePOST = client.execute(post);	
			StatusLine status = responsePOST.getStatusLine();
			
			if (status.getStatusCode() != 200) {
	    		Log.d("RESPONSE: ", "HTTP error, invalid server status code: " + responsePOST.getStatusLine());
	    		return -1;
	    	}
			
			HttpEntity resEntity = responsePOST.getEntity();
			
			int read = 0;
			int downloaded = 0;
			int buffersize = 1024;
			// Copies in 1 KB chunks: a 2500-byte body is written as 1024, 1024 and 452, returning
			// 2500.
			byte[] fileData = new byte[buffersize];
			
			InputStream is = resEntity.getContent();
			
			FileOutputStream fos = ctx.openFileOutput(fileName, Context.MODE_PRIVATE);
			
			try {
				// Reading stops at end of stream (-1); the finally closes both streams even when a
				// write fails.
				while((read = is.read(fileData, 0, buffersize)) > 0) {
					Log.e(TAG, "Bytes: " + read);
					fos.write(fileData, 0, read);
					downloaded += read;
				}
			} finally {
				fos.close();
				is.close();
			}
			return downloaded;
		} 
		catch (Exception e) {
			Log.e(TAG, "[SOCKET NO DISPONIBLE]");
			e.printStackTrace();
			throw new Exception(e);
		}
	}
	
    /**
     * POSTs a multipart body to url, whatever requestType is, and drains the response without
     * storing it; the result only reports the byte count, e.g. "Total bytes: 2048".
     */
    public String sendMultipart(MultipartEntity ent) throws Exception
	{
		try {
            HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			
			HttpClient client = new DefaultHttpClient(httpParameters);
			
			Log.i("URL:", url);
			HttpPost post = new HttpPost(url);
			post.setEntity(ent);
			
			HttpResponse responsePOST = client.execute(post);	
			StatusLine status = responsePOST.getStatusLine();
			if (status.getStatusCode() != 200) {
	    		Log.d("RESPONSE: ", "HTTP error, invalid server status code: " + responsePOST.getStatusLine());
	    		return null;
	    	}
			
			HttpEntity resEntity = responsePOST.getEntity();
			
			int length = 1024;
			InputStream is = resEntity.getContent();
			byte[] imageData = new byte[length];
			int buffersize = length;
			int downloaded = 0;
			int read = 0;
			
			// A do-while reads until end of stream, logging the running total after each read.
			do{
				read = is.read(imageData, 0, buffersize);
				// the final -1 (end of stream) must not be counted
				if(read > 0)
					downloaded += read;
				Log.i("RESPONSE: ", "[" + downloaded + "]");
			}while(read != -1);
			
			return "Total bytes: " + downloaded;
		}
		catch (Exception e) {
			// Unlike the other senders, this one logs at info level and prints no stack trace
			// before rethrowing.
			Log.i("ERROR: ", "[SOCKET NO DISPONIBLE]");
			throw new Exception(e);
		}
	}
}

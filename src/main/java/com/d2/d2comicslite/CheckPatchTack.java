/*
 * Fetches a text document over HTTP off the main thread and hands it to the Context that created
 * the task, which must implement PatchListener. doInBackground returns the response body on HTTP
 * 200 and null on any other status or exception, and onPostExecute then delivers that value to
 * onPatch on the UI thread, so the listener has to handle null.
 */
package com.d2.d2comicslite;

import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

public class CheckPatchTack extends AsyncTask <String, Void, String> {
	
	PatchListener listener;
	Context context;
	public CheckPatchTack(Context context) 
	{
	      try 
	      {
	    	  // The cast fails at construction, rethrowing with a message naming the context, so a
	    	  // context that is not a listener never gets as far as onPatch.
	    	  listener = (PatchListener) context;
	      } catch (ClassCastException e) {
	          throw new ClassCastException(context.toString()
	                  + " must implement PatchListener");
	      }	            	        	        
	      this.context = context;
	}
    @Override
    protected String doInBackground(String... urls) {
            // urls come from the execute() call: urls[0] is the url.
    	String url_str = urls[0];
    	String res_str = null;
    	HttpURLConnection conn = null;
    	try 
        {
    		// Both connecting and reading give up after 7 seconds, which ends in an exception and
    		// a null result.
    		int time_out = 7000;
            Calendar c = Calendar.getInstance();
            // Appends the current epoch milliseconds so each request URL differs from the previous
            // one.
            url_str = url_str + "?" + c.getTimeInMillis();
            URL url = new URL( url_str);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(time_out);
            conn.setReadTimeout(time_out);
            conn.setDoInput(true); 

            conn.connect();


    		int responseCode = conn.getResponseCode();
    		D2Util.debug("responseCode : " + responseCode);
    		   
    		if (responseCode == HttpURLConnection.HTTP_OK) 
    		{
                final InputStream is = conn.getInputStream();
                try {
                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] byteBuffer = new byte[5*1024];
                // Reads in 5 KB chunks until read returns -1, collecting the whole body in memory.
                while (true)
                {
                    int nLength = is.read(byteBuffer, 0, byteBuffer.length);                    
                    if (nLength == -1) {
                        break;
                    }
                    baos.write(byteBuffer, 0, nLength);
                }                  
            	byte[] byteData = baos.toByteArray();
            	// Decodes with the platform default charset; the finally blocks still close the
            	// stream and disconnect.
            	return new String(byteData);
                } finally {
                    is.close();
                }
    		}             
        } catch (Exception e) {
            D2Util.debug("Exception:" + e.toString());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    	
    	return res_str;
    }

    @Override
    protected void onPostExecute(String result) {
    	listener.onPatch(result);
    }
    
	public interface PatchListener 
	{
		void onPatch(String patch_info);
	}    
}

/*
 * Uploads a list of name/value pairs as one multipart POST to Config.apiUrl on its own thread and
 * reports back through a Handler. Pairs whose name contains "image" become file parts read from
 * the activity's files directory; all others become UTF-8 text parts. Each progress report becomes
 * a message with bytes sent in arg1 and the total in arg2. A final message with both set to -1
 * carries the response text in obj, or null after an IOException.
 */
package com.bellalix.data;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class Uploader extends Thread{
	
	Activity mAct;
	
	int total;
	
	static final int STATE_DONE = 0;
	static final int STATE_RUNNING = 1;
	
	int mState;
	
    HttpClient httpClient = new DefaultHttpClient();
    HttpContext localContext = new BasicHttpContext();
    HttpPost httpPost = new HttpPost(Config.apiUrl);
    
    List<NameValuePair> mNameValuePairs = new ArrayList<>();
    
    //-- receives upload progress and the final server response
	Handler mHandler;
	
	/**
	 * Response text collected in run. It must be assigned before the final callback so that the
	 * end message carries it.
	 */
	private StringBuilder result;
	
	public Uploader(Activity act, List<NameValuePair> nameValuePairs, Handler messageHandler) {
		this.mHandler = messageHandler;
		
		this.mNameValuePairs = nameValuePairs;
		
		this.mAct = act;
		
	}
	
	public void run() {
		setState(STATE_RUNNING);
		total = 0;
		
        try {
        	
            CountingMultipartEntity.ProgressListener listener = new CountingMultipartEntity.ProgressListener() {
            	
        		@Override
        		public void transferred (long num,int tot) {
	                Message msg = mHandler.obtainMessage();
	                msg.arg1 = (int)num;
	                msg.arg2 = tot;
	                // arg1 - bytes sent
	                // arg2 - total bytes to transfer
	                
	                // num = -1 and tot = -1: upload finished, the message carries the server response
	                
	                if ((num == -1)&&(tot == -1)) {
	                	// result is assigned just before transferred(-1,-1) is called, so the
	                	// final message holds the full response.
	                	msg.obj = result;
	                }
	                mHandler.sendMessage(msg);
        		}
        	};
            
            CountingMultipartEntity entity = new CountingMultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, listener);
            
            Charset chars = Charset.forName("UTF-8");
        	
        	String name;
        	String value;
        	int http_filesize=0;
        	
            // parameters with "image" in the name are sent as files from the app's files dir, the rest as strings
    		for (int i=0; i < mNameValuePairs.size(); i++) {
    			name = mNameValuePairs.get(i).getName();
    			value = mNameValuePairs.get(i).getValue();
    			// A pair ("profile_image", "a.jpg") is sent as the file a.jpg from getFilesDir(),
    			// while ("title", "x") is sent as text.
    			if (!name.contains("image")) {
    				entity.addPart(name, new StringBody(value, chars));
    			}
    			else {
    				File file = new File(mAct.getFilesDir() + File.separator + value);

    				entity.addPart(name, new FileBody(file));
    				// Only file sizes count toward the total. For example, two files of 1000 and
    				// 2500 bytes give 3500; text parts add nothing.
    				http_filesize += file.length();
    			}
    		}
    		
            entity.setTotal(http_filesize); // total needed for progress bar
            
            //-- send the request and read the server response
            
            httpPost.setEntity(entity);
            HttpResponse response = null;
            // Blocks this thread until the request is sent and the response arrives.
            response = httpClient.execute(httpPost, localContext);
            		
            HttpEntity r_entity = response.getEntity();
            
    		InputStream is1;
         	BufferedReader reader;
         	is1 = r_entity.getContent();
    		reader = new BufferedReader(new InputStreamReader(is1, "UTF-8"));
    		String temp;
    		StringBuilder sb = new StringBuilder();
    		
    		while(true) {
    			// read until the end of the stream or an empty line
    			temp = reader.readLine();
    			// Lines are joined without separators, and anything after the first empty line is
    			// dropped.
    			if (temp != null && temp.length() != 0) {
    				sb.append(temp);
    			}
    			else break;
    		}
    		
    		reader.close();
    		is1.close();

    		result = sb;
    		
      		listener.transferred(-1,-1); // --- final state

        } catch (IOException e) {
            // Only IOException is caught. The message below has what 0, arg1 and arg2 of -1 and a
            // null obj, so receivers see the same end marker but no response.
            e.printStackTrace();
            // final state with no server response
            mHandler.sendMessage(mHandler.obtainMessage(0, -1, -1, null));
        }
		
	}
	
	
	public void setState(int state) {
		mState = state;
	}
}

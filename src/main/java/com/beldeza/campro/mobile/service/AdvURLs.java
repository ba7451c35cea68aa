/*
 * Fetches text from an HTTP server with Basic authentication for simple GET commands.
 * set_http_param stores the host, user and password and must run first, since get_http_data builds
 * every request from those fields. get_http_data returns the body as one string, puts a readable
 * error message in its place, or returns an empty string when other failures are only logged.
 */
package com.beldeza.campro.mobile.service;

import android.util.Base64;
import android.util.Log;

import com.beldeza.campro_mobile.ConstantDef;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public class AdvURLs
	implements AdvURLs_H ,ConstantDef
{

    private static final String TAG = AdvURLs.class.getSimpleName();

    // campro info
    private String url_head = "";
	private String user_name = "";
	private String password = "";
	
    public AdvURLs()
    {
    }

    public void set_http_param(String url, String uid, String pwd)
    {
        url_head = "http://" + url;
        user_name = uid;
        password = pwd;
    }

    public String get_http_data(String url_cmd)
    {
        HttpURLConnection connection = null;
        StringBuilder rst = new StringBuilder();
        BufferedReader bufferedreader = null;
        try { 	        	
            URL url = new URL(url_head + "/" + url_cmd);	            
            connection = (HttpURLConnection)url.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);

            String strUserPass = user_name + ":" + password;	            
            // NO_WRAP keeps the encoded credentials on one line, because a line break would split
            // the header value.
            String strLoginInfo = "Basic " + Base64.encodeToString(strUserPass.getBytes(), Base64.NO_WRAP);	            
            connection.setRequestMethod("GET");	            
            connection.setRequestProperty("Authorization", strLoginInfo);
            connection.connect();
            // Any status from 400 up, not just 401, is routed to the login-error message below.
            if(connection.getResponseCode() >= 400) throw new FileNotFoundException(url.toString());
            bufferedreader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String lines;
            // Lines are joined without separators, so a multi-line body comes back as a single
            // line.
            while((lines = bufferedreader.readLine()) != null)
                rst.append(lines);
        }catch(SocketTimeoutException e)
        {
            rst.append("Connection timeout.");
        } catch(FileNotFoundException e)
        {
            rst.append("Login error. Please double confirm username and password.");
        } catch(IOException e)
        {
            // The result stays empty or partial here, e.g. a malformed URL when set_http_param was
            // never called.
            Log.e(TAG, Log.getStackTraceString(e));
        }catch (Exception e) {
        	Log.e(TAG, Log.getStackTraceString(e));
		}finally{
            if(bufferedreader != null)
                try {
                    bufferedreader.close();
                } catch(IOException e) {
                	Log.e(TAG, Log.getStackTraceString(e));
                }
            if(connection != null)
                connection.disconnect();
        }   
        return rst.toString();
    } 
}

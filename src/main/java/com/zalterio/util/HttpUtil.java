/*
 * Runs GET requests on new threads. getData passes the body of the ad list reply to
 * MovieSdk.jsonEend, while playCallback sends a view report and ignores the reply.
 */
package com.zalterio.util;

import com.zalterio.sdk.MovieSdk;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil {
	public static void getData(final String http_url){
		new Thread(new Runnable() {
			@Override
			public void run() {
				StringBuffer stringBuffer = new StringBuffer();
				HttpURLConnection connection = null;
				try {
					URL url = new URL(http_url);
					 connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod("GET");
					connection.setConnectTimeout(10000);
					
					int code = connection.getResponseCode();
					if (code == HttpURLConnection.HTTP_OK) {
						InputStream inputStream = connection.getInputStream();
						BufferedReader bf = new BufferedReader(
								new InputStreamReader(inputStream));
						String line = null;
						// readLine drops line breaks, so the lines are joined with nothing between
						// them.
						while ((line = bf.readLine()) != null) {
							stringBuffer.append(line);
						}
						String result = stringBuffer.toString();
						// Called on this worker thread and only for a 200 reply. Any other code
						// leaves the current ad list in place.
						MovieSdk.jsonEend(result);
					}
					connection.disconnect();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	public static void playCallback(final String http_url){
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				try {
					URL url = new URL(http_url);
					 connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod("GET");
					connection.setConnectTimeout(10000);
					// Reading the response code sends the request. The body is never read.
					connection.getResponseCode();
					connection.disconnect();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
}

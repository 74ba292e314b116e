/*
 * Downloads one ad file over HTTP on its own thread, which the constructor starts. It marks the
 * entry complete when the whole body was written without cancellation.
 */
package com.zalterio.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownFile implements Runnable{
	public String Url,file_path;
	public MovieData.Data data;
	/**
	 * Volatile because another thread sets it to cancel. It is checked after each 1024-byte write,
	 * so at most one more chunk is written.
	 */
	public volatile boolean isColse = false;
	public Thread thread;
	
	public DownFile(String Url,String file_path,MovieData.Data data){
		this.Url = Url;
		this.file_path = file_path;
		this.data = data;
		thread  = new Thread(this);
		thread.start();
	}
	
	@Override
	public void run() {
		HttpURLConnection connection = null;
		try {
			URL url = new URL(Url);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.setConnectTimeout(10000);

			int code = connection.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK) {
				InputStream inputStream = connection.getInputStream();

				FileOutputStream fs = new FileOutputStream(file_path);
				BufferedInputStream bfin = new BufferedInputStream(inputStream);
				BufferedOutputStream bfs = new BufferedOutputStream(fs);
				byte[] buffer = new byte[1024];
				int n = 0;
				while ((n = bfin.read(buffer)) != -1) {
					bfs.write(buffer, 0, n);
					if(isColse){
						break;
					}
				}
				
				bfin.close();
				bfs.close();
				fs.close();
				inputStream.close();
				connection.disconnect();
				// A cancelled copy stays incomplete. On a non-200 reply or an IOException the flag
				// is never set, so MovieSdk's handler never loads the entry.
				data.is_down_over = !isColse;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	
	}
	

}

/*
 * Target type for fastjson parsing of the ad list reply. Each element of videos describes one ad.
 */
package com.zalterio.util;

import java.util.ArrayList;

public class MovieData {
	public ArrayList<Data> videos = new ArrayList<Data>();
	public class Data{
		 public String adid = null;
		 /**
		  * start and second are decimal seconds stored as text. MovieSdk multiplies them by 1000
		  * after Float.parseFloat.
		  */
		 public String start = null;
		 public String second = null;
		 public String url = null;
		 public String left_coordinate = null;
		 public String right_coordinate = null;
		 public String pv = null;
		 public String click = null;
		 public boolean isshow;
		 /**
		  * In the code here these fields are filled on the device: jsonEend sets file_path and
		  * DownFile sets is_down_over.
		  */
		 public boolean is_down_over=false;
		 public String file_path = null;
		 
		 
		 public String product_id = null;
		 public String click_url = null;
		 public String times = null;
		 public String x = null;
		 public String y = null;
		 public String width = null;
		 public String height = null;
		 public String mouse_over_icon = null;
		 public String click_type = null;
		 public class ZalterioFloatLayerData{
			 public String attache_text = null;
			 public String attache_url = null;
			 public String click_url = null;
		 }
		 
		
	}
}

/*
 * Reports device and session data to remote servers and keeps small values in the config
 * SharedPreferences file. MovieSdk.register fills the static user fields first. register,
 * heartbeat, start and end then each read those fields on a new thread and send a GET with the
 * fields URL-encoded. heartbeat saves its reply as the user type, which start and end send, and
 * register stores a flag so it is not sent again. md5 turns the device id into user_flag, and
 * streamToString reads reply bodies.
 */
package com.zalterio.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.zalterio.sdk.MovieSdk;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class UserResUtil {
	/**
	 * Shared by all reporting threads. MovieSdk writes them before the threads start, and
	 * heartbeat writes user_type when its reply arrives.
	 */
	public static String user_imei, user_start_time, user_end_time,
			user_phone_type, user_os_version, user_type, user_flag,
			user_start_tag;

	/**
	 * Cached on first use from whichever context is passed. Contexts passed later are ignored.
	 */
	private static SharedPreferences mShared;

	// 注册
	public static void register() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				try {
					// URLEncoder throws on a null field, for example a null device id. The catch
					// below swallows that, and no request is sent.
					String url_str = "http://register.mediacloud.example/register?user_imei="
							+ URLEncoder.encode(UserResUtil.user_imei, "utf-8")
							+ "&user_flag="
							+ URLEncoder.encode(UserResUtil.user_flag, "utf-8")
							+ "&user_phone_type="
							+ URLEncoder.encode(UserResUtil.user_phone_type,
									"utf-8")
							+ "&user_os_version="
							+ URLEncoder.encode(UserResUtil.user_os_version,
									"utf-8")
							+ "&user_app_version=1.0.0&user_channel_name=partner&user_channel_id=0";
					URL url = new URL(url_str);
					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod("GET");
					connection.setConnectTimeout(10000);
					if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
						InputStream inputStream = connection.getInputStream();
						streamToString(inputStream);
						inputStream.close();
						// Writes through MovieSdk.mContext, so intLayout must have set it. The
						// flag is stored only after a 200 reply, so a failed attempt is sent again
						// on the next launch.
						putBoolean(MovieSdk.mContext, "register", true);
					}
					connection.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	// 心跳上报，返回结果保存为用户类型
	public static void heartbeat() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				try {
					String url_str = "http://heartbeat.mediacloud.example/heartbeat?user_imei="
							+ URLEncoder.encode(UserResUtil.user_imei, "utf-8")
							+ "&user_flag="
							+ URLEncoder.encode(UserResUtil.user_flag, "utf-8")
							+ "&user_phone_type="
							+ URLEncoder.encode(UserResUtil.user_phone_type,
									"utf-8")
							+ "&user_os_version="
							+ URLEncoder.encode(UserResUtil.user_os_version,
									"utf-8")
							+ "&user_app_version=1.0.0&user_channel_name=partner&user_channel_id=0";
					URL url = new URL(url_str);
					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod("GET");
					connection.setConnectTimeout(10000);
					if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
						InputStream inputStream = connection.getInputStream();
						String result = streamToString(inputStream);
						inputStream.close();
						// Saved to preferences for the next launch, and to the static so this
						// session's later reports carry it.
						putString(MovieSdk.mContext, "user_type", result);
						user_type = result;
					}
					connection.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	// 上报开始播放
	public static void start() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection connection = null;

				// The two-second wait comes before the URL is built, so user_type can already hold
				// a heartbeat reply that arrived in the meantime.
				SystemClock.sleep(2000);
				try {
					// user_type is null before any heartbeat has been stored, and is then sent as
					// an empty value.
					String url_str = "http://mobileapi.mediacloud.example/online?user_imei="
							+ URLEncoder.encode(UserResUtil.user_imei, "utf-8")
							+ "&user_flag="
							+ URLEncoder.encode(UserResUtil.user_flag, "utf-8")
							+ "&user_phone_type="
							+ URLEncoder.encode(UserResUtil.user_phone_type,
									"utf-8")
							+ "&user_os_version="
							+ URLEncoder.encode(UserResUtil.user_os_version,
									"utf-8")
							+ "&user_app_version=1.0.0&user_channel_name=partner&user_channel_id=0"
							+ "&user_if=start_play"
							+ "&user_start_time="
							+ URLEncoder.encode(UserResUtil.user_start_time,
									"utf-8")
							+ "&user_time_tag="
							+ URLEncoder.encode(UserResUtil.user_start_tag,
									"utf-8") + "&user_type="
							+ URLEncoder.encode(user_type == null ? "" : user_type, "utf-8");

					URL url = new URL(url_str);
					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod("GET");
					connection.setConnectTimeout(10000);
					if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
						InputStream inputStream = connection.getInputStream();
						streamToString(inputStream);
						inputStream.close();
					}
					connection.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	// 上报结束播放
	public static void end() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				try {
					// The time tag sent here is user_start_time, which holds the same value as the
					// tag start sends, since MovieSdk.register sets both together.
					String url_str = "http://mobileapi.mediacloud.example/online?user_imei="
							+ URLEncoder.encode(UserResUtil.user_imei, "utf-8")
							+ "&user_flag="
							+ URLEncoder.encode(UserResUtil.user_flag, "utf-8")
							+ "&user_phone_type="
							+ URLEncoder.encode(UserResUtil.user_phone_type,
									"utf-8")
							+ "&user_os_version="
							+ URLEncoder.encode(UserResUtil.user_os_version,
									"utf-8")
							+ "&user_app_version=1.0.0&user_channel_name=partner&user_channel_id=0"
							+ "&user_if=end_play"
							+ "&user_end_time="
							+ URLEncoder.encode(UserResUtil.user_end_time,
									"utf-8")
							+ "&user_time_tag="
							+ URLEncoder.encode(UserResUtil.user_start_time,
									"utf-8") + "&user_type="
							+ URLEncoder.encode(user_type == null ? "" : user_type, "utf-8");

					URL url = new URL(url_str);
					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod("GET");
					connection.setConnectTimeout(10000);
					if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
						// The body of the end reply is not read; the stream is only closed.
						InputStream inputStream = connection.getInputStream();
						inputStream.close();
					}
					connection.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Returns the digest as 32 lowercase hex characters, padding each byte to two digits, so byte
	 * 0x0a becomes 0a and not a. The input is encoded with the platform default charset. If MD5 is
	 * unavailable, the result is an empty string.
	 */
	public static String md5(String msg) {
		StringBuilder sb = new StringBuilder();
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(msg.getBytes());// 获得的是二进制数组
			for (int i = 0; i < digest.length; i++) {
				int result = digest[i] & 0xff;
				String hexString = Integer.toHexString(result);
				if (hexString.length() < 2) {
					sb.append("0");
				}
				sb.append(hexString);
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	// 获取sharedpreference实例
	private static SharedPreferences getshared(Context context) {
		if (mShared == null) {
			mShared = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		}

		return mShared;
	}

	// 保存数据
	public static void putString(Context context, String key, String value) {
		// commit writes synchronously and blocks its caller until the file is saved. Here the
		// callers include the reporting threads.
		UserResUtil.getshared(context).edit().putString(key, value).commit();
	}

	// 提取数据
	public static String getString(Context context, String key, String defValue) {
		return UserResUtil.getshared(context).getString(key, defValue);
	}

	// 保存数据
	public static void putBoolean(Context context, String key, boolean value) {
		UserResUtil.getshared(context).edit().putBoolean(key, value).commit();
	}

	// 提取数据
	public static boolean getBoolean(Context context, String key,
			boolean defValue) {
		return UserResUtil.getshared(context).getBoolean(key, defValue);
	}

	public static void removeString(Context context, String key) {
		// Removing a key that is not present changes nothing.
		UserResUtil.getshared(context).edit().remove(key).commit();
	}

	// 保存数据
	public static void putInt(Context context, String key, int value) {
		UserResUtil.getshared(context).edit().putInt(key, value).commit();
	}

	// 提取数据
	public static int getInt(Context context, String key, int defValue) {
		return UserResUtil.getshared(context).getInt(key, defValue);
	}

	/**
	 * Reads to the end of the stream and decodes with the platform default charset. It also closes
	 * the given stream.
	 */
	public static String streamToString(InputStream is) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = -1;
		while ((len = is.read(buffer)) != -1) {
			baos.write(buffer, 0, len);
		}
		String string = baos.toString();
		baos.close();
		is.close();
		return string;

	}
	
	  /**
     * 关闭流
     */
    public static void CloseStream(Closeable closeable){
        // A null argument is ignored, and a failed close is only logged.
        if (closeable != null){
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}

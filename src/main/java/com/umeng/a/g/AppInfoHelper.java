/*
 * Reads and writes the app key, the last app key and the channel in the private shared preferences
 * file umeng_common_config, and reads the app key and channel from manifest meta-data and version
 * data from the package manager. The device token is reached by reflection, so a missing messaging
 * class just yields null. Most methods catch failures and return null, or an empty string for the
 * version getters, rather than throw.
 */
package com.umeng.a.g;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.umeng.a.b.c;
import com.umeng.a.d.x;
import com.umeng.a.f.a.d;

import java.lang.reflect.Method;
import java.util.regex.Pattern;

public final class AppInfoHelper {
	
    private static final Pattern utdidPattern
    = Pattern.compile("UTDID\">([^<]+)");

	/**
	 * A null argument makes this a no-op, so the old value is never cleared here; commit() writes
	 * synchronously before returning.
	 */
	public static void setLastAppKey(Context context, String appkey) {
		if (context == null || appkey == null) {
			return;
		}
		try {
			Context appContext = context.getApplicationContext();
			SharedPreferences sPutString = appContext.getSharedPreferences("umeng_common_config",
					Context.MODE_PRIVATE);
			if (sPutString != null) {
				sPutString.edit().putString("last_appkey", appkey).commit();
			}
		} catch (Exception e) {
			// Both catch branches hand the failure to x.a instead of rethrowing.
			x.a(context, e);
		} catch(Throwable t){
			x.a(context, t);			
		}
	}

	/**
	 * Returns what setLastAppKey stored, or null when context is null, nothing is stored or the
	 * read fails.
	 */
	public static String getLastAppKey(Context context) {
		if (context == null) {
			return null;
		}
		try {
			Context appContext = context.getApplicationContext();
			SharedPreferences sGetString = appContext.getSharedPreferences("umeng_common_config",
					Context.MODE_PRIVATE);
			if (sGetString != null) {
				return sGetString.getString("last_appkey", null);
			}
		} catch (Exception e) {
			x.a(context, e);
		} catch (Throwable t) {
			x.a(context, t);
		}
		return null;
	}

	/**
	 * Both this and getAppKey lock the class, so this write and that read never interleave; the
	 * other setters take no lock.
	 */
	public static synchronized void setAppKey(Context context, String appkey) {
		if (context == null || appkey == null) {
			return;
		}
		try {
			Context appContext = context.getApplicationContext();
			SharedPreferences shared = appContext.getSharedPreferences("umeng_common_config",
					Context.MODE_PRIVATE);
			if (shared != null) {
				shared.edit().putString("appkey", appkey).commit();
			}
		} catch (Exception e) {
			x.a(context, e);
		} catch (Throwable t) {
			x.a(context, t);
		}
	}

	/**
	 * Returns the value under "appkey", or null if it is absent, context is null or the read
	 * fails.
	 */
	public static synchronized String getAppKey(Context context) {
		if (context == null) {
			return null;
		}
		try {
			Context appContext = context.getApplicationContext();
			SharedPreferences shared = appContext.getSharedPreferences("umeng_common_config",
					Context.MODE_PRIVATE);

			if (shared != null) {
				return shared.getString("appkey", null);
			}
		} catch (Exception e) {
			x.a(context, e);
		} catch (Throwable t) {
			x.a(context, t);
		}
		return null;
	}

	/**
	 * Stores under "channel" in the same file; a null channel is ignored rather than clearing the
	 * stored one.
	 */
	public static void setChannel(Context context, String channel) {
		if (context == null || channel == null) {
			return;
		}
		try {
			Context appContext = context.getApplicationContext();
			SharedPreferences shared = appContext.getSharedPreferences("umeng_common_config",
					Context.MODE_PRIVATE);
			if (shared != null) {
				shared.edit().putString("channel", channel).commit();
			}
		} catch (Exception e) {
			x.a(context, e);
		} catch (Throwable t) {
			x.a(context, t);
		}
	}

	public static String getChannel(Context context) {
		if (context == null) {
			return null;
		}
		try {
			Context appContext = context.getApplicationContext();
			SharedPreferences shared = appContext.getSharedPreferences("umeng_common_config",
					Context.MODE_PRIVATE);
			if (shared != null) {
				return shared.getString("channel", null);
			}
		} catch (Exception e) {
			x.a(context, e);
		} catch (Throwable t) {
			x.a(context, t);
		}
		return null;
	}

	/**
	 * Returns the version code as text, for example versionCode 42 gives "42"; a null context or
	 * any failure gives "" rather than null.
	 */
	public static String getAppVersionCode(Context context) {
		if (context == null) {
			return "";
		}
		try {
			PackageManager pm = context.getPackageManager();
			String pkName = context.getPackageName();
			PackageInfo pi = pm.getPackageInfo(pkName, 0);
			int versioncode = pi.versionCode;
			return String.valueOf(versioncode);
		} catch (Exception e) {
		} catch (Throwable t) {
		}
		return "";
	}

	/**
	 * Same lookup as getAppVersionCode but returns versionName.
	 */
	public static String getAppVersionName(Context context) {
		if (context == null) {
			return "";
		}
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			return pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		} catch (Throwable t) {
		}
		return "";
	}

	/**
	 * Returns what c.a gives for key "umid" on the application context, or null for a null
	 * context; only Exception is caught, so other throwables reach the caller.
	 */
	public static String getUmid(Context context) {
		String umid = null;
		if (context != null) {
			try {
				umid = c.a(context.getApplicationContext(), "umid", null);
			} catch (Exception e) {
				x.a(context, e);
			}
		}
		return umid;
	}

	/**
	 * Gets the com.umeng.message.d instance via its static getInstance(Context) and calls
	 * getDeviceToken on it; a missing class or method, or a non-String result, leaves null.
	 */
	public static String getDeviceToken(Context context) {
		String token = null;
		if (context != null) {
			Context appContext = context.getApplicationContext();
			try {
				Class<?> mesageClz = Class.forName("com.umeng.message.d");
				if (mesageClz != null) {
					Method getInFun = mesageClz.getMethod("getInstance",
							Context.class);
					if (getInFun != null) {
						Object obj = getInFun.invoke(mesageClz, appContext);
						if (obj != null) {
							Method getTokenFun = mesageClz
									.getMethod("getDeviceToken");
							if (getTokenFun != null) {
								Object tokenObj = getTokenFun.invoke(obj);
								if (tokenObj != null
										&& tokenObj instanceof String) {
									token = (String) tokenObj;
								}
							}
						}
					}
				}
			} catch (Throwable t) {

			}
		}
		return token;
	}

	/**
	 * Trims the UMENG_APPKEY meta-data, so " abc123 " returns "abc123"; a null context or absent
	 * meta-data throws inside the try and ends as null.
	 */
	public static String getAppKeyFromManifest(Context context) {
        try {
            PackageManager pkgMgr = context.getPackageManager();
            ApplicationInfo appInfo = pkgMgr.getApplicationInfo(context.getPackageName(),PackageManager.GET_META_DATA);
            if(appInfo != null){
                String appKeyValue = appInfo.metaData.getString("UMENG_APPKEY");
                if(appKeyValue!=null){
                    return appKeyValue.trim();
                } else {
                    // Reached when meta-data exists but has no string under UMENG_APPKEY; null is
                    // still returned.
                    d.b("MobclickAgent", "getAppkey failed. the applicationinfo is null!");
                }
            }
        } catch (Throwable e) {
        }
        return null;
    }
    
    /**
     * Checks metaData for null and reads the entry as an Object, so a numeric channel such as 1001
     * becomes "1001" through toString before trimming.
     */
    public static String getChannelFromManifest(Context context){
        try {
            PackageManager pkgMgr = context.getPackageManager();
            ApplicationInfo appInfo = pkgMgr.getApplicationInfo(context.getPackageName(),PackageManager.GET_META_DATA);
            if(appInfo != null && appInfo.metaData!=null){
                Object channelObj = appInfo.metaData.get("UMENG_CHANNEL");
                if(channelObj!=null){
                    String channel = channelObj.toString();
                    if(channel!=null){
                        return channel.trim();
                    }
                    if( com.umeng.a.f.a_2.c ){
                        d.a("MobclickAgent",
                              "Could not read UMENG_CHANNEL meta-data from AndroidManifest.xml.");
                    }
                }
            }
        } catch (Throwable e) {
        }
        return null;
    }

}

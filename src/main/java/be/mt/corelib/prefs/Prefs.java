/*
 * Static accessors that read and write the app's settings in one SharedPreferences file named
 * after the package. Each getter supplies a default when the key is absent, often taken from
 * resources. Setters write through edit().commit(), which writes to disk synchronously. The
 * handover mode is stored as one of three strings that the boolean checks compare against, and
 * presence and auto call type are stored as enum names and parsed back with valueOf.
 */
package be.mt.corelib.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import be.mt.cherry.R;
import be.mt.corelib.call.Call;
import be.mt.corelib.call.SipCore;
import be.mt.corelib.messaging.MessageManager;

public class Prefs {

	 public final static String KEY_FETCH_DEVICE_SETTINGS = "global.fetchDeviceSettings";
	 public final static String KEY_USE_SIPS = "security.useSIPS";
	 public final static String KEY_USE_SRTP = "callsettings.useSRTP";
	 public final static String KEY_USE_ECHO_CANCELLER= "callsettings.useEchoCanceller";
	 public final static String KEY_USE_BRAROLOR = "callsettings.useBraroLor";
	 public final static String KEY_SHOWCALLRATING = "integration.showcallrating";
	 public final static String KEY_HANDOVER_TYPE = "integration.handoverType"; 
	 public static String KEY_CONFIRM_HANDOVER = "global.confirmHandover";
	 public final static String KEY_ALLOW_HANDOVER_ROAMING = "callsettings.allowHandoverRoaming";
	 /**
	  * Stored values of the handover type; the checks below compare them with equals, so case and
	  * spelling must match exactly.
	  */
	 public final static String KEY_TYPE_AUTOMATIC = "Enabled";
	 public final static String KEY_TYPE_MANUAL = "Request confirmation";
	 public final static String KEY_TYPE_DISABLED = "Disabled";
	 public final static String KEY_INCOMING_VOIP = "integration.allowIncomingVoip";
	 public final static String KEY_START_ON_BOOT = "integration.startOnBoot";   
	 /**
	  * Read by VqiNotificationLoop's constructor; absent means false, so looping alerts stay off
	  * until the user enables them.
	  */
	 public final static String KEY_VQI_ALERT = "key.vqi.alert";


     public final static String KEY_DATA_PULL_HELPER_NAME = "DataPullHelper.preferences";
     public final static String UNKNOWN_SIM = "unknownsim";  
     public final static String PUSHWOOSH_AUTOTAGS_DATE_SENT = "pushwoosh.autopush_date_sent";  
     public final static String PUSHWOOSH_CALL_WITH_KEY_SENT = "pushwoosh.call_with_key_sent";  

     public final static String KEY_PRESENCE_TYPE = "presencetype";
    
     public final static String VOIP_3GCALL = "voip.3gcall";
     public final static String VOIP_GSMCALL = "voip.gsmcall";
     public final static String VOIP_WIFICALL = "voip.wificall";
     
     public final static String KEY_AUTO_CALL_TYPE = "KEY_AUTO_CALL_TYPE";

     public final static String KEY_DISPLAY_CODEC = "godmode.display_codec";

     public static boolean isVqiAlertEnabled(Context context){
    	 return getPrefs(context).getBoolean(KEY_VQI_ALERT, false);
     }
     
     public static void setVqiAlertEnabled(Context context, boolean value){
    	 getPrefs(context).edit().putBoolean(KEY_VQI_ALERT,value).commit();
     }
     
     /**
      * Gives true only when the mobile VoIP feature flag is on and the stored or default value
      * equals the "ask" or "always" resource string; "never" or any other text gives false.
      */
     public static boolean use3GForCalls(Context context){
  		if(context.getResources().getBoolean(R.bool.config_feature_mobilevoip)){
  			String uses3Gprefs = getPrefs(context).getString(VOIP_3GCALL,default3GConnectionPermission(context));
  			return uses3Gprefs.equals(context.getResources().getString(R.string.config_call_permission_ask))||uses3Gprefs.equals(context.getResources().getString(R.string.config_call_permission_always));
  		}
  		return false;
  	}
  	 
  	 /**
  	  * Can only store "always" or "never"; nothing here writes the "ask" value.
  	  */
  	 public static void set3GEnabled(Context context,boolean b){
  		if(b)
  			getPrefs(context).edit().putString(VOIP_3GCALL,context.getResources().getString(R.string.config_call_permission_always)).commit();
  		else
  			getPrefs(context).edit().putString(VOIP_3GCALL,context.getResources().getString(R.string.config_call_permission_never)).commit();
  	 }
  	 
 
  	 
 	 /**
 	  * Absent means true, so call rating is shown until it is turned off.
 	  */
 	 public static boolean isCallRatingEnabled(Context context){
 		return getPrefs(context).getBoolean(KEY_SHOWCALLRATING, true);
 	 }
 	 
 	 
 	 public static void setCallRatingEnabled(Context context, boolean value){
 		 getPrefs(context).edit().putBoolean(KEY_SHOWCALLRATING,value).commit();
 	 }
 	 
 	 
 	 public static boolean isIncomingVoipEnabled(Context context){
 		return getPrefs(context).getBoolean(KEY_INCOMING_VOIP, true);
 	 }
 	 
 	 
 	 public static boolean isStartOnBootEnabled(Context context){
 		return getPrefs(context).getBoolean(KEY_START_ON_BOOT, true);
 	 }
 	 

 	 /**
 	  * Falls back to getDefaultHandoverValue, so an unset type follows the manual-handover feature
 	  * flag.
 	  */
 	 public static String getHandoverType(Context context){
 		
 		 return getPrefs(context).getString(KEY_HANDOVER_TYPE, getDefaultHandoverValue(context));
 	 }
 	 


 	/**
 	 * Returns commit's result: true when the write reached storage.
 	 */
 	public static boolean setHandoverType(Context context,String type){
 		return getPrefs(context).edit().putString(KEY_HANDOVER_TYPE,type).commit();
 	 }
 	 
 	/**
 	 * The mobile country code itself is the key, in the same file as every other setting; a code
 	 * with no stored number reads back as "".
 	 */
 	public static boolean setFallbackHandoverNumber(Context context,String mcc,String number){
		return getPrefs(context).edit().putString(mcc,number).commit();
	 }
	 
	 public static String getFallbackHandoverNumber(Context context,String mcc){
		return getPrefs(context).getString(mcc, "");
	 } 
 	 
 	 public static boolean isAutomaticHandoverEnabled(Context context){
 		return getHandoverType(context).equals(KEY_TYPE_AUTOMATIC);
 	 }
 	 
 	 public static boolean isHandoverDisabled(Context context){	
 		 return getHandoverType(context).equals(KEY_TYPE_DISABLED);
 	 }
 	 
 	 
 	 /**
 	  * The default is either manual or disabled, never automatic; automatic comes only from a
 	  * stored value.
 	  */
 	 public static String getDefaultHandoverValue(Context context){	
		return context.getResources().getBoolean(R.bool.config_feature_manual_handover)?KEY_TYPE_MANUAL:KEY_TYPE_DISABLED;
 	 }

 	 
 	 public static String defaultWifiConnectionPermission(Context context){
 		 return context.getResources().getString(R.string.config_call_connection_permission_on_wifi);
 	 }
 	 
 	 public static String default3GConnectionPermission(Context context){
 		 return context.getResources().getString(R.string.config_call_connection_permission_on_3g);
 	 }
 	 
 	 public static String defaultGSMConnectionPermission(Context context){
 		 return context.getResources().getString(R.string.config_call_connection_permission_on_gsm);
 	 }
 	 
 	 
 	 /**
 	  * Each current* getter reads the stored permission and falls back to the matching default*
 	  * resource string.
 	  */
 	 public static String currentWifiConnectionPermission(Context context){
 		 return getPrefs(context).getString(VOIP_WIFICALL,defaultWifiConnectionPermission(context));
 	 }
 	 
 	 public static String current3GConnectionPermission(Context context){
 		 return getPrefs(context).getString(VOIP_3GCALL,default3GConnectionPermission(context));
 	 }
 	 
 	 public static String currentGSMConnectionPermission(Context context){
 		 return getPrefs(context).getString(VOIP_GSMCALL,defaultGSMConnectionPermission(context));
 	 }
 	 
 	 /**
 	  * connectionType is used directly as the key; the current* getters read VOIP_WIFICALL,
 	  * VOIP_3GCALL and VOIP_GSMCALL.
 	  */
 	 public static void setCurrentConnectionPermission(Context context,String connectionType,String connectionPermission){
 		 getPrefs(context).edit().putString(connectionType, connectionPermission).commit();
 	 }
 	 
 	/**
 	 * Mode 0 is MODE_PRIVATE; package name plus "_preferences" is the same file name the default
 	 * shared preferences use.
 	 */
 	public static SharedPreferences getPrefs(Context context){
        return context.getSharedPreferences(context.getPackageName() + "_preferences", 0);
    }
 	
 	
 	 /**
 	  * SIPS and SRTP both read as true when unset.
 	  */
 	 public static boolean isSIPSEnabled(Context context){
  		return getPrefs(context).getBoolean(KEY_USE_SIPS, true);
  	 }
  	 
  	 public static void setSIPS(Context context, boolean value){
  		 getPrefs(context).edit().putBoolean(KEY_USE_SIPS,value).commit();
  	 }
  	 
     public static boolean isSRTPEnabled(Context context){
    	 return getPrefs(context).getBoolean(KEY_USE_SRTP, true);
     }
     
     public static void setSRTP(Context context, boolean value){
    	 getPrefs(context).edit().putBoolean(KEY_USE_SRTP,value).commit();
     }
  	 
     public static boolean isFetchDeviceSettingsEnabled(Context context){
    	 return getPrefs(context).getBoolean(KEY_FETCH_DEVICE_SETTINGS, true);
     }
     
     public static void setFetchDeviceSettings(Context context, boolean value){
    	 getPrefs(context).edit().putBoolean(KEY_FETCH_DEVICE_SETTINGS,value).commit();
     }
     
     public static boolean isAECEnabled(Context context){
  		return getPrefs(context).getBoolean(KEY_USE_ECHO_CANCELLER, false);
  	 }
  	 
  	 public static void setAEC(Context context, boolean value){
  		getPrefs(context).edit().putBoolean(KEY_USE_ECHO_CANCELLER,value).commit();
  	 }
  	 
  	 /**
  	  * Removing the key makes isAECEnabled fall back to its false default, which is not the same
  	  * as storing an explicit value.
  	  */
  	 public static void resetAEC(Context context){
  		getPrefs(context).edit().remove(KEY_USE_ECHO_CANCELLER).commit();
  	 }
  	 
  	 public static boolean isBraroLorEnabled(Context context){
  		// Returns false whenever SipCore reports BraroLor unavailable, even if the stored value is
  		// true.
  		return SipCore.isBraroLorAvailable() && getPrefs(context).getBoolean(KEY_USE_BRAROLOR, false);
  	 }
  	 
  	 public static void setBraroLor(Context context, boolean value){
  		getPrefs(context).edit().putBoolean(KEY_USE_BRAROLOR,value).commit();
  	 }
  	 
  	 /**
  	  * After removal, isBraroLorEnabled reads false regardless of SipCore availability.
  	  */
  	 public static void resetBraroLor(Context context){
  		getPrefs(context).edit().remove(KEY_USE_BRAROLOR).commit();
  	 }
     
  	 public static boolean isHandoverRoamingAllowed(Context context){
  		return getPrefs(context).getBoolean(KEY_ALLOW_HANDOVER_ROAMING, false);
  	 }
  	 
  	 public static void setHandoverRoamingAllowed(Context context, boolean value){
  		getPrefs(context).edit().putBoolean(KEY_ALLOW_HANDOVER_ROAMING,value).commit();
  	 }
  	 
 	/**
 	 * True only when the stored or default handover type is exactly the "Request confirmation"
 	 * string.
 	 */
 	public static boolean isHandoverConfirmationEnabled(Context context){
 		return getHandoverType(context).equals(KEY_TYPE_MANUAL);  		
 	}

 	public static MessageManager.Status getPresenceStatus(Context context)
 	{
 		String result = getPrefs(context).getString(KEY_PRESENCE_TYPE,null);
 		// Unset gives ONLINE; a stored string that is not an enum name makes valueOf throw
 		// IllegalArgumentException.
 		return result == null ? MessageManager.Status.ONLINE : MessageManager.Status.valueOf(result);
 	}

 	public static void setPresenceStatus(Context context, MessageManager.Status status)
 	{
 		// Stores status.name(), the form valueOf parses back; a null status throws
 		// NullPointerException here.
 		getPrefs(context).edit().putString(KEY_PRESENCE_TYPE,status.name()).commit();
 	}
 	
 	public static Call.Type getAutoCallType(Context context)
 	{
 		String value = getPrefs(context).getString(KEY_AUTO_CALL_TYPE, null);
 		// Null means no automatic call type is set.
 		return value != null ? Call.Type.valueOf(value) : null;
 	}

 	public static void setAutoCallType(Context context, Call.Type type)
 	{
 		// Passing null removes the key, the same effect as removeAutoCallType, so the getter then
 		// returns null.
 		if (type == null)
 			getPrefs(context).edit().remove(KEY_AUTO_CALL_TYPE).commit();
 		else
 		{
 			final String value = type.name();
 			getPrefs(context).edit().putString(KEY_AUTO_CALL_TYPE, value).commit();
 		}
 	}

	public static void removeAutoCallType(Context context) {
		getPrefs(context).edit().remove(KEY_AUTO_CALL_TYPE).commit();
	}

	public static boolean isDisplayCodecEnabled(Context context){
		// Absent means false, so codec display stays off unless it has been turned on.
		return getPrefs(context).getBoolean(KEY_DISPLAY_CODEC, false);
	}

	public static void setDisplayCodec(Context context, boolean value){
		getPrefs(context).edit().putBoolean(KEY_DISPLAY_CODEC,value).commit();
	}
}

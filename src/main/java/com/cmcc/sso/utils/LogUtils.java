/*
 * Static helpers for the SDK: masking phone numbers and strings, hex and UUID text, timestamp
 * formatting, parsing of key="value" text and JSON, and turning a result Bundle into the JSON
 * handed back to the calling app. An authentication cache lives in ConfigStore under one key as
 * six fields joined by a ten-ampersand separator. saveAuthnCache writes it, loadAuthnCache splits
 * it, and getAuthnCacheItem picks one field by index. Every date helper goes through formatDate,
 * which builds a new SimpleDateFormat for each call.
 */
package com.cmcc.sso.utils;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.cmcc.proxy.GbaProxyManager;
import com.cmcc.sso.sdk.auth.AuthnConstants;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通用工具类
 */
public final class LogUtils {

    static {
        // Loading the class creates one instance only so that its construction is logged; the
        // constructor in turn logs the canonical name of AuthnConstants.
        Logger.debug("string utils: " + new LogUtils());
    }

    private LogUtils() {
        Logger.debug("reference ssoservice in AuthnHelperCore: " + AuthnConstants.class.getCanonicalName());
    }

    /**
     * 获取随机的UUID字符串（不含连字符）
     *
     * @return 随机的UUID字符串
     */
    public static String randomUuid() {
        // Gives 32 lowercase hex characters, because the four hyphens of the standard 36-character
        // form are removed.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * 获取请求的traceid
     *
     * @param bundle 请求参数
     * @return 请求的traceid，没有时为null
     */
    public static String getTraceId(Bundle bundle) {
        return bundle == null ? null : bundle.getString("traceid");
    }

    /**
     * 结果的日志文本，不含密码
     *
     * @param result 返回给应用的结果
     * @return 去掉password后的结果文本
     */
    public static String toLogText(JSONObject result) {
        try {
            // Works on a copy parsed from the text, so removing password leaves the caller's
            // object untouched; a parse failure returns an empty string.
            JSONObject logged = new JSONObject(result.toString());
            logged.remove("password");
            return logged.toString();
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * 获取指定格式时间字符串
     *
     * @param milliseconds 毫秒时间戳
     * @return 指定格式的时间字符串
     */
    private static String formatTimestamp(long milliseconds) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliseconds);
        return formatDate("yyyyMMddHHmmssSSS", calendar.getTime());
    }

    /**
     * 获取缓存中的认证结果
     *
     * @param index  认证结果缓存的索引
     * @param context 上下文
     * @return 缓存中索引所在的认证结果，不存在时为null
     */
    public static String getAuthnCacheItem(Context context,int index) {
        String[] cache = loadAuthnCache(context);

        String value = null;
        // A missing cache, a negative index or an out-of-range index all give null; fields come in
        // the order saveAuthnCache writes them, with device info at 0 and the result at 5.
        if (cache != null && index >= 0 && cache.length > index) {
            value = cache[index];
        }

        return value;
    }

    /**
     * 指定字符串掩码
     *
     * @param str 指定字符串
     * @return 第3～6位（从0计）替换为星号后的字符串
     */
    public static String maskMiddle(String str) {
        if (TextUtils.isEmpty(str))
            return null;

        StringBuffer result = new StringBuffer();
        for (int i = 0; i < str.length(); i++) {
            // Only positions 3 to 6 are replaced, so "13812345678" becomes "138****5678". Strings
            // of three characters or fewer come back unchanged, and an empty one gives null.
            if (i >= 3 && i <= 6) {
                result.append('*');
            } else {
                result.append(str.charAt(i));
            }
        }
        return result.toString();
    }

    /**
     * 获取指定格式时间字符串
     *
     * @param format 时间格式
     * @param date   时间
     * @return 指定格式的时间字符串
     */
    private static String formatDate(String format, Date date) {
        if (date == null || TextUtils.isEmpty(format)) {
            return null;
        }
        // A new formatter per call keeps SimpleDateFormat, which is not thread-safe, from being
        // shared; it uses the default locale and time zone.
        return new SimpleDateFormat(format).format(date);
    }

    /**
     * 格式时间字符串至格式yyyyMMdd(例如：20150405)
     *
     * @param date 时间
     * @return 返回格式时间字符串至格式yyyyMMdd
     */
    public static String formatDay(Date date) {
        return formatDate("yyyyMMdd", date);
    }

    public static String bytesToHex(byte[] bs) {
        StringBuffer content = new StringBuffer();
        for (byte b : bs){
            // Masking with 0xFF turns a negative byte into 0 to 255, so %02x prints two digits:
            // {0x1A, -1} gives "1aff", which is upper-cased to "1AFF" at the end.
            int unsigned = 0xFF & b;
            String hex = String.format("%02x", unsigned);
            
            content.append(hex);
        }
        return content.toString().toUpperCase(Locale.getDefault());
    }

    /**
     * 解析以分隔符分隔的 key="value" 参数
     * @param text 待解析的字符串
     * @param delimiter 分隔符
     * @return 参数键值对，输入为空时为null
     */
    public static Map parseParams(String text, String delimiter)
    {
    	if (TextUtils.isEmpty(text) || TextUtils.isEmpty(delimiter))
    	{
    		return null;
    	}
    	
    	Map map = new HashMap();
    	// split treats the delimiter as a regular expression, so characters such as | or . must be
    	// escaped by the caller.
    	String[] list = text.split(delimiter);
    	for (String string : list) 
    	{
    		if (string.contains("="))
    		{
    			// An item counts only if =" appears after at least one key character. For a="1"
    			// the key is a and the value is 1, once every double quote is stripped from the
    			// value; items with = but no =" are skipped.
    			int index = string.indexOf("=\"");
        		if (index > 0)
        		{
        			String key = string.substring(0, index);
    				String value = string.substring(index + 2);
    				if (!TextUtils.isEmpty(value))
    				{
    					value = value.replace("\"", "");
    				}
    				
    				map.put(key, value);
        		}
    		}
    	}
    	
		return map;
    }
    
	private static Map jsonToMap(JSONObject json) {
		Map map = new HashMap();
		if (json.length() <= 0) {
			return map;
		}
		
		Iterator<String> keys = json.keys();
		try {
			while(keys.hasNext())
			{
				String key = keys.next();
				// Each value is stored as its toString text, so nested objects and arrays become
				// JSON strings; an exception partway through keeps the entries read so far.
				String value = json.get(key).toString();
				map.put(key, value);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return map;
	}
    
	/**
	 * 将授权结果包装为JSON格式响应报文
	 * @param bundle 授权结果bundle
	 * @return 包装后的json格式响应报文
	 */
    public static JSONObject toJsonResult(Bundle bundle)
    {
    	JSONObject json = null;
    	// getInt reads a missing key as 0, so an absent commandid falls to the default branch.
    	int resultCode = bundle.getInt("resultCode");
    	int command = bundle.getInt("commandid");
    	Logger.info("SDK CALLBACK: commandid = " + command);
    	
    	// Success results are shaped by command id through GbaProxyManager; any other code yields
    	// only {"resultCode": code}.
    	if (AuthnConstants.CLIENT_CODE_SUCCESS == resultCode)
    	{
    		switch (command) 
    		{
    		case 3:
    		case 4:
    		case 5:
    		case 6:
    		case 16:
    		case 39:
    			json = GbaProxyManager.tokenResultToJson(bundle);
    			break;

    		case 7:
    		case 8:
    			json = GbaProxyManager.userListToJson(bundle);
    			break;

    		case 17:
    			String code = bundle.getString("validcode");
    			json = GbaProxyManager.newResultJson(resultCode, code);
    			break;

    		case 36:
    			json = GbaProxyManager.simInfoToJson(bundle);
    			break;

    		case 9:
    		case 35:
    			json = GbaProxyManager.newResultJsonWithSession(resultCode, null, -1L);
    			break;

    		case 40:
    		case 41:
    		case 48:
    			json = GbaProxyManager.ssoResultToJson(bundle);
    			break;
    			
    		// Unlisted command ids get the same session-less result as 9 and 35.
    		default:
    			json = GbaProxyManager.newResultJsonWithSession(resultCode, null, -1L);
    			break;
    		}
    	}
    	else 
    	{
    		try
    		{
    			json = new JSONObject();
				json.put("resultCode", resultCode);
			} 
    		catch (Exception e)
    		{
    			e.printStackTrace();
				json = new JSONObject();
			}
    	}
    	
    	return json;
    }

	private static JSONObject mapToJson(Map hashmap) {
		JSONObject json = new JSONObject();

		if (hashmap == null || hashmap.size() <= 0) {
			return json;
		}

		Iterator<String> keys = hashmap.keySet().iterator();
		try 
		{
			while (keys.hasNext()) {
				String key = keys.next();
				// The cast requires String values; a non-String or null value ends the loop
				// through the catch, keeping the entries already added.
				String value = (String) hashmap.get(key);
				json.put(key, value.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return json;
	}

    /**
     * 保存认证缓存
     * @param context 上下文
     * @param deviceInfo   设备信息
     * @param authnType   认证类型
     * @param channelType 渠道类型
     * @param loginType   登录类型
     * @param userParam   用户参数
     * @param result      认证结果
     */
    public static void saveAuthnCache(Context context, Map deviceInfo, String authnType, String channelType,
                                      String loginType, String userParam, String result) {
        StringBuffer buffer = new StringBuffer();
        // A null or empty map contributes "{}", so the device-info field is never empty.
        buffer.append(mapToJson(deviceInfo).toString() + "&&&&&&&&&&");
        // Only an authnType longer than six characters is kept, cut to its first six. Shorter or
        // empty values are saved as the text null, like every other missing field, so each of the
        // six fields has content.
        if (!TextUtils.isEmpty(authnType) && authnType.length() > 6) {
            buffer.append(authnType.substring(0, 6) + "&&&&&&&&&&");
        } else {
            buffer.append("null&&&&&&&&&&");
        }
        if (!TextUtils.isEmpty(channelType)) {
            buffer.append(channelType + "&&&&&&&&&&");
        } else {
            buffer.append("null&&&&&&&&&&");
        }
        
        if (!TextUtils.isEmpty(loginType)) {
            buffer.append(loginType + "&&&&&&&&&&");
        } else {
            buffer.append("null&&&&&&&&&&");
        }
        
        if (!TextUtils.isEmpty(userParam)) {
            buffer.append(userParam + "&&&&&&&&&&");
        } else {
            buffer.append("null&&&&&&&&&&");
        }
        
        if (!TextUtils.isEmpty(result)) {
            buffer.append(result);
        } else {
            buffer.append("null");
        }
        
        Logger.debug("SAVING AUTHN CACHE");
        
        ConfigStore.putString(context, "KS_AUTHN_RESULT_CACHE", buffer.toString());
    }

    /**
     * 获取缓存中的认证结果
     * @param context 上下文
     * @return 返回缓存中的认证结果，无缓存时为null
     */
    public static String[] loadAuthnCache(Context context) {
        String cache = ConfigStore.getString(context, "KS_AUTHN_RESULT_CACHE", "");
        Logger.debug("GETTING AUTHN CACHE: " + cache);
        // An empty stored value gives null. Otherwise the text splits back into fields; split
        // drops trailing empty strings, and the null placeholders keep the last field from being
        // empty.
        return TextUtils.isEmpty(cache) ? null : cache.split("&&&&&&&&&&");
    }

    /**
     * 获取当前时间的yyyyMMddHHmmssSSS格式字符串
     *
     * @return 返回指定格式的当前时间字符串
     */
    public static String formatCurrentTimestamp() {
        return formatTimestamp(new Date().getTime());
    }

    public static byte[] hexToBytes(String hexString) {
        byte[] bbytes = hexString.getBytes();
        byte[] result = new byte[bbytes.length / 2];
        for (int i=0;i<result.length;i++) {
            // Each pair of characters becomes one byte. For "1A", Byte.decode reads 0x1 as 1 and
            // 0xA as 10, and (1<<4)|10 gives 26, which is 0x1A. An odd final character is ignored
            // because the result length rounds down.
            byte first = Byte.decode("0x" + new String(new byte[] {bbytes[i<<1]}));
            byte second = Byte.decode("0x" + new String(new byte[] {bbytes[(i<<1) + 1]}));
            result[i] = (byte) ((first<<4) | second);
        }
        return result;
    }

    
    /**
     * 格式至yyyyMMdd格式时间字符串
     *
     * @return 返回yyyyMMdd格式时间字符串
     */
    public static String formatToday() {
        return formatDate("yyyyMMdd", new Date());
    }

    /**
     * 规范输入时间格式
     *
     * @param timestamp 13位毫秒时间戳字符串
     * @return yyyyMMddHHmmssSSS格式的时间字符串，其他长度原样返回
     */
    public static String normalizeTime(String timestamp) {
        String time = "";
        if (TextUtils.isEmpty(timestamp)) {
            time = "";
        } else if (timestamp.length() == 13) {
            long timeL;
            try {
                timeL = Long.valueOf(timestamp);
            } catch (Exception e) {
                Logger.warn("time format error");
                return "";
            }
            time = formatTimestamp(timeL);
        } else {
            time = timestamp;
        }
        return time;
    }

    
    /**
     * 获取指定格式的当前时间字符串
     *
     * @return 指定格式的当前时间字符串
     */
    public static String formatCurrentHour() {
        return formatDate("yyyyMMddHH", new Date());
    }

    /**
     * 将JSON字符串转换为Map
     *
     * @param jsonStr JSON字符串
     * @return 键值对，解析失败时为空Map
     */
    public static Map jsonStringToMap(String jsonStr)
    {
        Map map = new HashMap();
        if (!TextUtils.isEmpty(jsonStr))
        {
            try 
            {
                JSONObject json = new JSONObject(jsonStr);
                map = jsonToMap(json);
            } 
            catch (Exception e)
            {
                e.printStackTrace();
                return map;
            }
        }
        return map;
    }

    /**
     * 手机号码格式化
     *
     * @param number 指定的手机号码
     * @return 格式化后的手机号码
     */
    public static String maskNumber(String number) {
        if (!TextUtils.isEmpty(number)) {
            String last = "";
            String first = "";

            // Keeps the last four characters and everything before the last eight. So
            // "13812345678" gives "138****5678", a six-character number gives "****" plus its last
            // four, and four or fewer characters give just "****".
            if (number.length() > 4) {
                last = number.substring(number.length() - 4);
            }

            if (number.length() > 8) {
                first = number.substring(0, number.length() - 8);
            }

            number = first + "****" + last;

        } else {
            number = "";
        }
        return number;
    }

    /**
     * 将指定字符串转换成渠道类型
     * @param mode 字符串
     * @return 从字符串中分析出的通道类型，无法识别时原样返回
     */
    public static String convertChannelType(String mode)
    {
    	// Known mode codes map to channel names: UP and DUP both give mannal, and the three WP
    	// codes give wap. Unknown codes are returned unchanged, and empty input gives null.
    	String result = mode;
    	if (TextUtils.isEmpty(mode))
    	{
    		return null;
    	}
    	if (mode.equals("WP"))
    	{
    		result = "wap";
    	}
    	else if (mode.equals("HS"))
    	{
    		result = "datasms";
    	}
    	else if (mode.equals("UP"))
    	{
    		result = "mannal";
    	}
    	else if (mode.equals("DUP"))
    	{
    		result = "mannal";
    	}
    	else if (mode.equals("GBA"))
    	{
    		result = "gba";
    	}
    	else if (mode.equals("CU_WP"))
    	{
    		result = "wap";
    	}
    	else if (mode.equals("CT_WP"))
    	{
    		result = "wap";
    	}
    	
    	return result;
    }
}

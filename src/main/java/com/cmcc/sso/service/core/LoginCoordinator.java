/*
 * Turns the outcome of a login or business request into a result bundle and delivers it. Every
 * method writes into businessThread.bundle, the shared bundle of the current request.
 * dispatchResult stores resultCode and, for a failure, a resultString, may swap a failure for a
 * cached token, and then calls deliverResult. deliverResult reports the bundle, starts the IPC or
 * simple callback on its own thread and clears businessThread.busy. Successful logins enter
 * through onLoginSuccess, either directly or after requestAuth via AuthCallbackAdapter, and may
 * then start the master-phone and mobile-agent tasks.
 */
package com.cmcc.sso.service.core;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.cmcc.sso.auth.AuthCache;
import com.cmcc.sso.auth.AuthRequest;
import com.cmcc.sso.authn.ContextThread;
import com.cmcc.sso.config.SdkConstants;
import com.cmcc.sso.sdk.auth.AuthnConstants;
import com.cmcc.sso.service.IPCCallback;
import com.cmcc.sso.service.SimpleQuickHttpRequest;
import com.cmcc.sso.utils.Logger;
import com.cmcc.sso.utils.ConfigStore;
import com.cmcc.sso.values.ResString;

/**
 * 登录流程协调器
 *
 */
public final class LoginCoordinator {
	/**
	 * The task classes in this package read this field directly, for cache cleaning, thread
	 * creation and the master-phone lookup.
	 */
	Context context;		//  建立时传入的上下文
	/**
	 * Holds the per-request state shared by every method here: the result bundle, the busy flag
	 * and the two callbacks. The task classes also reach it through the owner.
	 */
	BusinessThread businessThread;

	/**
	 * Package-private, so instances are only made within this package, bound to the business
	 * thread whose bundle they will fill.
	 */
	LoginCoordinator(Context context, BusinessThread businessThread) {
		this.context = context;
		this.businessThread = businessThread;
	}

	/**
	 * Writes a successful login into the given bundle and touches nothing else, so it can fill any
	 * bundle. Each of the seven login fields goes under a fixed key, replacing earlier values.
	 */
	public static void fillLoginBundle(String username, String password, String passid, String token, int simId, String operator, String openid, Bundle bundle) {

		// resultCode is always CLIENT_CODE_SUCCESS here, so this method cannot record a failed
		// login.
		bundle.putInt("resultCode", AuthnConstants.CLIENT_CODE_SUCCESS);
		bundle.putString("username", username);
		bundle.putString("passid", passid);
        bundle.putString("token", token);
        bundle.putString("password", password);
		bundle.putInt("simId", simId);
		bundle.putString("operator", operator);
        bundle.putString("openid", openid);
	}

	/**
	 * 错误返回开放接口
	 * @param resultCode 错误代码
	 */
	public final void dispatchResultCode(int resultCode) {
		// Passes no user list and a zero randomsso. Besides the code and its text, only the
		// cached-token fallback in dispatchResult can add fields.
		dispatchResult(resultCode, null, 0L);
	}
	/**
	 * 处理登录结果
	 * @param resultCode 登录错误返回值
	 * @param userList 登录错误时,用户列表
	 * @param randomsso 随机数,未使用
	 */
	public final void dispatchResult(int resultCode, String userList,long randomsso) {
		// AuthCache.enableGba runs for every result, success or failure, before the shared bundle
		// is touched.
		AuthCache.enableGba(context);
		// resultCode is stored first. The cached-token fallback below may overwrite it with
		// CLIENT_CODE_SUCCESS.
		businessThread.bundle.putInt("resultCode", resultCode);
		// Only failures get a resultString. A success code leaves any resultString already in the
		// shared bundle unchanged.
		if (AuthnConstants.CLIENT_CODE_SUCCESS != resultCode) {
			switch (resultCode) {
			//Android 端错误码定义
			case 102101:
				// Each case stores one fixed ResString text under resultString and breaks, so no
				// case falls through into the next.
				businessThread.bundle.putString("resultString", ResString.str_network_disable);
				break;
			// 102102 and 102220 to 102223 all map to the same network error text, so a caller that
			// must tell them apart has to read resultCode.
			case 102102:
				businessThread.bundle.putString("resultString", ResString.str_network_error);
				break;
			case 102201:
				businessThread.bundle.putString("resultString", ResString.str_autologin_failed);
				break;
			case 102202:
				businessThread.bundle.putString("resultString", ResString.str_check_appsign_failed);
				break;
			// This label is a constant from AuthnConstants, not a literal. Its value must differ
			// from every other case label here, or the switch will not compile.
			case AuthnConstants.CLIENT_CODE_PARAM_ERROR:
				businessThread.bundle.putString("resultString", ResString.str_input_param_error);
				break;
			case 102204:
				businessThread.bundle.putString("resultString", ResString.str_gettoken_running);
				break;
			case 102205:
				businessThread.bundle.putString("resultString", ResString.str_network_no_support);
				break;
			case 102206:
				businessThread.bundle.putString("resultString", ResString.str_selected_user_no_exist);
				break;
			case 102207:
				businessThread.bundle.putString("resultString", ResString.str_sipapp_no_support);
				break;
			case 102208:
				businessThread.bundle.putString("resultString", ResString.str_data_sms_failed);
				break;
			case 102209:
				businessThread.bundle.putString("resultString", ResString.str_app_password_isnull);
				break;
			case 102210:
				businessThread.bundle.putString("resultString", ResString.str_not_master_phone);
				break;
			case 102220:
				businessThread.bundle.putString("resultString", ResString.str_network_error);
				break;
			case 102221:
				businessThread.bundle.putString("resultString", ResString.str_network_error);
				break;
			case 102222:
				businessThread.bundle.putString("resultString", ResString.str_network_error);
				break;
			case 102223:
				businessThread.bundle.putString("resultString", ResString.str_network_error);
				break;
			case 102224:
				businessThread.bundle.putString("resultString", ResString.str_response_not_compat);
				break;
			case 102300:
				businessThread.bundle.putString("resultString", ResString.str_result_double_sim);
				break;
			case 102301:
				businessThread.bundle.putString("resultString", ResString.str_user_cancellogin);
				break;
			//业务错误码定义
			case 103101:
				businessThread.bundle.putString("resultString", ResString.str_result_string_sign_validate_fail);
				break;
			case 103102:
				businessThread.bundle.putString("resultString", ResString.str_result_string_sign_auth_fail);
				break;
			case 103103:
				businessThread.bundle.putString("resultString", ResString.str_result_string_user_no_exist);
				break;
			case 103104:
				businessThread.bundle.putString("resultString", ResString.str_result_string_no_support_auth);
				break;
			case 103105:
				businessThread.bundle.putString("resultString", ResString.str_result_string_error_password);
				break;
			case 103106:
				businessThread.bundle.putString("resultString", ResString.str_result_string_error_username);
				break;
			case 103107:
				businessThread.bundle.putString("resultString", ResString.str_result_string_random_exist);
				break;
			case 103108:
				businessThread.bundle.putString("resultString", ResString.str_result_string_sms_password_error);
				break;
			case 103109:
				businessThread.bundle.putString("resultString", ResString.str_result_string_sms_password_expire_error);
				break;
			case 103110:
				businessThread.bundle.putString("resultString", ResString.str_result_string_rand_error);
				break;
			case 103111:
				businessThread.bundle.putString("resultString", ResString.str_result_string_wapip_error);
				break;
			case 103112:
				businessThread.bundle.putString("resultString", ResString.str_result_string_req_error);
				break;
			case 103113:
				businessThread.bundle.putString("resultString", ResString.str_result_string_token_validate_error);
				break;
			case 103114:
				businessThread.bundle.putString("resultString", ResString.str_result_string_ks_expire_error);
				break;
			case 103115:
				businessThread.bundle.putString("resultString", ResString.str_result_string_ks_no_exist);
				break;
			case 103116:
				businessThread.bundle.putString("resultString", ResString.str_result_string_tv_sqn_error);
				break;
			case 103117:
				businessThread.bundle.putString("resultString", ResString.str_result_string_mac_error);
				break;
			// Same text as 103103, so these two codes can be told apart only by resultCode.
			case 103118:
				businessThread.bundle.putString("resultString", ResString.str_result_string_user_no_exist);
				break;
			case 103119:
				businessThread.bundle.putString("resultString", ResString.str_result_string_appid_no_exist);
				break;
			case 103120:
				businessThread.bundle.putString("resultString", ResString.str_result_string_clientauth_not_exist);
				break;
			case 103121:
				businessThread.bundle.putString("resultString", ResString.str_result_string_passid_not_exist);
				break;
			case 103122:
				businessThread.bundle.putString("resultString", ResString.str_result_string_btid_not_exist);
				break;
			case 103123:
				businessThread.bundle.putString("resultString", ResString.str_result_string_redisinfo_noexist_code);
				break;
			case 103124:
				businessThread.bundle.putString("resultString", ResString.str_result_string_ksnaf_calidate_fail);
				break;
			case 103125:
				businessThread.bundle.putString("resultString", ResString.str_result_string_msisdn_format);
				break;
			case 103126:
				businessThread.bundle.putString("resultString", ResString.str_result_string_mobilenumber_noexist_code);
				break;
			case 103127:
				businessThread.bundle.putString("resultString", ResString.str_result_string_crt_check_timeout);
				break;
			case 103128:
				businessThread.bundle.putString("resultString", ResString.str_result_string_btid_no_exist);
				break;
			case 103129:
				businessThread.bundle.putString("resultString", ResString.str_result_string_msgtype);
				break;
			case 103130:
				businessThread.bundle.putString("resultString", ResString.str_result_string_oldpwd_cannotbe_newpwd);
				break;
			case 103131:
				businessThread.bundle.putString("resultString", ResString.str_result_string_password_too_simple);
				break;
			case 103132:
				businessThread.bundle.putString("resultString", ResString.str_result_string_register_user);
				break;
			case 103133:
				businessThread.bundle.putString("resultString", ResString.str_result_string_sourceid_ilegal_code);
				break;
			case 103135:
				businessThread.bundle.putString("resultString", ResString.str_result_string_nickname_ilegal);
				break;
			case 103136:
				businessThread.bundle.putString("resultString", ResString.str_result_string_email_ilegal);
				break;
			case 103150:
				businessThread.bundle.putString("resultString", ResString.str_result_string_sec_code_unseted);
				break;
			case 103151:
				businessThread.bundle.putString("resultString", ResString.str_result_string_sec_code_already_seted);
				break;
			case 103152:
				businessThread.bundle.putString("resultString", ResString.str_result_string_sec_code_decode_error);
				break;
			case 103153:
				businessThread.bundle.putString("resultString", ResString.str_result_string_sec_code_varify_error);
				break;
			case 103154:
				businessThread.bundle.putString("resultString", ResString.str_result_string_sec_code_user_blacklist);
				break;
			case 103201:
				businessThread.bundle.putString("resultString", ResString.str_result_string_dm_error);
				break;
			case 103202:
				businessThread.bundle.putString("resultString", ResString.str_result_string_sbdec_error);
				break;
			case 103203:
				businessThread.bundle.putString("resultString", ResString.str_result_string_cache_userno_exist);
				break;
			case 103204:
				businessThread.bundle.putString("resultString", ResString.str_result_string_cache_rand_no_exist);
				break;
			case 103205:
				businessThread.bundle.putString("resultString", ResString.str_result_string_service_error);
				break;
			case 103206:
				businessThread.bundle.putString("resultString", ResString.str_result_string_sec_error);
				break;
			case 103207:
				businessThread.bundle.putString("resultString", ResString.str_result_string_sendmsg_error);
				break;
			case 103208:
				businessThread.bundle.putString("resultString", ResString.str_result_string_interface_error);
				break;
			case 103209:
				businessThread.bundle.putString("resultString", ResString.str_result_string_synpasswd_error);
				break;
			case 103210:
				businessThread.bundle.putString("resultString", ResString.str_result_string_changepwd_error);
				break;
			case 103211:
				businessThread.bundle.putString("resultString", ResString.str_result_string_other_error);
				break;
			case 103212:
				businessThread.bundle.putString("resultString", ResString.str_result_string_validatauser_error);
				break;
			case 103213:
				businessThread.bundle.putString("resultString", ResString.str_result_string_old_password);
				break;
			case 103227:
				businessThread.bundle.putString("resultString", ResString.str_response_ctcc_net_error);
				break;
			case 103228:
				businessThread.bundle.putString("resultString", ResString.str_response_cucc_net_error);
				break;
			case 103265:
				businessThread.bundle.putString("resultString", ResString.str_result_string_user_exist_error);
				break;
			case 103266:
				businessThread.bundle.putString("resultString", ResString.str_result_string_userpwd_error);
				break;
			case 103270:
				businessThread.bundle.putString("resultString", ResString.str_result_check_random_timeout);
				break;
			case 103271:
				businessThread.bundle.putString("resultString", ResString.str_result_check_random_error);
				break;
			case 103272:
				businessThread.bundle.putString("resultString", ResString.str_result_check_random_noexist);
				break;
			case 103300:
				businessThread.bundle.putString("resultString", ResString.str_result_string_sip_success_code);
				break;
			case 103301:
				businessThread.bundle.putString("resultString", ResString.str_result_string_sip_token_check_failed);
				break;
			case 103302:
				businessThread.bundle.putString("resultString", ResString.str_result_string_sip_user_exist);
				break;
			case 103303:
				businessThread.bundle.putString("resultString", ResString.str_result_string_sip_getpass_user_not_exist);
				break;
			case 103304:
				businessThread.bundle.putString("resultString", ResString.str_result_string_sip_off_user_not_exist);
				break;
			case 103305:
				businessThread.bundle.putString("resultString", ResString.str_result_string_sip_openaccount_username);
				break;
			case 103306:
				businessThread.bundle.putString("resultString", ResString.str_result_string_sip_getpass_username_notnull);
				break;
			case 103307:
				businessThread.bundle.putString("resultString", ResString.str_result_string_sip_off_username_notnull);
				break;
			case 103308:
				businessThread.bundle.putString("resultString", ResString.str_result_string_sip_username);
				break;
			case 103309:
				businessThread.bundle.putString("resultString", ResString.str_result_string_sip_opertype_null);
				break;
			case 103310:
				businessThread.bundle.putString("resultString", ResString.str_result_string_sip_sourceid_not_exist);
				break;
			// Reuses the text of 103133, so again only resultCode separates the two.
			case 103311:
				businessThread.bundle.putString("resultString", ResString.str_result_string_sourceid_ilegal_code);
				break;
			case 103312:
				businessThread.bundle.putString("resultString", ResString.str_result_string_sip_btid_not_exist);
				break;
			case 103313:
				businessThread.bundle.putString("resultString", ResString.str_result_string_sip_ks_not_exist);
				break;
			case 103399:
				businessThread.bundle.putString("resultString", ResString.str_result_string_sip_sys_error);
				break;
			case 103400:
				businessThread.bundle.putString("resultString", ResString.str_result_string_authorization_null);
				break;
			case 103401:
				businessThread.bundle.putString("resultString", ResString.str_result_string_signature_null);
				break;
			case 103402:
				businessThread.bundle.putString("resultString", ResString.str_result_string_authway_invalid);
				break;
			case 103403:
				businessThread.bundle.putString("resultString", ResString.str_result_string_default_register_user);
				break;
			case 103404:
				businessThread.bundle.putString("resultString", ResString.str_result_string_encryption);
				break;
			case 103405:
				businessThread.bundle.putString("resultString", ResString.str_result_string_msisdn_isnull);
				break;
			case 103406:
				businessThread.bundle.putString("resultString", ResString.str_result_string_datamsg_isnull);
				break;
			case 103407:
				businessThread.bundle.putString("resultString", ResString.str_result_string_exist);
				break;
			case 103408:
				businessThread.bundle.putString("resultString", ResString.str_result_string_sourceid_upper_limit);
				break;
			case 103409:
				businessThread.bundle.putString("resultString", ResString.str_result_string_query_null);
				break;
			case 103410:
				businessThread.bundle.putString("resultString", ResString.str_result_string_mac_invalid);
				break;
			case 103411:
				businessThread.bundle.putString("resultString", ResString.str_result_string_qurey_invalid);
				break;
			case 103412:
				businessThread.bundle.putString("resultString", ResString.str_result_string_sys_reqest_null);
				break;
			case 103413:
				businessThread.bundle.putString("resultString", ResString.str_result_string_sys_runtime_exception);
				break;
			case 103414:
				businessThread.bundle.putString("resultString", ResString.str_result_string_sys_parameter_validate_failed);
				break;
			case 103500:
				businessThread.bundle.putString("resultString", ResString.str_result_string_sec_register_user_in_blacklist_code);
				break;
			case 103501:
				businessThread.bundle.putString("resultString", ResString.str_result_string_sec_changepass_user_in_blacklist_code);
				break;
			case 103502:
				businessThread.bundle.putString("resultString", ResString.str_result_string_sec_resetpass_user_in_blacklist_code);
				break;
			case 103503:
				businessThread.bundle.putString("resultString", ResString.str_result_string_sec_login_user_in_blacklist_code);
				break;
			case 103801:
				businessThread.bundle.putString("resultString", ResString.str_result_string_at_mobile_number_error);
				break;
			case 103802:
				businessThread.bundle.putString("resultString", ResString.str_result_string_at_mobile_number_not_register);
				break;
			case 103803:
				businessThread.bundle.putString("resultString", ResString.str_result_string_at_request_timeout);
				break;
			case 103804:
				businessThread.bundle.putString("resultString", ResString.str_result_string_at_user_affirm);
				break;
			case 103805:
				businessThread.bundle.putString("resultString", ResString.str_result_string_at_user_cancel);
				break;
			case 103806:
				businessThread.bundle.putString("resultString", ResString.str_result_string_at_sourceid_error);
				break;
			case 103807:
				businessThread.bundle.putString("resultString", ResString.str_result_string_at_user_no_online);
				break;
			case 103808:
				businessThread.bundle.putString("resultString", ResString.str_result_string_at_user_no_affirm);
				break;
			case 103809:
				businessThread.bundle.putString("resultString", ResString.str_result_string_at_msg_send_fail);
				break;
			case 103899:
				businessThread.bundle.putString("resultString", ResString.str_result_string_at_other_error);
				break;
			case 103901:
				businessThread.bundle.putString("resultString", ResString.str_result_sms_extend_limit_error);
				break;
			//格式错误
			case 104101:
				// The 1041xx codes map to format-error texts, with 104199 as the generic text for
				// that range.
				businessThread.bundle.putString("resultString", ResString.str_result_passid_error);
				break;
			case 104102:
				businessThread.bundle.putString("resultString", ResString.str_result_msisdn_error);
				break;
			case 104103:
				businessThread.bundle.putString("resultString", ResString.str_result_email_error);
				break;
			case 104104:
				businessThread.bundle.putString("resultString", ResString.str_result_nicname_error);
				break;
			case 104105:
				businessThread.bundle.putString("resultString", ResString.str_result_authtype_error);
				break;
			case 104106:
				businessThread.bundle.putString("resultString", ResString.str_result_enc_algorithm_idendtify_error);
				break;
			case 104107:
				businessThread.bundle.putString("resultString", ResString.str_result_sim_authtype_error);
				break;
			case 104108:
				businessThread.bundle.putString("resultString", ResString.str_result_code_format_error);
				break;
			case 104109:
				businessThread.bundle.putString("resultString", ResString.str_result_operattion_error);
				break;
			case 104110:
				businessThread.bundle.putString("resultString", ResString.str_result_transaction_id_error);
				break;
			case 104111:
				businessThread.bundle.putString("resultString", ResString.str_result_quick_auth_result_error);
				break;
			case 104112:
				businessThread.bundle.putString("resultString", ResString.str_result_url_error);
				break;
			case 104113:
				businessThread.bundle.putString("resultString", ResString.str_result_verification_type_error);
				break;
			case 104114:
				businessThread.bundle.putString("resultString", ResString.str_result_reset_type_error);
				break;
			case 104115:
				businessThread.bundle.putString("resultString", ResString.str_result_token_format_error);
				break;
			case 104120:
				businessThread.bundle.putString("resultString", ResString.str_result_header_msg_error);
				break;
			case 104121:
				businessThread.bundle.putString("resultString", ResString.str_result_sim_sms_length_error);
				break;
			case 104122:
				businessThread.bundle.putString("resultString", ResString.str_result_sim_auth_unnormal_phonestatus);
				break;
			case 104199:
				businessThread.bundle.putString("resultString", ResString.str_result_other_format_error);
				break;
			case 104201:
				businessThread.bundle.putString("resultString", ResString.str_result_token_invalidate_no_exist);
				break;
			case 104202:
				businessThread.bundle.putString("resultString", ResString.str_result_online_userinfo_no_exist);
				break;
			case 104203:
				businessThread.bundle.putString("resultString", ResString.str_result_sim_no_ability);
				break;
			case 104204:
				businessThread.bundle.putString("resultString", ResString.str_result_user_already_exist);
				break;
			case 104205:
				businessThread.bundle.putString("resultString", ResString.str_result_no_setting_security_question);
				break;
			case 104206:
				businessThread.bundle.putString("resultString", ResString.str_result_security_question_validate_fail);
				break;
			case 104207:
				businessThread.bundle.putString("resultString", ResString.str_result_over_three_security_question);
				break;
			case 104208:
				businessThread.bundle.putString("resultString", ResString.str_result_security_question_no_exist);
				break;
			case 104209:
				businessThread.bundle.putString("resultString", ResString.str_result_passowrd_validate_fail);
				break;
			case 104210:
				businessThread.bundle.putString("resultString", ResString.str_result_send_sms_fail);
				break;
			case 104211:
				businessThread.bundle.putString("resultString", ResString.str_result_send_email_fail);
				break;
			case 104212:
				businessThread.bundle.putString("resultString", ResString.str_result_auth_code_verification_fail);
				break;
			case 104213:
				businessThread.bundle.putString("resultString", ResString.str_result_password_illegal);
				break;
			case 104214:
				businessThread.bundle.putString("resultString", ResString.str_result_customer_password_validate_fail);
				break;
			case 104215:
				businessThread.bundle.putString("resultString", ResString.str_result_is_implicit_ua);
				break;
			case 104216:
				businessThread.bundle.putString("resultString", ResString.str_result_not_is_ua);
				break;	
			// Any code without its own case gets the generic unknown-error text. As a result every
			// failure leaves with some resultString.
			default:
				businessThread.bundle.putString("resultString", ResString.str_unknow_error);
				break;
			}
		}

		// The user list is attached only when non-empty; otherwise any userlist already in the
		// shared bundle is kept.
		if (!TextUtils.isEmpty(userList)) {
			businessThread.bundle.putString("userlist", userList);
		}
		if (0L > 0L) {
			businessThread.bundle.putLong("randomsso", 0L);
		}

		// Fallback for a failure other than 103000: a token cached earlier under cacheTokenBundle
		// in the shared bundle can still produce a login.
		if (AuthnConstants.CLIENT_CODE_SUCCESS != resultCode && 103000 != resultCode) {
			// 如果登录失败启用了临时token并且token不为空
			if (businessThread.bundle.containsKey("cacheTokenBundle")) {
				Bundle cacheTokenBundle = businessThread.bundle.getBundle("cacheTokenBundle");
				// containsKey is true even when the stored value is null, hence this separate null
				// check.
				if (cacheTokenBundle != null) {
					Logger.info("new auto login failed, using cache token");
					// 如果存在传递的sqn 且为sip接口，那么使用sso-auth
					if(businessThread.bundle.containsKey("issipapp") && cacheTokenBundle.containsKey("sqn") && "2".equals(businessThread.bundle.getString("issipapp"))){
						// Only the exact string "2" under issipapp, with sqn in the cache, leads
						// here. requestAuth re-authenticates with the cached fields, and
						// AuthCallbackAdapter delivers the result later. That is why this branch
						// returns without calling deliverResult.
						requestAuth(cacheTokenBundle.getString("username"), 
								cacheTokenBundle.getString("passid"), 
								cacheTokenBundle.getString("token"),
								cacheTokenBundle.getInt("simId"),cacheTokenBundle.getString("operator"), cacheTokenBundle.getString("openid"));
						return;
					}
					// Otherwise the failure becomes success, and every cached key overwrites the
					// same key in the shared bundle. A resultString set above stays unless the
					// cache holds one.
					businessThread.bundle.putInt("resultCode", AuthnConstants.CLIENT_CODE_SUCCESS);
					businessThread.bundle.putAll(cacheTokenBundle);
				}
			}
		}
		// Reached on every path except the SIP re-authentication branch, which delivers later
		// through AuthCallbackAdapter.
		deliverResult(businessThread.bundle);
	}
	
    
    /**
     * 处理登录完成,把结果发送给接口<br/>
     * 执行完成后会设定busy为false<br/>
     * 需要预先设置bundle的resultCode和resultString
     */
    final synchronized void deliverResult(Bundle bundle) {
    	//清空result缓存
    	ConfigStore.putString(context, "KS_AUTHN_RESULT_CACHE","");
    	//若是本地缓存结果，不进行回调动作，特此判断
		if(businessThread.bundle.containsKey("isauthncache")){
			// The isauthncache mark is read from the shared bundle, not from the argument. Marked
			// results skip reporting and callbacks, but busy is still cleared below.
			Logger.info("ignore callback of authn cache");
		}
		else{
			Logger.debug("starting callback with bundle");
			
            //清空sso缓存
            if(!TextUtils.isEmpty(SdkConstants.platform)&&!SdkConstants.platform.equals("SYSTEM")){
                // Cache cleaning runs on its own ContextThread, so delivery does not wait for it.
                // It runs only when SdkConstants.platform is set to something other than "SYSTEM".
                new ContextThread(context, new AuthnCacheCleanTask(LoginCoordinator.this)).start();
            }
			// The result is reported on the calling thread, before any callback thread starts.
			AuthnResultReporter reporter = new AuthnResultReporter(context, businessThread);
			reporter.report(bundle);
			// Both callbacks are read at delivery time. When both are set only the IPC callback is
			// used; when neither is set the result is only reported.
			IPCCallback callback = businessThread.callback;
			SimpleQuickHttpRequest.Callback simpleCallback = businessThread.simpleCallback;
			if (callback != null) {
				Logger.debug("callback with normal callback");
				ContextThread callbackThread;
				// Each callback runs on a new ContextThread, so deliverResult returns without
				// waiting for the receiver.
				callbackThread = new ContextThread(context, new IPCCallbackTask(LoginCoordinator.this, callback, bundle));
				callbackThread.start();
			} else if (simpleCallback != null) {
				Logger.debug("callback with simple callback");
				// SimpleCallbackTask also cancels the business thread once the callback returns
				// normally.
				ContextThread callbackThread = new ContextThread(context, new SimpleCallbackTask(LoginCoordinator.this,simpleCallback, bundle));
				callbackThread.start();
			}
		}
		//设定繁忙状态为false
		Logger.debug("starting processing next request");
        // busy is cleared on every path, after the callback threads have started but not
        // necessarily finished. Because deliverResult is synchronized on this coordinator, two
        // deliveries never interleave their cache clearing, callbacks and busy reset.
        businessThread.busy = false;
    }

	/**
	 * 业务请求结果：成功时带上指定字段返回102000，否则返回服务器错误码
	 * @param result 请求结果
	 * @param keys 成功时返回的字段
	 */
	final void dispatchTaskResult(Bundle result, String... keys) {
		int code = result.getInt("resultCode");
		// Both 103000 and CLIENT_CODE_SUCCESS count as success here. Any other code goes unchanged
		// to dispatchResultCode, and no keys are copied.
		if (103000 != code && AuthnConstants.CLIENT_CODE_SUCCESS != code) {
			dispatchResultCode(code);
			return;
		}
		// Each requested key is copied as a string into the shared bundle; a key missing from
		// result is stored as null. Example: keys ("token") with result code 103000 copies the
		// token, then reports CLIENT_CODE_SUCCESS.
		for (String key : keys) {
			businessThread.bundle.putString(key, result.getString(key));
		}
		dispatchResultCode(AuthnConstants.CLIENT_CODE_SUCCESS);
	}

	public final void onAutoLoginFailed(String userlist) {
		// 102201 gets the auto-login-failed text, and the user list is attached when non-empty.
		// Like any failure, the cached-token fallback may still turn it into success.
		dispatchResult(102201, userlist, 0L);
	}

	/**
	 * Nothing is delivered here. appid and traceid come from the shared bundle, and the other
	 * login fields go into an AuthCallbackAdapter. The adapter then calls onLoginSuccess or
	 * dispatchResultCode. This method is synchronized on the coordinator, the same lock as
	 * deliverResult.
	 */
	public final synchronized void requestAuth(final String userName, final String passId, final String token, final int simId, String operator, String openId) {
		String appId = businessThread.bundle.getString("appid");
		String traceId = businessThread.bundle.getString("traceid");
		AuthRequest authRequest = new AuthRequest(context, userName, appId, traceId);
		authRequest.authenticate(new AuthCallbackAdapter(this, userName, openId, passId, token, simId, operator));
	}

	public final void onLoginSuccess(String username, String password, String passid, String token, int simId, String operator, String openid) {
		fillLoginBundle(username,password,passid, token, simId, operator, openid,businessThread.bundle);
		// fillLoginBundle stored openid as given; this replaces an empty or null openid with
		// passid. Example: openid "" and passid "p1" deliver openid "p1".
		businessThread.bundle.putString("openid", !TextUtils.isEmpty(openid) ? openid : passid);
		// Delivery, and with it clearing busy, happens before the optional follow-up tasks start,
		// so they never delay the callback.
		deliverResult(businessThread.bundle);
		if (SdkConstants.masterPhoneEnabled) {
			String appId = businessThread.bundle.getString("appid");
			// Runs on a plain Thread, not on a ContextThread like the callbacks.
			new Thread(new MasterPhoneTask(this, context, username, appId)).start();
		}
		
        // Gated by its own flag, independent of the master-phone flag, so both tasks may run at
        // the same time.
        if (SdkConstants.mobileAgentEnabled) {
            String appId = businessThread.bundle.getString("appid");
            new Thread(new MobileAgentInitTask(this, context, appId)).start();
        }
	}
}

/*
 * Runs a login as a job: onRun builds a LoginUser from a cached entry, from saved preferences
 * (mode 0) or from the live session (mode 1), then hands it to the CertLoginHandler made in
 * onStart. It then either starts the login at once or first restarts the handshake. The handler
 * reports back through onProgress, onUserUpdated and onLoginError, which write the result into
 * ConfigStore, ConfigPrefs and the LoginConstants session and end the job. onStop detaches the
 * listener and wipes the user and its transaction objects. onStart must run before onRun, since
 * onRun uses loginProcess without a null check.
 */
package com.evsario.mainlib.job;

import app.alarm.TradeNotifier;
import app.comm.packet.ConnectionManager;
import app.comm.packet.ServiceFacade;
import app.eldaren.LicenseManager;
import app.ConfigStore;
import app.client.core.config.login.LoginConstants;
import app.client.core.config.login.LoginUser;
import app.cache.storage.AppContextHolder;
import app.cache.storage.ConfigPrefs;
import app.job.JobController;
import app.job.base.BaseJob;
import app.job.base.SessionCache;
import app.cert.login.CertLoginHandler;

import android.text.TextUtils;

import java.util.HashMap;

public class JobLogin extends BaseJob implements CertLoginHandler.CertLoginListener {

	public CertLoginHandler loginProcess;

	@Override
	public void onStart() {
		loginProcess = new CertLoginHandler(AppContextHolder.context);
		// Routes the handler's progress, success and error callbacks to this job; onStop clears it
		// again.
		loginProcess.listener = this;
	}

	@Override
	public void onRun() {
		int mode = JobController.getInstance().mode;

		SessionCache cache = SessionCache.getInstance();
		// A LOGIN_DATA entry in the shared session cache takes priority and is removed, so it is
		// used once; it must be a LoginUser or the cast below throws ClassCastException.
		HashMap<String, Object> data = cache.data;
		Object cached;
		if (data != null && data.containsKey("LOGIN_DATA")) {
			cached = cache.data.remove("LOGIN_DATA");
		} else {
			cached = null;
		}
		LoginUser user = (LoginUser) cached;

		if (user == null) {
			user = new LoginUser();

			// In mode 0 the password and token are left empty and only the stored id, cif,
			// password-change stamps and cert DN are restored; for any mode other than 0 or 1 the
			// user keeps its constructor values.
			if (mode == 0) {
				// 저장된 로그인 정보로 사용자 정보를 채운다.
				user.id = ConfigPrefs.getUserId();
				user.cif = ConfigPrefs.getString("login.session.cif", "");
				// The stored value is decrypted only when non-empty, so a missing entry stays "".
				if (!user.cif.equals("")) {
					user.cif = LicenseManager.decryptAes(user.cif, "SECRET_KEY");
				}
				user.password = "";
				user.pwdChangeDate = ConfigPrefs.getString("login.pwd.date", "");
				user.pwdChangeTime = ConfigPrefs.getString("login.pwd.time", "");
				user.token = "";
				user.certDn = ConfigPrefs.getString("login.cert.dn", "");
				if (!user.certDn.equals("")) {
					user.certDn = LicenseManager.decryptAes(user.certDn, "SECRET_KEY");
				}
				user.certType = -1;

				// A saved-data login is type 1 unless the cif or either password-change stamp is
				// empty, which gives -1 and makes the check below end the job.
				user.loginType = 1;
				if (TextUtils.isEmpty(user.cif) || TextUtils.isEmpty(user.pwdChangeDate) || TextUtils.isEmpty(user.pwdChangeTime)) {
					user.loginType = -1;
				}
			} else if (mode == 1) {
				// 현재 로그인 세션 정보로 사용자 정보를 채운다.
				user.id = LoginConstants.getUserId();
				user.cif = LoginConstants.getCif();
				LoginConstants session = LoginConstants.instance;
				// The session keeps the password base64-encoded (see onUserUpdated), so it is
				// decoded here; with no session it is "".
				user.password = session == null ? "" : LicenseManager.decodeBase64(session.password);
				user.pwdChangeDate = ConfigPrefs.getString("login.pwd.date", "");
				user.pwdChangeTime = ConfigPrefs.getString("login.pwd.time", "");
				user.certDn = session == null ? "" : session.certDn;
				user.certType = -1;
				user.token = LoginConstants.getSessionToken();

				if (TextUtils.isEmpty(user.cif) || TextUtils.isEmpty(user.pwdChangeDate) || TextUtils.isEmpty(user.pwdChangeTime)) {
					user.loginType = -1;
				} else {
					String loginType = LoginConstants.getLoginType();
					// Type "3" is a cert login: certType is 1 when there is no password and 0 when
					// there is one.
					if (loginType.equals("3")) {
						user.loginType = 3;
						if (TextUtils.isEmpty(user.password)) {
							user.certType = 1;
						} else {
							user.certType = 0;
						}
					} else if (loginType.equals("2")) {
						user.loginType = 2;
					} else if (loginType.equals("1")) {
						user.loginType = 1;
					}
				}
			}

			// A type below 1 means there is not enough data to log in: the session's credentials
			// are blanked and the job finishes with code 0 without contacting the server. A user
			// taken from the cache skips this check.
			if (user.loginType < 1) {
				LoginConstants session = LoginConstants.instance;
				if (session != null) {
					session.loggedIn = false;
					session.certDn = "";
					session.sessionToken = "";
					session.password = "";
					session.cif = "";
				}
				finish(0);
				return;
			}
		}

		loginProcess.user = user;

		// 연결 상태가 50이면 핸드쉐이크부터 다시 시작하고, 로그인은 11번 메시지를 받은 뒤 시작한다.
		ConnectionManager connection = ServiceFacade.core;
		// The char '2' has code 50, the state the comment above refers to; the connection is
		// marked inactive and the login waits for progress code 11 in onProgress.
		if (connection.versionCode == '2') {
			connection.active = false;
			connection.sendHandshakeInit();
		} else {
			loginProcess.startLogin();
		}
	}

	@Override
	public void onStop() {
		if (loginProcess != null) {
			// The listener is detached first, so handler callbacks that arrive after stop no
			// longer reach this job.
			loginProcess.listener = null;
			// 로그인 정보와 전문 객체를 정리한다.
			if (loginProcess.user != null) {
				LoginUser user = loginProcess.user;
				user.id = null;
				user.cif = null;
				user.password = null;
				user.pwdChangeDate = null;
				user.pwdChangeTime = null;
				user.certDn = null;
				user.token = null;
				user.loginType = -1;
				user.userName = "";
				user.phone = "";
				user.userInfo = "";
				user.useYN = "";
				loginProcess.user = null;
			}
			// Each transaction object is cleared and dropped, so none outlives the job.
			if (loginProcess.certLoginTran != null) {
				loginProcess.certLoginTran.clearInstance();
				loginProcess.certLoginTran = null;
			}
			if (loginProcess.idInfoTran != null) {
				loginProcess.idInfoTran.clearInstance();
				loginProcess.idInfoTran = null;
			}
			if (loginProcess.certCheckTran != null) {
				loginProcess.certCheckTran.clearInstance();
				loginProcess.certCheckTran = null;
			}
			if (loginProcess.certSignTran != null) {
				loginProcess.certSignTran.clearInstance();
				loginProcess.certSignTran = null;
			}
			if (loginProcess.userCheckTran != null) {
				loginProcess.userCheckTran.clearInstance();
				loginProcess.userCheckTran = null;
			}
			if (loginProcess.userInfoTran != null) {
				loginProcess.userInfoTran.clearInstance();
				loginProcess.userInfoTran = null;
			}
			loginProcess = null;
		}
	}

	@Override
	public void onProgress(int progressCode, int objCode) {
		if (progressCode == 11) {
			// Guards against a progress event arriving after onStop has nulled the handler.
			if (loginProcess != null) {
				loginProcess.startLogin();
			}
		}
	}

	@Override
	public void onUserUpdated(LoginUser user) {
		ConfigStore.put("&USER_ID", user.id);
		ConfigStore.put("&USER_NAME", user.userName);
		ConfigStore.put("&EUGENE_CIF", user.cif);
		ConfigStore.put("LoginCertDn", user.certDn);
		ConfigStore.put("PWDCHNGDATE", user.pwdChangeDate);
		ConfigStore.put("PWDCHNGTIME", user.pwdChangeTime);
		// useYN must be longer than 6 characters; each of its first six characters is a
		// one-character flag saved under its own key, e.g. "YNYNNYx" stores Y for NYS and N for
		// AMX.
		if (!TextUtils.isEmpty(user.useYN) && user.useYN.length() > 6) {
			ConfigStore.put("OVERSEA_SISE_YN_NYS", user.useYN.substring(0, 1));
			ConfigStore.put("OVERSEA_SISE_YN_AMX", user.useYN.substring(1, 2));
			ConfigStore.put("OVERSEA_SISE_YN_NAS", user.useYN.substring(2, 3));
			ConfigStore.put("OVERSEA_SISE_YN_HKS", user.useYN.substring(3, 4));
			ConfigStore.put("OVERSEA_SISE_YN_SHS", user.useYN.substring(4, 5));
			ConfigStore.put("OVERSEA_SISE_YN_SZS", user.useYN.substring(5, 6));
		}

		ConfigPrefs.saveUserId(user.id);
		// user.cif must be non-null here; it is saved encrypted unless it is empty.
		if (!user.cif.equals("")) {
			ConfigPrefs.putString("login.session.cif", LicenseManager.encryptAes(user.cif, "SECRET_KEY"));
		} else {
			ConfigPrefs.putString("login.session.cif", user.cif);
		}
		// The stamps are overwritten only when non-empty, so an empty reply keeps the earlier
		// values.
		if (!TextUtils.isEmpty(user.pwdChangeDate)) {
			ConfigPrefs.putString("login.pwd.date", user.pwdChangeDate);
		}
		if (!TextUtils.isEmpty(user.pwdChangeTime)) {
			ConfigPrefs.putString("login.pwd.time", user.pwdChangeTime);
		}

		LoginConstants session = LoginConstants.instance;
		if (session != null) {
			session.userId = user.id;
			// Password and phone are kept base64-encoded in the session, matching the decodeBase64
			// in onRun's mode 1.
			session.password = LicenseManager.encodeBase64(user.password);
			session.userName = user.userName;
			session.cellNo = LicenseManager.encodeBase64(user.phone);
			session.cif = user.cif;
			session.certDn = user.certDn;
		}

		// Types 1 and 2 are both non-cert logins and differ only in the stored type string; the
		// cert DN and token are blanked.
		if (user.loginType == 1 || user.loginType == 2) {
			if (user.loginType == 1) {
				if (session != null) {
					session.loggedIn = true;
					session.nonCertLogin = true;
					session.certDn = "";
					session.sessionToken = "";
					LoginConstants.setLoginType("1");
				}
			} else {
				if (session != null) {
					session.loggedIn = true;
					session.nonCertLogin = true;
					session.certDn = "";
					session.sessionToken = "";
					LoginConstants.setLoginType("2");
				}
			}
		} else if (user.isCertLogin()) {
			ConfigPrefs.setSessionToken(user.token);
			if (session != null) {
				session.sessionToken = LicenseManager.encodeBase64(user.token);
				session.loggedIn = true;
				session.nonCertLogin = false;
				LoginConstants.setLoginType("3");
			}
		}

		ConfigStore.save();

		// 설정도 구독 리스트에 반영한다.
		try {
			TradeNotifier notifier = TradeNotifier.sInstance;
			notifier.setZ04Subscription(true);
			notifier.setZ05Subscription(true);
			notifier.setStockRealtimeSubscription(true);
			notifier.setMarketGuideSubscription(true);
			notifier.setChegyulSubscription(true);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		finish(0);
	}

	@Override
	public void onLoginError(String tranId, String errorCode, String errorMsg) {
		// The session is cleared before anything else; the error message goes into jobData.value
		// for whoever reads the job result.
		LoginConstants.clear();
		// Mode 0 ends with finish(0); any other mode ends with abort(1).
		jobData.value = errorMsg;
		if (JobController.getInstance().mode == 0) {
			finish(0);
		} else {
			abort(1);
		}
	}

}

/*
 * Logs the user out as a job: unless no session is logged in, onRun sends a logout request through
 * the LogoutHandler made in onStart and then posts a job message. onProgress with code 13 tears
 * down local state: the account list, the realtime subscriptions, the session and the saved
 * password-change stamps. Because those stamps are blanked, a later mode-0 JobLogin finds them
 * empty and ends without logging in.
 */
package com.evsario.mainlib.job;

import app.alarm.TradeNotifier;
import app.comm.packet.ServiceFacade;
import app.client.core.alarm.buffer.FixedRecordBuffer;
import app.ConfigStore;
import app.openapi.core.data.AccountManager;
import app.client.core.config.login.LoginConstants;
import app.cache.storage.AppContextHolder;
import app.cache.storage.ConfigPrefs;
import app.job.JobController;
import app.job.base.BaseJob;
import app.job.login.LogoutHandler;
import app.data.model.Request;

public class JobLogout extends BaseJob {

	public LogoutHandler logoutProcess;

	@Override
	public void onStart() {
		logoutProcess = new LogoutHandler(AppContextHolder.context);
	}

	@Override
	public void onRun() {
		LoginConstants session = LoginConstants.instance;
		boolean loggedIn;
		if (session == null) {
			loggedIn = false;
		} else {
			loggedIn = session.loggedIn;
		}
		if (!loggedIn) {
			// 이미 로그아웃 상태이면 그냥 진행한다
			finish(0);
			return;
		}

		// 로그아웃을 시작한다
		FixedRecordBuffer record = new FixedRecordBuffer(10);
		record.leftAlign = false;
		record.append(LoginConstants.getUserId(), 9);
		String certFlag;
		if (session == null ? false : session.nonCertLogin) {
			certFlag = "0";
		} else {
			certFlag = "1";
		}
		record.append(certFlag, 1);

		Request request = new Request();
		request.callback = logoutProcess;
		request.kind = '0';
		request.options = 0;
		request.trCode = "OBC1156U";
		request.body = record.buffer;
		// The handle of the sent request is kept on the handler, which is also the request's
		// callback.
		logoutProcess.logoutTran = ServiceFacade.sendRequest(request);
		// onProgress below does its cleanup only for progress code 13, the value passed here.
		JobController.getInstance().sendMessage(14, 13, 0);
	}

	@Override
	public void onStop() {
		logoutProcess = null;
	}

	@Override
	public void onProgress(int progressCode, int objCode) {
		if (progressCode == 13) {
			AccountManager.getInstance().accounts.removeAllElements();

			try {
				TradeNotifier notifier = TradeNotifier.sInstance;
				notifier.setZ04Subscription(false);
				notifier.setZ05Subscription(false);
				notifier.setStockRealtimeSubscription(false);
				notifier.setMarketGuideSubscription(false);
				notifier.setChegyulSubscription(false);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			LoginConstants.clear();

			// The saved user id and encrypted cif are kept; only the password-change stamps and
			// the stored cert password entry are blanked.
			ConfigPrefs.putString("login.pwd.date", "");
			ConfigPrefs.putString("login.pwd.time", "");
			ConfigPrefs.putString("login.cert.pwd.aes", "");
			ConfigStore.put("PWDCHNGDATE", "");
			ConfigStore.put("PWDCHNGTIME", "");
			ConfigStore.save();

			finish(0);
		}
	}

}

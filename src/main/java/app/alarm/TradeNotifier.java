/*
 * Registers and cancels the server's real-time feeds through ServiceFacade, then parses the
 * fixed-width records those feeds push back and turns them into dialogs, toasts or shared state.
 * Each set...Subscription method either sends one or more OutgoingPacket requests with this object
 * as listener, or, when switched off, calls ServiceFacade.dispatchTo with the same codes.
 * onPacketReceived receives every reply. It branches on the packet code, reads fields at fixed
 * offsets, and then shows an alert, updates the ChegyulState or MarketStateHolder kept in
 * StateRegistry, or queues notice messages. The notice queue in messages is drained one entry at a
 * time by showNextMessage, and the optional handler receives message codes from dialog buttons.
 */
package app.alarm;

import app.api.PacketListener;
import app.network.packet.IncomingPacket;
import app.network.packet.OutgoingPacket;

import app.client.core.alarm.buffer.FixedRecordBuffer;
import app.ConfigStore;
import app.openapi.core.data.AccountManager;
import app.client.core.data.state.ChegyulState;
import app.client.core.data.state.MarketStateHolder;
import app.client.core.data.state.StateRegistry;
import app.client.core.config.login.LoginConstants;
import app.client.core.data.model.OrderRecord;
import app.cache.storage.AppContextHolder;
import app.cache.storage.ConfigPrefs;
import app.comm.packet.ServiceFacade;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class TradeNotifier implements PacketListener 
{
	public static TradeNotifier sInstance = null;
	public Context mContext = null;
	/**
	 * Optional receiver for the codes 311 and 312 sent by dialog buttons and by the exitclient
	 * notice; while null, those actions send nothing.
	 */
	public Handler handler = null;

	/**
	 * Pending notice entries from the latest ZMG broadcast; null when no batch is in progress, and
	 * replaced outright by each new ZMG packet.
	 */
	public ArrayList<String> messages = null;

	/**
	 * Only stores the context; showAlert builds its dialogs from it, while notice dialogs in
	 * showNextMessage use AppContextHolder.context instead.
	 */
	public TradeNotifier(Context context)
	{
		mContext = context;
	}
	
	/**
	 * 실시간 Z04 등록/해제
	 * 
	 * @param isOn        (ON, OFF)
	 */
	public void setZ04Subscription(boolean isOn)
	{
		if (isOn)
		{
			String data = LoginConstants.getUserId();
			
			// 패킷전송클래스에 전송요청
			OutgoingPacket pd = new OutgoingPacket();
			pd.code = "Z04";
			// Length is taken from the encoded bytes rather than the character count, so it
			// matches the data array sent with it.
			pd.length = data.getBytes().length;
			pd.data = data.getBytes();
			pd.listener = this;
			ServiceFacade.handlePayload(pd);
		}
		else
		{
			ServiceFacade.dispatchTo("Z04", this);
		}
	}
	
	/**
     * 실시간 장운영정보(RSS, RFS) 등록/해제
     */
    public void setStockRealtimeSubscription(boolean isOn) 
    {
        // The same payload "K" is sent under two codes; replies to both are handled by the
        // market-status branch of onPacketReceived.
        if( isOn ) 
        {
            String data = "K";
            
            // 패킷전송클래스에 전송요청
            OutgoingPacket pd = new OutgoingPacket();
            pd.code = "RSS";
            pd.length = data.getBytes().length;
            pd.data = data.getBytes();
            pd.listener = this;
            ServiceFacade.handlePayload(pd);
        
            // 패킷전송클래스에 전송요청
            pd = new OutgoingPacket();
            pd.code = "RFS";
            pd.length = data.getBytes().length;
            pd.data = data.getBytes();
            pd.listener = this;
            ServiceFacade.handlePayload(pd);
        }
        else {
            ServiceFacade.dispatchTo("RSS", this);
            ServiceFacade.dispatchTo("RFS", this);
        }
    }
	
	/**
	 * 실시간 Z05 등록/해제
	 * 
	 * @param isOn        (ON, OFF)
	 */
	public void setZ05Subscription(boolean isOn)
	{
		if (isOn)
		{
			String data = LoginConstants.getUserId();
			
			// 패킷전송클래스에 전송요청
			OutgoingPacket pd = new OutgoingPacket();
			pd.code = "Z05";
			pd.length = data.getBytes().length;
			pd.data = data.getBytes();
			pd.listener = this;
			ServiceFacade.handlePayload(pd);
		}
		else
		{
			ServiceFacade.dispatchTo("Z05", this);
		}
	}

	/**
	 * 실시간 체결 등록/해제 (RSC, RGC, RFC, RBC, RDC)
	 * 
	 * @param isOn        (ON, OFF)
	 */
	public void setChegyulSubscription(boolean isOn)
	{
		// When there is no AccountManager instance or no accounts, nothing is sent and the
		// order-fill feeds stay unregistered.
		if (isOn)
		{
			AccountManager assetDeal = null;

            assetDeal = AccountManager.getInstance();
			if(assetDeal == null)
				return;

			if(assetDeal.accounts.size() > 0)
			{
				ArrayList<String> listAccount = new ArrayList<String>();
				for(int i=0; i<assetDeal.accounts.size(); i++)
				{
					// Each entry is the account number followed by the product code;
					// sendRealtimeList splits it at character 11, so the account number must be
					// exactly 11 characters for the product code to be read correctly.
					OrderRecord vsOrder = new OrderRecord(assetDeal.getAccount(i));
					//계좌번호 + 계좌상품 code
					listAccount.add(vsOrder.accountNo + vsOrder.productCode);
				}

                // Each feed is first registered with the user id padded to 11 bytes, and only
                // afterwards sent its account list.
                String sAccList = LoginConstants.getUserId();
                sendRealtimeRequest("RSC", sAccList); // 주식주문 현황 요청
                sendRealtimeRequest("RGC", sAccList); // 해외주식주문 현황 요청
                sendRealtimeRequest("RFC", sAccList); // 선물옵션주문 현황 요청
                sendRealtimeRequest("RBC", sAccList); // 채권주문 현황 요청
                sendRealtimeRequest("RDC", sAccList); // CFD 주문 요청

                // Each code gets its own filtered list: RFC keeps only accounts whose product code
                // is 0020, and the other codes keep every other account.
                sendRealtimeList("RSC", listAccount);
                sendRealtimeList("RGC", listAccount);
                sendRealtimeList("RFC", listAccount);
                sendRealtimeList("RBC", listAccount);
                sendRealtimeList("RDC", listAccount);
			}
		}
		else
		{
			ServiceFacade.dispatchTo("RSC", this);
			ServiceFacade.dispatchTo("RGC", this);
			ServiceFacade.dispatchTo("RFC", this);
			ServiceFacade.dispatchTo("RBC", this);
			ServiceFacade.dispatchTo("RDC", this);
		}
	}

	/**
	 * 공지 메시지(ZMG) 등록/해제
	 *
	 * @param isOn        (ON, OFF)
	 */
	public void setMarketGuideSubscription(boolean isOn)
	{
		// Three ZMG requests are sent, for the prefixes M_, S_ and U_, and each is padded to 10
		// bytes by sendMarketGuideRequest; the server code part is empty when
		// LoginConstants.instance is null.
		if (isOn)
		{

			// M_480;
			sendMarketGuideRequest(String.format("M_%s", "480"));
			sendMarketGuideRequest(String.format("S_%s", LoginConstants.instance == null ? "" : LoginConstants.instance.serverCode));
			sendMarketGuideRequest(String.format("U_%s", LoginConstants.getUserId()));
		}
		else
		{
			ServiceFacade.dispatchTo("ZMG", this);
		}
	}

	@Override
	public void onPacketReceived(IncomingPacket ip)
	{
        // FixedRecordBuffer reads fields in sequence and each skip or read moves its cursor
        // forward, so the order and widths of the calls below must match the record layout
        // exactly.
        int dataLen = ip.length;
        byte[] data = ip.data;

		// byte => String
        FixedRecordBuffer cBuff = new FixedRecordBuffer(data, dataLen);

        String sKey = ip.code;
        String sMsg = "";

        String sData = new String(data); // data
        String sLog = "BC Code:"+sKey+"data:"+sData;

		if("Z04".equalsIgnoreCase(sKey))
		{
			// Z04 reports another login with this user's id. The 32-byte customer id follows a
			// 32-byte skip, and a notice carrying this session's own id is ignored.
			cBuff.skip(32);
            String sCustomerId = cBuff.read(32).trim();
            String myCustomerId = ServiceFacade.core.getReceivedString();

            if( sCustomerId.equals(myCustomerId) ) {
                return;
            }

            // The next fields are a 3-byte media code, a 38-byte login identifier, a 2-byte area
            // code and a 2-byte login type, each trimmed.
            String sMediaGubn = cBuff.read(3).trim();
			String sLoginIdentify = cBuff.read(38).trim();
            String sAreaGubn = cBuff.read(2).trim();

            String sLoginGubn = cBuff.read(2).trim();

            // 해외주식 실시간 시세 중복접속
            if( sAreaGubn.equals("99") ) {
                if( !LoginConstants.isEnabled("") ){
                    return;
                }
                sMsg = "해외주식 실시간 시세 중복접속으로 프로그램을 종료합니다.";
            }
			else if("10".equals(sLoginGubn))
			{
                sMsg = "타 단말에서 인증 로그인을 하였습니다. 접속을 해제합니다.";
			}
			else if("40".equals(sLoginGubn))
			{
				// The time shown is the device's local time when the packet is handled, not a time
				// carried in the record.
				Calendar cal = Calendar.getInstance();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String dateTime = sdf.format(cal.getTime());

				if(sMediaGubn.equals("400") || sMediaGubn.equals("410"))
				{
					sMsg = String.format("%s\n[스마트챔피언MTS(iOS)]\n에서 동일한 ID로 로그인 되었습니다.", dateTime);
				}
				else if(sMediaGubn.equals("420") || sMediaGubn.equals("430"))
				{
					sMsg = String.format("%s\n[스마트챔피언MTS(안드로이드)]\n에서 동일한 ID로 로그인 되었습니다.", dateTime);
				}
				else if(sMediaGubn.equals("B00"))
				{
					sMsg = String.format("%s\n[핀테크앱서비스]\n에서 동일한 ID로 로그인 되었습니다." , dateTime);
				}
				else if (sLoginIdentify.length() >= 12)
				{
					sMsg = String.format("%s\n[챔피언플러스 HTS]\n(%s.%s.%s.%s)에서 동일한\n ID로 로그인 되었습니다.",
							dateTime,
							sLoginIdentify.substring(0, 3),
							sLoginIdentify.substring(3, 6),
							sLoginIdentify.substring(6, 9),
							sLoginIdentify.substring(9, 12));
				}
				else
				{
					sMsg = String.format("%s\n[챔피언플러스 HTS]\n에서 동일한\n ID로 로그인 되었습니다.", dateTime);
				}
			}
			else
			{
				sMsg = "다중접속허용구분 오류";
			}

            // Area 99 passes the marker "global_real", so showAlert builds the two-button dialog;
            // every other case passes the login type, and "10" there sends 311 to the handler once
            // the dialog is dismissed.
            if( sAreaGubn.equals("99") ) {
                showAlert("알림", sMsg, "global_real");
            }else {
                showAlert("알림", sMsg, sLoginGubn);
            }

		}
		else if("Z05".equalsIgnoreCase(sKey))
		{
		}
		else if("RSC".equalsIgnoreCase(sKey) || "RBC".equalsIgnoreCase(sKey))
        {
            // Every order-fill branch returns early when the preference alrim.chegyul is false;
            // the preference counts as true when it is unset.
            sLog = "주식/채권 실시간체결 : "+ConfigPrefs.getBoolean("alrim.chegyul", true);

            if( !ConfigPrefs.getBoolean("alrim.chegyul", true) ) {
                return;
            }

			// Only processing codes 10, 11 and 12 and result codes 21 and 24 get through. Fields
			// read without being kept are read only to move the cursor to the next field.
			cBuff.skip(43);

            String sProcCode = cBuff.read(2).trim(); // 처리구분코드 : 10, 11, 12
            if(sProcCode.equals("10") || sProcCode.equals("11") || sProcCode.equals("12")) {
            }else{
                return;
            }

            String sErrCnt = cBuff.read(11).trim();
            cBuff.skip(18);
            cBuff.read(12).trim();
            cBuff.skip(2);

            String sRsltCode = cBuff.read(2).trim(); //조회사유코드 : 21, 24
            if(sRsltCode.equals("21") || sRsltCode.equals("24")) {
            }else{
                return;
            }

            String sRsltMsg = cBuff.read(30).trim();
            cBuff.skip(88);
			String sConfirmSell = cBuff.read(1).trim();
			cBuff.skip(110);
			String sProdCode = cBuff.read(18).trim();
			String sStockCode	= cBuff.read(18).trim();
			cBuff.skip(36);
			String sSkipYn = cBuff.read(1).trim();

			// A skip flag of "y" in either case drops the record before shared state is touched.
			if( sSkipYn.equalsIgnoreCase("y") ){
				return;
			}

			// Slot 1 of StateRegistry is cast to ChegyulState, and flag records which feed
			// produced the fill: RSC 1, RFC 2, RBC 3, RCC 4, RDC 5, RGC 6. Only RSC and RBC also
			// store the 11-byte field in info.
			ChegyulState csCache = (ChegyulState)StateRegistry.get(1);
			if("RSC".equalsIgnoreCase(sKey))
			{
				csCache.flag = 1;
			}
			else
			{
				csCache.flag = 3;
			}
			csCache.info = sErrCnt;
		}
		else if("RDC".equalsIgnoreCase(sKey))
        {
            sLog = "CFD 실시간체결 : "+ConfigPrefs.getBoolean("alrim.chegyul", true);

            if( !ConfigPrefs.getBoolean("alrim.chegyul", true) ) {
                return;
            }

            // The RDC layout differs from RSC: the gap after the 11-byte field is 28 bytes instead
            // of 18, and the message field is 50 bytes wide.
            cBuff.skip(43);

            String sProcCode = cBuff.read(2).trim(); // 처리구분코드 : 10, 11, 12
            if(sProcCode.equals("10") || sProcCode.equals("11") || sProcCode.equals("12")) {
            }else{
                return;
            }

            cBuff.read(11).trim();
            cBuff.skip(28);
            cBuff.read(12).trim();
            cBuff.skip(2);

            String sRsltCode = cBuff.read(2).trim(); //조회사유코드 : 21, 24
            if(sRsltCode.equals("21") || sRsltCode.equals("24")) {
            }else{
                return;
            }

            cBuff.read(50).trim();
            cBuff.skip(36);
            String sTradeGubn = cBuff.read(1).trim();
            if(!sTradeGubn.equals("1")) {
                sTradeGubn.equals("2");
            }
            cBuff.skip(61);
            cBuff.skip(129);
            cBuff.read(18).trim();
            cBuff.read(18).trim();
            cBuff.skip(20);

			ChegyulState csCache = (ChegyulState)StateRegistry.get(1);
			csCache.flag = 5;
        }
		else if("RGC".equalsIgnoreCase(sKey))
        {
            sLog = "해외주식 실시간체결 : "+ConfigPrefs.getBoolean("alrim.chegyul", true);

            if( !ConfigPrefs.getBoolean("alrim.chegyul", true) ) {
                return;
            }

            cBuff.skip(43);

            String sProcCode = cBuff.read(2).trim(); // 처리구분코드 : 10, 11, 12
            if(sProcCode.equals("10") || sProcCode.equals("11") || sProcCode.equals("12")) {
            }else{
                return;
            }

            String sErrCnt = cBuff.read(11).trim();
            // Unlike RSC and RBC, RGC has no 2-byte gap before the result code, so its later
            // offsets are shifted.
            cBuff.skip(18);
            cBuff.read(12).trim();

            String sRsltCode = cBuff.read(2).trim(); //조회사유코드 : 21, 24
            if(sRsltCode.equals("21") || sRsltCode.equals("24")) {
            }else{
                return;
            }

            String sRsltMsg = cBuff.read(30).trim();
            cBuff.skip(88);
            String sConfirmSell = cBuff.read(1).trim();
            cBuff.skip(44);
            String sProdCode = cBuff.read(18).trim();
            String sStockCode = cBuff.read(18).trim();
            String sClsfyCode = cBuff.read(3).trim();

			ChegyulState csCache = (ChegyulState)StateRegistry.get(1);
			csCache.flag = 6;
        }
		else if("RFC".equalsIgnoreCase(sKey) || "RCC".equalsIgnoreCase(sKey))
        {
			// RCC shares this branch with RFC; setChegyulSubscription never registers RCC, but
			// sendRealtimeList would filter its accounts the same way as RFC.
			sLog = "선옵 실시간체결 : "+ConfigPrefs.getBoolean("alrim.chegyul", true);
			if( !ConfigPrefs.getBoolean("alrim.chegyul", true) ) {
                return;
            }

			cBuff.skip(43);

            String sProcCode = cBuff.read(2).trim(); // 처리구분코드 : 10, 11, 12
            if(sProcCode.equals("10") || sProcCode.equals("11") || sProcCode.equals("12")) {
            }else{
                return;
            }

            String sErrCnt = cBuff.read(11).trim();
            cBuff.skip(10);
            cBuff.read(12).trim();
            cBuff.read(30).trim();
            cBuff.skip(2);

            String sRsltCode = cBuff.read(2).trim(); //조회사유코드 : 21, 24
            if(sRsltCode.equals("21") || sRsltCode.equals("24")) {
            }else{
                return;
            }

			cBuff.skip(82);

			String confirmSell = cBuff.read(1).trim();
			cBuff.skip(114);
            cBuff.read(18).trim();
            String sProdCode = cBuff.read(18).trim();

			ChegyulState csCache = (ChegyulState)StateRegistry.get(1);
			if("RFC".equalsIgnoreCase(sKey))
			{
				csCache.flag = 2;
			}
			else
			{
				csCache.flag = 4;
			}
        }
        else if("RSS".equalsIgnoreCase(sKey) || "RFS".equalsIgnoreCase(sKey))
        {
            sLog = "장운영정보 : "+ConfigPrefs.getBoolean("common.marketstatus", true);
            // Slot 0 of StateRegistry is cast to MarketStateHolder; the notice values reach
            // ConfigStore only for the STK market and only when update returns true.
            MarketStateHolder mskCache = (MarketStateHolder)StateRegistry.get(0);

            cBuff.skip(25);
            String sReqMkt = cBuff.read(3).trim();
            String sNoticeGubn = cBuff.read(2).trim();
            String sNoticeType = cBuff.read(3).trim();

            if(!sReqMkt.equals("STK")) { return; } // 요청시장이 STK 가 아닌 경우 패스
            if(!mskCache.update(sNoticeGubn, sNoticeType)) { return; }

            // 장운영정보 변경
            ConfigStore.put("MarketNoticeGubn", sNoticeGubn);
            ConfigStore.put("MarketNoticeType", sNoticeType);
        }
		else if("ZMG".equalsIgnoreCase(sKey))
		{
			// The whole buffer is read, its first 33 characters are dropped, and the rest is split
			// on ";" into the queue, which replaces any unfinished batch. The payload must
			// therefore be at least 33 characters long.
			messages = new ArrayList<String>();
			String broadMsg = cBuff.read(cBuff.length);
			broadMsg = broadMsg.substring(33);
			
			messages = AppContextHolder.split(broadMsg, ";");
			showNextMessage();
		}
		return;
	}
	
	/**
	 * Gates the area-99 dialog: while false, showAlert returns for "global_real" without showing
	 * anything.
	 */
	public boolean canRetry = false;
	public void showAlert(String title, String sMsg, String loginGubn)
	{
		AlertDialog.Builder builder = null;
		builder = new AlertDialog.Builder(mContext);
		
		builder.setMessage(sMsg);

	    // The area-99 dialog cannot be cancelled. Its two buttons dismiss it and send 311 or 312
	    // to the handler.
	    if( loginGubn.equals("global_real") ) {
	    	if(!canRetry)
	    		return;
	    	builder.setTitle(title).setCancelable(false).setPositiveButton("재실행", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					//재실행
					dialog.dismiss();
					
					if(handler != null)
						handler.sendEmptyMessage(311);
				}
			}).setNegativeButton("종료", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					//종료
					dialog.dismiss();
					
					if(handler != null)
						handler.sendEmptyMessage(312);
				}
			});
        }else{
        	// Any other login notice gets a single confirm button; the dismiss listener runs
        	// however the dialog closes and sends 311 only for login type "10".
        	builder.setTitle(title).setPositiveButton("확인", null).setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					if(loginGubn.equals("10") && handler != null)
						handler.sendEmptyMessage(311);
				}
			});
        }
	    builder.create().show();
	}

	public final void sendRealtimeList(String sBCCode, ArrayList<String> listAccount)
	{
		OutgoingPacket pd = new OutgoingPacket();
		pd.code = sBCCode;
		// length stays 11, the width of one account entry, while data grows by 11 bytes for each
		// account kept; e.g. two kept accounts give 22 bytes.
		pd.length = 11;

		for (int i=0; i<listAccount.size();i++)
		{
			// substring(11) is the product code appended in setChegyulSubscription; 0020 accounts
			// are sent only under RFC or RCC, and all others only under the remaining codes.
			if (listAccount.get(i).substring(11).equals("0020"))
			{
				if (!sBCCode.equals("RFC") && !sBCCode.equals("RCC")) continue;
			}
			else
			{
				if (sBCCode.equals("RFC") || sBCCode.equals("RCC")) continue;
			}
			
			String data = listAccount.get(i).substring(0, 11);
			// length is fixed at 11 above, so this branch runs for every account that passes the
			// filter. If none passes, data stays null when the packet is sent.
			if (pd.length > 0)
			{
	            int nDataSize = pd.length;
	            
	            // Padding with spaces keeps the 11-byte substring and copy inside the string even
	            // when the account part is shorter than 11 characters.
	            data += "                               ";
	            
	            if (pd.data == null) {
	                pd.data = data.substring(0, nDataSize).getBytes();
	            } else {
	                byte[] pTemp = new byte[pd.data.length + nDataSize];
	                byte[] pDatas = data.getBytes();
	                
	                System.arraycopy(pd.data, 0, pTemp, 0, pd.data.length);
	                // Copies exactly nDataSize bytes of the padded entry after the bytes already
	                // collected, which assumes one byte per character in the account number.
	                System.arraycopy(pDatas, 0, pTemp, pd.data.length, nDataSize);
	                pd.data = pTemp;
	            }
	        }
		}

		pd.listener = this;
		ServiceFacade.handlePayload(pd);
	}
	
	public final void sendRealtimeRequest(String sBCCode, String sData)
	{
		// 패킷전송클래스에 전송요청
		OutgoingPacket pd = new OutgoingPacket();
		pd.code = sBCCode;
		pd.length = 11;
		// %-11s left-justifies the value and pads it with spaces to 11 characters, e.g. a
		// 6-character id gets 5 trailing spaces.
		pd.data = String.format("%-11s", sData).getBytes();
		pd.listener = this;
		ServiceFacade.handlePayload(pd);
	}

	/**
	 * 공지 메시지(ZMG) 요청
	 *
	 * @param sData
	 */
	public final void sendMarketGuideRequest(String sData)
	{
		OutgoingPacket pd = new OutgoingPacket();
		pd.code = "ZMG";
		pd.length = 10;
		// Pads to the 10-byte field, e.g. "M_480" becomes "M_480" followed by five spaces.
		pd.data = String.format("%-10s", sData).getBytes();
		pd.listener = this;
		ServiceFacade.handlePayload(pd);
	}

	/**
	 * Shows one queued notice per call. tickermsg entries become toasts and the method continues
	 * at once. msg and msgwithcancel entries open a modal dialog whose NoticeConfirmListener is
	 * given this object. exitclient clears the queue and sends 312. Unrecognised entries are
	 * skipped.
	 */
	public final void showNextMessage()
	{
		if(messages == null)
			return;
		
		// An empty queue is reset to null, so later calls return at the first check.
		if(messages.size() < 1)
		{
			messages.clear();
			messages = null;
			return;
		}
		
		String message = messages.get(0);
		// The head is removed before it is shown, so the next call, from recursion or from a
		// dialog listener, moves on to the following entry.
		messages.remove(0);
		
		// Checks use contains, not a prefix test, and their order matters: "tickermsg " also
		// contains "msg ", so it must be tested first.
		if(message.contains("tickermsg "))
		{
			// Without an application context this returns and leaves the remaining entries queued.
			if(AppContextHolder.context == null)
				return;
			
			String strMsg = message.replace("tickermsg ", "").replace("\"", "");
			Toast.makeText(AppContextHolder.context, strMsg, Toast.LENGTH_LONG).show();
			// Consecutive ticker entries are shown by recursion, one call deeper for each entry.
			showNextMessage();
		}
		else if(message.contains("msg "))
		{
			String strMsg = message.replace("msg ", "").replace("\"","");
			
			AlertDialog.Builder builder = new AlertDialog.Builder(AppContextHolder.context);
			builder.setTitle("공지")
					.setMessage(strMsg)
					.setPositiveButton("확인", new NoticeConfirmListener(this))
					.setCancelable(false);
			builder.create().show();
		}
		else if(message.contains("msgwithcancel "))
		{
			String strMsg = message.replace("msgwithcancel ", "").replace("\"","");
			
			AlertDialog.Builder builder = new AlertDialog.Builder(AppContextHolder.context);
			builder.setTitle("공지")
				.setMessage(strMsg)
				.setPositiveButton("확인", new NoticeConfirmListener(this))
				.setNegativeButton("아니오", new NoticeConfirmListener(this))
				.setCancelable(false);
			builder.create().show();
		}
		else if(message.contains("exitclient"))
		{
			if(messages != null)
			{
				messages.clear();
				messages = null;
			}
			if(handler != null)
				handler.sendEmptyMessage(312);
		}
		else
		{
			showNextMessage();
		}
	}
	
}

/*
 * Keeps a client link to the server on one of two paths and carries requests and real-time
 * subscriptions over it. On the socket path, scheduleConnect posts message 101 to messageHandler,
 * handleMessage starts a thread that runs run(), and run() opens the primary socket and, when
 * useSecondary is set, a second one, each with a reader and a writer thread, then sends the MCI
 * init once the writer is ready. requestDisconnect posts 111, which tears the sockets down through
 * disconnectSocket. Packets of kind 12 and requests of format 11 go instead through the SocketHub
 * singleton as JSON inside WebSocket text frames. On both paths a Processor kept per code tracks
 * which listeners hold which real-time keys. Hub status events come back through onConnectStatus,
 * which retries login() until the static retryCount runs out.
 */
package app.comm.packet;

import app.asset.util.AssetUtil;
import app.handshake.exception.CryptoException;
import app.eldaren.LicenseManager;
import app.ConfigStore;
import app.client.core.config.login.LoginConstants;
import app.net.packet.PacketManager;
import app.cache.storage.AppContextHolder;
import app.cache.storage.NetworkMonitor;
import app.data.buffer.PacketBuffer;
import app.network.packet.OutgoingPacket;
import app.data.model.PacketResult;
import app.data.model.Processor;
import app.data.model.Request;
import app.data.model.Slot;
import app.stream.comm.core.registry.RecoveryManager;
import app.socket.SocketManager;
import app.stream.comm.core.socket.callback.SocketHubCallback;
import app.stream.comm.core.socket.hub.SocketHub;
import app.api.PacketListener;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own worker thread body (run), as the callback of its own Handler (handleMessage) and
 * as the status sink of SocketHub (onConnectStatus), so one instance holds the socket state, the
 * packet store and the retry state for all three.
 */
public class ConnectionManager implements Runnable, Handler.Callback, SocketHubCallback {
	public static boolean initialized = false;

	public static byte[] headerBuffer = new byte[8];

	/**
	 * While true, isRealTimeCode accepts every packet as soon as callbackHandler is set and never
	 * looks at realtimeCodes.
	 */
	public boolean reconnectAllowed = true;
	/**
	 * Gates opening, the isConnected check and the teardown of the second socket with its reader
	 * and sender.
	 */
	public boolean useSecondary = true;

	/**
	 * Static, so every instance shares it; canRetry raises it, and status 0 or 5 from the hub
	 * resets it to 0.
	 */
	public static int retryCount = 0;	//초기 접속 재시도

	public boolean active = true;
	public byte versionCode = (byte) '1';

	/**
	 * Raised only by canReconnect, which allows ten calls; nothing here resets it.
	 */
	public int reconnectCount = 0;	//연결끊김 재시도 횟수
	
	public byte[] receivedData = null;
	public String errorText = "";

	public byte mode = (byte) 'I';
	public byte padding = (byte) ' ';
	public byte[] payload = null;
	
	public String host = "";
	public int port = 0;

	/**
	 * Bound to the looper of the thread that constructs this object; it carries only what=101
	 * (connect) and what=111 (disconnect), both handled by handleMessage.
	 */
	public final Handler messageHandler = new Handler(this);
	/**
	 * Receives what=1 for connect status and what=2 for disconnect status, with the error code in
	 * arg1; while it is null no status is posted and isRealTimeCode answers false.
	 */
	public EventHandler callbackHandler = null;

	/**
	 * Socket-path packet store: slot allocation, request building, splitting into packets and the
	 * map of Processors per code; most socket-path methods return false or an error code while it
	 * is null.
	 */
	public PacketManager store = null;
	public Socket socket = null;
	public StreamReader reader = null;
	public PacketSender writer = null;

	public Socket secondarySocket = null;
	public StreamReader secondaryReader = null;
	public SecondarySender secondaryWriter = null;
	public ConnectionManager.ResponseListener listener = null;

	/**
	 * Codes accepted as real-time only while reconnectAllowed is false.
	 */
	public String[] realtimeCodes = { "Z05", "RSC", "RFC", "RBC", "RCC", "ZMG", "Z04", "RSS", "RFS", "RDC", "RGC" };

	public interface ResponseListener {
	}

	/**
	 * Its run() calls shutdown(), which closes both sockets and clears the store's slots.
	 */
	public final Thread shutdownThread = new Thread() {
		@Override
		public void run() {
			shutdown();
		}
	};

	/**
	 * Only constructs a LicenseManager and keeps no reference to it; sendHandshakeInit reads
	 * LicenseManager.instance.
	 */
	public ConnectionManager() {
		new LicenseManager();
	}

	/**
	 * Decides in order: no callbackHandler gives false, reconnectAllowed gives true, otherwise
	 * true only when the packet's code is one of realtimeCodes by equals.
	 */
	public boolean isRealTimeCode(OutgoingPacket poe) {
		if (null == this.callbackHandler) {
			return false;
		}

		if (true == this.reconnectAllowed) {
			return true;
		}

		int i;

		for (i = 0; i < this.realtimeCodes.length; i++) {
			if (poe.code.equals(this.realtimeCodes[i])) {
				return true;
			}
		}

		return false;
	}

	/**
	 * The slots are cleared even when no socket is up, so pending requests are dropped either way.
	 * The message goes to the front of the queue so the teardown runs before any queued connect,
	 * and hasMessages(111) stops a second disconnect from being queued.
	 */
	public void requestDisconnect(int reason) {
		if (this.store != null) {
			this.store.clearSlots();
		}

		if (true == isConnected()) {
			if (this.messageHandler.hasMessages(111)) {
				return;
			}

			Message message = new Message();
			message.what = 111;
			message.arg1 = reason;
			this.messageHandler.sendMessageAtFrontOfQueue(message);
		}
	}

	/**
	 * Returns false in every case, so the Handler's own handleMessage also runs after this one.
	 */
	public boolean handleMessage(Message m) {
		switch (m.what) {
		case 101:
			// While a disconnect is still queued, scheduleConnect posts nothing, so no thread
			// starts for this request; otherwise a thread starts only when no primary socket
			// exists, and a 101 arriving while connected is ignored.
			if (this.messageHandler.hasMessages(111)) {
				scheduleConnect();
			} else if (null == this.socket) {
				Thread t = new Thread(this);
				t.setName(ConnectionManager.class.getSimpleName());
				t.start();
			}
			return false;
		case 111:
			disconnectSocket(m.arg1);
			return false;
		default:
			break;
		}

		return false;
	}

	/**
	 * Pre-increments, so calls one through ten return true and the eleventh and later return
	 * false.
	 */
	public boolean canReconnect() {
		if (10 < ++this.reconnectCount) {
			return false;
		}

		return true;
	}

	/**
	 * Every part of the link must be up: the primary socket connected with neither half shut down,
	 * the primary writer and reader present and running, and, when useSecondary is set, the
	 * secondary writer and reader present and running; any missing part gives false.
	 */
	public boolean isConnected() {
		if (null == this.socket) {
			return false;
		}

		if (false == this.socket.isConnected()) {
			return false;
		}

		if (true == this.socket.isInputShutdown()) {
			return false;
		}

		if (true == this.socket.isOutputShutdown()) {
			return false;
		}

		if (null == this.writer) {
			return false;
		}

		if (false == this.writer.isRunning()) {
			return false;
		}

		if (null == this.reader) {
			return false;
		}

		if (false == this.reader.isRunning()) {
			return false;
		}
		
		
		if(useSecondary) {
			if (null == this.secondaryWriter) {
				return false;
			}

			if (false == this.secondaryWriter.isRunning()) {
				return false;
			}
	
			if (null == this.secondaryReader) {
				return false;
			}
	
			if (false == this.secondaryReader.isRunning()) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Connect codes posted in this class are -3 (failure), -4 (timeout), -88 (hub connect failure)
	 * and 888 (hub status 5).
	 */
	public final void postConnectStatus(int errorCode) {
		if (null == this.callbackHandler) {
			return;
		}

		this.callbackHandler.sendMessage(this.callbackHandler.obtainMessage(1, errorCode, 0));
	}

	public final void postDisconnectStatus(int errorCode) {
		if (null == this.callbackHandler) {
			return;
		}

		this.callbackHandler.sendMessage(this.callbackHandler.obtainMessage(2, errorCode, 0));
	}

	/**
	 * Asks the license engine for a client handshake token; a missing store, a missing engine or a
	 * CryptoException each give false without sending anything.
	 */
	public boolean sendHandshakeInit() {
		if (null == this.store) {
			return false;
		}
		
		byte[] token = null;
		
		if(LicenseManager.instance.engine != null) {
			try {
				token = LicenseManager.instance.engine.initHandShakeClient(null);
			} catch (CryptoException e) {
				e.printStackTrace();
				token = null;
			}			
		}

		if (token == null) {
			return false;
		}
		
		// Declared length counts 45 header bytes, the token and 141 more; for a 32-byte token it
		// is 218, written as "00000218" at the start, and the buffer is 226 bytes because the
		// 8-digit length prefix is not counted in itself.
		int length = 45 + token.length + 141; 		
		String h = String.format("%08d%s%08dH                                                                INITECHS                                      30                            ", length, "N00   S                    0000  0000", token.length);					
		
		byte[] data = new byte[length + 8];
		System.arraycopy(h.getBytes(), 0, data, 0, h.length());
		// Header text is copied first and the token placed right after it, at offset h.length().
		System.arraycopy(token,0, data, h.length(), token.length);
		
		AppContextHolder.logBytes("procHandshakeInit", "SEND Handshake INIT", data, 0, data.length);

		writer.send(data);
		
		return true;
	}

	/**
	 * Type 66 is the cancel request; registerReal maps 66 to cancelRealKeys or unsubscribe and
	 * uses 65 to register. A non-zero build status or zero split packets gives false before
	 * anything is written.
	 */
	public boolean sendCancelKeys(String bcCode, int count, ArrayList<String> keys) {
		PacketResult pr = this.store.buildListRequest((byte) 66, bcCode, count, keys);
		if (pr.status != 0) {
			return false;
		}

		ArrayList<byte[]> st = this.store.splitPackets(pr);
		if (0 >= st.size()) {
			return false;
		}

		this.writer.sendPackets(st);

		return true;
	}
	
	/**
	 * Cancels a listener's real-time keys for packet.code. It returns true when there is nothing
	 * to cancel or the work was sent, and false only on the socket path when the store or the
	 * code's Processor is missing. Kind 12 goes through the hub registry instead of the store.
	 */
	public boolean handleRealData(OutgoingPacket packet) {
		if (isRealTimeCode(packet) == false) {
			return true;
		}
		
		if(packet.kind != 12) {
			PacketManager manager = null;
			if ((manager = this.store) == null) {
				return false;
			}

			Processor processor = null;

			try {
				processor = (Processor) manager.processors.get(packet.code);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (processor == null) {
				return false;
			}

			ArrayList<String> keys = new ArrayList<String>();
			// Count sent is packet.length as given, even when fewer keys survive the match below.
			int count = packet.length;			
			
			// A non-zero length means a keyed subscription whose keys are matched one by one; zero
			// means a code-wide subscription, cancelled only when acceptsAll agrees for this
			// listener.
			if (packet.length != 0) 
			{
				int nSpec = packet.size();

				for (int i = 0; i < nSpec; i ++) 
				{
					String key = packet.get(i);				

					if (key != null && key != "") 
					{
						// Keys are trimmed here before matching; the hub path below matches them
						// untrimmed.
						key = key.trim();						
						if(processor.matches(key, packet.listener))
						{
							keys.add(key);
							if(NetworkMonitor.debug)
							{
								String.format("releaseReal bcCode=[%s], key=[%s]", packet.code, key);
							}
						}
					}
				}

				// No key belonged to this listener, so no cancel request is sent.
				if (keys.size() <= 0) {
					return true;
				}
			}
			else
			{								
				if(false == processor.acceptsAll(packet.listener))
				{
					return true;
				}
			}			
			
			// The result of sendCancelKeys is not checked; the Processor is dropped once isDone is
			// true, so a later registerReal creates a fresh one.
			sendCancelKeys(packet.code, count, keys);

			if (true == processor.isDone()) {
				this.store.removeProcessor(packet.code);
			}

			return true;
		}
		else
		{
			SocketHub hub = SocketHub.getInstance();
			if(hub == null) return true;			
			
			RecoveryManager manager = hub.registry;						

			Processor processor = null;

			try {
				processor = (Processor) manager.processors.get(packet.code);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Unlike the socket path, a missing Processor here returns true.
			if (processor == null) {
				return true;
			}

			ArrayList<String> keys = new ArrayList<String>();
			int nSpec = packet.fields.size();
			
			if (nSpec > 0) 
			{
				for (int i = 0; i < nSpec; i ++) 
				{
					String key = packet.fields.get(i);				

					if (key != null && key != "") 
					{
						if(processor.matches(key, packet.listener))
						{
							keys.add(key);
						}
					}
				}

				// As on the socket path, nothing is sent when no key of this listener matched.
				if (keys.size() <= 0) {
					return true;
				}
			}
			else
			{								
				if(false == processor.acceptsAll(packet.listener))
				{
					return true;
				}
			}			
			
			PacketResult pr = null;

			try {
				// The first and last characters of the body are cut off before parsing, so a body
				// of [{"a":1}] parses as the object {"a":1}.
				String json_input = new String(packet.body, "UTF-8");
				JSONObject inner = new JSONObject(json_input.substring(1, (json_input.length()-1)));

				// A non-empty packet.type decides the function: "P" gives unsubscribe, anything
				// else cancelRealKeys; with no type, a code starting with "SM" gives unsubscribe
				// and any other code gives cancelRealKeys.
				if (packet.type != null && !packet.type.equals("")) {
					if (!packet.type.equals("P")) {
						inner.put("function", "cancelRealKeys");
					}
					else {
						inner.put("function", "unsubscribe");
					}
				}
				else if (!packet.code.startsWith("SM")) {
					inner.put("function", "cancelRealKeys");
				}
				else {
					inner.put("function", "unsubscribe");
				}

				String args = inner.toString();

				// The envelope name follows the same rule: SM2PRICE for type "P" or, with no type,
				// an "SM" code; GTS otherwise.
				if (packet.type != null && !packet.type.equals("")) {
					json_input = packet.type.equals("P") ? String.format("{\"name\":\"SM2PRICE\", \"args\":%s}", args)
							: String.format("{\"name\":\"GTS\", \"args\":%s}", args);
				}
				else {
					json_input = packet.code.startsWith("SM") ? String.format("{\"name\":\"SM2PRICE\", \"args\":%s}", args)
							: String.format("{\"name\":\"GTS\", \"args\":%s}", args);
				}

				byte[] body = json_input.getBytes("UTF-8");
				int totalLength = body.length;

				// WebSocket text frame: 2-byte header, or 4-byte header with a 16-bit length
				byte currentCommand = (byte) (0x80 | 0x01);
				// The payload length includes the 4-byte "5:::" prefix. A 100-byte body gives 104,
				// under 126, so the frame is 0x81, 104, "5:::", body: 106 bytes. A 200-byte body
				// gives 204, so the header is 0x81, 126, 0, 204 and the frame is 208 bytes.
				int payloadLength = totalLength + 4;
				PacketBuffer frame;

				if (payloadLength < 126) {
					frame = new PacketBuffer(totalLength + 2 + 4);
					frame.append(new byte[] { currentCommand, (byte) payloadLength }, 0, 2);
					frame.append("5:::".getBytes(), 0, 4);
					frame.append(body, 0, totalLength);
				} else {
					frame = new PacketBuffer(payloadLength + 4);
					byte[] header = new byte[4];
					System.arraycopy(new byte[] { currentCommand, (byte) 126 }, 0, header, 0, 2);
					header[2] = (byte) (payloadLength / 256);
					header[3] = (byte) (payloadLength % 256);
					frame.append(header, 0, 4);
					frame.append("5:::".getBytes(), 0, 4);
					frame.append(body, 0, totalLength);
				}

				pr = new PacketResult();
				pr.length = frame.length;
				pr.data = frame.data;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				pr = null;
			} catch (JSONException e) {
				e.printStackTrace();
				pr = null;
			}

			if(pr != null && pr.status == 0)
			{																
				ArrayList<byte[]> chunks = hub.registry.toChunks(pr);
				if(chunks.size() > 0) SocketManager.getInstance().sendBatch(hub.key, chunks);																					
			}		
			
			// Removal goes straight to the registry map; an exception there is printed and the
			// method still returns true.
			if(processor.isDone())
			{
				RecoveryManager registry = hub.registry;

				try {
					registry.processors.remove(packet.code);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			return true;
		}
	}
	
	
	/**
	 * Sends one request and returns its slot id (zero or more) or a negative code. Format 11 uses
	 * the hub path below; any other format goes through the store and primary writer, returning -2
	 * for a missing store, no free slot, a bad build, no packets or no slot object, and -3 when
	 * the writer is missing or not running.
	 */
	public int sendTransaction(Request request) {
		// Format 11 goes through SocketHub as a JSON frame and returns -2 (no hub or registry), -3
		// (no free id), -6 (no slot or a bad result), -5 (no chunks), -7 (send failed) or the slot
		// id.
		if(request.formatType == 11) {
			if(SocketHub.getInstance() == null) return -2; 
			
			SocketHub hub = SocketHub.getInstance();
			if(hub.registry == null) return -2;			
			
			int i;
			// A negative id from the registry means no id is free.
			int allocatedSlot = hub.registry.nextId();
			
			if(allocatedSlot < 0)
			{				
				return -3;
			}
			
			Slot slot = hub.registry.getSlot(allocatedSlot);
			if(slot == null) 
			{
				return -6;
			}		

			RecoveryManager manager = hub.registry;

			PacketResult pr = new PacketResult();
			PacketBuffer pb = null;

			try {
				// The body must be a JSON array of objects; anything else raises JSONException and
				// ends as -6.
				String json_input = new String(request.body, "UTF-8");				
				JSONArray payload = new JSONArray(json_input);				
				
				JSONObject data = new JSONObject();
				
				JSONObject inblock = null;
				boolean skipInblock = false;
				
				// Builds the inblock object. Only while inblock is still null can an element's own
				// "inblock" field set it: an object there is taken as inblock, and then this and
				// every later element has each key copied straight into data as an object; an
				// array there is transposed and used as inblock. Otherwise the array- and
				// object-valued fields of each element merge into a new inblock; plain values are
				// dropped.
				for(i = 0 ; i < payload.length() ; i++ ) {
					JSONObject current = payload.getJSONObject(i);
					JSONObject source = current;
					JSONObject target = inblock;
					boolean skip = skipInblock;
					
					if(inblock == null && current.isNull("inblock") == false) {
						Object value = current.get("inblock");

						if (value instanceof JSONObject) {
							target = (JSONObject) value;
							skip = true;
						}
						else if (value instanceof JSONArray) {
							source = manager.transposeJson(value);
							target = source;
							skip = false;
						}
					}

					if(source != null) {
						Iterator<?> iterator = source.keys();
						
						if(skip == false && target == null) {					
							target = new JSONObject();
						}
						
						while(iterator.hasNext()) {
							String key = (String) iterator.next();
							
							if(skip == false) {							
								Object value = source.get(key);

								if(value instanceof JSONArray) {
									target.put(key, source.getJSONArray(key));
								}
								else if(value instanceof JSONObject) {
									target.put(key, source.getJSONObject(key));
								}							
							}
							else {								
								data.put(key, source.getJSONObject(key));
							}
						}
					}

					skipInblock = skip;
					inblock = target;
				}				
				
				// 인블락
				if(inblock != null && skipInblock == false) {					
					data.put("inblock", inblock);					
				}
				
				// The slog and regist fields go into inblock by reference, so they also appear
				// under data's "inblock".
				if(inblock != null) {
					inblock.put("slog", manager.toJson());
					inblock.put("regist", false);
				}													
								
				// The allocated slot id and trCode travel in the args as viewKey and function.
				data.put("viewKey", allocatedSlot);
				data.put("function", request.trCode);
				
				String packetType = "GTS";
				
				// Kind 'P' selects SM2PRICE and 'N' selects SM2NEWS; any other kind keeps GTS.
				if(request.kind == 'P') {
					packetType = "SM2PRICE";
				}
				else if(request.kind == 'N') {
					packetType = "SM2NEWS";
				}

				byte[] body = String.format("{\"name\":\"%s\", \"args\":%s}", packetType, data.toString()).getBytes("UTF-8");

				pb = new PacketBuffer(body.length);
				pb.append(body);
				
				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				pb = null;
			} catch (JSONException e) {
				e.printStackTrace();
				pb = null;
			}

			// A body that is not the expected JSON is a bad result.
			if (pb == null) {
				return -6;
			}

			int totalLength = pb.length;

			// WebSocket text frame: 2-byte header, or 4-byte header with a 16-bit length
			byte currentCommand = (byte) (0x80 | 0x01);
			// Same framing as in handleRealData: the 4-byte "5:::" prefix is counted in the length
			// byte or bytes.
			int payloadLength = 4 + totalLength;
			PacketBuffer frame;

			if (payloadLength < 126) {
				frame = new PacketBuffer(totalLength + 2 + 4);
				frame.append(new byte[] { currentCommand, (byte) payloadLength }, 0, 2);
				frame.append("5:::".getBytes(), 0, 4);
				frame.append(pb.data, 0, totalLength);
			} else {
				frame = new PacketBuffer(payloadLength + 4);
				byte[] header = new byte[4];
				System.arraycopy(new byte[] { currentCommand, (byte) 126 }, 0, header, 0, 2);
				header[2] = (byte) (payloadLength / 256);
				header[3] = (byte) (payloadLength % 256);
				frame.append(header, 0, 4);
				frame.append("5:::".getBytes(), 0, 4);
				frame.append(pb.data, 0, totalLength);
			}

			pr.length = frame.length;
			pr.data = frame.data;

			if (pr.status != 0) {
				return -6;
			}

			ArrayList<byte[]> chunks = hub.registry.toChunks(pr);
			if (0 >= chunks.size()) {
				return -5;
			}		
			
			// The slot is filled only after sendBatch succeeds. deadline is set twice, and the
			// value it keeps is request.timeout.
			if (true == SocketManager.getInstance().sendBatch(hub.key, chunks)) {				
				slot.callback = request.callback;
				slot.deadline = request.deadline;
				SystemClock.uptimeMillis();
				slot.deadline = request.timeout;
				slot.startTime = System.currentTimeMillis();
				slot.state = 1;



				return allocatedSlot;
			}
			
			// -7 means sendBatch returned false; the slot fields are left untouched.
			return -7;
		}
		else {		
		
			if(store == null) {
				return -2;
			}
			
			if(writer == null || !writer.isRunning()) return -3;								
			
			PacketManager manager = this.store;

			// A negative value from allocSlot means no free slot.
			int allocatedSlot = manager.allocSlot();						
			
			if(allocatedSlot < 0)
			{				
				return -2;
			}
			
			PacketResult pr = manager.buildRequest(allocatedSlot, request);
			if(pr.status != 0) 
			{
				return -2; 
			}

			ArrayList<byte[]> st = this.store.splitPackets(pr);
			if (0 >= st.size())	
			{
				return -2;
			}

			Slot packetSlot = manager.getSlot(allocatedSlot);
			if(packetSlot == null) 
			{
				return -2;
			}		
			
			// The slot is ready before the frames go out, since the reply may come back at once.
			packetSlot.callback = request.callback;
			packetSlot.tag = request.tag;
			// The deadline is request.timeout plus 9000. For example, a timeout of 1000 gives 10000.
			packetSlot.deadline = request.timeout + 9000L;
			packetSlot.startTime = System.currentTimeMillis();
			packetSlot.state = 1;

			// When bit 0x08 of signFlags is set, the frames go through sendLedgerPackets;
			// otherwise they go through sendPackets.
			if( (request.signFlags & 0x08 & 0xff) == 0x08 || (request.signFlags & 0x12 & 0xff) == 0x08 ) 
			{
				writer.sendLedgerPackets(st);
			}			
			else {
				writer.sendPackets(st);
			}			


			return allocatedSlot;
		}
	}

	/**
	 * Body of the connect thread started by handleMessage. openConnection returns false when a
	 * socket already exists or the secondary connect failed, which it has already reported. The
	 * loop spins until writer.ready is true, so sendMciInit runs only after the writer thread
	 * reports ready.
	 */
	@Override
	public final void run() {
		
		try {
			if (false == openConnection()) {
				return;
			}
			
			// wait until the writer reports it is ready
			while (!this.writer.ready) {
			}
			
			sendMciInit();
		} catch (SecurityException e102) {
			e102.printStackTrace();

			String errorText = "통신 연결 시도 실패" + e102.getMessage();
			disconnectSocket(0);
			postConnectStatus(-3);
		} catch (SocketTimeoutException e103) {
			String errorText = "통신 연결 실패 - 타임아웃" + e103.getMessage();
			disconnectSocket(0);
			postConnectStatus(-4);
		} catch (SocketException e104) {
			String errorText = "통신 연결 실패 - 연결할 수 없음 - " + e104.getMessage();
			disconnectSocket(0);
			postConnectStatus(-3);
		} catch (Exception e) {
			e.printStackTrace();
			disconnectSocket(0);
			postConnectStatus(-3);
			return;
		}
	}

	/**
	 * Decodes the last received bytes as EUC-KR; if that charset were unsupported, the empty
	 * string is returned.
	 */
	public String getReceivedString() {
		String data = "";
		try {
			data = new String(this.receivedData, "EUC-KR");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * Frames an order: an 8-digit length counting the body plus 8, then an 8-byte sub-header 'V',
	 * '0', 'S', "OP", a space and two spaces, then the body. A 50-byte body gives "00000058" and a
	 * 66-byte buffer. The listener is stored before sending.
	 */
	public boolean sendOrderPacket(byte[] orderBody, ConnectionManager.ResponseListener rs) {
		if (this.store == null) {
			return false;
		}
		this.listener = rs;

		if (null == this.store) {
			return false;
		}

		byte[] empty = new byte[2];
		byte[] sum = new byte[2];
		Arrays.fill(empty, (byte) 0x20);
		Arrays.fill(sum, (byte) 0x20);
		byte[] subType = "OP".getBytes();

		int lengthMax = orderBody.length + 8;
		byte[] data = new byte[lengthMax + 8];
		String h1 = String.format("%08d", lengthMax);
		System.arraycopy(h1.getBytes(), 0, data, 0, 8);

		byte[] x = new byte[8];
		x[0] = (byte) 'V';
		x[1] = (byte) 0x30;
		x[2] = (byte) 'S';
		System.arraycopy(subType, 0, x, 3, subType.length);
		x[5] = 0x20;
		System.arraycopy(sum, 0, x, 6, 2);

		System.arraycopy(x, 0, data, 8, 8);
		System.arraycopy(orderBody, 0, data, 16, orderBody.length);

		writer.send(data);
		return true;
	}

	/**
	 * Synchronized, so two logins do not interleave their writes to the hub's fields. A blank user
	 * id is replaced by a fixed default. LoginConstants.serverIp is set even without a hub, since
	 * the retry in onConnectStatus reads it to pick the next address.
	 */
	public synchronized void login(String host, int port) throws IOException {
		String uid = LoginConstants.getUserId();

		if (AssetUtil.isBlank(uid)) {
			uid = "htfdelayuser";
		}

		HashMap<String, Object> params = new HashMap<String, Object>();

		params.put("platform", 2);
		params.put("seid", "EJSM");
		params.put("auth", ConfigStore.getValue("&AUTH_INFOMAX"));
		params.put("version", NetworkMonitor.getVersion());
		params.put("usid", uid);
		params.put("authority", "6");
		params.put("program", 1);
		params.put("parent", -1);

		LoginConstants.serverIp = host;

		if (SocketHub.getInstance() != null) {
			SocketHub hub = SocketHub.getInstance();
			// Clearing before putAll replaces, rather than merges, the parameters of any earlier
			// login.
			hub.registry.fields.clear();
			hub.registry.fields.putAll(params);

			// The hub gets this instance as its manager before connect is called; the registry
			// listener is attached only after connect returns.
			SocketHub.getInstance().manager = this;
			SocketHub.getInstance().connect(host, port);				

			RecoveryManager.Listener registryListener = new RecoveryManager.Listener() {
			};
			RecoveryManager manager = SocketHub.getInstance().registry;
			if (manager != null) {
				manager.listener = registryListener;
			}
		}
	}

	// SocketHubCallback
	@Override
	public void onConnectStatus(String key, byte status, final HashMap<String, Object> info) {
		// Maps hub status codes, acting only on events whose key equals the hub's key: 0 resets
		// retryCount and notifies the hub, 1 and 3 post disconnect -89, 2 posts connect -88, 5
		// resets retryCount and posts connect 888, 4 and 17 fall through to the retry below, and
		// other codes are ignored.
		int errorCode = 0;
		if (info != null) {
			String errorCodeString = null;
			if ((errorCodeString = (String) info.get("ErrorCode")) != null && errorCodeString.length() > 0) {
				errorCode = Integer.parseInt(errorCodeString);
			}
		}
		switch (status) {
		case 0:		
			// 접속 성공.
			if (SocketHub.getInstance() != null && key.equals(SocketHub.getInstance().key)) {
				retryCount = 0;
				SocketHub.getInstance().notifyStatus(0);
			}
			return;

		case 1:
		case 3:
			// 접속 끊김 신호를 보낸다.
			if (SocketHub.getInstance() != null && key.equals(SocketHub.getInstance().key)) {
				postDisconnectStatus(-89);
			}
			return;

		case 2:
			if (SocketHub.getInstance() != null && key.equals(SocketHub.getInstance().key)) {
				postConnectStatus(-88);
			}
			return;

		case 4:
		case 17:
			break;

		case 5:
			if (SocketHub.getInstance() != null && key.equals(SocketHub.getInstance().key)) {
				retryCount = 0;
				postConnectStatus(888);
			}
			return;

		default:
			return;
		}

		// 접속 재시도.
		if (SocketHub.getInstance() != null && key.equals(SocketHub.getInstance().key)) {
			try {
				if (canRetry()) {
					LoginConstants current = LoginConstants.instance;
					boolean enabled;
					if (current == null) {
						enabled = false;
					} else {
						enabled = current.enabled;
					}

					if(enabled) {
						String ip = "";
						
						if(LoginConstants.serverMode.equals("0")) {
							ip = "203.0.113.10";
						}
						else {
							if(LoginConstants.serverIp.equals("203.0.113.20")) {
								ip = "203.0.113.21";
							}
							else {
								ip = "203.0.113.20";
							}
						}
						
						login(ip, 23401);
					}
					return;
				}

				postDisconnectStatus(-88);
			} catch (IOException e) {
				return;
			}
		}
	}

	/**
	 * True once the hub's connection retries are used up, without counting another.
	 */
	public boolean isRetryExceeded() {
		// After three canRetry calls the count is 3 and this gives false; the fourth call makes it
		// 4 and this gives true.
		return retryCount > 3;
	}

	/**
	 * Counts the attempt even when it refuses it: calls one to three return true, and later calls
	 * return false while still raising the count.
	 */
	public boolean canRetry() {
		if (++retryCount > 3) {
			return false;
		}

		return true;
	}

	/**
	 * Returns false without doing anything if a primary socket already exists. Primary connect
	 * errors (10-second timeout) propagate to run(), which maps them to status codes. Reader and
	 * writer objects are reused when present and given the new streams.
	 */
	public final boolean openConnection() throws IOException {
		if (null != this.socket) {
			return false;
		}

		this.socket = new Socket();
		
		InetSocketAddress socketAddress = new InetSocketAddress(InetAddress.getByName(host), port);
		this.socket.connect(socketAddress, 10000);
		
		String addressString = socket.getLocalAddress().getHostAddress().replace("/", "");			
		
		if(addressString != null && !addressString.equals("")) {
			if(addressString.contains(":")) {
				NetworkMonitor.clientIp = addressString;
			}
			else {				
				String[] IPv4 = addressString.split("\\.");				
				NetworkMonitor.clientIp = String.format("%03d%03d%03d%03d", Integer.parseInt(IPv4[0]),Integer.parseInt(IPv4[1]),Integer.parseInt(IPv4[2]),Integer.parseInt(IPv4[3]));				
			}
			ConfigStore.put("&CLIENT_IP", NetworkMonitor.clientIp);
		}

		DataInputStream is = new DataInputStream(this.socket.getInputStream());
		DataOutputStream ous = new DataOutputStream(this.socket.getOutputStream());

		if (this.reader == null) {
			this.reader = new StreamReader(this);
		}

		if (this.reader != null) {
			this.reader.input = is;
			this.reader.start();
		}

		if (this.writer == null) {
			this.writer = new PacketSender(this);
		}

		if (this.writer != null) {
			this.writer.outputStream = ous;
			this.writer.startThread();
		}		

		try {
			// The second link goes to LoginConstants.serverHost and serverPort with a 5-second
			// timeout and is opened only when no secondary socket exists.
			if(useSecondary) {
				if (this.secondarySocket == null) {													
					this.secondarySocket = new Socket();				
					InetSocketAddress socketAddress2 = new InetSocketAddress(InetAddress.getByName(LoginConstants.serverHost), LoginConstants.serverPort);
					this.secondarySocket.connect(socketAddress2, 5000);				
					

					DataInputStream is2 = new DataInputStream(this.secondarySocket.getInputStream());
					DataOutputStream ous2 = new DataOutputStream(this.secondarySocket.getOutputStream());

					if (this.secondaryReader == null) {
						this.secondaryReader = new StreamReader(this);
					}

					if (this.secondaryReader != null) {
						this.secondaryReader.input = is2;
						this.secondaryReader.start();
					}

					if (this.secondaryWriter == null) {
						this.secondaryWriter = new SecondarySender(this);
					}

					if (this.secondaryWriter != null) {
						this.secondaryWriter.outputStream = ous2;
						this.secondaryWriter.startThread();
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			// Both sockets are torn down and the failure posted, as run() does for the primary.
			disconnectSocket(0);
			postConnectStatus(-3);
			return false;
		}

		return true;
	}

	/**
	 * Does nothing, not even post a status, when no primary socket exists. Shutting both halves of
	 * the socket comes before stopping the threads, so a reader blocked in a read sees end of
	 * stream. Any exception in a block just nulls that block's fields, so the state is reset for
	 * the next openConnection either way.
	 */
	public final void disconnectSocket(int errorCode) {

		try {
			if (null == this.socket) {
				return;
			}

			try {
				this.socket.shutdownInput();
				this.socket.shutdownOutput();

				this.writer.stopThread(false);

				if (this.writer.outputStream != null) {
					try {
						this.writer.outputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					this.writer.outputStream = null;
				}

				this.reader.stop();

				this.socket.close();
				this.socket = null;

				this.writer = null;
				this.reader = null;
			} catch (Exception e) {
				this.socket = null;
				this.writer = null;
				this.reader = null;
			}
			
			// With useSecondary set and no secondary socket, this block ends in its catch, which
			// nulls the secondary fields.
			if(useSecondary)
			{
				try {
					this.secondarySocket.shutdownInput();
					this.secondarySocket.shutdownOutput();
	
					this.secondaryWriter.stopThread(false);
	
					if (this.secondaryWriter.outputStream != null) {
						try {
							this.secondaryWriter.outputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						this.secondaryWriter.outputStream = null;
					}
	
					this.secondaryReader.stop();
	
					this.secondarySocket.close();
					this.secondarySocket = null;
	
					this.secondaryWriter = null;
					this.secondaryReader = null;
				} catch (Exception e) {
					this.secondarySocket = null;
					this.secondaryWriter = null;
					this.secondaryReader = null;
				}
			}

			System.gc();

			try {
				// The disconnect status goes out with the caller's errorCode, which is 0 from
				// shutdown and from run()'s failure paths.
				this.postDisconnectStatus(errorCode);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Clears the slots after the teardown, and returns true in every case.
	 */
	public final boolean shutdown() {
		disconnectSocket(0);

		if (this.store != null) {
			this.store.clearSlots();
		}
		return true;
	}

	/**
	 * Sends a fixed ASCII init message through the primary writer; only a missing store gives
	 * false.
	 */
	public final boolean sendMciInit() {
		if (null == this.store) {
			return false;
		}

		byte[] mciDate = "00000010I000000002".getBytes();
		if (mciDate == null) {
			return false;
		}

		AppContextHolder.logBytes("procInitMCI", "SEND MCI INIT", mciDate, 0, mciDate.length);

		this.writer.send(mciDate);
		return true;
	}

	/**
	 * Sends a type-66 list request, the same type sendCancelKeys uses, for every Processor in the
	 * store, with count 0 when processor.count is not positive. All requests are built before any
	 * is sent. A Processor whose request was built loses those keys, with each key's entry
	 * cleared, and its pending list; a non-zero build status leaves it untouched. Finished
	 * Processors are then removed.
	 */
	public final boolean resubscribeAll() {
		if (null == this.store) {
			return false;
		}

		int i;

		if (this.store == null) {
			return false;
		}

		ArrayList<PacketResult> st = new ArrayList<PacketResult>();
		Set<String> keys = this.store.processors.keySet();

		if (keys != null) {
			Iterator<String> it = keys.iterator();

			while (it.hasNext()) {
				String bcCode = (String) it.next();

				Processor processor = this.store.processors.get(bcCode);

				ArrayList<String> validKeys = new ArrayList<String>();
				int count;

				if (processor.count <= 0) {
					count = 0;
				} else {
					Set<String> tempKeys = processor.keys.keySet();

					for (String tempKey : tempKeys) {
						validKeys.add(tempKey);
					}

					count = processor.count;
				}

				PacketResult pr = this.store.buildListRequest((byte) 66, bcCode, count, validKeys);
				if (0 == pr.status) {
					st.add(pr);

					for (i = 0; i < validKeys.size(); i++) {
						String key = validKeys.get(i);

						if (processor.keys.containsKey(key)) {
							processor.keys.remove(key).clear();
						}
					}

					processor.pending.clear();

					validKeys.clear();
				}
			}
		}

		for (i = 0; i < st.size(); i++) {
			PacketResult pr = (PacketResult) st.get(i);

			ArrayList<byte[]> st2 = this.store.splitPackets(pr);
			if (0 < st2.size()) {
				this.writer.sendPackets(st2);
				st2.clear();
			}
		}

		st.clear();

		resubscribeAllDone();

		return true;
	}

	private void resubscribeAllDone() {
		PacketManager manager = this.store;
		// Removes from the store every Processor whose isDone is true; a null entry throws inside
		// the per-key try and the walk goes on.
		Set<String> keys = manager.processors.keySet();

		try {
			Iterator<?> iterator = keys.iterator();
			while (iterator.hasNext()) {
				try {
					String key = (String) iterator.next();

					if (manager.processors.get(key).isDone()) {
						// Through the iterator, so that the walk goes on past a removed processor.
						iterator.remove();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Registers a listener's real-time keys for poe.code, creating the code's Processor when
	 * absent, then asks the server to start them. Kind 12 uses the hub registry and returns
	 * whether sendBatch succeeded; other kinds use the store.
	 */
	public final boolean registerReal(OutgoingPacket poe) {
		if(poe.kind == 12) {
			boolean success = false;
			
			if(SocketHub.getInstance() == null) {
				return false;
			}
			
			SocketHub hub = SocketHub.getInstance();
			
			if(hub.registry == null) {
				return false;
			}
			
			RecoveryManager manager = hub.registry;
						

			Processor processor = null;

			try {
				processor = (Processor) manager.processors.get(poe.code);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (processor == null) {				
				processor = new Processor(poe.length);
				hub.registry.processors.put(poe.code, processor);
			}
			
			int i;
			
			ArrayList<String> keys = poe.fields;
			int nSpec = keys.size();

			// With no fields the subscription is code-wide, and nothing is sent when accepts
			// refuses this listener; with fields every non-null key is registered, and the JSON
			// sent is poe.body, not a filtered key list.
			if (nSpec <= 0) {				
				if(processor.accepts(poe.listener) == false) {

					return true;				
				}
			}
			else {							
				
				for (i = 0; i < nSpec; i ++) 
				{
					String key = (String) keys.get(i);		

					if (key != null && key != "") 
					{
						
						processor.register(key, poe.listener);				
					}
				}					
			}			
			
			// Type "P" registers locally and returns true without sending any request.
			if(poe.type != null && poe.type.equals("P"))
			{				
				return true;	
			}

			// realFlag true keeps type 67, which no case below handles, so function stays as in
			// the body; false gives 65 and addRealKeys. Case 66 is not reached from here.
			int bcType = 67;

			if (poe.realFlag == false) {
				bcType = 65;
			}

			// 실시간등록 요청
			// bcCode & 원하는 key들을 넘긴다
			
			PacketResult pr = null;

			try {
				String json_input = new String(poe.body, "UTF-8");				
				JSONObject inner = new JSONObject(json_input.substring(1, (json_input.length()-1)));
									
				String function = "";
				
				switch (bcType) {
				case 65:
					function = "addRealKeys";
					inner.put("function", function);
					break;
				case 66:	
					if(poe.code.startsWith("SM")) {
						function = "unsubscribe";
					}
					else {
						function = "cancelRealKeys";							
					}
					inner.put("function", function);
					break;	
				}		
				
				// Codes starting with "SM" go in a SM2PRICE envelope, all others in GTS.
				if(poe.code.startsWith("SM")) {
					json_input = String.format("{\"name\":\"SM2PRICE\", \"args\":%s}", inner.toString());
				}
				else {
					json_input = String.format("{\"name\":\"GTS\", \"args\":%s}", inner.toString());
				}
				
				byte[] body = json_input.getBytes("UTF-8");
				int totalLength = body.length;

				// WebSocket text frame: 2-byte header, or 4-byte header with a 16-bit length
				byte currentCommand = (byte) (0x80 | 0x01);
				int payloadLength = 4 + totalLength;
				PacketBuffer frame;

				if (payloadLength < 126) {
					frame = new PacketBuffer(totalLength + 2 + 4);
					frame.append(new byte[] { currentCommand, (byte) payloadLength }, 0, 2);
					frame.append("5:::".getBytes(), 0, 4);
					frame.append(body, 0, totalLength);
				} else {
					frame = new PacketBuffer(payloadLength + 4);
					byte[] header = new byte[4];
					System.arraycopy(new byte[] { currentCommand, (byte) 126 }, 0, header, 0, 2);
					header[2] = (byte) (payloadLength / 256);
					header[3] = (byte) (payloadLength % 256);
					frame.append(header, 0, 4);
					frame.append("5:::".getBytes(), 0, 4);
					frame.append(body, 0, totalLength);
				}

				pr = new PacketResult();
				pr.length = frame.length;
				pr.data = frame.data;										
				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				pr = null;
			} catch (JSONException e) {
				e.printStackTrace();
				pr = null;
			}

			if (pr == null || pr.status != 0) {
				success = false;
			} else {
				ArrayList<byte[]> chunks = hub.registry.toChunks(pr);
				if (0 >= chunks.size()) {
					success = false;
				} else {
					
					if (true == SocketManager.getInstance().sendBatch(hub.key, chunks)) {
						success = true;
					} else {
						success = false;
					}
				}
			}

			return success;
		}
			
		PacketManager manager = null;
		if ((manager = this.store) == null) {
			return false;
		}

		Processor processor = null;

		try {
			processor = (Processor) manager.processors.get(poe.code);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (processor == null) {
			processor = new Processor(poe.length);
			this.store.processors.put(poe.code, processor);
		}

		ArrayList<String> keys = new ArrayList<String>();
		int i;
		
		int nSpec = poe.size();
		
		// A non-zero length with no keys returns false. Only keys that register accepts are sent;
		// if none are, true is returned and nothing goes out.
		if (poe.length != 0)
		{
			if (nSpec <= 0) {				
				return false;
			}

			for (i = 0; i < nSpec; i ++) 
			{
				String key = poe.get(i);		
				
				key = key.trim();				

				if (key != null && key != "") {
					PacketListener listener = poe.listener;

					// processor.keys에 키가 있어야 하고, 없는 키라면 100개 미만이어야 한다
					if ((processor.keys.containsKey(key)) || (processor.keys.size() < 100)) {
						if (processor.register(key, listener) == true) {
							keys.add(key);
							
							if(NetworkMonitor.debug == true)
							{
								String.format("requestReal bcCode=[%s], key=[%s], className=[%s]", poe.code, key, listener.getClass().getCanonicalName());
							}							
						}
					}
				}
			}

			if (keys.size() <= 0) {				
				return true;				
			}			
		}		
		else
		{								
			if(processor.accepts(poe.listener) == false) {

				return true;				
			}
		}

		// 실시간등록 요청
		// bcCode & 원하는 key들을 넘긴다
		PacketResult pr = this.store.buildListRequest((byte) 65, poe.code, poe.length, keys);
		if (0 != pr.status) {
			return false;
		}

		ArrayList<byte[]> st = this.store.splitPackets(pr);
		if (0 >= st.size()) {
			return false;
		}

		this.writer.sendPackets(st);

		if(NetworkMonitor.debug == true) {
			String.format("requestReal bcCode=[%s], className=[%s]", poe.code, poe.listener.getClass().getCanonicalName());
		}
		
		return true;
	}

	/**
	 * Posts nothing while a disconnect is queued; otherwise queues 101, which handleMessage turns
	 * into a connect thread only when no primary socket exists.
	 */
	public final void scheduleConnect() {
		if (this.messageHandler.hasMessages(111)) {
			return;
		}

		Message message = new Message();
		message.what = 101;
		this.messageHandler.sendMessage(message);
	}
}

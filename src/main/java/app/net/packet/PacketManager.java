/*
 * Runs a worker thread with its own Looper that takes raw frames from message 0x0B and routes each
 * one by the kind byte after its 8-digit length prefix: handshake steps, real-time records,
 * version data, connection info, or TR responses. TR responses are decrypted, decompressed and
 * assembled in one of 64 request slots before a result or error goes to uiHandler. The same object
 * builds outgoing TR and list requests in a shared layout of length prefix, 45-byte header and
 * 115-byte trailer, and splitPackets encrypts the body of a built request for sending. The
 * connection-info packet stores the session key, padding, mode, payload and key kind on the
 * connection, and buildRequest reads them back, so that packet must arrive before any request is
 * built. Real-time records wait in per-code maps and a queue until flushAll delivers them 100 or
 * 200 ms later, while a message repeating every 3 seconds expires timed-out slots.
 */
package app.net.packet;

import app.api.Callback;
import app.api.PacketListener;
import app.cache.storage.AppContextHolder;
import app.openapi.core.util.DeviceInfo;
import app.cache.storage.ConfigPrefs;
import app.eldaren.CertSigner;
import app.eldaren.LicenseManager;
import app.comm.packet.ConnectionManager;
import app.comm.packet.ServiceFacade;
import app.comm.packet.TraceLabel;
import app.data.buffer.PacketBuffer;
import app.data.model.ErrorResponse;
import app.data.model.HeaderField;
import app.data.model.PacketResult;
import app.data.model.Processor;
import app.network.packet.IncomingPacket;
import app.data.model.RealUpdate;
import app.data.model.Request;
import app.data.model.ResponseMessage;
import app.data.model.Slot;
import app.handshake.HandShakeSession;
import app.handshake.HandShakeManager;
import app.handshake.exception.CryptoException;
import app.ConfigStore;
import app.itemmaster.ItemCache;
import app.itemmaster.code.ItemCodeUtil;
import app.client.core.config.login.LoginConstants;
import app.net.VersionHandler;
import app.net.compress.LzState;
import app.net.packet.frame.PacketHeader;
import app.net.packet.frame.PacketTrailer;
import app.screen.ResultCallback;
import app.asset.util.AssetUtil;
import app.text.TextCodec;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.initech.inisafesign.PKCS7Manager;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.UUID;

public class PacketManager extends Thread{

	// states of the LZ decoder
	private static final int LZ_LITERAL_RUN = 1;
	private static final int LZ_FIRST_LITERAL_RUN = 2;
	private static final int LZ_MATCH = 3;
	private static final int LZ_MATCH_DONE = 5;
	private static final int LZ_MATCH_NEXT = 6;

	/**
	 * Holds the session fields that the 'I' packet fills in dispatchPacket (receivedData, padding,
	 * mode, payload, versionCode); the request builders read them back. Its writer sends the
	 * handshake replies and forwarded 'H' frames.
	 */
	public ConnectionManager connection = null;
	/**
	 * Start index for the next allocSlot search. Both searches begin at 1 or later, so slot 0 is
	 * never handed out and at most 63 requests can be outstanding at once.
	 */
	public int nextSlotIndex = 1;
	/**
	 * Request slots indexed by the 4-digit slot number that buildRequest writes into the trailer.
	 * A response finds its slot by the same number, and getSlot creates the Slot objects on
	 * demand.
	 */
	public Slot[] slots = new Slot[64];
	/**
	 * Keyed by the three-character record code read from each real-time record; processPacketsFor
	 * also looks processors up by this key.
	 */
	public HashMap<String, Processor> processors =new HashMap<String, Processor>();
	/**
	 * Bound to this thread's Looper and only non-null while run is inside its loop. Code that
	 * posts to it, such as processPacket in real-time mode, needs the thread to be running.
	 */
	public Handler workerHandler = null;	
	/**
	 * Receives message 1 for a finished response, 3 for a server error, 6 for a real-time update
	 * and 11 for a slot timeout. For 1, 3 and 11 the slot number travels in arg1.
	 */
	public ResponseHandler uiHandler = new ResponseHandler();
	/**
	 * Output area for lzDecompress, allocated in run. Output longer than this array raises
	 * ArrayIndexOutOfBoundsException, which dispatchPacket turns into a dropped frame.
	 */
	public byte[] decodeBuffer = null;
	/**
	 * Seconds since the epoch at which the last non-empty frame arrived, set before the frame is
	 * parsed.
	 */
	public long lastReceiveTime ;
	/**
	 * Latest real-time frame per item key for one record code each (this map and the five below).
	 * A newer frame for the same key replaces the older one before the flush, so only the most
	 * recent one per key is delivered.
	 */
	public HashMap<String, PacketBuffer> s01Packets = new HashMap<String, PacketBuffer>();
	public HashMap<String, PacketBuffer> f01Packets = new HashMap<String, PacketBuffer>();
	public HashMap<String, PacketBuffer> o01Packets = new HashMap<String, PacketBuffer>();
	public HashMap<String, PacketBuffer> o21Packets = new HashMap<String, PacketBuffer>();
	public HashMap<String, PacketBuffer> f21Packets = new HashMap<String, PacketBuffer>();
	public HashMap<String, PacketBuffer> c01Packets = new HashMap<String, PacketBuffer>();
	/**
	 * Real-time frames for codes without a map of their own, kept in arrival order; flushAll
	 * delivers all of them.
	 */
	public ArrayList<PacketBuffer> queuedPackets = new ArrayList<PacketBuffer>();

	/**
	 * Each flag is set when its flush message is posted and cleared by the handler after flushAll,
	 * so at most one 0x13 and one 0x14 message is pending at any time.
	 */
	public boolean retryPending = false;
	public boolean flushPending = false;

	public PacketManager(ConnectionManager connection)
	{
		super();
		this.connection = connection;
	}
	

	/**
	 * Prepares a Looper on this thread, installs workerHandler, starts the 3-second timeout sweep
	 * and then blocks in Looper.loop. The cleanup after the loop runs only once the looper quits.
	 */
	@Override
	public void run()
	{
		
		// Looper.prepare may be called only once per thread, so the check lets run start on a
		// thread that already has a looper.
		if( Looper.myLooper() == null ) Looper.prepare();

		// 524288 bytes, i.e. 512 KiB, is the most that one compressed response can expand to.
		decodeBuffer = new byte[524288];
		
		workerHandler = new Handler(Looper.myLooper() ) {
			@Override
			public void handleMessage( Message msg )
			{
				switch ( msg.what )
				{
				// A raw frame whose byte count is in arg1. Exceptions from parsing are printed and
				// swallowed, so one bad frame does not stop the loop.
				case 0x0B:
					try
					{
						byte[] buffer = (byte[])msg.obj;
						int packetSize = msg.arg1;
						
						// A missing or empty frame is dropped without updating lastReceiveTime.
						if ( buffer == null || packetSize <= 0 )
						{
							break;
						}
						
						lastReceiveTime = System.currentTimeMillis() / 1000;
						
						dispatchPacket( PacketManager.this, buffer, packetSize );
					}
					catch ( Exception e )
					{
						e.printStackTrace();
					}
					break;
				// Posted 100 ms after a real-time frame lands in queuedPackets. Message 0x14 below
				// is posted 200 ms after a frame lands in a per-code map. Both run the full
				// flushAll, and clearing the flag afterwards lets the next frame schedule a new
				// flush.
				case 0x13:
					try
					{
						flushAll( PacketManager.this );
						retryPending = false;
					}
					catch ( Exception e )
					{
						e.printStackTrace();
					}
					break;
				case 0x14:
					try
					{
						flushAll( PacketManager.this );
						flushPending = false;
					}
					catch ( Exception e )
					{
						e.printStackTrace();
					}
					break;
				// Timeout sweep over all 64 slots. A timed-out slot with a callback gets message
				// 11 on uiHandler, with the slot index in arg1, before the slot is released.
				case 0x15:
					{
						PacketManager manager = PacketManager.this;
						
						for ( int i = 0; i < 0x40; ++i )
						{
							Slot slot = manager.slots[i];
							
							if ( slot != null && slot.isTimedOut() )
							{
								app.api.Callback cb;
								if ( manager.uiHandler != null && ( cb = slot.callback ) != null )
								{
									Message timeoutMsg = manager.uiHandler.obtainMessage( 11, i, 0, cb );

									manager.uiHandler.sendMessage( timeoutMsg );
									
								}
								
								// The slot is released whether or not a callback was notified.
								manager.releaseSlot( i );

								// A timeout while the link is down also reports disconnect status
								// 1, once for each timed-out slot.
								if ( !manager.connection.isConnected() )
								{
									manager.connection.postDisconnectStatus( 1 );
								}
							}
						}
						
						// Re-posts itself, so the sweep repeats every 3 seconds until clearSlots
						// removes it or the loop ends.
						sendEmptyMessageDelayed( 0x15, 3000L );
					}
					break;
				default:
					break;
				}	
			}
		};
		
		// First sweep; later ones are scheduled by the 0x15 case itself.
		workerHandler.sendEmptyMessageDelayed( 0x15, 3000L );
		
		// Blocks here until the looper quits, and only then do the lines after it run.
		Looper.loop();

		workerHandler.removeMessages( 0x15 );
		decodeBuffer = null;
		workerHandler = null;
	}

	/**
	 * Round-robin search for a free slot (null or state 0): from nextSlotIndex up to 63, then
	 * wrapping around to 1..nextSlotIndex-1, and -1 when all 63 are busy. Example: with
	 * nextSlotIndex 62, slots 62 and 63 busy and slot 5 free, the first loop ends at 64 and the
	 * second returns 5 with nextSlotIndex set to 6. The slot's state is not changed here; the
	 * advancing nextSlotIndex keeps consecutive calls apart until the caller marks the slot.
	 */
	public synchronized int allocSlot()
	{
		int i;

		for ( i = nextSlotIndex; i < 0x40; i++ )
		{
			Slot p = slots[i];
			if ( p == null || p.state == 0 ) // empty or free
			{
				break;
			}
		}

		// Found in the upper range; the next search starts right after it.
		if ( i < 0x40 )
		{
			nextSlotIndex = i + 1;
			if ( nextSlotIndex > 0x40 )
			{
				nextSlotIndex = 1;			
			}
			return i;
		}
		else // wrap around and search 1 .. nextSlotIndex
		{
			// Wrap-around search over the slots skipped by the first loop.
			for ( i =1; i < nextSlotIndex; i++ )
			{
				Slot s = slots[i];
				if ( s == null || s.state == 0 )
				{
					break;
				}
			}
			if ( i < nextSlotIndex )
			{
				
				nextSlotIndex = i + 1;
				if ( nextSlotIndex > 0x40 )
				{
					nextSlotIndex = 1;
				}
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Returns null only for an index outside 0..63. Any other index gets a Slot created on first
	 * use, so releaseSlot on an unused index also allocates one.
	 */
	public Slot getSlot( int slot )
	{
		if ( slot < 0 || slot >= 0x40 ) 
			return null;

		if ( slots[slot] == null )
		{
			slots[slot] = new Slot();
		}
		
		return slots[slot];
	}

	/**
	 * Stops the timeout sweep and drops every slot. Responses still in flight then find a null
	 * slot and are discarded in dispatchPacket. This method does not restart the sweep.
	 */
	public void clearSlots()
	{
		if ( workerHandler != null )
		{
			workerHandler.removeMessages( 0x15 );
		}

		// Nulling the entries, rather than releasing them, sends no timeout callbacks.
		for ( int i = 0; i < slots.length; i++ )
		{
			slots[i] = null;
		}
	}

	/**
	 * Returns false for an index out of range or when Slot.release throws, and true otherwise.
	 */
	public boolean releaseSlot( int slot )
	{
		Slot oSlot = getSlot( slot );

		if ( oSlot == null )
		{
			return false;
		}	

		try
		{
			oSlot.release();
		}
		catch ( Exception e )
		{
			return false;
		}
		
		return true;
	}
	
	/**
	 * Passes the received data to the processor registered for the key.
	 * 
	 * @param key      processor key
	 * @param listener listener whose keys are updated
	 */
	public void processPacketsFor( String key, PacketListener listener )
	{
		try
		{
			Processor processor = processors.get( key );

			if ( processor == null )
			{
				return;
			}

			// An empty key list leaves the processor in place and sends nothing.
			ArrayList<?> arrayList = processor.getKeys( listener );

			if ( arrayList.size() <= 0 )
			{
				return;
			}

			ArrayList<String> arrayList2 = new ArrayList<String>(); // keys that were updated

			int maxRequestLen = 0;

			for ( int i = 0, size = arrayList.size(); i < size; i++ )
			{
				String itemCode = (String)arrayList.get( i );

				// Only matched keys go into the cancel list, but the longest length is taken over
				// every key. Example: keys "005930" and "A1234567" with only the first matched
				// send ["005930"] with a maximum length of 8.
				if ( processor.matches( itemCode, listener ) ) {

					arrayList2.add( itemCode );
				}				
				
				maxRequestLen = Math.max( maxRequestLen, itemCode.length() );

			}
			
			// The processor is removed before the cancel is sent, so the removal holds even if
			// sending fails.
			if ( processor.isDone() ) removeProcessor( key );
			
			// Without a connection only the local removal takes place.
			if( connection != null )
			{
				connection.sendCancelKeys( key, maxRequestLen, arrayList2 );
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}		
	}
	
	/**
	 * A missing key raises a NullPointerException that is caught and printed here; the map stays
	 * unchanged.
	 */
	public void removeProcessor(String key) {
		try
		{
			Processor p = processors.get(key);
			if ( p == null )
			{
				throw new NullPointerException();
			}
			processors.remove( key );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}					
	}
	
	/**
	 * Builds the packet sent to the server for a TR request.
	 * 
	 * @param slot
	 * @param request
	 * @return PacketResult
	 */
	public PacketResult buildRequest( int slot, Request request )
	{
		// Builds an 8-digit length prefix, the 45-byte header and 115-byte trailer, then a
		// 77+147-byte block in trailer mode 'C' or a 26-byte block in mode 'H', then any next
		// keys. After that it rebuilds the packet with the sign and body lengths set and appends
		// the signature, the encrypted-field block and the request body.
		PacketResult result = new PacketResult();

		PacketHeader header = new PacketHeader();
		PacketTrailer trailer = new PacketTrailer();
		
		// Fields of the 77-byte block, pre-filled with '0' or space so unset fields go out as
		// padding.
		byte[] OddCode = new byte[ 4 ];
		byte[] PacketID = new byte[8];
		byte[] DateTime = new byte[12];
		byte[] AuthCode = new byte[8];
		byte[] ServerId = new byte[16];
		byte[] UnKnown1 = new byte[16];
		byte paddingNos = '0';
 		byte[] ErrorCode = "KO".getBytes();
 		byte ITEMCNT = ' ';
 		
		Arrays.fill( OddCode   ,(byte) 0x30 );
		Arrays.fill( PacketID  ,(byte) 0x20 );
		Arrays.fill( DateTime  ,(byte) 0x20 );
		Arrays.fill( AuthCode  ,(byte) 0x20 );
		Arrays.fill( ServerId  ,(byte) 0x20 );
		Arrays.fill( UnKnown1  ,(byte) 0x20 );

		// Fields of the 147-byte user block in mode 'C', pre-filled with spaces.
		byte[] Authority            = new byte[3];
		byte[] ScreenSize           = new byte[9];
		byte[] ClientVersion        = new byte[3];
		byte[] Language             = new byte[2];
		byte[] DeviceKind           = new byte[9];
		byte[] GPSInfo              = new byte[12];
		byte[] PhoneNumber          = new byte[40];
		byte[] MACAddress           = new byte[40];
		byte[] ProductCode          = new byte[25];

		Arrays.fill( Authority     ,(byte) 0x20 );
		Arrays.fill( ScreenSize    ,(byte) 0x20 );
		Arrays.fill( ClientVersion ,(byte) 0x20 );
		Arrays.fill( Language      ,(byte) 0x20 );
		Arrays.fill( DeviceKind    ,(byte) 0x20 );
		Arrays.fill( GPSInfo       ,(byte) 0x20 );
		Arrays.fill( PhoneNumber   ,(byte) 0x20 );
		Arrays.fill( MACAddress    ,(byte) 0x20 );
		Arrays.fill( ProductCode   ,(byte) 0x20 );

		byte processMode = 'I';

		byte[] BRANCH               = new byte[6];
		byte[] ACCTONO              = new byte[15];

		Arrays.fill( BRANCH        ,(byte) 0x30 );
		Arrays.fill( ACCTONO       ,(byte) 0x20 );

		byte bioLogin = ' ';
		byte loginType = ' ';

		header.requestKind = 'S';
	
		// Option bit 0x10 and encrypted fields pick encryptFlag: both give '3', only the bit '1',
		// only fields '2', neither '0'. splitPackets encrypts the body only for '1' and '3'.
		if ( ( request.options & 0x10 ) != 0 ) {
			if ( request.encFieldCount > 0 ) {
				header.encryptFlag = '3';
			} else {
				header.encryptFlag = '1';
			}
		} else {
			if ( request.encFieldCount > 0 ) {
				header.encryptFlag = '2';
			} else {
				header.encryptFlag = '0';
			}
		}

		// Bit 0x20 gives '1' and otherwise '2'. dispatchPacket decompresses a response only when
		// its compressFlag is '1'.
		if ( ( request.options & 0x20 ) != 0 ) {
			header.compressFlag = '1';
		} else {
			header.compressFlag = '2';
		} 

		// The SYSTEM_SERVER header overrides request.kind, and only its first byte is used.
		HeaderField sysServer = request.headers.get( "SYSTEM_SERVER" ); 
		if( sysServer != null ) {
			header.systemServer = sysServer.getString().getBytes()[0];
		} else {
			header.systemServer = request.kind;
		}

		header.chainFlag = 'S';
		header.option = '0';
		
		// Mode 'C' selects the long 77+147-byte block. The listed request kinds choose it, and
		// system servers H, I, Q and U force it for any kind.
		if ( ( request.kind == '0' ) || ( request.kind == '1' ) || ( request.kind == 'C' ) ||
			    ( request.kind == 'A' ) || ( request.kind == 'B' ) || ( request.kind == 'P' ) || 
			    ( request.kind == 'G' ) ) {
			trailer.mode = 'C';
		} else {
			trailer.mode = 'H'; 
		}
		
		if ( ( header.systemServer == 'H' ) || ( header.systemServer == 'I' ) || ( header.systemServer == 'Q' ) || ( header.systemServer == 'U' ) ) {
			trailer.mode = 'C';
		}

		// Packet id: the first 11 hex characters of a random UUID followed by date and time
		// digits. Only trailer.packetId.length bytes of it are copied.
		Calendar cal = Calendar.getInstance();
		
		UUID uuid = UUID.randomUUID();
		String suuid = uuid.toString().replace("-", "");
		String sTime = suuid.substring(0, 11);
		
		sTime += String.format( "%04d%02d%02d%02d%02d%02d%03d%04d", 
				cal.get( Calendar.YEAR ),
				cal.get( Calendar.MONTH ) ,	
				cal.get( Calendar.DAY_OF_MONTH ),	
				cal.get( Calendar.HOUR_OF_DAY ),		      
				cal.get( Calendar.MINUTE ),	
				cal.get( Calendar.SECOND ),	
				cal.get( Calendar.MILLISECOND ) ,
				(int)( Math.random() % 10000 ) );		
		
		// Left-justified and space-padded to 8 characters. The 8-character codes compared below
		// therefore match only an exact code.
		String trCode = String.format( "%-8s", request.trCode );
		
		System.arraycopy( sTime.getBytes()   , 0, trailer.packetId, 0, trailer.packetId.length );
		// The session key comes from the 'I' packet. Until that packet has set
		// connection.receivedData, this copy throws.
		System.arraycopy( connection.receivedData, 0, trailer.sessionKey, 0, trailer.sessionKey.length );

		System.arraycopy( trCode.getBytes() , 0, trailer.trCode, 0, trailer.trCode.length );

		// Milliseconds become whole seconds in three digits, used for both send and receive; for
		// example 30000 gives "030".
		String sTranTime = String.format( "%03d", request.timeout / 1000L );
		
		System.arraycopy( sTranTime.getBytes(), 0, trailer.sendTimeout, 0, trailer.sendTimeout.length );
		System.arraycopy( sTranTime.getBytes(), 0, trailer.recvTimeout, 0, trailer.recvTimeout.length );
		
		// The screen number comes from the config store; a BASE_SCRNO header replaces it. Both are
		// padded to 15 characters.
		String szScreenNo = String.format( "%-15s", ConfigStore.getValue( "&SCREEN_NO" ) );

		HeaderField baseScreenNoFd = request.headers.get( "BASE_SCRNO" );
		if ( baseScreenNoFd != null )
		{
			String baseScreenNo = baseScreenNoFd.getString();
			szScreenNo = String.format( "%-15s", baseScreenNo );
		}
		
		System.arraycopy( szScreenNo.getBytes(), 0, trailer.screenNo, 0, trailer.screenNo.length );
		// The slot is written as 4 digits (slot 7 gives "0007"); dispatchPacket parses it back to
		// find the slot the response belongs to.
		System.arraycopy( String.format( "%04d", slot ).getBytes(), 0, trailer.slotNo, 0, trailer.slotNo.length );

		// 160 = 45-byte header + 115-byte trailer. The blocks and next keys are added to this
		// below.
		int nBodyLength = 160; // header size without the length prefix
		
		if ( trailer.mode == 'C' ) {
			
			// For a first query (type 0) the first character of DETAIL_CONT, default '0', becomes
			// paddingNos.
			if ( request.queryType == Byte.parseByte( "0" ) ) 
			{
				HeaderField detailFd = request.headers.get( "DETAIL_CONT" );
				if ( detailFd != null )
				{
					String strPaddingNos = detailFd.getString();
					paddingNos = strPaddingNos.getBytes()[0];
				}
				else
				{
					paddingNos = '0';
				}
			} else { // 1: next query, 2: detail query
				if( request.nextKeys != null ) {
					// Next keys are 50 bytes each, so the item count is their length divided by
					// 50; 150 bytes gives "03". Their length also counts into the body.
					System.arraycopy( String.format( "%02d", ( request.nextKeys.length / 50 ) ).getBytes(), 0, header.itemCount, 0, header.itemCount.length );
					nBodyLength = request.nextKeys.length + nBodyLength;
				}
				
				// Type 1 sends '3' and type 2 sends '2'. Any other non-zero type in mode 'C' keeps
				// the initial '0'.
				if ( request.queryType == Byte.parseByte( "1" ) ) {
					paddingNos = '3';
				} else if ( request.queryType == Byte.parseByte( "2" ) ) {
					paddingNos = '2';
				}
			}
			
			// DETAIL_QRY_CNT goes into OddCode as 4 digits. A value that is not a number throws
			// NumberFormatException out of this method.
			HeaderField item = request.headers.get( "DETAIL_QRY_CNT" );
			if ( item != null )
			{
				String szItemCount = item.getString();
				
				int nItemCount = Integer.parseInt( szItemCount );
				String sItemCount = String.format( "%04d", nItemCount );				

				System.arraycopy( sItemCount.getBytes(), 0, OddCode, 0, OddCode.length );
			}
			
			System.arraycopy( "KO".getBytes(), 0, ErrorCode, 0, ErrorCode.length );
			
			// Padding byte taken from the 'I' packet.
			ITEMCNT = connection.padding;
			
			// Mask 0x12 means either bit 0x02 or 0x10. bioLogin is '2' for the four listed codes
			// and '1' otherwise, then the stored login selection may blank it and sets loginType.
			// Example: selection "3" with any other code gives bioLogin ' ' and loginType '3'.
			if ( ( request.signFlags & 0x12 & 0xFF ) != 0 ) {
		        
	            if ( trCode.equals("OCA1932U") || trCode.equals("OCA1936U") || trCode.equals("OAC2211U") || trCode.equals("OAC2213U") ) {
	            	bioLogin = '2';
	            } else {
	            	bioLogin = '1';
	            }
	            
				String loginSelect = ConfigPrefs.getString( "login.select.index", "0" );
				String bioSelect = ConfigPrefs.getString( "login.select.bio", "100" );

	            if (  loginSelect.equals( "2" ) ) {
	                if ( bioSelect.equals( "899" )  ) {
	                	loginType = '2';
	                }
	            } else if (  loginSelect.equals( "3" ) ) {
	                if ( !(trCode.equals("OCA1932U") || trCode.equals("OCA1936U") ) ) {
	                	bioLogin = ' ';
	                }
	                loginType = '3';
	            }
	            // A separate if, not else-if. It cannot meet selection "3" as well, so it behaves
	            // like the branch above for selection "4".
	            if (  loginSelect.equals( "4" ) ) {
	                if ( !(trCode.equals("OCA1932U") || trCode.equals("OCA1936U") ) ) {
	                	bioLogin = ' ';
	                }            
	                loginType = '4';
	            }			
			}
						
			// Bit 0x08 sets loginType from the selection: "2" gives '2' with bio "899" and '1'
			// otherwise, "3" and "4" give themselves, and "5" gives '1'. Because it runs after the
			// 0x12 branch, its value wins when both bits are set.
			if ( ( request.signFlags & 0x08 & 0xFF ) != 0 ) {
				
				String loginSelect = ConfigPrefs.getString( "login.select.index", "0" );
				String bioSelect = ConfigPrefs.getString( "login.select.bio", "100" );

	            if (  loginSelect.equals( "2" ) ) {
	                if ( bioSelect.equals( "899" )  ) {
	                	loginType = '2';
	                } else {
	                	loginType = '1';
	                }
	            } else if (  loginSelect.equals( "3" ) ) {
	                loginType = '3';
	            } else if (  loginSelect.equals( "4" ) ) {
	                loginType = '4';
	            } else if (  loginSelect.equals( "5" ) ) {
	                loginType = '1';
	            }
			}

			// The user id, padded to 9 characters, goes into the ScreenSize field at offset 3 of
			// the user block. A non-blank USER_ID header replaces it.
			String userId = String.format( "%-9s", LoginConstants.getUserId() );

			HeaderField useridFd = request.headers.get( "USER_ID" );
			if ( useridFd != null )
			{
				String sUserID = useridFd.getString();
    			if ( sUserID.trim().length() > 0 )
    			{
    				userId = String.format( "%-9s", new Object[] { sUserID } );
    			}
			}
			
			System.arraycopy( "480".getBytes(), 0, Authority, 0, Authority.length );
			System.arraycopy( userId.getBytes(), 0, ScreenSize, 0, ScreenSize.length );

			// Client info is cut to the 12-byte field.
			System.arraycopy( DeviceInfo.getClientInfo().getBytes(), 0, GPSInfo, 0, Math.min( DeviceInfo.getClientInfo().getBytes().length, GPSInfo.length ) );

			// ItemCache is created on first use. A trCode in its codes list always sends
			// connection.payload in the 40-byte field; any other code sends the terminal number
			// unless it is null, "Above29" or "unknown".
			if( ItemCache.instance == null ) ItemCache.instance = new ItemCache();
						
			boolean isOS = false;
			
			ArrayList codes = ItemCache.instance.codes;
			if ( codes != null && codes.contains( trCode ) ) isOS = true;
			
			if( isOS ) {
				System.arraycopy( connection.payload, 0, PhoneNumber, 0, Math.min( connection.payload.length , PhoneNumber.length ) );
			} else {
				String idfa = DeviceInfo.terminalNo;
				
				if( idfa == null || idfa.equals( "Above29" ) ||  idfa.equals( "unknown" ) ) {
					System.arraycopy( connection.payload, 0, PhoneNumber, 0, Math.min( connection.payload.length , PhoneNumber.length ) );
				} else {
					System.arraycopy( idfa.getBytes(), 0, PhoneNumber, 0, Math.min( idfa.getBytes().length , PhoneNumber.length ) );
				}
			}
			
			// The device model is cut to 40 bytes.
			System.arraycopy( DeviceInfo.model.getBytes(), 0, MACAddress, 0, Math.min( DeviceInfo.model.getBytes().length , MACAddress.length ) );
			
			HeaderField UserHeaderFiller = request.headers.get( "USER_HEADER_FILLER" );
			if ( UserHeaderFiller != null )
			{
				String value = UserHeaderFiller.getString();
				if ( value.trim().length() > 0 )
				{
					// Copied at its full byte length, so the value must fit the 25-byte field.
					System.arraycopy( value.getBytes(), 0, ProductCode, 0, value.getBytes().length );
				}
			}			
			
			// Process mode from the 'I' packet, written at offset 28 of the user block.
			processMode =  connection.mode;
			
			// 224 = 77-byte block + 147-byte user block.
			nBodyLength += 224;

		}  else {

			// Mode 'H' picks paddingNos the same way, except that a query type other than 0, 1 or
			// 2 resets it to '0'.
			if ( request.queryType == Byte.parseByte( "0" ) ) {
				HeaderField detailFd = request.headers.get( "DETAIL_CONT" );
				if ( detailFd != null )
				{
					String strPaddingNos = detailFd.getString();
					paddingNos = strPaddingNos.getBytes()[0];
				}
				else
				{
					paddingNos = '0';
				}
			} else { // 1: next query, 2: detail query
				
				if( request.nextKeys != null ) {
					System.arraycopy( String.format( "%02d", ( request.nextKeys.length / 50 ) ).getBytes(), 0, header.itemCount, 0, header.itemCount.length );
					nBodyLength = request.nextKeys.length + nBodyLength;
				}
				
				if ( request.queryType == Byte.parseByte( "1" ) ) {				
					paddingNos = '3';
				} else if ( request.queryType == Byte.parseByte( "2" ) ) {
					paddingNos = '2';
				} else {
					paddingNos = '0';
				}
			}
			
			System.arraycopy( "KO".getBytes(), 0, ErrorCode, 0, ErrorCode.length );
			
            // overseas quote consent flags
            String oseaSize = "";
            String oseaSize_NYS = ConfigStore.getValue("OVERSEA_SISE_YN_NYS");
            String oseaSize_AMX = ConfigStore.getValue("OVERSEA_SISE_YN_AMX");
            String oseaSize_NAS = ConfigStore.getValue("OVERSEA_SISE_YN_NAS");
            String oseaSize_SHS = ConfigStore.getValue("OVERSEA_SISE_YN_SHS");
            String oseaSize_SZS = ConfigStore.getValue("OVERSEA_SISE_YN_SZS");
            String oseaSize_HKS = ConfigStore.getValue("OVERSEA_SISE_YN_HKS");

            // Six Y/N flags in the order NYS, AMX, NAS, SHS, SZS, HKS. Any value other than "Y"
            // becomes "N", and the result fills the 6-byte BRANCH field.
            oseaSize += oseaSize_NYS.equals("Y") ? "Y":"N";
            oseaSize += oseaSize_AMX.equals("Y") ? "Y":"N";
            oseaSize += oseaSize_NAS.equals("Y") ? "Y":"N";
            oseaSize += oseaSize_SHS.equals("Y") ? "Y":"N";
            oseaSize += oseaSize_SZS.equals("Y") ? "Y":"N";
            oseaSize += oseaSize_HKS.equals("Y") ? "Y":"N";

            System.arraycopy( oseaSize.getBytes()   , 0, BRANCH, 0, BRANCH.length );

            // 26 bytes for the mode 'H' block.
            nBodyLength += 26;
		}
		
		// Sized for the part before the signature; the signature, encrypted fields and body go
		// into a second buffer built below.
		PacketBuffer packetBuffer = new PacketBuffer( nBodyLength + 8 );	
		
		// This length counts the header part and request.bodyLength() but not the encrypted-field
		// block or the signature. The prefix is reused unchanged in the final packet.
		String sTotalLength = String.format( "%08d", nBodyLength + request.bodyLength() );

		System.arraycopy( sTotalLength.getBytes(), 0, header.totalLength, 0, header.totalLength.length );
		
		packetBuffer.append( sTotalLength.getBytes(), 0, 8 );
		
		// Header and trailer serialize to exactly 45 and 115 bytes; parseResponse and splitPackets
		// rely on these sizes.
		packetBuffer.append( header.toBytes(), 0, 45 );
		packetBuffer.append( trailer.toBytes(), 0, 115 );
		
		if ( trailer.mode == 'C' ) {
						
			// Offsets here match those parseResponse reads: paddingNos at 1, error code at 2,
			// OddCode at 4, ITEMCNT at 32, bioLogin at 59 and loginType at 60.
			byte[] osData = new byte[77];
			
			osData[0] = ' ';  
			osData[1] = paddingNos;
			System.arraycopy( ErrorCode        ,0, osData  ,2  ,ErrorCode.length ); 
			System.arraycopy( OddCode          ,0, osData  ,4  ,OddCode.length ); 
			osData[8] = ' ';
			osData[9] = '1';
			System.arraycopy( PacketID         ,0, osData  ,10 ,PacketID.length ); 
			System.arraycopy( DateTime         ,0, osData  ,18 ,DateTime.length ); 
			osData[30] = ' ';
			osData[31] = ' ';
			osData[32] = ITEMCNT;
			osData[33] = ' ';
			System.arraycopy( AuthCode         ,0, osData  ,34 ,AuthCode.length );
			osData[42] = ' ';
			System.arraycopy( ServerId         ,0, osData  ,43 ,ServerId.length );
			osData[59] = bioLogin;
			osData[60] = loginType;
			System.arraycopy( UnKnown1         ,0, osData  ,61 ,UnKnown1.length );
									
			packetBuffer.append( osData,  0 , 77 );

			// User block: Authority at 0, user id at 3, processMode at 28, client info at 29,
			// terminal field at 42, model at 82 and filler at 122.
			byte[] userData = new byte[147];

			System.arraycopy( Authority        ,0, userData ,0  ,Authority.length );
			System.arraycopy( ScreenSize       ,0, userData ,3  ,ScreenSize.length );
			System.arraycopy( ClientVersion    ,0, userData ,12 ,ClientVersion.length );
			userData[15] = ' ';
			userData[16] = '0';
			System.arraycopy( Language         ,0, userData ,17 ,Language.length );
			System.arraycopy( DeviceKind       ,0, userData ,19 ,DeviceKind.length );
			userData[28] = processMode;
			System.arraycopy( GPSInfo          ,0, userData ,29 ,GPSInfo.length );
			userData[41] = '0';
			System.arraycopy( PhoneNumber      ,0, userData ,42 ,PhoneNumber.length );
			System.arraycopy( MACAddress       ,0, userData ,82 ,MACAddress.length );
			System.arraycopy( ProductCode      ,0, userData ,122,ProductCode.length );

			packetBuffer.append( userData, 0, 147 );
		} else  {

			int nEIArgument = 26;
			
			// The mode 'H' block carries paddingNos at 1, the error code at 2 and the six quote
			// flags at 5.
			byte[] csData = new byte[nEIArgument];

			csData[0] = ' ';  
			csData[1] = paddingNos;
			System.arraycopy( ErrorCode        ,0, csData  ,2  ,ErrorCode.length ); 
			csData[4]  = ' ';				
			System.arraycopy( BRANCH           ,0, csData  ,5  ,BRANCH.length );
			System.arraycopy( ACCTONO          ,0, csData  ,11 ,ACCTONO.length );
            
			packetBuffer.append( csData,  0 , nEIArgument);	
		}				

		// Next keys follow the block only for query types 1 and 2; the header's item count tells
		// the server how many 50-byte keys there are.
		if ( ( request.queryType == Byte.parseByte( "1" ) ) || ( request.queryType == Byte.parseByte( "2" ) ) ) {
			if( request.nextKeys != null ) {
				packetBuffer.append( request.nextKeys,  0, request.nextKeys.length );
			}
		}

		// encryption and signing
		
		PacketHeader encryptionHeader = new PacketHeader();
		// The packet just built is parsed again so its header can take the sign length and body
		// length before the final buffer is assembled.
		PacketTrailer encryptionTrailer = new PacketTrailer();
		
		// After the 8 + 45 + 115 bytes are read, the position sits at the start of the block,
		// which is copied later as the rest of the packet.
		packetBuffer.seek( 0, 0 );
		byte[] headBuf = packetBuffer.read( 8 );
		
		encryptionHeader.parse( packetBuffer.read( 45 ) );
		encryptionTrailer.parse( packetBuffer.read( 115 ) );
		
		// Length of the first buffer, the base size of the final one.
		int nCertStart = packetBuffer.length;
		
		int extraLength = 0;
		byte[] src;

		// Encrypted-field block: a 3-digit count, then type, pos, size, orgsize and data of each
		// field not marked skip. Type "1" is sent as "2" unless KEY_ENC_TYPE has a "name^type"
		// entry whose name matches the field case-insensitively. Example: two fields with one
		// skipped gives the prefix "001".
		if (  request.encFieldCount > 0 ) {

			StringBuffer bytResult = new StringBuffer();
			ArrayList lsEncType = null;
			HeaderField fd = request.headers.get( "KEY_ENC_TYPE" );
			if ( fd != null )
			{
				lsEncType = AppContextHolder.split( fd.getString(), ";" );
			}
			
			int skipCnt = 0;

			for ( int i = 0; i < request.encFields.size(); i++ ) {
				HashMap dicItem = request.encFields.get(i);

				String sTemp;
				
				sTemp = (String) dicItem.get( "skip" );
				if ( sTemp != null && sTemp.equals( "1" ) ) continue;

				sTemp = (String) dicItem.get( "type" );
				// A KEY_ENC_TYPE match, checked next, takes precedence over this mapping.
				if ( "1".equals( sTemp ) ) sTemp = "2";
				
				// The first matching entry wins. Each entry needs a '^', or reading arConf[1]
				// throws.
				if ( lsEncType != null ) {
					
					for ( int idx = 0; idx < lsEncType.size(); idx++ )
					{
						String sEtype = (String) lsEncType.get( idx );
						String[] arConf = sEtype.split( "\\^" );
						
						if ( ((String) dicItem.get( "name" )).equalsIgnoreCase( arConf[0] ))
						{
							sTemp = arConf[1];
							break;
						}						
					}				
				}				

				skipCnt++;
				
				bytResult.append( sTemp );
				bytResult.append( (String) dicItem.get( "pos" ) );
				bytResult.append( (String) dicItem.get( "size" ) );
				bytResult.append( (String) dicItem.get( "orgsize" ) );
				bytResult.append( (String) dicItem.get( "data" ) );
			}
			
			// The count covers only fields not skipped, so it is inserted once the loop has
			// finished.
			bytResult.insert( 0, String.format( "%03d", skipCnt ) );
			
			src = bytResult.toString().getBytes();
		} else {
			src = null;
		}

		// extraLength = encrypted-field block + body. It goes into the header as 8 digits and
		// excludes the signature.
		if ( src != null ) extraLength = src.length + extraLength;
		if ( request.body != null ) extraLength += request.body.length;
		
		byte[] cert = null;

		int total = nCertStart + extraLength;

		byte signFlags = request.signFlags;
						
		// Bit 0x08 signs the fields and body, but takes the signature from
		// PKCS7Manager.getSimpleSignatureData, creating the manager if missing. Bits 0x02/0x10 use
		// the return value of sign. Either way the signature length goes into the header as 4
		// digits.
		if ( ( signFlags & 0x08 & 0xFF ) != 0 ) {
			
			int srcLength = ( src == null ) ? 0 : src.length;

			// The signed bytes are the encrypted-field block followed by the body, in the same
			// order they are sent. request.body must be non-null here, since its length is read.
			byte[] packetByte = new byte[srcLength + request.bodyLength()];
			
			if ( srcLength != 0 ) System.arraycopy( src, 0, packetByte, 0, srcLength );
			
			System.arraycopy( request.body, 0, packetByte, srcLength, request.body.length ); 

			try {
				// The return value is not used on this path; the signature is fetched from the
				// PKCS7 manager below.
				CertSigner.getInstance().sign( packetByte );
				CertSigner certSigner = CertSigner.getInstance();

				try {
					if ( certSigner.pkcs7 == null ) certSigner.pkcs7 = new PKCS7Manager();
					cert = certSigner.pkcs7.getSimpleSignatureData();
				} catch ( Exception ex ) {
					ex.printStackTrace();
					cert = null;
				}

				if ( cert != null ) {
					
					total += cert.length; 

					System.arraycopy( String.format( "%04d", cert.length ).getBytes(), 0, encryptionHeader.signLength, 0, encryptionHeader.signLength.length );
				}
			} catch ( Exception ex ) {
				ex.printStackTrace();					
			}
			
		} else if ( ( signFlags & 0x12 & 0xFF ) != 0 ) {
			
			int srcLength = ( src == null ) ? 0 : src.length;

			byte[] packetByte = new byte[srcLength + request.bodyLength()];
			
			if ( srcLength != 0 ) System.arraycopy( src, 0, packetByte, 0, srcLength );
			
			System.arraycopy( request.body, 0, packetByte, srcLength, request.body.length ); 

			try {
				
				// A null result leaves signLength unset and no signature is appended.
				cert = CertSigner.getInstance().sign( packetByte );
				
				if ( cert != null ) {
				
					total += cert.length; 
					
					System.arraycopy( String.format( "%04d", cert.length ).getBytes(), 0, encryptionHeader.signLength, 0, encryptionHeader.signLength.length );
				}
			} catch ( Exception ex ) {
				ex.printStackTrace();
			}
		}		
		
		// Body length excludes the signature, whose size is sent separately in signLength.
		System.arraycopy( String.format( "%08d", extraLength ).getBytes(), 0, encryptionHeader.bodyLength, 0, encryptionHeader.bodyLength.length );
		
		// Final order: prefix, updated header, trailer, the blocks and next keys, signature,
		// encrypted fields, body.
		PacketBuffer user = new PacketBuffer( total );
		
 		user.append( headBuf, 0, 8 );
 		user.append( encryptionHeader.toBytes(), 0, 45 );
 		user.append( encryptionTrailer.toBytes(), 0, 115 );			 		
 		
		byte[] buff;
		
		// Everything after header and trailer in the first buffer: the 77+147 or 26-byte block and
		// any next keys.
		int len = packetBuffer.length - packetBuffer.position;

		if ( len <= 0 ) buff=null;
		else buff  = packetBuffer.read(len);
		
		user.append(buff);
		
		// Both branches append the signature when there is one, so it lands at the same place
		// whatever the flags.
		if ( ( request.signFlags & 0x12 & 0xFF ) != 0 ) {
			
			if ( cert != null )	{				
				user.append( cert, 0, cert.length );							
			}
		} else if ( cert != null ) {
			user.append( cert, 0, cert.length );	
		}

		
		// Once the signature is appended, its array and the signer's stored signed data are
		// overwritten with spaces and the signed data is set to null.
		if ( cert != null ) {
			// wipe the signature material
			Arrays.fill( cert, (byte) 0x20 );
			
			CertSigner certSigner = CertSigner.getInstance();
			PKCS7Manager pkcs7;
			
			if ( ( pkcs7 = certSigner.pkcs7 ) != null )	{				
				byte[] dataTemp = pkcs7.getSignedData();
				
				if ( dataTemp != null ) Arrays.fill( dataTemp, (byte) 0x20 );						
				
				certSigner.pkcs7.setSignedData( null );
			}
		}

		// Fields before body, the same order in which they were signed.
		if ( src != null ) user.append( src, 0, src.length );
		if ( request.body != null ) user.append( request.body, 0, request.body.length );
		
		result.length = user.length;
		result.data = user.data;
		
		return result;
	}

	/**
	 * Builds a list request packet.
	 * 
	 * @param rqType  list request type
	 * @param rqKey   request key
	 * @param listCnt size reserved for each code
	 * @param rqList  item codes
	 * @return PacketResult
	 */
	public PacketResult buildListRequest( byte rqType, String rqKey, int listCnt, ArrayList<String> rqList )
	{
		// Layout: prefix, header, trailer, a 26-byte block, a 36-byte list info block, then the
		// codes separated by commas with a 0 in place of the last comma. nPacketSize = codes +
		// 230, where 230 = 8 + 45 + 115 + 26 + 36.
		PacketResult result = new PacketResult();

		PacketHeader header = new PacketHeader();
		PacketTrailer trailer = new PacketTrailer();

		byte[] nRecordKey = new byte[6];
		byte[] nReserved1 = new byte[15];
		byte[] ErrorCode = "KO".getBytes();

		Arrays.fill( nRecordKey, (byte) 0x30 );
		Arrays.fill( nReserved1, (byte) 0x20 );

		byte[] nReserved3 = new byte[20];
		byte[] nOddStr = new byte[3];
		byte[] nOddCode = new byte[4];
		byte[] nRealType = new byte[6];

		Arrays.fill( nReserved3, (byte) 0x20 );

		byte[] recordType = "01".getBytes();

		Arrays.fill( nOddStr, (byte) 0x20 );
		Arrays.fill( nOddCode, (byte) 0x30 );
		Arrays.fill( nRealType, (byte) 0x30 );
						
		PacketBuffer packetBuffer;

		// Request type 'A' sends requestKind '0' and any other type '1'.
		if( rqType == 'A' ){				
			header.requestKind = '0';
		}
		else {				
			header.requestKind = '1';				
		}
		
		header.chainFlag = 'S';

		// List requests are sent uncompressed in mode 'H', so they carry the 26-byte block and not
		// the 77+147-byte one.
		header.compressFlag = '0';
 		
 		trailer.mode = 'H'; 

		
		Calendar cal = Calendar.getInstance();
				
		UUID uuid = UUID.randomUUID();
		String suuid = uuid.toString().replace("-", "");
		String sTime = suuid.substring(0, 11);
		sTime += String.format( "%04d%02d%02d%02d%02d%02d%03d%04d", 
				cal.get( Calendar.YEAR ),
				cal.get( Calendar.MONTH ) ,
				cal.get( Calendar.DAY_OF_MONTH ),
				cal.get( Calendar.HOUR_OF_DAY ),		      
				cal.get( Calendar.MINUTE ),
				cal.get( Calendar.SECOND ),
				cal.get( Calendar.MILLISECOND ),
				(int)( Math.random() % 10000 ) );
											
		System.arraycopy( sTime.getBytes()   , 0, trailer.packetId, 0, trailer.packetId.length );
		
		System.arraycopy( connection.receivedData, 0, trailer.sessionKey, 0, trailer.sessionKey.length );

		// "subset" is sent as the TR code, padded to 8 characters.
		String UserId = "subset";
			
		System.arraycopy( String.format( "%-8s", UserId ).getBytes()   , 0, trailer.trCode, 0, trailer.trCode.length );

		// Send and receive timeouts are fixed at 20 seconds.
		String sTranTime = String.format( "%03d", 20 );

		System.arraycopy( sTranTime.getBytes(), 0, trailer.sendTimeout, 0, trailer.sendTimeout.length );
		System.arraycopy( sTranTime.getBytes(), 0, trailer.recvTimeout, 0, trailer.recvTimeout.length );
		
		ArrayList<String> alArray = null;

		// Keys G50, G51, G52 and D52 keep only codes that ItemCodeUtil.isListed rejects, and G00,
		// G01, G02 and D02 only codes it accepts. Other keys use rqList as given.
		if ( rqType == 'A' && ( rqKey.equals( "G50" ) || rqKey.equals( "G51" ) || rqKey.equals( "G52" ) || rqKey.equals( "D52" ) ) )
		{
			alArray = new ArrayList<String>();

			for ( int i = 0; i < rqList.size(); i++ )
			{
				final String rqCode = rqList.get( i );

				if ( !ItemCodeUtil.isListed( rqCode ) )
				{
					alArray.add( rqList.get( i ) );
				}
			}

			// With nothing left the status is -1, but a packet with an empty code list is still
			// built and returned.
			if ( alArray.size() <= 0 )
			{
				result.status = -1;
			}
		}
		else if ( rqType == 'A' && ( rqKey.equals( "G00" ) || rqKey.equals( "G01" ) || rqKey.equals( "G02" ) || rqKey.equals( "D02" ) ) )
		{
			alArray = new ArrayList<String>();

			for ( int i = 0; i < rqList.size(); i++ )
			{
				final String rqCode = rqList.get( i );

				if ( ItemCodeUtil.isListed( rqCode ) )
				{
					alArray.add( rqList.get( i ) );
				}
			}

			if ( alArray.size() <= 0 )
			{
				result.status = -1;
			}
		}
		else
		{
			alArray = rqList;
		}
		
		// listCnt + 1 bytes per code, room for a code and its separator, so each trimmed code must
		// be at most listCnt bytes.
		byte[] buff = new byte[( listCnt + 1 ) * alArray.size()];
		
		AssetUtil.fillBytes( buff, 0x20, buff.length );
		 
		int offset = 0;
		
		// codes separated by commas, the last one terminated by 0
		for ( int i = 0; i < alArray.size(); i++ ) {
		
 			// Example: codes "A" and "BC" with listCnt 2 give a 6-byte buffer written as "A,BC,"
 			// with offset 5, then the final comma becomes 0.
 			String code = alArray.get( i ).trim();
 			
 			System.arraycopy( code.getBytes(), 0, buff, offset, code.getBytes().length );
 			
 			offset += code.length();
 			
 			buff[offset] = ',';
 			offset++;
		}
		
		// offset stays the length with the terminator, and an empty list leaves it at 0.
		if ( offset != 0 ) buff[ offset - 1] = 0;
			
		// The first three bytes of rqKey, so the key must be at least 3 bytes long.
		System.arraycopy( rqKey.getBytes(), 0, nOddStr, 0, nOddStr.length );
		
		System.arraycopy( String.format( "%04d", alArray.size() ).getBytes(), 0, nOddCode, 0, nOddCode.length );

		// Byte length of the code list as 6 digits; in the example above, "000005".
		System.arraycopy( String.format( "%06d", offset ).getBytes(), 0, nRealType, 0, nRealType.length );

		// 230 = 8 + 45 + 115 + 26 + 36.
		final int nPacketSize = offset + 230;

		packetBuffer = new PacketBuffer( nPacketSize );

		// The total length leaves out the 8-byte prefix itself.
		String sTotalLength = String.format( "%08d", nPacketSize - 8 );

		System.arraycopy( sTotalLength.getBytes(), 0, header.totalLength, 0, header.totalLength.length );
		// Body length covers the list info block and the codes (36 + offset), not the 26-byte
		// block.
		System.arraycopy( String.format( "%08d", offset + 36 ).getBytes(), 0, header.bodyLength, 0, header.bodyLength.length );

		packetBuffer.append( sTotalLength.getBytes(), 0, 8 );

		packetBuffer.append( header.toBytes(), 0, 45 );
		packetBuffer.append( trailer.toBytes(), 0, 115 );

		// The 26-byte block is laid out like the one in buildRequest's mode 'H', with '0' as
		// paddingNos.
		byte[] listHeader = new byte[26];

		listHeader[0] = ' ';
		listHeader[1] = '0';
		System.arraycopy( ErrorCode, 0, listHeader, 2, ErrorCode.length );
		listHeader[4] = ' ';
		System.arraycopy( nRecordKey, 0, listHeader, 5, nRecordKey.length );
		System.arraycopy( nReserved1, 0, listHeader, 11, nReserved1.length );

		packetBuffer.append( listHeader, 0, 26 );

		// Info block: spaces at 0..19, record type "01" at 20, '1' at 22, key at 23, count at 26,
		// codes length at 30.
		byte[] listInfo = new byte[36];

		System.arraycopy( nReserved3, 0, listInfo, 0, nReserved3.length );
		System.arraycopy( recordType, 0, listInfo, 20, recordType.length );
		listInfo[22] = '1';
		System.arraycopy( nOddStr, 0, listInfo, 23, nOddStr.length );
		System.arraycopy( nOddCode, 0, listInfo, 26, nOddCode.length );
		System.arraycopy( nRealType, 0, listInfo, 30, nRealType.length );

		packetBuffer.append( listInfo, 0, 36 );

		packetBuffer.append( buff, 0, offset );

		result.length = packetBuffer.length;
		result.data = packetBuffer.data;

		return result;
	}

	/**
	 * Rebuilds a built request as one frame ready to send: the chain flag is forced to 'S', the
	 * body after header and trailer is encrypted with key label "0011" when encryptFlag is '1' or
	 * '3', and the 8-digit prefix is recomputed from the final size. The frame is logged as upload
	 * traffic and returned as a one-element list.
	 */
	public ArrayList<byte[]> splitPackets( PacketResult request )
	{
		ArrayList<byte[]> packets = new ArrayList<byte[]>();

		byte[] bytePacket = request.data;

		// Body length = all bytes after prefix (8), header (45) and trailer (115).
		int byteLen = request.length - 8 - 45 - 115;

		PacketBuffer packetBuffer = new PacketBuffer( bytePacket, request.length );
		
		packetBuffer.seek( 8, 1 );

		PacketHeader packetHeader = new PacketHeader();
		PacketTrailer packetTrailer = new PacketTrailer();

		packetHeader.parse( packetBuffer.read( 45 ) );
		packetTrailer.parse( packetBuffer.read( 115 ) );

		packetHeader.chainFlag = 'S';

		int total = byteLen;
		
		// The header's own totalLength keeps the size before encryption, while the prefix written
		// below uses the size after it.
		System.arraycopy( String.format( "%08d", total + 160 ).getBytes(), 0, packetHeader.totalLength, 0, packetHeader.totalLength.length );

		byte[] data = new byte[total];

		System.arraycopy( packetBuffer.read( byteLen ), 0, data, 0, byteLen );

		byte[] newData = null;
		
		if ( ( packetHeader.encryptFlag == '1' ) || ( packetHeader.encryptFlag == '3' ) ) {
			
			byte[] encData = null;
			
			// Key kind '2' from the 'I' packet uses the handshake engine and any other kind the
			// session cipher.
			if ( connection.versionCode == '2' )
			{
				HandShakeManager engine = LicenseManager.instance.engine;
				
				if ( engine != null ) {
					try {
						encData = engine.encrypt( "0011", data );
					}
					catch ( Exception ex ) {
						ex.printStackTrace();
					}	
				}
			}
			else 
			{
				HandShakeSession cipher = LicenseManager.instance.cipher;
				
				if ( cipher != null ) {
					try {
						encData = cipher.encrypt( "0011", data );
					}
					catch ( Exception ex ) {
						ex.printStackTrace();
					}
				}
			}
			
			// If encryption yields nothing, the plain body is sent.
			if ( encData != null ) {
				total = encData.length;
				newData = encData;
			} else {
				newData = data;
			}
		} else {
			newData = data;
		}

		packetBuffer.seek( 0,0 );
		
		// Example: a 100-byte body encrypted to 112 bytes gives byteLen 272, prefix "00000272" and
		// a 280-byte frame.
		byteLen = total + 160;
		
		byte[] nHeader = new byte[8 + byteLen];
		
		byte[] nLen = String.format( "%08d", byteLen ).getBytes();		                  
		
		int curPos = 0;
		
		if ( nLen != null )			
		{
			System.arraycopy( nLen, 0, nHeader, curPos, 8 );
			curPos += 8;
		}
		
		System.arraycopy( packetHeader.toBytes(), 0, nHeader, curPos, 45 );
		curPos += 45;
		System.arraycopy( packetTrailer.toBytes(), 0, nHeader, curPos, 115 );
		curPos += 115;		
		
		System.arraycopy( newData, 0, nHeader, curPos, total );		
		
		packets.add( nHeader );

		// true marks the frame as upload traffic (TRAC.U).
		logTraffic( nHeader, nHeader.length, true );

		return packets;
	}

	/**
	 * Reads the response headers into the message and stores the error type, code and message.
	 * Returns the length of the remaining body.
	 */
	public final int parseResponse( ResponseMessage message, PacketBuffer packetBuffer, PacketHeader pHeader, PacketTrailer pTrailer )
	{
		// Expects packetBuffer positioned just after the trailer; every read below moves it
		// forward, so on return it points at the body.
		try
		{
			new String( pTrailer.trCode, 0, pTrailer.trCode.length, "EUC-KR" ).trim();

			if ( message == null ) throw new NullPointerException();
			
			// total starts as all bytes left after header and trailer, and each block read is
			// subtracted from it.
			int total = packetBuffer.remaining();
			
			// Number of 50-byte next keys placed after the fixed blocks.
			int nItemCount = TextCodec.parseInt( pHeader.itemCount );

			int remain;
			byte errorType;
			String errorCode;
			String errorMsg;

			// Mode 'C' reads 77 + 147 + 148 bytes, plus 8 and 39 when the extensions are flagged.
			// Example: 500 bytes left, no extensions and one key give 423, then 276, then 128,
			// leaving 78 bytes of body.
			if ( pTrailer.mode == 'C' ) {
				
				total -= 77;

				byte[] OddCode = new byte[4];
				byte[] PacketID = new byte[8];
				byte[] DateTime = new byte[12];
				byte[] AuthCode = new byte[8];
				byte[] ServerId = new byte[16];
				byte[] UnKnown1 = new byte[16];
				byte payloadType = ' ';
				byte nextType = '0';
				byte[] ErrorCode = "KO".getBytes();

				Arrays.fill( OddCode   ,(byte) 0x30 );
				Arrays.fill( PacketID  ,(byte) 0x20 );
				Arrays.fill( DateTime  ,(byte) 0x20 );
				Arrays.fill( AuthCode  ,(byte) 0x20 );
				Arrays.fill( ServerId  ,(byte) 0x20 );
				Arrays.fill( UnKnown1  ,(byte) 0x20 );
												
				// Reading always moves on by up to 77 bytes; the fields are parsed only when the
				// full block came back.
				byte[] oseData = packetBuffer.read( 77 );
		
				if (oseData.length >= 77 ) {
					payloadType = oseData[0];
					nextType = oseData[1];
					System.arraycopy( oseData, 2, ErrorCode, 0, ErrorCode.length );
					System.arraycopy( oseData, 4, OddCode, 0, OddCode.length );
					System.arraycopy( oseData, 10, PacketID, 0, PacketID.length );
					System.arraycopy( oseData, 18, DateTime, 0, DateTime.length );
					System.arraycopy( oseData, 34, AuthCode, 0, AuthCode.length );
					System.arraycopy( oseData, 43, ServerId, 0, ServerId.length );
					System.arraycopy( oseData, 61, UnKnown1, 0, UnKnown1.length );
				}										

				// Next types '6' and '7' mean more data can be queried, so they set nextFlag to 1.
				if ( nextType != '6' && nextType != '7' ) {
					message.nextFlag = Byte.parseByte( "0" );
				} else {
					message.nextFlag = Byte.parseByte( "1" );
				}

				// userDataRemain is the remainder after the 147-byte user block.
				int userDataRemain = total - 147;

				byte[] Authority            = new byte[3];
				byte[] ScreenSize           = new byte[9];
				byte[] ClientVersion        = new byte[3];
				byte[] Language             = new byte[2];
				byte[] DeviceKind           = new byte[9];
				byte[] GPSInfo              = new byte[12];
				byte[] PhoneNumber          = new byte[40];
				byte[] MACAddress           = new byte[40];
				byte[] ProductCode          = new byte[25];

				Arrays.fill( Authority     ,(byte) 0x20 );
				Arrays.fill( ScreenSize    ,(byte) 0x20 );
				Arrays.fill( ClientVersion ,(byte) 0x20 );
				Arrays.fill( Language      ,(byte) 0x20 );
				Arrays.fill( DeviceKind    ,(byte) 0x20 );
				Arrays.fill( GPSInfo       ,(byte) 0x20 );
				Arrays.fill( PhoneNumber   ,(byte) 0x20 );
				Arrays.fill( MACAddress    ,(byte) 0x20 );
				Arrays.fill( ProductCode   ,(byte) 0x20 );

				byte[] userData = packetBuffer.read( 147 );

				if ( userData.length >= 147 ) {
					System.arraycopy( userData, 0, Authority, 0, Authority.length );
					System.arraycopy( userData, 3, ScreenSize, 0, ScreenSize.length );
					System.arraycopy( userData, 12, ClientVersion, 0, ClientVersion.length );
					System.arraycopy( userData, 17, Language, 0, Language.length );
					System.arraycopy( userData, 19, DeviceKind, 0, DeviceKind.length );
					System.arraycopy( userData, 29, GPSInfo, 0, GPSInfo.length );
					System.arraycopy( userData, 42, PhoneNumber, 0, PhoneNumber.length );
					System.arraycopy( userData, 82, MACAddress, 0, MACAddress.length );
					System.arraycopy( userData, 122, ProductCode, 0, ProductCode.length );
				}

				// 148-byte result block: code at 2 (5 bytes), message at 7 (80 bytes), filler at
				// 87 (60 bytes).
				int bodyRemain = userDataRemain - 148;

				byte[] resultCode = new byte[5];
				byte[] resultMessage = new byte[80];
				byte[] resultFiller = new byte[60];

				Arrays.fill( resultCode, (byte) 0x20 );
				Arrays.fill( resultMessage, (byte) 0x20 );
				Arrays.fill( resultFiller, (byte) 0x20 );

				byte[] resultData = packetBuffer.read( 148 );

				if ( resultData.length >= 148 ) {
					System.arraycopy( resultData, 2, resultCode, 0, resultCode.length );
					System.arraycopy( resultData, 7, resultMessage, 0, resultMessage.length );
					System.arraycopy( resultData, 87, resultFiller, 0, resultFiller.length );
				}

				String sCode = new String( resultCode, 0, resultCode.length, "EUC-KR" ).trim();
				String sMessage = new String( resultMessage, 0, resultMessage.length, "EUC-KR" ).trim();

				// A non-zero short extension count means an 8-byte extension follows, counted
				// against the body.
				if ( TextCodec.parseInt( pHeader.shortExtension ) > 0 ) {
					bodyRemain -= 8;

					byte[] extension = new byte[6];
					Arrays.fill( extension, (byte) 0x20 );

					byte[] extensionData = packetBuffer.read( 8 );
					if ( extensionData.length >= 8 ) {
						System.arraycopy( extensionData, 2, extension, 0, extension.length );
					}
				}

				// A non-zero long extension count means a 39-byte account block follows.
				if ( TextCodec.parseInt( pHeader.longExtension ) > 0 ) {
					bodyRemain -= 39;

					byte[] account = new byte[15];
					byte[] accountFirst = new byte[12];
					byte[] accountSecond = new byte[12];

					Arrays.fill( account, (byte) 0x20 );
					Arrays.fill( accountFirst, (byte) 0x20 );
					Arrays.fill( accountSecond, (byte) 0x20 );

					byte[] accountData = packetBuffer.read( 39 );
					if ( accountData.length >= 39 ) {
						System.arraycopy( accountData, 0, account, 0, account.length );
						System.arraycopy( accountData, 5, accountFirst, 0, accountFirst.length );
						System.arraycopy( accountData, 10, accountSecond, 0, accountSecond.length );
					}
				}

				// The keys are stored on the message so the caller can send a next query with
				// them.
				if ( nItemCount > 0 ) {
					int keyLength = nItemCount * 50;
					remain = bodyRemain - keyLength;
					message.nextKeys = packetBuffer.read( keyLength );
				} else {
					remain = bodyRemain;
				}

				// In mode 'C' the error type is byte 0 of the 77-byte block, and code and message
				// are trimmed.
				errorType = payloadType;
				errorCode = sCode;
				errorMsg = sMessage;
			} else {

				// Mode 'H' reads a 26-byte block and an 87-byte result block. Example: 200 bytes
				// left with no keys leave 87 bytes of body.
				total -= 26;

				byte[] BRANCH = new byte[6];
				byte[] ACCTONO = new byte[15];
				errorType = ' ';
				byte nextType = '0';
				byte[] ErrorCode = "KO".getBytes();

				Arrays.fill( BRANCH, (byte) 0x30 );
				Arrays.fill( ACCTONO, (byte) 0x20 );

				byte[] csData = packetBuffer.read( 26 );

				if ( csData.length >= 26 ) {
					errorType = csData[0];
					nextType = csData[1];
					System.arraycopy( csData, 2, ErrorCode, 0, ErrorCode.length );
					System.arraycopy( csData, 5, BRANCH, 0, BRANCH.length );
					System.arraycopy( csData, 11, ACCTONO, 0, ACCTONO.length );
				}

				if ( nextType != '6' && nextType != '7' ) {
					message.nextFlag = Byte.parseByte( "0" );
				} else {
					message.nextFlag = Byte.parseByte( "1" );
				}

				// The 87-byte result block holds the code at 2 and the message at 7.
				total -= 87;

				byte[] resultCode = new byte[5];
				byte[] resultMessage = new byte[80];

				Arrays.fill( resultCode, (byte) 0x20 );
				Arrays.fill( resultMessage, (byte) 0x20 );

				byte[] resultData = packetBuffer.read( 87 );

				if ( resultData.length >= 87 ) {
					System.arraycopy( resultData, 2, resultCode, 0, resultCode.length );
					System.arraycopy( resultData, 7, resultMessage, 0, resultMessage.length );
				}

				// Unlike mode 'C', code and message are kept with their padding.
				errorCode = new String( resultCode, 0, resultCode.length, "EUC-KR" );
				errorMsg = new String( resultMessage, 0, resultMessage.length, "EUC-KR" );

				if ( nItemCount > 0 ) {
					int keyLength = nItemCount * 50;
					remain = total - keyLength;
					message.nextKeys = packetBuffer.read( keyLength );
				} else {
					remain = total;
				}
			}

			// The three fields that dispatchPacket reads: a one-byte error type, flipped so it
			// reads from position 0, plus code and message stored with type 5. An error type other
			// than '0' turns the response into an error.
			HeaderField typeField = new HeaderField();
			HeaderField codeField = new HeaderField();
			HeaderField msgField = new HeaderField();

			typeField.type = 0;
			ByteBuffer typeBuffer = ByteBuffer.allocate( 1 );
			typeField.buffer = typeBuffer;
			typeBuffer.put( errorType );
			typeField.buffer.flip();

			// The code length is given in characters and the message length in bytes.
			codeField.set( (byte) 5, errorCode, errorCode.length() );
			msgField.set( (byte) 5, errorMsg, errorMsg.getBytes().length );

			message.fields.put( "recerrortype", typeField );
			message.fields.put( "recerrorcode", codeField );
			message.fields.put( "recerrormsg", msgField );

			return remain;
		}
		catch ( Throwable thrown )
		{
			// rethrow lets checked exceptions, such as an unsupported charset, leave this method
			// without a throws clause.
			throw rethrow( thrown );
		}		
	}
	
	/**
	 * Parses a real-time frame: an 11-byte head (8-byte opcode, payload type, encryption marker,
	 * route), a 2-byte record count, then records of code (3), key (32), size (4), count (2) and
	 * data. With realTime true, matched records are stored for a later flush; with false they go
	 * straight to uiHandler as message 6.
	 */
	public final void processPacket( byte[] buffer, int totLen, boolean realTime )
	{
		PacketBuffer packetBuffer = new PacketBuffer( buffer, totLen );

		byte[] opcode = new byte[8];

		Arrays.fill( opcode, (byte) '0' );

		byte payloadType = 'P';
		byte hep = '0';
		byte ppRoute = '0';

		// A frame shorter than 11 bytes keeps the defaults: payload 'P', marker '0', route '0'.
		byte[] headerEx = packetBuffer.read( 11 );

		if ( headerEx.length >= 11 )
		{
			System.arraycopy( headerEx, 0, opcode, 0, 8 );

			payloadType = headerEx[8];
			hep           = headerEx[9];
			ppRoute    = headerEx[10];
		}

		// Every record is read in turn, including those no processor waits for.
		int count = packetBuffer.readInt( 2 );

		// The encrypted body holds every record after the first code, so it is decrypted once.
		boolean decryptedBody = false;

		for ( int i = 0; i < count; i++ )
		{
			// The first code is always read in the clear, before any decryption.
			String rqCode = packetBuffer.readString( 3 );

			Processor processor = processors.get( rqCode );

			int len;

			// With a marker other than '0', everything after the first code is decrypted in a
			// single pass, the first time through the loop.
			if ( !decryptedBody && hep != '0' && ( len = packetBuffer.remaining() ) > 0 ) // encrypted body
			{
				byte[] newData = packetBuffer.read( len );

				byte[] decrypted;

				// Key kind '2' decrypts with the handshake engine and label "1011"; any other kind
				// uses LicenseManager.decryptBytes.
				if ( connection.versionCode == '2' )
				{
					HandShakeManager engine = LicenseManager.instance.engine;

					if ( engine != null ) {
						try { decrypted = engine.decrypt( "1011", newData ); } catch ( CryptoException e ) { e.printStackTrace(); decrypted = null; }					
					} else {
						decrypted = null;
					}
				}
				else
				{
					decrypted = LicenseManager.decryptBytes( newData );
				}

				// A failed decryption drops the rest of the frame; records already handled stay
				// delivered.
				if ( decrypted == null ) return;

				newData = new byte[decrypted.length];

				System.arraycopy( decrypted, 0, newData, 0, decrypted.length );
				
				// continue reading from the start of the decrypted data
				packetBuffer.data = newData;
				packetBuffer.length = newData.length;
				packetBuffer.position = 0;
				decryptedBody = true;
			}

			String rqKey = packetBuffer.readString( 32 ).trim();

			// The whole record is read, so that a record nobody waits for is skipped.
			int recordSize = packetBuffer.readInt( 4 );
			int recordCount = packetBuffer.readInt( 2 );
			// Example: a 20-byte record repeated 3 times gives 60 data bytes.
			int dataLength = recordSize * recordCount;

			byte[] mBuffer = packetBuffer.read( dataLength );

			// The record is read in full before this check, so the next record starts in the right
			// place.
			if ( processor == null ) continue;

			HashSet waiters;
			
			// A processor with count 0 or less sends every record to its pending set; otherwise
			// only listeners registered for this key get it.
			if ( processor.count <= 0 )
			{
				waiters = processor.pending;
			}
			else if ( processor.keys.containsKey( rqKey ) )
			{
				waiters = processor.keys.get( rqKey );
			}
			else
			{
				waiters = null;
			}

			if ( waiters != null && waiters.size() > 0 )
			{
				if ( realTime )
				{
					PacketBuffer sharedPacket;
					boolean pushed = false;

					// A single-record frame is stored as is, still encrypted if it was, and
					// processPacket decrypts it again at flush time. Several records are split
					// into single-record frames with count "01".
					if ( count == 1 )
					{
						sharedPacket = new PacketBuffer( buffer, totLen );
					}
					else
					{
						// code(3) + key(32) + size(4) + count(2) + records
						int size = dataLength + 41;

						byte[] data = new byte[size];

						// the code, then the rest of the record as read (decrypted, if it was)
						System.arraycopy( rqCode.getBytes(), 0, data, 0, 3 );
						// The copy starts where the key begins: position - size + 3 steps back
						// over data, count, size and key (dataLength + 38 bytes).
						System.arraycopy( packetBuffer.data, packetBuffer.position - size + 3, data, 3, size - 3 );

						sharedPacket = new PacketBuffer( size + 13 );

						byte[] headerVal = new byte[8 + 3];

						System.arraycopy( opcode, 0, headerVal, 0, 8 );
						headerVal[ 8] = payloadType;
						// A record cut from a decrypted frame is plain, so it is marked '0' to
						// keep the flush from decrypting it again.
						headerVal[ 9] = decryptedBody ? (byte) '0' : hep;
						headerVal[10] = ppRoute;

						sharedPacket.append( headerVal, 0, headerVal.length );
						sharedPacket.append( "01".getBytes(), 0, 2 );
					
						sharedPacket.append( data, 0, size );
					}

					// Codes S01, F01, O01, O21, F21 and C01 keep only the latest frame per key;
					// other codes are queued in full.
					if ( "S01".equalsIgnoreCase( rqCode ) )
					{
						s01Packets.put( rqKey, sharedPacket );
						pushed = true;
					}
					else if ( "F01".equalsIgnoreCase( rqCode ) )
					{
						f01Packets.put( rqKey, sharedPacket );
						pushed = true;
					}
					else if ( "O01".equalsIgnoreCase( rqCode ) )
					{
						o01Packets.put( rqKey, sharedPacket );
						pushed = true;
					}
					else if ( "O21".equalsIgnoreCase( rqCode ) )
					{
						o21Packets.put( rqKey, sharedPacket );
						pushed = true;
					}
					else if ( "F21".equalsIgnoreCase( rqCode ) )
					{
						f21Packets.put( rqKey, sharedPacket );
						pushed = true;
					}
					else if ( "C01".equalsIgnoreCase( rqCode ) )
					{
						c01Packets.put( rqKey, sharedPacket );
						pushed = true;
					}
					else
					{
						queuedPackets.add( sharedPacket );
					}

					// Map codes flush after 200 ms and queued codes after 100 ms; the flags keep a
					// second message from being posted while one is pending.
					if ( pushed )
					{
						if ( !flushPending )
						{
							flushPending = true;

							workerHandler.sendEmptyMessageDelayed( 0x14, 200L );
						}
					}
					else if ( !retryPending )
					{
						retryPending = true;
						
						workerHandler.sendEmptyMessageDelayed( 0x13, 100L );
					}
				}
				else
				{
					// Immediate delivery: the listeners plus the record code, key, sizes and data
					// go to uiHandler as message 6.
					RealUpdate updata = new RealUpdate();
					IncomingPacket shared = new IncomingPacket();

					updata.listeners = waiters;
					updata.data = shared;

					shared.code = rqCode;
					// The processor's count travels as the request type, which tells the receiver
					// whether the listeners came from the pending set.
					shared.requestType = processor.count;
					shared.key = rqKey;
					shared.length = dataLength;
					shared.chunkSize = recordSize;
					shared.chunkCount = recordCount;
					shared.data = mBuffer;

					Message msg = uiHandler.obtainMessage( 6, 0, 0, updata );
					uiHandler.sendMessage( msg );

					// Logged as download traffic once for each delivered record.
					logTraffic( buffer, totLen, false );
				}
			}
		}
	}

	/**
	 * Sends a copy of a frame as trace data only when ConnectionManager is initialized: the
	 * connection's header bytes, an 8-byte label, then the frame. flag true means upload (TRAC.U),
	 * false download (TRAC.D).
	 */
	public final void logTraffic( byte[] buffer, int len, boolean flag )
	{
		if ( ConnectionManager.initialized )
		{
			byte[] address = ConnectionManager.headerBuffer;

			// Room for the header bytes, the 8-byte label and len bytes of the frame.
			byte[] ba = new byte[len + address.length + 8];
	
			System.arraycopy( address, 0, ba, 0, address.length );

			String s = TraceLabel.get( AppContextHolder.context ) + "A";

			byte[] bs1 = new byte[8];
			
			Arrays.fill( bs1, (byte) 0x20 );
			
			System.arraycopy( s.getBytes(), 0, bs1, 0, s.getBytes().length );
			
			System.arraycopy( bs1, 0, ba, ConnectionManager.headerBuffer.length, 8 );
			System.arraycopy( buffer, 0, ba, ConnectionManager.headerBuffer.length + 8, len );

			// Outgoing frames come from splitPackets and incoming ones from processPacket and
			// dispatchPacket.
			if ( flag )
			{
				ServiceFacade.sendData( "TRAC.U", ba );
			}
			else
			{
				ServiceFacade.sendData( "TRAC.D", ba );
			}
		}
	}
	
	/**
	 * Delivers every stored real-time frame through processPacket with realTime false, so each one
	 * reaches uiHandler. The six maps go in a fixed order, then the queue. A failing frame is
	 * printed and skipped.
	 */
	public static void flushAll( PacketManager mgr )
	{
		mgr.drainMap( mgr.s01Packets );
		mgr.drainMap( mgr.f01Packets );
		mgr.drainMap( mgr.o01Packets );
		mgr.drainMap( mgr.o21Packets );
		mgr.drainMap( mgr.f21Packets );
		mgr.drainMap( mgr.c01Packets );

		try
		{
			// The size is read once; the delivery path with realTime false adds nothing to the
			// queue.
			for ( int i = 0, size = mgr.queuedPackets.size(); i < size; i++ )
			{
				try
				{
					PacketBuffer pb = mgr.queuedPackets.get( i );
					mgr.processPacket( pb.data, pb.length, false );
				}
				catch ( Exception exc )
				{
					exc.printStackTrace();
				}
			}

			// Cleared after delivery, and capacity is reserved for the next burst.
			mgr.queuedPackets.clear();
			mgr.queuedPackets.ensureCapacity( 1024 );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}		
	}

	/**
	 * Delivers each stored frame in the map and then clears it. The map is cleared even if
	 * iteration fails.
	 */
	public final void drainMap( HashMap<String, PacketBuffer> map )
	{
		try
		{
			Iterator<String> it = map.keySet().iterator();

			if ( it != null )
			{
				while ( it.hasNext() )
				{
					String key = it.next();
					PacketBuffer packet = map.get( key );

					try
					{
						processPacket( packet.data, packet.length, false );
					}
					catch ( Exception ex )
					{
						ex.printStackTrace();
					}
				}
			}

		}
		catch ( ConcurrentModificationException e )
		{
			e.printStackTrace();
		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
		}

		// Frames not yet delivered when an exception stops the loop are dropped by this clear.
		map.clear();		
	}

	/**
	 * Routes a frame by its kind byte. Only a successful 'F' on an active connection and an 'I'
	 * with key kind other than '2' reach the postConnectStatus(0) at the end; every other path
	 * returns first.
	 */
	public static void dispatchPacket( PacketManager pm, byte[] buffer, int packetLen )
	{
		if ( pm == null ) throw new NullPointerException();

		if ( buffer == null || packetLen <= 0 ) return;

		// Byte 8 is the first byte after the 8-digit length prefix.
		byte kind = buffer[8];

		ConnectionManager connection;

		if ( kind == 'F' ) // handshake final
		{
			if ( pm.connection == null ) return;

			AppContextHolder.logBytes( "PacketManager", "HANDSHAKE Final", buffer, 0, packetLen );

			connection = pm.connection;

			// Byte 168, right after prefix, header and trailer, is the handshake result. A failure
			// on an active connection requests disconnect 5; otherwise callbackHandler gets
			// message 6 with arg1 0.
			if ( buffer[168] != '0' )
			{
				if ( connection.active )
				{
					connection.requestDisconnect( 5 );
					return;
				}

				Handler statusHandler = connection.callbackHandler;

				if ( statusHandler == null ) return;

				statusHandler.sendMessage( statusHandler.obtainMessage( 6, 0, 0 ) );
				return;
			}

			// Success before the connection is active reports message 6 with arg1 1 instead of the
			// connect status.
			if ( !connection.active )
			{
				Handler statusHandler = connection.callbackHandler;

				if ( statusHandler == null ) return;

				statusHandler.sendMessage( statusHandler.obtainMessage( 6, 1, 0 ) );
				return;
			}
		}
		else if ( kind == 'N' ) // handshake init
		{
			// The size is read as 8 digits at offset 45 and the payload starts at 281. A size
			// outside the frame drops the frame.
			if ( pm.connection != null )
			{
				AppContextHolder.logBytes( "PacketManager", "HANDSHAKE INIT", buffer, 0, packetLen );

				byte[] size = new byte[8];
				
				System.arraycopy( buffer, 45, size, 0, 8 );

				int nSize = TextCodec.parseInt( size );

				// Example: a 400-byte frame allows at most 119 payload bytes.
				if ( nSize < 0 || nSize > packetLen - 281 ) return;

				byte[] revData = new byte[nSize];

				System.arraycopy( buffer, 281, revData, 0, nSize );

				connection = pm.connection;

				if ( connection.store == null ) return;

	   			byte[] result;

	   			HandShakeManager engine = LicenseManager.instance.engine;

	   			if ( engine != null )
	   			{
					try
					{
						result = engine.updateHandShakeClient( revData );
					}
					catch ( CryptoException e )
					{
						e.printStackTrace();
						result = null;
					}
	   			} else {
	   				result = null;
				}
				
				// The reply body counts the engine's output plus 45 + 141 header bytes. With a
				// 100-byte result it is 286, and the frame adds the 8-byte prefix for 294.
				int bodyLength = result.length + 45 + 141;

				String sFormat = String.format( "%08d%s%08dH                                                                INITECHS                                      30                            ",
						new Object[] { bodyLength, "U00   S                    0000  0000", result.length } );
				
				byte[] newData = new byte[bodyLength + 8];
				
				System.arraycopy( sFormat.getBytes(), 0, newData, 0, sFormat.length() );
				
				System.arraycopy( result, 0, newData, sFormat.length(), result.length );

				AppContextHolder.logBytes( "procHandshakeUpdate", "SEND Handshake UPDATE", newData, 0, newData.length );

				// The update reply ("U00") goes straight back through the connection's writer.
				connection.writer.send( newData );
			}

			return;
		}
		else if ( kind == 'P' ) // real-time data
		{
			// Real-time data is stored for a delayed flush rather than delivered at once.
			pm.processPacket( buffer, packetLen, true );

			return;
		}
		else if ( kind == 'H' ) // forwarded as is
		{
			// The frame is copied and sent back unchanged, but only while connected.
			if ( pm.connection != null )
			{
				byte[] data = new byte[packetLen];

				System.arraycopy( buffer, 0, data, 0, packetLen );

				connection = pm.connection;

				if ( !connection.isConnected() ) return;

				connection.writer.send( data );
			}

			return;
		}
		else if ( kind == 'U' ) // handshake update
		{
			// Same framing as 'N', but the engine completes the handshake and the reply is marked
			// "F00".
			if ( pm.connection != null )
			{
				AppContextHolder.logBytes( "PacketManager", "HANDSHAKE UPDATE", buffer, 0, packetLen );

				byte[] size = new byte[8];
				
				System.arraycopy( buffer, 45, size, 0, 8 );

				int nSize = TextCodec.parseInt( size );

				if ( nSize < 0 || nSize > packetLen - 281 ) return;

				byte[] revData = new byte[nSize];

				System.arraycopy( buffer, 281, revData, 0, nSize );

				connection = pm.connection;

				if ( connection.store == null ) return;
				 
				byte[] result;

				HandShakeManager engine = LicenseManager.instance.engine;
					
				if ( engine != null )
				{
					try
					{
						// The result becomes the payload of the final handshake frame built below.
						result = engine.finalHandShakeClient( revData );
					}
					catch ( CryptoException e )
					{
						e.printStackTrace();
						result = null;
					}
				} else {
					result = null;
				}   			

				int bodyLength = result.length + 45 + 141;

				String sFormat = String.format( "%08d%s%08dH                                                                INITECHS                                      30                            ",
						new Object[] { bodyLength, "F00   S                    0000  0000", result.length } );

				byte[] newData = new byte[bodyLength + 8];
				
				System.arraycopy( sFormat.getBytes(), 0, newData, 0, sFormat.length() );
				System.arraycopy( result, 0, newData, sFormat.length(), result.length );	

				AppContextHolder.logBytes( "procHandshakeFinal", "SEND Handshake FINAL", newData, 0, newData.length );

				connection.writer.send( newData );
			}
			
			return;						
		}
		else if ( kind == 'V' ) // version data
		{
			// Version data: an 8-byte version header at offset 8 holds the segment at 2, subcode
			// at 3..4, status at 5 and filler at 6..7; the data follows.
			ConnectionManager.ResponseListener callback;

			if ( packetLen <= 0 || ( callback = pm.connection.listener ) == null ) return;

			VersionHandler handler = (VersionHandler) callback;

			byte[] lengthBytes = new byte[8];

			System.arraycopy( buffer, 0, lengthBytes, 0, 8 );

			byte[] subCode = new byte[2];
			byte[] filler = new byte[2];

			Arrays.fill( subCode, (byte) 0x20 );
			Arrays.fill( filler, (byte) 0x20 );

			byte[] versionHeader = new byte[8];

			System.arraycopy( buffer, 8, versionHeader, 0, 8 );

			int offset = 16;

			// Segment 'S' is a single frame and 'E' the last of a series; any other value starts
			// or continues one.
			byte segment = versionHeader[2];

			System.arraycopy( versionHeader, 3, subCode, 0, 2 );

			byte status = versionHeader[5];

			System.arraycopy( versionHeader, 6, filler, 0, 2 );

			if ( status == '0' )
			{
				int headerSize;

				// Continuing segments carry data at offset 16 after an 8-byte header. An 'S'
				// segment or the first of a series also has a 266-byte signature-and-version
				// block, so its data starts at 282 and its header is 274 bytes.
				if ( segment != 'S' && handler.pendingData != null )
				{
					headerSize = 8;
				}
				else
				{
					headerSize = 274;

					byte[] signature = new byte[256];
					byte[] version = new byte[10];

					Arrays.fill( signature, (byte) 0x20 );
					Arrays.fill( version, (byte) 0x20 );

					byte[] block = new byte[266];

					System.arraycopy( buffer, offset, block, 0, 266 );

					offset = 282;

					System.arraycopy( block, 0, signature, 0, 256 );
					System.arraycopy( block, 256, version, 0, 10 );
				}

				// Example: prefix 1274 on an 'S' frame leaves 1000 data bytes, read from offset
				// 282.
				int dataLength = TextCodec.parseInt( lengthBytes ) - headerSize;

				if ( dataLength < 0 || dataLength > packetLen - offset ) return;

				byte[] data = new byte[dataLength];

				System.arraycopy( buffer, offset, data, 0, dataLength );

				if ( segment == 'S' )
				{
					handler.onVersionData( data );
					return;
				}

				// Segments accumulate in the handler's pendingData until segment 'E' delivers them
				// all together.
				if ( handler.pendingData == null )
				{
					handler.pendingData = new PacketBuffer( 0 );
				}

				// append to the data collected so far
				PacketBuffer pending = handler.pendingData;

				int oldLength = pending.length;

				byte[] merged = new byte[oldLength + dataLength];

				System.arraycopy( pending.data, 0, merged, 0, oldLength );
				System.arraycopy( data, 0, merged, pending.length, dataLength );

				pending.data = merged;
				pending.length = oldLength + dataLength;

				// Delivered only on 'E'. pendingData is cleared so the next series starts fresh.
				if ( segment == 'E' )
				{
					handler.onVersionData( handler.pendingData.data );
					handler.pendingData = null;
				}

				return;
			}

			// Status '2' shows a toast; no data is delivered.
			if ( status == '2' )
			{
				Toast.makeText( handler.owner.context,
						"\ubc84\uc804\ucc98\ub9ac\uc5d0 \uc2e4\ud328\ud558\uc600\uc2b5\ub2c8\ub2e4. \uc7a0\uc2dc\ud6c4 \ub2e4\uc2dc \uc2dc\ub3c4\ud574\uc8fc\uc138\uc694.",
						Toast.LENGTH_LONG ).show();
				return;
			}

			// Any other status reports null to the handler.
			handler.onVersionData( null );

			return;
		}
		else if ( kind == 'I' ) // connection info
		{
			// Connection info: origin at 0..7, sequence at 9..16, padding at 17, mode at 18,
			// payload at 19..57, session key at 58..89, server id at 90..105, reserved at 106..145
			// and key kind at 146.
			byte[] origin = new byte[8];
			byte[] sequence = new byte[8];
			byte[] payload = new byte[39];
			byte[] sessionKey = new byte[32];
			byte[] serverId = new byte[16];
			byte[] reserved = new byte[40];

			Arrays.fill( origin, (byte) 0x30 );
			Arrays.fill( sequence, (byte) 0x30 );

			byte padding = 'D';
			byte processMode = 'I';

			Arrays.fill( payload, (byte) 0x20 );
			Arrays.fill( sessionKey, (byte) 0x20 );
			Arrays.fill( serverId, (byte) 0x20 );
			Arrays.fill( reserved, (byte) 0x20 );

			byte keyKind = '1';

			// The check uses the array length, not packetLen; a shorter array keeps every default,
			// including key kind '1'.
			if ( buffer.length >= 146 )
			{
				System.arraycopy( buffer, 0, origin, 0, 8 );
				System.arraycopy( buffer, 9, sequence, 0, 8 );

				padding = buffer[17];
				processMode = buffer[18];

				System.arraycopy( buffer, 19, payload, 0, 39 );
				System.arraycopy( buffer, 58, sessionKey, 0, 32 );
				System.arraycopy( buffer, 90, serverId, 0, 16 );
				System.arraycopy( buffer, 106, reserved, 0, 40 );

				// The key kind is optional and defaults to '1'.
				if ( buffer.length >= 147 )
				{
					keyKind = buffer[146];
				}
				else
				{
					keyKind = '1';
				}
			}

			if ( pm.connection == null ) return;

			String st = new String( serverId );

			LoginConstants login;

			if ( ( login = LoginConstants.instance ) != null )
			{
				login.serverId = st;
			}

			connection = pm.connection;

			// These fields are what buildRequest and splitPackets read later, so requests built
			// before this point lack the session key.
			connection.receivedData = sessionKey;
			connection.padding = padding;
			connection.mode = processMode;
			connection.payload = payload;
			connection.versionCode = keyKind;

			// Key kind '2' starts the handshake instead of reporting the connection status, which
			// is reported once the final 'F' frame succeeds.
			if ( keyKind == '2' )
			{
				connection.active = true;
				connection.sendHandshakeInit();
				return;
			}
		}
		else // TR response
		{
			// TR response: decrypt if flagged, decompress if flagged, find the slot by trailer
			// number, rebuild the 168-byte head plus plain body, then assemble by chain flag.
			PacketBuffer received = new PacketBuffer( buffer, packetLen );

			received.seek( 8, 1 );

			// 168 = 8-byte prefix + 45-byte header + 115-byte trailer.
			int headerLength = 168;

			PacketHeader header = new PacketHeader();
			header.parse( received.read( 45 ) );

			PacketTrailer trailer = new PacketTrailer();
			trailer.parse( received.read( 115 ) );

			int dataStart;
			int remain;

			// Without decryption received.data is still the whole frame, so the body starts at
			// 168. Decryption and decompression replace the data, so it then starts at 0.
			if ( ( header.encryptFlag != '1' && header.encryptFlag != '3' ) || ( remain = received.remaining() ) <= 0 )
			{
				dataStart = headerLength;
			}
			else
			{
				byte[] encData = received.read( remain );

				byte[] decrypted;

				// Same key choice as processPacket: the engine with "1011" for key kind '2',
				// otherwise LicenseManager.decryptBytes.
				if ( pm.connection.versionCode == '2' )
				{
					HandShakeManager engine = LicenseManager.instance.engine;

					if ( engine != null )
					{
						try
						{
							decrypted = engine.decrypt( "1011", encData );
						}
						catch ( CryptoException e )
						{
							e.printStackTrace();
							decrypted = null;
						}
					}
					else
					{
						decrypted = null;
					}
				}
				else
				{
					decrypted = LicenseManager.decryptBytes( encData );
				}

				if ( decrypted == null ) return;

				int length = decrypted.length;

				byte[] plain = new byte[length];

				System.arraycopy( decrypted, 0, plain, 0, length );

				received.data = plain;
				received.length = length;
				received.position = 0;

				dataStart = 0;

				// The decrypted array is wiped after copying; only the copy is kept.
				Arrays.fill( decrypted, (byte) 0x20 );
			}

			int compressedLength;

			// Decompressed output fills the shared decodeBuffer and is copied out, since the next
			// frame overwrites it.
			if ( header.compressFlag == '1' && ( compressedLength = received.remaining() ) > 0 )
			{
				LzState state = new LzState();

				int lzResult;

				try
				{
					lzResult = lzDecompress( received.data, received.position, compressedLength, pm.decodeBuffer, state );
				}
				catch ( ArrayIndexOutOfBoundsException e )
				{
					lzResult = -4;
				}

				// Any non-zero result (input left over, input overrun or output array overflow)
				// drops the frame.
				if ( lzResult != 0 ) return;

				byte[] output = pm.decodeBuffer;
				byte[] decoded;
				int count;

				// The output length is capped at the decode buffer size.
				if ( output == null || ( count = Math.min( state.outLength, output.length ) ) <= 0 )
				{
					decoded = null;
				}
				else
				{
					decoded = new byte[count];
					System.arraycopy( output, 0, decoded, 0, count );
				}

				int decodedLength = decoded.length;

				received.data = decoded;
				received.length = decodedLength;
				received.position = 0;

				dataStart = 0;
			}

			// The slot number is parsed from the trailer, which is not encrypted. An index outside
			// the table or an empty slot drops the frame.
			int slotNo = Integer.parseInt( new String( trailer.slotNo ).trim() );

			if ( slotNo < 0 || slotNo >= pm.slots.length ) return;

			Slot slot;

			if ( ( slot = pm.slots[slotNo] ) == null ) return;

			// rebuild the packet as the original header followed by the plain body
			PacketBuffer packet = new PacketBuffer( headerLength + received.remaining() );

			// Starts from the original buffer limited to its first 168 bytes, so the head stays as
			// received while the body is plain.
			packet.data = buffer;
			packet.length = headerLength;

			int bodySize = received.remaining();

			byte[] body = new byte[bodySize];
			byte[] source = received.data;

			// A body shorter than the remaining count is padded with spaces to that count.
			if ( source.length - dataStart < bodySize )
			{
				int available = source.length - dataStart;

				System.arraycopy( source, dataStart, body, 0, available );

				byte[] fill = new byte[bodySize - available];

				Arrays.fill( fill, (byte) 0x20 );

				System.arraycopy( fill, 0, body, available, bodySize - available );
			}
			else
			{
				System.arraycopy( source, dataStart, body, 0, bodySize );
			}

			int appendSize = received.remaining();
			int oldLength = packet.length;

			byte[] merged = new byte[oldLength + appendSize];

			System.arraycopy( packet.data, 0, merged, 0, oldLength );
			System.arraycopy( body, 0, merged, packet.length, appendSize );

			packet.data = merged;
			packet.length = oldLength + appendSize;

			// The body is wiped once merged.
			Arrays.fill( body, (byte) 0x20 );

			received.release();

			packet.seek( 8, 1 );

			PacketHeader responseHeader = new PacketHeader();
			responseHeader.parse( packet.read( 45 ) );

			PacketTrailer responseTrailer = new PacketTrailer();
			responseTrailer.parse( packet.read( 115 ) );

			// Taken from the rebuilt packet; matches slotNo unless padding spaces make parseInt
			// throw.
			int responseSlot = Integer.parseInt( new String( responseTrailer.slotNo ) );

			byte chainFlag = responseHeader.chainFlag;

			// 'F' opens a multi-part response: the fixed blocks are parsed, the body so far is
			// stored and state becomes 2.
			if ( chainFlag == 'F' ) // first part
			{
				ResponseMessage message = new ResponseMessage();

				message.slot = responseSlot;
				message.callback = slot.callback;
				message.tag = slot.tag;
				message.reset();
				message.status = 0;

				int bodyLength;

				if ( ( bodyLength = pm.parseResponse( message, packet, responseHeader, responseTrailer ) ) >= 0 )
				{
					message.append( packet.data, packet.position, bodyLength );

					slot.response = message;
					slot.state = 2;
				}
			}
			else if ( chainFlag == 'C' ) // continued part
			{
				// 'C' appends only when an 'F' (state 2) or an earlier 'C' (state 3) came first;
				// otherwise the part is dropped.
				byte state = slot.state;
				ResponseMessage message;

				if ( ( state == 2 || state == 3 ) && ( message = slot.response ) != null )
				{
					int bodyLength = packet.remaining();

					message.append( packet.data, packet.position, bodyLength );

					slot.updatedAt = System.currentTimeMillis();
					slot.state = 3;
				}
			}
			else if ( chainFlag == 'E' || chainFlag == 'S' ) // last or single part
			{
				// 'E' completes a chain and 'S' is a single-part response.
				ResponseMessage message = slot.response;

				// With earlier parts stored, this part is body only; otherwise it is parsed as a
				// complete response.
				if ( slot.state != 1 && message != null )
				{
					int bodyLength;

					if ( ( bodyLength = packet.remaining() ) < 0 )
					{
						pm.logTraffic( buffer, packetLen, false );
						packet.release();
						return;
					}

					message.append( packet.data, packet.position, bodyLength );
				}
				else
				{
					// A fresh message is built from the fixed blocks of this frame.
					message = new ResponseMessage();

					message.slot = responseSlot;
					message.callback = slot.callback;
					message.tag = slot.tag;
					message.reset();
					message.status = 0;

					int bodyLength;

					if ( ( bodyLength = pm.parseResponse( message, packet, responseHeader, responseTrailer ) ) < 0 )
					{
						pm.logTraffic( buffer, packetLen, false );
						packet.release();
						return;
					}

					message.append( packet.data, packet.position, bodyLength );

					slot.response = message;
				}

				slot.updatedAt = System.currentTimeMillis();
				// State 4 marks the response complete before it is delivered and released.
				slot.state = 4;

				HeaderField errorType;

				// An error type other than '0' goes to uiHandler as message 3, carrying code and
				// message, instead of as a result.
				if ( ( errorType = message.fields.get( "recerrortype" ) ) != null && errorType.getByte() != '0' )
				{
					ErrorResponse error = new ErrorResponse();

					packet.seek( 8, 0 );

					new PacketHeader().parse( packet.read( 45 ) );

					PacketTrailer errorTrailer = new PacketTrailer();
					errorTrailer.parse( packet.read( 115 ) );

					int errorSlot = Integer.parseInt( new String( errorTrailer.slotNo ) );

					error.slot = errorSlot;
					error.callback = slot.callback;
					error.isError = true;

					try
					{
						ResponseMessage response = slot.response;

						HeaderField codeField = response.fields.get( "recerrorcode" );
						HeaderField msgField = response.fields.get( "recerrormsg" );

						error.errorCode = codeField.getString();
						error.errorMessage = msgField.getString();
					}
					catch ( Exception e )
					{
						e.printStackTrace();

						pm.logTraffic( buffer, packetLen, false );
						packet.release();
						return;
					}

					// Without a handler or callback the error is dropped and the slot still
					// released.
					if ( pm.uiHandler != null && slot.callback != null )
					{
						Message errorMsg = pm.uiHandler.obtainMessage( 3, errorSlot, 0, error );

						pm.uiHandler.sendMessage( errorMsg );
					}

					// The error slot number comes from this frame's trailer, parsed again.
					pm.releaseSlot( errorSlot );
				}
				else
				{
					Callback callback;

					if ( pm.uiHandler != null && ( callback = slot.callback ) != null )
					{
						// A ResultCallback also gets the server's code and message before the
						// result is delivered.
						if ( ResultCallback.class.isAssignableFrom( callback.getClass() ) )
						{
							ResultCallback resultCallback = (ResultCallback) slot.callback;

							HeaderField codeField = message.fields.get( "recerrorcode" );
							HeaderField msgField = message.fields.get( "recerrormsg" );

							if ( codeField != null )
							{
								resultCallback.errorCode = codeField.getString();
							}

							if ( msgField != null )
							{
								resultCallback.errorMessage = msgField.getString();
							}
						}

						Message resultMsg = pm.uiHandler.obtainMessage( 1, responseSlot, 0, message );

						pm.uiHandler.sendMessage( resultMsg );

						// The response is cleared only when it was delivered; releaseSlot then
						// frees the slot.
						slot.response = null;
					}

					// The slot is released whether or not a callback existed.
					pm.releaseSlot( responseSlot );
				}
			}

			// Every TR response that gets this far is logged as download traffic.
			pm.logTraffic( buffer, packetLen, false );

			packet.release();

			return;
		}

		// Reached only by a successful 'F' on an active connection and by an 'I' with key kind
		// other than '2'.
		connection.postConnectStatus( 0 );
	}

	/**
	 * Expands LZ compressed data from src into dst and stores the output length in state.
	 * Returns 0 when the input was consumed exactly, -8 when input is left over and -4 when it was overrun.
	 */
	private static int lzDecompress( byte[] src, int srcPos, int srcLength, byte[] dst, LzState state )
	{
		// ip walks src from srcPos and op walks dst from 0. matchPos points back into dst for
		// copies, and t holds the current token or count.
		int ip = srcPos;
		int ipEnd = srcPos + srcLength;
		int op = 0;
		int matchPos = 0;
		int t;
		int step;
		boolean blockCopy;

		// Reset first so an exception leaves the output length at 0.
		state.outLength = 0;

		// A first byte above 17 starts with a run of t - 17 literals. Runs of 4 or more go to the
		// post-literal state and 1 to 3 to the trailing-literal state; example: first byte 22
		// copies 5 literals. A byte of 17 or less is read again as a normal token.
		t = src[ip] & 0xff;

		if ( t > 17 )
		{
			ip++;
			t -= 17;

			if ( t >= 4 )
			{
				do
				{
					dst[op++] = src[ip++];
				} while ( --t > 0 );

				step = LZ_FIRST_LITERAL_RUN;
			}
			else
			{
				step = LZ_MATCH_NEXT;
			}
		}
		else
		{
			step = LZ_LITERAL_RUN;
		}

		while ( true )
		{
			switch ( step )
			{
			case LZ_LITERAL_RUN:
				// A token below 16 is a literal run of t + 3 bytes; token 2 copies 5. A zero token
				// extends the run by 255 for each following zero byte plus the next byte + 15.
				// Tokens of 16 or more are matches.
				t = src[ip++] & 0xff;

				if ( t >= 16 )
				{
					step = LZ_MATCH;
					continue;
				}

				// Example: bytes 0, 0, 10 give t = 255 + 25 = 280 and a run of 283 literals.
				if ( t == 0 )
				{
					while ( src[ip] == 0 )
					{
						t += 255;
						ip++;
					}

					t += ( src[ip++] & 0xff ) + 15;
				}

				// The first four bytes are copied together, since every run is at least four long.
				dst[op] = src[ip];
				dst[op + 1] = src[ip + 1];
				dst[op + 2] = src[ip + 2];
				dst[op + 3] = src[ip + 3];
				op += 4;
				ip += 4;

				if ( --t > 0 )
				{
					if ( t >= 4 )
					{
						do
						{
							dst[op] = src[ip];
							dst[op + 1] = src[ip + 1];
							dst[op + 2] = src[ip + 2];
							dst[op + 3] = src[ip + 3];
							op += 4;
							ip += 4;
						} while ( ( t -= 4 ) >= 4 );
					}

					while ( t > 0 )
					{
						dst[op++] = src[ip++];
						t--;
					}
				}
				// falls through to the first literal run

			case LZ_FIRST_LITERAL_RUN:
				// A token below 16 right after a literal run is a 3-byte match at distance 2049 +
				// (t >> 2) + (next byte << 2); with t = 4 and next byte 1 the distance is 2054.
				t = src[ip++] & 0xff;

				if ( t >= 16 )
				{
					step = LZ_MATCH;
					continue;
				}

				// The distance is subtracted from the current output position, so it always refers
				// to bytes already written.
				matchPos = op - 2049 - ( t >> 2 ) - ( ( src[ip++] & 0xff ) << 2 );

				dst[op++] = dst[matchPos++];
				dst[op++] = dst[matchPos++];
				dst[op++] = dst[matchPos];

				step = LZ_MATCH_DONE;
				continue;

			case LZ_MATCH:
				blockCopy = false;

				// Tokens 64 and up give a length of (t >> 5) + 1 and a distance of 1 + ((t >> 2) &
				// 7) + (next byte << 3). Example: token 96 with next byte 2 copies 4 bytes from 17
				// back.
				if ( t >= 64 )
				{
					matchPos = op - 1 - ( ( t >> 2 ) & 7 ) - ( ( src[ip++] & 0xff ) << 3 );
					t = ( t >> 5 ) - 1;
				}
				else
				{
					// Tokens 32..63: length (t & 31) + 2, extended like literal runs with a base
					// of 31; distance 1 + (little-endian 16-bit value >> 2).
					if ( t >= 32 )
					{
						t &= 31;

						if ( t == 0 )
						{
							while ( src[ip] == 0 )
							{
								t += 255;
								ip++;
							}

							t += ( src[ip++] & 0xff ) + 31;
						}

						matchPos = op - 1 - ( ( ( src[ip] & 0xff ) + ( ( src[ip + 1] & 0xff ) << 8 ) ) >> 2 );
						ip += 2;
					}
					else if ( t >= 16 )
					{
						// Tokens 16..31: distance 0x4000 + ((t & 8) << 11) + (16-bit value >> 2),
						// length (t & 7) + 2 with a base of 7 when extended.
						matchPos = op - ( ( t & 8 ) << 11 );
						t &= 7;

						if ( t == 0 )
						{
							while ( src[ip] == 0 )
							{
								t += 255;
								ip++;
							}

							t += ( src[ip++] & 0xff ) + 7;
						}

						matchPos -= ( ( src[ip] & 0xff ) + ( ( src[ip + 1] & 0xff ) << 8 ) ) >> 2;
						ip += 2;

						// A zero distance part in this form marks the end of the stream. The
						// result then tells whether the input ended exactly where the stream did.
						if ( matchPos == op ) // end of stream
						{
							state.outLength = op;

							return ip == ipEnd ? 0 : ( ip < ipEnd ? -8 : -4 );
						}

						// The 0x4000 is added only after the end marker is ruled out, since the
						// marker test needs the bare value.
						matchPos -= 0x4000;
					}
					else
					{
						// A token below 16 outside a literal run is a 2-byte match at distance 1 +
						// (t >> 2) + (next byte << 2).
						matchPos = op - 1 - ( t >> 2 ) - ( ( src[ip++] & 0xff ) << 2 );

						dst[op++] = dst[matchPos++];
						dst[op++] = dst[matchPos];

						step = LZ_MATCH_DONE;
						continue;
					}

					// Four-byte chunks are used only when the match is long (t >= 6) and at least
					// 4 bytes back, so a chunk never reads bytes it has not yet written.
					blockCopy = t >= 6 && op - matchPos >= 4;
				}

				if ( blockCopy )
				{
					dst[op] = dst[matchPos];
					dst[op + 1] = dst[matchPos + 1];
					dst[op + 2] = dst[matchPos + 2];
					dst[op + 3] = dst[matchPos + 3];
					op += 4;
					matchPos += 4;
					t -= 2;

					do
					{
						dst[op] = dst[matchPos];
						dst[op + 1] = dst[matchPos + 1];
						dst[op + 2] = dst[matchPos + 2];
						dst[op + 3] = dst[matchPos + 3];
						op += 4;
						matchPos += 4;
					} while ( ( t -= 4 ) >= 4 );

					while ( t > 0 )
					{
						dst[op++] = dst[matchPos++];
						t--;
					}
				}
				else
				{
					// The byte-by-byte copy handles overlapping matches; distance 1 repeats the
					// last byte, which is how runs of one value are encoded.
					dst[op++] = dst[matchPos++];
					dst[op++] = dst[matchPos++];

					do
					{
						dst[op++] = dst[matchPos++];
					} while ( --t > 0 );
				}

				step = LZ_MATCH_DONE;
				continue;

			case LZ_MATCH_DONE:
				// The low 2 bits of the byte two back (the last one read for the distance) give 0
				// to 3 literals that follow the match. With 0 the next token is a literal run.
				t = src[ip - 2] & 3;

				if ( t == 0 )
				{
					step = LZ_LITERAL_RUN;
					continue;
				}
				// falls through to copy the trailing literals

			case LZ_MATCH_NEXT:
				// Copies the 1 to 3 trailing literals, then reads the next token, which is always
				// treated as a match.
				dst[op++] = src[ip++];

				if ( t > 1 )
				{
					dst[op++] = src[ip++];

					if ( t > 2 )
					{
						dst[op++] = src[ip++];
					}
				}

				// After trailing literals a token below 16 takes the 2-byte match path rather than
				// a literal run.
				t = src[ip++] & 0xff;

				step = LZ_MATCH;
				continue;
			}
		}
	}
	
	/**
	 * The unchecked cast to T lets a checked exception leave without being declared. The return
	 * type allows callers to write "throw rethrow(e)" so the compiler sees the path end; the
	 * method itself never returns.
	 */
	private static <T extends Throwable> RuntimeException rethrow( Throwable thrown ) throws T
	{
		throw (T)thrown;
	}	
}

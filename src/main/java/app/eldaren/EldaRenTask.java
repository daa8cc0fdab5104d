/*
 * Fetches a certificate and key from the relay on a worker, stores them and reports the outcome to
 * a Handler. It signals the dialog handler with 9001, then, only at CertHelper.status 2, wraps an
 * R2 request, opens a new TcpConnection, writes, reads the response packet and closes the
 * connection. Each early failure puts its own CODE and MESSAGE into the packet so one check on
 * CODE handles every path. On SC201 it stores and parses the data, fills an ImportResult, signals
 * 9002 and posts the result as message 85.
 */
package app.eldaren;

import app.asn1.CertException;
import app.asn1.CertParser;
import app.asn1.CertValidator;
import app.asn1.ConnectionException;
import app.asn1.KeyParser;
import app.asn1.MessageRegistry;
import app.asn1.TcpConnection;
import app.cache.storage.AppProgressDialog;
import app.eldaren.result.ImportResult;
import app.net.secure.SecureChannelClient;
import app.net.secure.SecureException;
import app.asset.util.AssetUtil;

import android.content.Context;
import android.os.Handler;

import com.meltenor.openapi.intrf.IEldaRenListener;

import java.io.IOException;
import java.util.Hashtable;

public class EldaRenTask implements Runnable {
	public final AppProgressDialog progressDialog;
	public final IEldaRenListener listener;
	public final Context context;
	public final Handler handler;

	public EldaRenTask(final AppProgressDialog progressDialog, final IEldaRenListener listener, final Context context, final Handler handler) {
		this.progressDialog = progressDialog;
		this.listener = listener;
		this.context = context;
		this.handler = handler;
	}

	@Override
    public void run() {
		String message;

		// 9001 is sent before any work and 9002 after it; a thrown exception, such as the one for
		// a null engine, skips 9002 and message 85.
		AssetUtil.sendMessage( progressDialog.dialogHandler , 9001 );

		// Every branch below sets success and message on this object before it is posted.
		final ImportResult result = new ImportResult( "eldaren" , listener );

		// status 2: the copy procedure has reached the import step
		if ( CertHelper.status == 2 ) {

            final SecureChannelClient engine = CertHelper.certEngine;
            if ( engine == null ) throw new NullPointerException();

            // An error branch adds CODE and MESSAGE; the normal path replaces this map with the
            // response.
            Hashtable<String, Object> controlPacket = new Hashtable<>();

            // request the certificate over a new connection; a failure leaves its error code in the packet
            exchange: {
                final byte[] request;
                try {
                    // A wrap failure happens before any connection is opened, so there is nothing
                    // to close.
                    request = engine.wrapPacket( "R2", engine.index, engine.prefix );
                } catch ( SecureException e ) {
                    controlPacket.put( "CODE", "NL108" );
                    controlPacket.put( "MESSAGE", MessageRegistry.getInstance().getMessage( "NL108" ) );
                    break exchange;
                }

                final TcpConnection connection;
                try {
                    // Stored on the engine so readResponse and the close calls below use this same
                    // connection.
                    engine.connection = connection = new TcpConnection( engine.host, engine.port );
                } catch ( ConnectionException e ) {
                    controlPacket.put( "CODE", "NT110" );
                    controlPacket.put( "MESSAGE", MessageRegistry.getInstance().getMessage( "NT110" ) );
                    break exchange;
                }

                try {
                    connection.output.write( request );
                } catch ( IOException e ) {
                    controlPacket.put( "CODE", "NT302" );
                    controlPacket.put( "MESSAGE", MessageRegistry.getInstance().getMessage( "NT302" ) );
                    // The connection is already open here, so it is closed before leaving the
                    // block.
                    try {
                        engine.connection.close();
                    } catch ( ConnectionException ce ) {
                        ce.printStackTrace();
                    }
                    break exchange;
                }

                // readResponse must return a packet with a CODE entry, or the equals check below
                // throws. A close failure is ignored because the response has already been read.
                controlPacket = engine.readResponse( engine.connection );
                try {
                    engine.connection.close();
                } catch ( ConnectionException e ) {
                }
            }

            final String resultCode	= (String) controlPacket.get( "CODE" );
            final String resultMessage = (String) controlPacket.get( "MESSAGE" );

            // Only SC201 counts as success; any other code, including NL108, NT110 and NT302, gets
            // the same retry message and resultMessage is not shown.
            if ( resultCode.equals( "SC201" ) ) {
                CertHelper.certBytes = (byte[]) controlPacket.get( "CERT" );
                CertHelper.keyBytes	 = (byte[]) controlPacket.get( "KEY" );

                boolean success = false;
                try {
                	// A missing certificate or key fails without calling store.
                	if (CertHelper.certBytes != null && CertHelper.keyBytes != null) {
                	    if (CertHelper.certEngine == null) throw new NullPointerException();
	                    // After a successful store, a CertException while parsing is swallowed, so
	                    // success stays true and certData may stay unset.
	                    if (CertValidator.store(CertHelper.certBytes, CertHelper.keyBytes, context)) {
	                    	try {
								final CertParser parser = new CertParser( CertHelper.certBytes );
								final KeyParser keyParser = new KeyParser();
								keyParser.parse( CertHelper.keyBytes );
								// Reads the element at the parser's current position after
								// construction.
								result.certData = parser.readElement( parser.position );
							} catch (CertException e) {
								
							} 
	                        success = true;
	                        message = "인증서 저장에 성공 했습니다.";
	                    } else {
	                        success = false;
	                        message = "인증서 저장에 실패 했습니다.";
	                    }
                    } else {
                        success = false;
                        message = "Cert와 Key데이터가 올바르지 않습니다.";
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    success = false;
                    message = "인증서 저장에 실패 했습니다.";
                }
                result.success = success;
                result.message = message;

            } else {
                result.success = false;
                result.message = "인증서 가져오기를 실패하였습니다. 재 시도해 주시기 바랍니다.";
            }

		} else {
			// Without status 2 no connection is made; the result tells the user to restart the
			// copy procedure.
			result.success = false;
			result.message = "인증서 복사 절차를 처음부터 다시 하세요.";
		}
		AssetUtil.sendMessage( progressDialog.dialogHandler , 9002 );

		// The ImportResult travels as the message object under code 85.
		handler.sendMessage(handler.obtainMessage(85, result));
	}
}

/*
 * Sends table-backed requests through ServiceFacade after login-level checks, and reports data,
 * errors and timeouts to an optional ITranDataListener. queryPage and queryCount share the same
 * gates: eval_tr_ctrl requires a login type above 0, and a positive schema.pageMode requires a
 * type of at least 3. A failed gate reports to the listener and returns -1 without sending. The
 * inherited send path calls back into checkEntries, onRecord and the onPacket, onError and
 * onTimeout handlers here.
 */
package app.tran;

import app.comm.packet.ServiceFacade;
import app.data.map.Field;
import app.data.map.RecordSetHandler;
import app.data.map.Table;
import app.data.check.ValidationState;
import app.data.model.ErrorResponse;
import app.data.model.HeaderField;
import app.data.model.Request;
import app.data.model.ResponseMessage;
import app.storage.TextFormatter;
import app.client.core.config.login.LoginConstants;

import com.meltenor.openapi.intrf.ITranDataListener;

import java.util.Arrays;

public class TranRequest extends RecordSetHandler {
    /**
     * Public and may stay null; every callback site checks for null before use.
     */
    public ITranDataListener listener = null;

    public TranRequest(Table table) {
        super(table);
    }

    public void reset() {
        super.release();
    }

    @Override
    public Field createField() {
        // The casts to TranEntry in queryPage, queryCount and isValid rely on fields being created
        // here.
        return new TranEntry();
    }

    @Override
    public int onRecord(Request request) {
        // Forwards the built request and returns ServiceFacade's status unchanged.
        return ServiceFacade.sendRequest(request);
    }

    /**
     * Returns sendPacket's result, or -1 on a failed gate. A -99 result is rechecked: the first
     * key field whose TranEntry fails validate(false) turns it into -1 with error 99993, and if
     * every key passes, -99 is returned as is. Example: login type "0" with eval_tr_ctrl true
     * gives 99991 and -1; type "2" with pageMode 1 gives 99992 and -1.
     */
    public int queryPage(boolean eval_tr_ctrl) {
        int retVal;
        if (eval_tr_ctrl) {
            // The empty branch is the pass case; parseInt of the login type string decides.
            if (TextFormatter.parseInt(LoginConstants.getLoginType()) > 0) {
                // pass
            } else {
                if (listener != null) {
                    listener.onTranError(tableName, "99991", "로그인이 필요한 서비스입니다.");
                }
                return -1;
            }
        }
        // a login level of at least 3 is required for a request that is signed
        if (schema.pageMode > 0) {
            if (TextFormatter.parseInt(LoginConstants.getLoginType()) < 3) {
                if (listener != null) {
                    listener.onTranError(tableName, "99992", "거래용 로그인이 필요한 서비스입니다.");
                }
                return -1;
            }
        }
        retVal = super.sendPacket();
        if (retVal == -99) {
            for (Field entry : keyFields) {
                if (!((TranEntry)entry).validate(false)) {
                    if (listener != null) {
                        listener.onTranError(tableName, "99993", "입력값에 본인 계좌가 아닌 계좌번호가 들어 있습니다.");
                    }
                    retVal = -1;
                    break;
                }
            }
        }
        return retVal;
    }

    /**
     * Same gates and -99 recheck as queryPage, but sends through resendPacket.
     */
    public int queryCount(boolean eval_tr_ctrl) {
        int retVal;
        if (eval_tr_ctrl) {
            if (TextFormatter.parseInt(LoginConstants.getLoginType()) > 0) {
                // pass
            } else {
                if (listener != null) {
                    listener.onTranError(tableName, "99991", "로그인이 필요한 서비스입니다.");
                }
                return -1;
            }
        }
        // a login level of at least 3 is required for a request that is signed
        if (schema.pageMode > 0) {
            if (TextFormatter.parseInt(LoginConstants.getLoginType()) < 3) {
                if (listener != null) {
                    listener.onTranError(tableName, "99992", "거래용 로그인이 필요한 서비스입니다.");
                }
                return -1;
            }
        }
        retVal = super.resendPacket();
        if (retVal == -99) {
            for (Field entry : keyFields) {
                if (!((TranEntry)entry).validate(false)) {
                    if (listener != null) {
                        listener.onTranError(tableName, "99993", "입력값에 본인 계좌가 아닌 계좌번호가 들어 있습니다.");
                    }
                    retVal = -1;
                    break;
                }
            }
        }
        return retVal;
    }

    @Override
    public boolean checkEntries() {
        // The listener hears onTranBeforeRequest only after the base checks pass, along with the
        // resending flag.
        if (!super.checkEntries()) {
            return false;
        }
        if (listener != null) {
            listener.onTranBeforeRequest(tableName, resending);
        }
        return true;
    }

    @Override
    public boolean validateEntry(Field entry, ValidationState state) {
        return super.validateEntry(entry, state);
    }

    @Override
    public boolean isValid() {
        // Null keyFields counts as valid.
        if (keyFields == null) {
            return true;
        }
        for (Field aentry : keyFields) {
            TranEntry entry = (TranEntry)aentry;
            // Normalizes each key entry in place before validating it, so isValid changes entries;
            // the loop stops at the first failing entry.
            entry.normalize();
            if (!entry.validate(false)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void finishEntries() {
        super.finishEntries();
    }

    @Override
    public void cancelPending() {
        super.cancelPending();
    }

    @Override
    public void onPacket(ResponseMessage msg) {
        // The base handler runs first, so the record-level error pair below can overwrite the
        // lastCode and message it leaves.
        super.onPacket(msg);
        HeaderField hf_reccnt = msg.fields.get("reccnt"),
                hf_recerrormsg = msg.fields.get("recerrormsg"),
                hf_recerrorcode = msg.fields.get("recerrorcode");

        if (hf_reccnt != null) {
            if (hf_reccnt.type == 2) {
                hf_reccnt.buffer.rewind();
                hf_reccnt.buffer.getInt();
            }
        }

        String s_recerrorcode = (hf_recerrorcode == null) ? "" : hf_recerrorcode.getString(),
                s_recerrormsg = (hf_recerrormsg == null) ? "" : hf_recerrormsg.getString();

        // Both code and message must be non-empty to replace lastCode and message; otherwise the
        // base handler's values go to the listener.
        if (s_recerrorcode.length() > 0) {
            if (s_recerrormsg.length() > 0) {
                lastCode = s_recerrorcode.trim();
                message = s_recerrormsg.trim();
            }
        }

        if (listener != null) {
            listener.onTranDataReceived(tableName, lastCode, message);
        }

        // drop the message contents and blank out the raw buffer
        msg.nextKeys = null;
        if (msg.body != null) {
            Arrays.fill(msg.body, (byte) ' ');
        }
        // Clearing the reference after the fill leaves later readers of msg with no body.
        msg.body = null;
    }

    @Override
    public void onResult(ErrorResponse errorResponse) {
        super.onResult(errorResponse);
    }

    @Override
    public void onError(ErrorResponse error) {
        super.onError(error);
        if (listener != null) {
            // Passes lastCode and message as left by the base onError.
            listener.onTranError(tableName, lastCode, message);
        }
    }

    @Override
    public void onStatus(ErrorResponse statusResponse) {
        super.onStatus(statusResponse);
    }

    @Override
    public void onAck(int seq) {
        super.onAck(seq);
    }

    @Override
    public void onTimeout(int seq) {
        super.onTimeout(seq);
        if (listener != null) {
            // Notified after the base timeout handling, with only the table name.
            listener.onTranTimeout(tableName);
        }
    }

    @Override
    public void linkFields() {
        super.linkFields();
    }

    @Override
    public void onLoaded() {
        // Entries are released before completeLoad is called.
        releaseEntries();
        completeLoad();
    }
}

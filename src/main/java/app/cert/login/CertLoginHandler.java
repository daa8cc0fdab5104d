/*
 * Logs a user in with a signing certificate by chaining server transactions, writing each reply
 * into the shared LoginUser and reporting through CertLoginListener. startLogin picks the first
 * transaction from user.loginType. Each transaction registers this object as its listener, so
 * onTranDataReceived matches the reply's tranId against the transaction fields and starts the next
 * step. The chain may run ID lookup, user check, user info, certificate login, certificate status
 * and password-error check, then signs a fixed 164-byte record and sends it in the last
 * transaction, whose reply ends in onUserUpdated. The user field must be set before startLogin,
 * and transaction objects are created on first use and reused after that.
 */
package app.cert.login;

import app.client.core.alarm.buffer.FixedRecordBuffer;
import app.eldaren.CertSigner;
import app.eldaren.LicenseManager;
import app.ConfigStore;
import app.client.core.config.login.LoginConstants;
import app.client.core.config.login.LoginUser;
import app.cache.storage.AppContextHolder;
import app.cache.storage.ConfigPrefs;
import app.openapi.core.data.AccountManager;

import android.content.Context;
import android.text.TextUtils;

import com.meltenor.openapi.intrf.ITranDataListener;
import com.meltenor.openapi.proc.SmartChampTran;
import com.initech.core.exception.INICoreException;
import com.initech.core.util.Base64Util;
import com.initech.inisafesign.PKCS7Manager;
import com.initech.xsafe.cert.CertificateManager;
import com.initech.xsafe.cert.XSafeSign;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.StringTokenizer;

/**
 * 공동인증 로그인 통신 핸들러.
 * <p>
 * LoginUser를 입력받아 거래 실행 후 결과를 CertLoginListener로 반환.
 * </p>
 */
public class CertLoginHandler implements ITranDataListener {

    // ========== 콜백 인터페이스 ==========

    public interface CertLoginListener {
        /**
         * Receives the same LoginUser instance the handler filled in. It is called after the sign
         * transaction replies, or earlier when a reply leaves user.isAvailable() false.
         */
        void onUserUpdated(LoginUser user);

        /**
         * Locally detected failures pass errorCode "9999", and those with no transaction involved
         * pass an empty tranId; onTranError forwards the server's values unchanged.
         */
        void onLoginError(String tranId, String errorCode, String errorMsg);
    }

    // ========== 필드 ==========

    public Context context;
    /**
     * May be null, since every report is guarded; in that case errors and updates are dropped
     * silently.
     */
    public CertLoginListener listener;
    /**
     * Shared state for the whole chain: each reply overwrites some of its fields, and the next
     * request reads them back.
     */
    public LoginUser user;

    /**
     * Each transaction field stays null until its step first runs. It is then given a fixed id
     * with this as listener, and onTranDataReceived relies on the null check before comparing
     * getTranId.
     */
    public SmartChampTran certLoginTran = null;
    public SmartChampTran certCheckTran = null;
    public SmartChampTran userCheckTran = null;
    public SmartChampTran userInfoTran = null;
    public SmartChampTran idInfoTran = null;
    public SmartChampTran certSignTran = null;

    /**
     * Read once in the constructor and sent in several requests, so later changes to the config
     * store are not seen by this instance.
     */
    public String clientIp;
    public String phoneNumber;
    public String osType;
    public String phoneFlag;
    public String mediaCode;

    public CertLoginHandler(Context context) {
        this.context = context;

        // Inverts the configured value: "1" becomes "0", and anything else, including a missing
        // value, becomes "1"; only "1" together with phoneFlag "1" adds PHONE_NUM to the requests.
        this.osType = "1".equals(ConfigStore.getValue("&OS_TYPE")) ? "0" : "1";
        this.clientIp = ConfigStore.getValue("&CLIENT_IP");
        this.phoneNumber = ConfigStore.getValue("&PHONE_NUMBER");
        this.phoneFlag = LoginConstants.CMN_PHONE_FLAG;
        // Sent only in the sign transaction as media_cd.
        this.mediaCode = "480";
    }

    // ========== 퍼블릭 API ==========

    public void startLogin() {
        // loginType picks the entry path. 1 starts at the user check, and 2 at the certificate
        // login. 3 or more with certType 1 first looks up the user ID by the signing DN. Anything
        // else needs user.isAvailable(). user must be set before this call; when listener is null,
        // errors are dropped.
        if (user.loginType == 1) {
            requestUserCheck();

        } else if (user.loginType == 2) {
            requestCertLogin();

        } else if (user.loginType >= 3 && user.certType == 1) {
            // 사용자ID 정보 조회
            if (idInfoTran == null) {
                idInfoTran = new SmartChampTran(context);
                idInfoTran.initInstance("OBC1207Q", this);
            }

            final String BLOCK_NAME = "InRec1";
            idInfoTran.setDataValue(BLOCK_NAME, "DN", 0, user.certDn);

            // A negative return is reported at once as a communication failure. Otherwise the flow
            // continues only when onTranDataReceived sees this transaction's id.
            int errorCode = idInfoTran.requestData(false);
            if (errorCode < 0) {
                if (listener != null) {
                    listener.onLoginError(idInfoTran.getTranId(), "9999", "통신상태를 체크하세요.");
                }
            }

        } else if (user.isAvailable()) {
            // 정상 정보인 경우
            requestCertLogin();

        } else {
            // 조건이 맞지 않을 경우
            // 오류메시지 보여줌
            if (listener != null) {
                // Empty tranId because no transaction was sent.
                listener.onLoginError("", "9999", "로그인 정보 오류");
            }
        }

    }

    // ========== ITranDataListener ==========

    @Override
    public void onTranBeforeRequest(String tranId, boolean isSave) {
    }

    /**
     * Dispatches on tranId alone, and recName and dataCount are not read. Each branch copies
     * output fields into user before starting the next request, so the step order follows from
     * which reply arrives.
     */
    @Override
    public void onTranDataReceived(String tranId, String recName, String dataCount) {

        if (certLoginTran != null && tranId.equals(certLoginTran.getTranId())) {
            final String BLOCK_NAME = "OutRec1";
            String userNm = certLoginTran.getDataValue(BLOCK_NAME, "USER_NM", 0);
            String cif = certLoginTran.getDataValue(BLOCK_NAME, "CIF", 0);
            String userId = certLoginTran.getDataValue(BLOCK_NAME, "CERT_USER_IDFY_CN", 0);

            // ENCRP_IDNO is read through the encrypted getter and later decrypted for signing and
            // sent back as encrp_idno. ENCRP_IDNO_1 is read plainly and later goes to the
            // certificate check.
            String pwdEnc1 = certLoginTran.getDataValueEnc(BLOCK_NAME, "ENCRP_IDNO", 0);
            String pwdEnc2 = certLoginTran.getDataValue(BLOCK_NAME, "ENCRP_IDNO_1", 0);

            String pwdChgDate = certLoginTran.getDataValue(BLOCK_NAME, "PWD_CHNG_DT", 0);
            String pwdChgTime = certLoginTran.getDataValue(BLOCK_NAME, "CHNG_TMD", 0);

            String forceAuth = certLoginTran.getDataValue(BLOCK_NAME, "FRGN_STK_AUTH_CN", 0);

            // AccountManager must load before clearOutputData, which empties the output it reads.
            AccountManager.getInstance().load(certLoginTran);
            certLoginTran.clearOutputData();


            user.userName = userNm;
            user.cif = cif;
            // certDn is replaced with the returned CERT_USER_IDFY_CN value, which is later matched
            // case-insensitively against certificate subject DNs and sent in the certificate
            // check.
            user.certDn = userId;
            user.pwdEnc1 = pwdEnc1;
            user.pwdEnc2 = pwdEnc2;
            user.pwdChangeDate = pwdChgDate;
            // The change time from CHNG_TMD is kept in pwdChangeTime, and requestUserCheck sends it
            // back in CHNG_TMD.
            user.pwdChangeTime = pwdChgTime;
            user.forceAuth = forceAuth;

            // When the returned data leave the user unavailable, the chain stops here and the
            // partly filled user is handed back instead of an error.
            if (!user.isAvailable()) {
                // 정상 정보가 아닌 경우
                if (listener != null) {
                    listener.onUserUpdated(user);
                }

            } else {
                // 정상이면
                handleCertStatus();
            }

        } else if (userCheckTran != null && tranId.equals(userCheckTran.getTranId())) {
            final String BLOCK_NAME = "OutRec1";
            String userNm = userCheckTran.getDataValue(BLOCK_NAME, "USER_NM", 0);
            String cif = userCheckTran.getDataValue(BLOCK_NAME, "CIF", 0);
            String userId = userCheckTran.getDataValue(BLOCK_NAME, "CERT_USER_IDFY_CN", 0);

            String pwdEnc1 = userCheckTran.getDataValueEnc(BLOCK_NAME, "ENCRP_IDNO", 0);
            String pwdEnc2 = userCheckTran.getDataValue(BLOCK_NAME, "ENCRP_IDNO_1", 0);

            String forceAuth = userCheckTran.getDataValue(BLOCK_NAME, "FRGN_STK_AUTH_CN", 0);

            // Unlike the certificate-login branch, this one leaves the password change date and
            // time untouched and defers AccountManager loading to the user-info reply.
            userCheckTran.clearOutputData();


            user.userName = userNm;
            user.cif = cif;
            user.certDn = userId;
            user.pwdEnc1 = pwdEnc1;
            user.pwdEnc2 = pwdEnc2;
            user.forceAuth = forceAuth;

            // 사용자정보 거래를 해서 정보를 수신.
            if (userInfoTran == null) {
                userInfoTran = new SmartChampTran(context);
                userInfoTran.initInstance("OBC1204U", this);
            }

            final String BLOCK_NAME2 = "InBlock1";

            // user.id is either set by the caller or filled in by the ID lookup reply before
            // requestUserCheck ran.
            userInfoTran.setDataHeader("USER_ID", user.id);
            userInfoTran.setDataValue(BLOCK_NAME2, "IP_ADR", 0, clientIp);
            userInfoTran.setDataValue(BLOCK_NAME2, "ONLN_USER_ID", 0, user.id);

            userInfoTran.setDataValue(BLOCK_NAME2, "ORD_ABLE_YN", 0, "Y");

            int errorCode = userInfoTran.requestData(false);
            if (errorCode < 0) {
                if (listener != null) {
                    listener.onLoginError(userInfoTran.getTranId(), "9999", "통신상태를 체크하세요.");
                }
            }
        } else if (userInfoTran != null && tranId.equals(userInfoTran.getTranId())) {
            // Only AccountManager reads this reply. Nothing is copied into user, and the output is
            // not cleared here.
            AccountManager.getInstance().load(userInfoTran);

            if (user.isAvailable()) {
                handleCertStatus();

            } else {
                if (listener != null) {
                    listener.onUserUpdated(user);
                }
            }

        } else if (idInfoTran != null && tranId.equals(idInfoTran.getTranId())) {
            // 사용자ID 정보 수신
            final String BLOCK_NAME = "OutRec1";
            // The ID field name is lowercase here, unlike the other output fields.
            String userId = idInfoTran.getDataValue(BLOCK_NAME, "userid", 0);
            String cif = idInfoTran.getDataValue(BLOCK_NAME, "CIF", 0);

            String pwdChgDate = idInfoTran.getDataValue(BLOCK_NAME, "PWD_CHNG_DT", 0);
            String pwdChgTime = idInfoTran.getDataValue(BLOCK_NAME, "CHNG_TMD", 0);

            // 저장
            user.id = userId;
            user.cif = cif;
            user.pwdChangeDate = pwdChgDate;
            user.pwdChangeTime = pwdChgTime;

            // 거래 다시 요청
            requestUserCheck();
        } else if (certCheckTran != null && tranId.equals(certCheckTran.getTranId())) {
            // Count of wrong certificate password entries as returned by the server.
            String errorCount = certCheckTran.getDataValue("OutRec1", "CERT_PWD_ER_NC", 0);

            // 틀린횟수
            String errorNoText;
            // Null or blank becomes "0", and " 2 " becomes "2".
            if (errorCount == null) {
                errorNoText = "0";
            } else {
                errorCount = errorCount.trim();
                if (errorCount.length() == 0) errorCount = "0";

                errorNoText = errorCount;
            }

            int errorNo = 0;
            // A value such as "2.0" passes the pattern and truncates to 2. Text that fails the
            // pattern, such as "abc", leaves errorNo at 0 and so proceeds to signing.
            if (errorNoText.matches("^[-+]?\\d+(\\.\\d+)?$")) errorNo = (int) Double.parseDouble(errorNoText);

            // Zero errors means the password check passed, so the signed record is built and sent.
            if (errorNo == 0) {
                if (certSignTran == null) {
                    certSignTran = new SmartChampTran(context);
                    certSignTran.initInstance("mtssign", this);
                }

                byte[] certPwdBuf = LicenseManager.decryptToBytes(user.pwdEnc1);
                // Layout 1 + 72 + 9 + 1 + 1 + 40 + 40 fills exactly 164 bytes when flag is not
                // set.
                FixedRecordBuffer signRecord = new FixedRecordBuffer(164);
                signRecord.append("c", 1);
                {
                    // 비밀번호는 72글자 기준
                    // 72글자 미만이면 스페이스로 채움
                    int size = 72;
                    // The password is truncated to 72 bytes. For example, a 10-byte password
                    // copies 10 bytes, pads 62 spaces and leaves position at 73.
                    int pwdSize = certPwdBuf.length < size ? certPwdBuf.length : size;

                    // Writes straight into the buffer instead of using append, so position has to
                    // be advanced by hand afterwards.
                    System.arraycopy(certPwdBuf, 0, signRecord.buffer, signRecord.position, pwdSize);
                    signRecord.position += pwdSize;
                    if (pwdSize < size) {
                        int padSize = size - pwdSize;
                        for (int pad = 0; pad < padSize; pad++) {
                            // 스페이스
                            signRecord.buffer[signRecord.position + pad] = 32;
                        }
                        signRecord.position += padSize;
                    }

                    // When signRecord.flag is set, one more byte is skipped after the password
                    // field.
                    if (signRecord.flag) signRecord.position += 1;
                }
                // 사용자ID는 9 글자
                signRecord.append(user.id, 9);
                signRecord.append("Y", 1);
                signRecord.append("N", 1);
                signRecord.append(phoneNumber, 40);
                signRecord.append(clientIp, 40);

                // The decrypted password bytes are blanked once they have been copied into the
                // record.
                Arrays.fill(certPwdBuf, (byte) 32);

                // 사용자 인증서로 전문 서명
                CertSigner signer = CertSigner.getInstance();
                String signCert = user.certDn;
                String signKeyPwd = user.signKeyPwd;
                // signData is the same array as signRecord.buffer, not a copy, so the buffer must not be
                // blanked until signing below has finished.
                byte[] signData = signRecord.buffer;
                // Ends as the Base64 signature, "certnull" when no certificate matches, lastError
                // or "pwderror" when signing fails, or "" when inputs are missing or encoding
                // fails; it is sent either way.
                String certText;
                if (!TextUtils.isEmpty(signCert) && !TextUtils.isEmpty(signKeyPwd) && signData != null) {
                    // 인증서 목록은 한 번만 읽어 (인덱스, 주체DN) 쌍으로 보관
                    if (!signer.certListLoaded) {
                        // The list is cached on the CertSigner singleton, so it persists across
                        // handler instances until certListLoaded is reset.
                        signer.certList.clear();
                        signer.certManager = new CertificateManager(AppContextHolder.context);
                        String userCertList = signer.certManager.getUserCertList();
                        // Entries are separated by "|" and hold "key=value" pairs separated by
                        // "&". For example, "index=3&…" yields 3, and an entry with no index key
                        // uses 0.
                        StringTokenizer tokenizer = new StringTokenizer(userCertList, "|");
                        while (tokenizer.hasMoreTokens()) {
                            int certIndex = 0;
                            for (String field : tokenizer.nextToken().split("&")) {
                                String[] pair = field.split("=");
                                if ("index".equals(pair[0])) {
                                    certIndex = Integer.parseInt(pair[1]);
                                    break;
                                }
                            }
                            X509Certificate certificate = signer.certManager.viewCertificateInfo(certIndex);
                            // Indexes whose certificate lookup returns null are left out of the
                            // list.
                            if (certificate != null) {
                                ArrayList<String> entry = new ArrayList<>();
                                entry.add(String.valueOf(certIndex));
                                entry.add(certificate.getSubjectDN().toString());
                                signer.certList.add(entry);
                            }
                        }
                        signer.certListLoaded = true;
                    }

                    // The first certificate whose subject DN equals certDn ignoring case is
                    // chosen.
                    String upperDn = signCert.toUpperCase();
                    int selectedIndex = -1;
                    for (int idx = 0; idx < signer.certList.size(); idx++) {
                        ArrayList<String> entry = signer.certList.get(idx);
                        if (entry.get(1).toUpperCase().equals(upperDn)) {
                            selectedIndex = Integer.parseInt(entry.get(0));
                            break;
                        }
                    }

                    if (selectedIndex < 0) {
                        certText = "certnull";
                    } else {
                        String[] selectedUserKey = signer.certManager.getSeletedUserKey(selectedIndex);
                        String userCert = selectedUserKey[0];
                        String userKey = selectedUserKey[1];
                        // The password chars are overwritten in the finally block whether signing
                        // succeeds or throws.
                        char[] keyPwd = CertSigner.toPasswordChars(signKeyPwd);
                        byte[] signed;
                        try {
                            signer.lastError = "";
                            XSafeSign.setSignatureVersion(0);
                            XSafeSign.setSignatureHashAlg("SHA-256");
                            signed = XSafeSign.sign(userCert, userKey, keyPwd, signData, 0);
                            XSafeSign.setSignatureVersion(null);
                            XSafeSign.setSignatureHashAlg(null);
                            signer.selectedCert = userCert;
                            signer.selectedKey = userKey;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            // Only an exception of exactly INICoreException class gets
                            // "[code][message]"; any other, including subclasses, gets
                            // "[message]".
                            signer.lastError = ex.getClass() == INICoreException.class
                                    ? String.format("[%s][%s]",
                                    ((INICoreException) ex).getErrorCode(), ex.getMessage())
                                    : String.format("[%s]",
                                    ex.getMessage());
                            signed = null;
                        } finally {
                            // 비밀번호 메모리 지움
                            Arrays.fill(keyPwd, ' ');
                        }

                        if (signed == null) {
                            // lastError is reset to "" before signing, so "pwderror" appears only
                            // when sign returns null without throwing.
                            certText = TextUtils.isEmpty(signer.lastError) ? "pwderror" : signer.lastError;
                        } else {
                            try {
                                if (signer.pkcs7 == null) {
                                    signer.pkcs7 = new PKCS7Manager();
                                }
                                // The PKCS7 helper is created once and kept on the signer. Its
                                // output is Base64-encoded into certText.
                                certText = new String(Base64Util.encode(signer.pkcs7.removeContentType(signed)));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                certText = "";
                            }
                        }
                    }
                } else {
                    certText = "";
                }

                // The buffer is blanked only now because signData points to it and signing had to
                // finish first.
                if (signRecord.buffer != null) Arrays.fill(signRecord.buffer, (byte) 32);

                final String BLOCK_NAME2 = "InBlock1";
                certSignTran.setDataValue(BLOCK_NAME2, "issuer_gb", 0, "c");
                certSignTran.setDataValueEnc(BLOCK_NAME2, "encrp_idno", 0, user.pwdEnc1);
                certSignTran.setDataValue(BLOCK_NAME2, "user_id", 0, user.id);

                certSignTran.setDataValue(BLOCK_NAME2, "cert_yn", 0, "Y");
                certSignTran.setDataValue(BLOCK_NAME2, "auto_yn", 0, "N");

                certSignTran.setDataValue(BLOCK_NAME2, "net_ip", 0, phoneNumber);
                certSignTran.setDataValue(BLOCK_NAME2, "local_ip", 0, clientIp);
                // Length in characters of certText; it is "0" when certText is empty.
                certSignTran.setDataValue(BLOCK_NAME2, "cert_len", 0, Integer.toString(certText.length()));
                certSignTran.setDataValue(BLOCK_NAME2, "certify", 0, certText);
                certSignTran.setDataValue(BLOCK_NAME2, "cif", 0, user.cif);
                certSignTran.setDataValue(BLOCK_NAME2, "media_cd", 0, mediaCode);
                int errorCode = certSignTran.requestData(false);
                if (errorCode < 0) {
                    if (listener != null) {
                        listener.onLoginError(certSignTran.getTranId(), "9999", "통신상태를 체크하세요.");
                    }
                }

                // Inputs are cleared after the request so the next run starts from empty fields.
                certSignTran.clearInputData();
            } else {
                // 0회가 아닐 경우는 틀림.
                int certPwdErrLimit = 5;

                // 오류메시지 보여줌
                // "공동인증 비밀번호 1회 오류. 5회 중 4회 남았습니다." 등으로 메시지 출력
                if (errorNo < certPwdErrLimit) {
                    // For example, errorNo 3 reports 2 attempts left, while 5 or more reports that
                    // the limit is exceeded.
                    if (listener != null) {
                        listener.onLoginError("", "9999", String.format("공동인증 비밀번호 %d회 오류. 5회 중 %d회 남았습니다.", errorNo, certPwdErrLimit - errorNo));
                    }
                } else {
                    if (listener != null) {
                        listener.onLoginError("", "9999", "공동인증 오류횟수를 초과하였습니다. 재발급 받으시기 바랍니다.");
                    }
                }
            }

        } else if (certSignTran != null && tranId.equals(certSignTran.getTranId())) {
            // Last step of the chain: the reply's data are not read, and user is returned as built
            // so far.
            if (listener != null) {
                listener.onUserUpdated(user);
            }
        }
    }

    @Override
    public void onTranError(String tranId, String errorCode, String errorMsg) {
        // Server errors keep their own code and message.
        if (listener != null) {
            listener.onLoginError(tranId, errorCode, errorMsg);
        }
    }

    @Override
    public void onTranTimeout(String tranId) {
        // Timeouts are reported with the local code "9999".
        if (listener != null) {
            listener.onLoginError(tranId, "9999", "요청시간 타임아웃");
        }
    }

    // ========== 내부 메서드 ==========

    public final void requestUserCheck() {
        // Sends the password change date and time held in user, which the ID lookup may have just
        // filled in.
        if (userCheckTran == null) {
            userCheckTran = new SmartChampTran(context);
            userCheckTran.initInstance("OBC1203U", this);
        }

        userCheckTran.setDataHeader("USER_ID", user.id);
        userCheckTran.setDataValue("InRec1", "IP_ADR", 0, clientIp);
        userCheckTran.setDataValue("InRec1", "ONLN_USER_ID", 0, user.id);
        userCheckTran.setDataValue("InRec1", "CIF", 0, user.cif);
        userCheckTran.setDataValue("InRec1", "LGIN_SYS_TP_IO1CD", 0, osType);
        // Reflects user.isAvailable() at the moment of the request, before this reply updates
        // user.
        userCheckTran.setDataValue("InRec1", "ORD_ABLE_YN", 0, user.isAvailable() ? "Y" : "N");
        userCheckTran.setDataValue("InRec1", "PWD_CHNG_DT", 0, user.pwdChangeDate);
        userCheckTran.setDataValue("InRec1", "CHNG_TMD", 0, user.pwdChangeTime);

        if ("1".equals(phoneFlag) && "1".equals(osType)) {
            String phone = this.phoneNumber;
            int phoneLimit = 20;
            // The length check ignores surrounding whitespace, but the cut applies to the raw
            // string. A 25-character number keeps its first 20 characters.
            if (TextUtils.getTrimmedLength(phone) > phoneLimit) {
                phone = phone.substring(0, phoneLimit);
            }
            userCheckTran.setDataValue("InRec1", "PHONE_NUM", 0, phone);
        }

        int errorCode = userCheckTran.requestData(false);
        if (errorCode < 0) {
            if (listener != null) {
                listener.onLoginError(userCheckTran.getTranId(), "9999", "통신상태를 체크하세요.");
            }
        }
    }

    public final void requestCertLogin() {
        // Logs the key with an empty value, so no login input is written.
        ConfigPrefs.log("certlogin.input.info","");
        if (certLoginTran == null) {
            certLoginTran = new SmartChampTran(context);
            certLoginTran.initInstance("OBC1152U", this);
        }

        certLoginTran.setDataHeader("USER_ID", user.id);
        certLoginTran.setDataValue("InRec1", "IP_ADR", 0, clientIp);

        certLoginTran.setDataValue("InRec1", "ONLN_USER_ID", 0, user.id);
        // The password goes in plain through setDataValue, not the encrypted setter.
        certLoginTran.setDataValue("InRec1", "USER_PWD", 0, user.password);

        certLoginTran.setDataValue("InRec1", "LGIN_SYS_TP_IO1CD", 0, osType);

        if ("1".equals(phoneFlag) && "1".equals(osType)) {
            String phone = this.phoneNumber;
            int phoneLimit = 20;
            if (TextUtils.getTrimmedLength(phone) > phoneLimit) {
                phone = phone.substring(0, phoneLimit);
            }
            certLoginTran.setDataValue("InRec1", "PHONE_NUM", 0, phone);
        }
        // Sent last, after the optional phone number, using the current availability of user.
        certLoginTran.setDataValue("InRec1", "ORD_ABLE_YN", 0, user.isAvailable() ? "Y" : "N");

        int errorCode = certLoginTran.requestData(false);
        if (errorCode < 0) {
            if (listener != null) {
                listener.onLoginError(certLoginTran.getTranId(), "9999", "통신상태를 체크하세요.");
            }
        }
    }

    /**
     * Status 1, 2 and 4 each stop with a message: certificate not found, certificate not
     * registered, and key missing. Any other status runs the password-error check, whose reply
     * decides whether signing happens.
     */
    public final void handleCertStatus() {
        // 서명인증서 상태 확인
        int status = CertSigner.checkCertStatus(user.certDn, user.signKeyPwd);
        if (status == 1) {
            if (listener != null) {
                listener.onLoginError("", "9999", "공동인증서를 찾을 수 없습니다.");
            }
        } else if (status == 2) {
            if (listener != null) {
                listener.onLoginError("", "9999", "공동인증서를 등록해 주세요.");
            }
        } else if (status == 4) {
            if (listener != null) {
                listener.onLoginError("", "9999", "인증서 키가 존재하지 않습니다. 인증서를 삭제하고, 가져오기를 다시하거나 재발급받으시기 바랍니다.");
            }
        } else {
            // Only status 3 sends "S"; every other status that reaches here sends "F".
            boolean needToSignKey = status != 3;

            // 서명인증서 체크거래로 비밀번호 오류 횟수를 확인한다.
            if (certCheckTran == null) {
                certCheckTran = new SmartChampTran(context);
                certCheckTran.initInstance("OBC1181U", this);
            }

            certCheckTran.setDataValue("InRec1", "PRC_TP_IO1CD", 0, needToSignKey ? "F" : "S");
            certCheckTran.setDataValue("InRec1", "ENCRP_IDNO", 0, user.pwdEnc2);
            certCheckTran.setDataValue("InRec1", "ONLN_USER_ID", 0, user.id);
            certCheckTran.setDataValue("InRec1", "INET_IP_ADR", 0, phoneNumber);
            certCheckTran.setDataValue("InRec1", "LCL_IP_ADR", 0, clientIp);
            certCheckTran.setDataValue("InRec1", "CERT_USER_IDFY_CN", 0, user.certDn);

            int errorCode = certCheckTran.requestData(false);
            if (errorCode < 0) {
                if (listener != null) {
                    listener.onLoginError(certCheckTran.getTranId(), "9999", "통신상태를 체크하세요.");
                }
            }

            // Inputs are cleared right after sending, so a later call fills the block again from
            // user.
            certCheckTran.clearInputData();
        }

    }

}

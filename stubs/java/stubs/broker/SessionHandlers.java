/*
 * Part of the stand-in brokerage server: the TRs of the session, answered from the user list in
 * stubs/users.txt.
 *   OBC1152U  login with id and password: the user, the encrypted identity number, the accounts
 *   OBC1207Q  the user whose certificate has the DN
 *   OBC1203U  the user check of id and CIF          OBC1204U  the user's accounts
 *   OBC1181U  the certificate check: "S" clears the user's wrong-password count, "F" adds one
 *   mtssign   the certificate login's signature, verified against the certificate it carries and
 *             the record it signs (identity number and user id)
 *   OBC1105Q  an account's password                 OBC1156U  the logout
 * An accepted order (OSO2001U) is followed by an execution notice (RSC) to its account.
 */
package stubs.broker;

import android.content.Context;

import app.eldaren.LicenseManager;
import app.handshake.HandShakeSession;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SessionHandlers {

    public static class User {
        public String id, password, name, cif, identityNumber, certDn, overseas, passwordChanged;
        public final List<String[]> accounts = new ArrayList<>();
        /** Wrong certificate passwords in a row. */
        public int certErrors;
    }

    public final Map<String, User> users = new LinkedHashMap<>();
    private final BrokerServer server;
    private final Context context;
    private final HandShakeSession cipher;

    public SessionHandlers(BrokerServer server, Context context, Path userList) throws Exception {
        this.server = server;
        this.context = context;
        for (String line : Files.readAllLines(userList, StandardCharsets.UTF_8)) {
            if (line.startsWith("#") || line.trim().isEmpty()) {
                continue;
            }
            String[] fields = line.split("\\|");
            User user = new User();
            user.id = fields[0];
            user.password = fields[1];
            user.name = fields[2];
            user.cif = fields[3];
            user.identityNumber = fields[4];
            user.certDn = fields[5];
            user.overseas = fields[6];
            user.passwordChanged = fields[7];
            for (String account : fields[8].split(";")) {
                user.accounts.add(account.split(":"));
            }
            users.put(user.id, user);
        }
        // the identity numbers go out encrypted under the library's fixed key, as LicenseManager reads them
        try (InputStream settings = context.getAssets().open("resource/android_license.lic")) {
            cipher = new HandShakeSession(LicenseManager.tmpAesKey, LicenseManager.salt, settings, true);
            cipher.config.profiles.get(cipher.config.profileName).cipherAlgorithm = "SEED/CBC/PKCS5Padding";
            cipher.config.profiles.get(cipher.config.profileName).cipherOption = 0;
            cipher.setMode(0);
        }
    }

    /** Registers the session's TRs with the server, from the user list at userList. */
    public static SessionHandlers install(BrokerServer server, Context context, Path userList) throws Exception {
        SessionHandlers session = new SessionHandlers(server, context, userList);
        session.handle("OBC1152U", session::login);
        session.handle("OBC1207Q", session::lookUpByDn);
        session.handle("OBC1203U", session::checkUser);
        session.handle("OBC1204U", session::userAccounts);
        session.handle("OBC1181U", session::checkCertificate);
        session.handle("mtssign", session::verifySignature);
        session.handle("OBC1105Q", session::checkAccountPassword);
        server.handlers.put("OBC1156U", request -> reply("\ub85c\uadf8\uc544\uc6c3\ub418\uc5c8\uc2b5\ub2c8\ub2e4.", new byte[0]));
        BrokerServer.TrHandler order = server.handlers.get("OSO2001U");
        if (order != null) {
            Layout layout = new Layout(context, "OSO2001U");
            server.handlers.put("OSO2001U", request -> {
                BrokerServer.Reply reply = order.handle(request);
                if (!reply.error) {
                    session.notifyExecution(layout.read(request.body).get("InRec1").get(0));
                }
                return reply;
            });
        }
        return session;
    }

    interface SessionTr {
        BrokerServer.Reply answer(Map<String, Layout.Rows> in, Layout layout) throws Exception;
    }

    private void handle(String trCode, SessionTr tr) {
        Layout layout = new Layout(context, trCode);
        server.handlers.put(trCode, request -> tr.answer(layout.read(request.body), layout));
    }

    private static BrokerServer.Reply reply(String message, byte[] data) {
        BrokerServer.Reply reply = new BrokerServer.Reply();
        reply.message = message;
        reply.data = data;
        return reply;
    }

    private static Map<String, Layout.Rows> blocks(String name, List<Map<String, String>> rows) {
        Layout.Rows block = new Layout.Rows();
        block.addAll(rows);
        Map<String, Layout.Rows> out = new HashMap<>();
        out.put(name, block);
        return out;
    }

    /** The user's fields of the login replies' OutRec1. */
    private Map<String, String> userRow(User user) throws Exception {
        Map<String, String> row = new HashMap<>();
        String encrypted = new String(cipher.encrypt("0011", user.identityNumber.getBytes(StandardCharsets.US_ASCII)), StandardCharsets.US_ASCII);
        row.put("USER_NM", user.name);
        row.put("CIF", user.cif);
        row.put("CERT_USER_IDFY_CN", user.certDn);
        row.put("ENCRP_IDNO", encrypted);
        row.put("ENCRP_IDNO_1", encrypted);
        row.put("PWD_CHNG_DT", user.passwordChanged.substring(0, 8));
        row.put("CHNG_TMD", user.passwordChanged.substring(8));
        row.put("FRGN_STK_AUTH_CN", user.overseas.contains("Y") ? "Y" : "N");
        return row;
    }

    private static List<Map<String, String>> accountRows(User user) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (String[] account : user.accounts) {
            Map<String, String> row = new HashMap<>();
            row.put("ACNO", account[0]);
            row.put("ACNT_NM", account[1]);
            row.put("PRDT_CD", account[2]);
            rows.add(row);
        }
        return rows;
    }

    private BrokerServer.Reply login(Map<String, Layout.Rows> in, Layout layout) throws Exception {
        User user = users.get(in.get("InRec1").first("ONLN_USER_ID"));
        if (user == null || !user.password.equals(in.get("InRec1").first("USER_PWD"))) {
            return BrokerServer.Reply.error("10001", "\uc544\uc774\ub514 \ub610\ub294 \ube44\ubc00\ubc88\ud638\uac00 \uc77c\uce58\ud558\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4.");
        }
        Map<String, Layout.Rows> out = blocks("OutRec1", Arrays.asList(userRow(user)));
        out.putAll(blocks("OutRec2", accountRows(user)));
        return reply("\ub85c\uadf8\uc778\ub418\uc5c8\uc2b5\ub2c8\ub2e4.", layout.write(out));
    }

    private BrokerServer.Reply lookUpByDn(Map<String, Layout.Rows> in, Layout layout) {
        String dn = in.get("InRec1").first("DN");
        for (User user : users.values()) {
            if (user.certDn.replace(", ", ",").equalsIgnoreCase(dn.replace(", ", ","))) {
                Map<String, String> row = new HashMap<>();
                row.put("userid", user.id);
                row.put("CIF", user.cif);
                row.put("PWD_CHNG_DT", user.passwordChanged.substring(0, 8));
                row.put("CHNG_TMD", user.passwordChanged.substring(8));
                return reply("", layout.write(blocks("OutRec1", Arrays.asList(row))));
            }
        }
        return BrokerServer.Reply.error("10002", "\ub4f1\ub85d\ub41c \uc778\uc99d\uc11c\uac00 \uc544\ub2d9\ub2c8\ub2e4.");
    }

    private BrokerServer.Reply checkUser(Map<String, Layout.Rows> in, Layout layout) throws Exception {
        User user = users.get(in.get("InRec1").first("ONLN_USER_ID"));
        if (user == null || !user.cif.equals(in.get("InRec1").first("CIF"))) {
            return BrokerServer.Reply.error("10003", "\uc0ac\uc6a9\uc790 \uc815\ubcf4\uac00 \uc77c\uce58\ud558\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4.");
        }
        return reply("", layout.write(blocks("OutRec1", Arrays.asList(userRow(user)))));
    }

    private BrokerServer.Reply userAccounts(Map<String, Layout.Rows> in, Layout layout) {
        User user = users.get(in.get("InBlock1").first("ONLN_USER_ID"));
        if (user == null) {
            return BrokerServer.Reply.error("10003", "\uc0ac\uc6a9\uc790 \uc815\ubcf4\uac00 \uc77c\uce58\ud558\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4.");
        }
        return reply("", layout.write(blocks("OutRec2", accountRows(user))));
    }

    private BrokerServer.Reply checkCertificate(Map<String, Layout.Rows> in, Layout layout) {
        User user = users.get(in.get("InRec1").first("ONLN_USER_ID"));
        if (user == null) {
            return BrokerServer.Reply.error("10003", "\uc0ac\uc6a9\uc790 \uc815\ubcf4\uac00 \uc77c\uce58\ud558\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4.");
        }
        user.certErrors = "S".equals(in.get("InRec1").first("PRC_TP_IO1CD")) ? 0 : user.certErrors + 1;
        Map<String, String> row = new HashMap<>();
        row.put("CERT_PWD_ER_NC", String.valueOf(user.certErrors));
        return reply("", layout.write(blocks("OutRec1", Arrays.asList(row))));
    }

    /** certify is the signed data without its ContentInfo; it must sign "c", the identity number (72) and the user id (9). */
    private BrokerServer.Reply verifySignature(Map<String, Layout.Rows> in, Layout layout) {
        Layout.Rows block = in.get("InBlock1");
        User user = users.get(block.first("user_id"));
        try {
            byte[] signedData = Base64.getMimeDecoder().decode(block.first("certify"));
            CMSSignedData signed = new CMSSignedData(new ContentInfo(CMSObjectIdentifiers.signedData, ASN1Primitive.fromByteArray(signedData)));
            SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
            X509CertificateHolder certificate = (X509CertificateHolder) signed.getCertificates().getMatches(signer.getSID()).iterator().next();
            byte[] record = (byte[]) signed.getSignedContent().getContent();
            RDN[] cn = certificate.getSubject().getRDNs(BCStyle.CN);
            boolean valid = user != null && signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate))
                    && user.certDn.toLowerCase().startsWith("cn=" + IETFUtils.valueToString(cn[0].getFirst().getValue()).toLowerCase() + ",")
                    && new String(record, 1, 72, StandardCharsets.US_ASCII).trim().equals(user.identityNumber)
                    && new String(record, 73, 9, StandardCharsets.US_ASCII).trim().equals(user.id);
            if (valid) {
                Map<String, String> row = new HashMap<>();
                row.put("user_id", user.id);
                return reply("", layout.write(blocks("OutBlock1", Arrays.asList(row))));
            }
        } catch (Exception e) {
            // not a signature of the user's certificate
        }
        return BrokerServer.Reply.error("10005", "\uc778\uc99d\uc11c \uc11c\uba85\uc744 \ud655\uc778\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.");
    }

    private BrokerServer.Reply checkAccountPassword(Map<String, Layout.Rows> in, Layout layout) {
        String number = in.get("InRec1").first("ACNO");
        for (User user : users.values()) {
            for (String[] account : user.accounts) {
                if (account[0].equals(number) && account[3].equals(in.get("InRec1").first("AC_PWD"))) {
                    Map<String, String> row = new HashMap<>();
                    row.put("ACNO", account[0]);
                    row.put("ACNT_NM", account[1]);
                    return reply("", layout.write(blocks("OutRec1", Arrays.asList(row))));
                }
            }
        }
        return BrokerServer.Reply.error("10006", "\uacc4\uc88c \ube44\ubc00\ubc88\ud638\uac00 \uc77c\uce58\ud558\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4.");
    }

    /**
     * The execution notice of an accepted order (RSC), to the order's account: a 43-byte head
     * (account, item), processing code 10, the quantity (11), the order (12), reason 21, a
     * message (30), the side, the product and item codes, and the skip flag N.
     */
    private void notifyExecution(Map<String, String> order) {
        String account = order.get("ACNO");
        String product = "";
        for (User user : users.values()) {
            for (String[] owned : user.accounts) {
                if (owned[0].equals(account)) {
                    product = owned[2];
                }
            }
        }
        StringBuilder record = new StringBuilder();
        record.append(String.format("%-11s%-32s", account, order.get("SHCODE")));
        record.append("10").append(String.format("%-11s", order.get("QTY").trim())).append(" ".repeat(18));
        record.append(String.format("%-12s", order.get("ORD_NO") == null ? "" : order.get("ORD_NO"))).append("  ");
        record.append("21").append(String.format("%-30s", "EXECUTED")).append(" ".repeat(88));
        record.append(order.get("SIDE")).append(" ".repeat(110));
        record.append(String.format("%-18s%-18s", product, order.get("SHCODE"))).append(" ".repeat(36)).append("N");
        server.push("RSC", account, record.toString().getBytes(StandardCharsets.US_ASCII));
    }
}

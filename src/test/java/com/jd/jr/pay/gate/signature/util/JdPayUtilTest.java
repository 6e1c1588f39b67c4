/*
 * Tests JdPayUtil end to end with RSA and DESede keys generated on each run, so no stored keys are
 * needed. Requests built by genReqXml are fed back through parseResp with the matching keys. The
 * XML and form signing tests check that a signature verifies on unchanged data and fails when a
 * value, the sign element or the key changes. printed redirects System.out to check what a call
 * writes, and restores it in a finally block so that later tests still print normally.
 */
package com.jd.jr.pay.gate.signature.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jd.jr.pay.gate.signature.vo.JdPayBaseResponse;
import com.jd.jr.pay.gate.signature.vo.JdPayResponse;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.crypto.KeyGenerator;

import org.junit.jupiter.api.Test;

/**
 * JdPayUtil各接口的测试，密钥在测试中生成
 */
class JdPayUtilTest {

    /**
     * 测试用的交易对象，既作请求参数，也作响应类
     */
    public static class Trade extends JdPayBaseResponse {
        /**
         * The private fields have no accessors; the tests read them directly, and JdPayXmlUtil
         * reaches them through reflection.
         */
        private String tradeNum;
        /**
         * In the XML signing test this is filled by newGenXmlSign before the object is serialised.
         */
        private String sign;
    }

    @Test
    void requestParsesBackWithItsKeys() throws Exception {
        KeyPair rsa = rsa();
        String des = des();
        // tradeNum contains <, & and >, to check that escaping and entity decoding survive signing
        // and encryption.
        String xml = JdPayUtil.genReqXml(trade("m1", "<1&2>"), b64(rsa.getPrivate()), des);
        // A request can be parsed as a response here because Trade carries the same fields; the
        // empty expected output asserts that parseResp prints nothing on success.
        Trade back = printed(() -> JdPayUtil.parseResp(b64(rsa.getPublic()), des, xml, Trade.class), "");
        assertEquals("<1&2>", back.tradeNum);
        assertEquals("m1", back.getMerchant());
        assertEquals("V2.0", back.getVersion());

        // The extra argument produces XML that is first read into a JdPayResponse envelope and
        // then parsed from that object.
        String certXml = JdPayUtil.genReqXml(trade("m1", "3"), b64(rsa.getPrivate()), des, "cert");
        JdPayResponse envelope = JdPayXmlUtil.jdPayXml2Bean(certXml, JdPayResponse.class);
        assertEquals("3", JdPayUtil.parseResp(b64(rsa.getPublic()), des, envelope, Trade.class).tradeNum);
        // With an empty encrypt value, parseResp still returns a Trade, with tradeNum left null.
        envelope.setEncrypt("");
        assertNull(JdPayUtil.parseResp(b64(rsa.getPublic()), des, envelope, Trade.class).tradeNum);
    }

    @Test
    void missingMerchantOrForeignPublicKeyThrows() throws Exception {
        KeyPair rsa = rsa();
        String des = des();
        // A null merchant must make genReq throw with exactly this message.
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> JdPayUtil.genReq(trade(null, "1"), b64(rsa.getPrivate()), des));
        assertEquals("version or merchant is empty", e.getMessage());

        String xml = JdPayUtil.genReqXml(trade("m1", "1"), b64(rsa.getPrivate()), des);
        // A newly generated key pair must not verify a signature made with the first private key.
        assertThrows(RuntimeException.class,
                () -> JdPayUtil.parseResp(b64(rsa().getPublic()), des, xml, Trade.class));
    }

    @Test
    void xmlSignVerifiesCompactOrPrettyAndFailsWhenChanged() {
        Trade trade = trade("m1", "1");
        // The signature is stored on the object before serialisation, so the XML carries its own
        // sign element.
        trade.sign = JdPayUtil.newGenXmlSign(trade, "key");
        String xml = JdPayXmlUtil.pojo2JdPayXml(trade);
        assertTrue(JdPayUtil.newXmlVerifySign(xml, "key"));
        // Indentation between tags must not affect verification.
        assertTrue(JdPayUtil.newXmlVerifySign(xml.replace("><", ">\n  <"), "key"));
        // Changing tradeNum from 1 to 2 must make verification fail, as must removing sign or
        // using an empty key below.
        assertFalse(JdPayUtil.newXmlVerifySign(xml.replace(">1<", ">2<"), "key"));
        assertFalse(JdPayUtil.newXmlVerifySign(JdPayXmlUtil.delXmlElm(xml, "sign"), "key"));
        assertFalse(JdPayUtil.newXmlVerifySign(xml, ""));
    }

    @Test
    void formSignHashesSortedNonEmptyFieldsWithoutSign() throws Exception {
        Map<String, String> form = new HashMap<>();
        form.put("currency", "CNY");
        form.put("amount", "1");
        // The empty note and the sign entry must both be left out of the hashed text.
        form.put("note", "");
        form.put("sign", "x");
        // sha256("amount=1&currency=CNY" + "key")
        String sign = JdPayUtil.newGenFormSign(form, "key");
        assertEquals("8cb354f206291dbfc2f1171e970f5a82e4d806011cd87c2f5955c0fee50867cb", sign);

        form.put("sign", sign);
        // Verification passes both with and without the sign entry, so that entry takes no part in
        // the check.
        assertTrue(JdPayUtil.newFormDataVerifySign(form, "key", sign));
        form.remove("sign");
        assertTrue(JdPayUtil.newFormDataVerifySign(form, "key", sign));
        // An empty signature, or a changed amount below, must fail.
        assertFalse(JdPayUtil.newFormDataVerifySign(form, "key", ""));
        form.put("amount", "2");
        assertFalse(JdPayUtil.newFormDataVerifySign(form, "key", sign));
    }

    @Test
    void mainPrintsFalse() throws Exception {
        printed(() -> {
            // main is run only for its output, which must be exactly false once trimmed.
            JdPayUtil.main(new String[0]);
            return null;
        }, "false");
    }

    // 执行call，断言其打印到标准输出的内容
    private static <T> T printed(Callable<T> call, String expected) throws Exception {
        // The stream is saved before redirection so finally can restore it even if the call or the
        // assertion throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            T result = call.call();
            // trim removes surrounding whitespace such as a trailing line break.
            assertEquals(expected, printed.toString().trim());
            return result;
        } finally {
            System.setOut(out);
        }
    }

    private static Trade trade(String merchant, String tradeNum) {
        Trade trade = new Trade();
        trade.setVersion("V2.0");
        trade.setMerchant(merchant);
        trade.tradeNum = tradeNum;
        return trade;
    }

    private static KeyPair rsa() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    private static String des() throws Exception {
        // A DESede key from the default generator, Base64-encoded in the form XmlEncryptUtil
        // decodes.
        return Base64.getEncoder().encodeToString(KeyGenerator.getInstance("DESede").generateKey().getEncoded());
    }

    private static String b64(Key key) {
        // getEncoded gives PKCS#8 for a private RSA key and X.509 for a public one, the forms
        // XmlEncryptUtil expects.
        return Base64.getEncoder().encodeToString(key.getEncoded());
    }
}

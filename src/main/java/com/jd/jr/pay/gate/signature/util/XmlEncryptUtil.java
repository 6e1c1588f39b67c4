/*
 * Turns a request object into a signed and then encrypted <jdpay> message, and reverses this for a
 * received message. encrypt serialises the object with JdPayXmlUtil, signs that XML without any
 * sign element using SHA256withRSA, inserts the signature and encrypts everything with DESede.
 * decrypt undoes the encryption, removes sign again and verifies the rest, so both sides sign the
 * same bytes. Key, cipher and signature failures all surface as RuntimeException.
 */
package com.jd.jr.pay.gate.signature.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 报文xml的RSA签名与3DES加密、解密与验签工具类
 */
public class XmlEncryptUtil {

    //签名字段名称
    private static final String SIGN = "sign";
    //签名算法
    private static final String SIGN_ALGORITHM = "SHA256withRSA";

    /**
     * 用RSA私钥（Base64 PKCS#8）对参数xml签名，<sign>放入<jdpay>末尾，再用3DES密钥（Base64）加密，返回Base64密文
     */
    public static String encrypt(String rsaPrivateKey, String strDesKey, Object param) {
        // A sign value already set on param is removed first, so the signature never covers an
        // earlier signature.
        String xml = JdPayXmlUtil.delXmlElm(JdPayXmlUtil.pojo2JdPayXml(param), SIGN);
        try {
            Signature signature = Signature.getInstance(SIGN_ALGORITHM);
            signature.initSign(KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(rsaPrivateKey))));
            // The signature covers the exact UTF-8 bytes of the compact XML, including the header.
            signature.update(xml.getBytes(StandardCharsets.UTF_8));
            // lastIndexOf finds the closing root tag, so <sign> becomes the last child.
            int end = xml.lastIndexOf("</jdpay>");
            xml = xml.substring(0, end) + "<sign>" + Base64.getEncoder().encodeToString(signature.sign())
                    + "</sign>" + xml.substring(end);
            return Base64.getEncoder().encodeToString(des(Cipher.ENCRYPT_MODE, strDesKey,
                    xml.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 用3DES密钥解密Base64密文，再用RSA公钥（Base64 X.509）验证<sign>，返回解密后的xml；验签失败抛出RuntimeException
     */
    public static String decrypt(String rsaPubKey, String strDesKey, String encrypt) {
        try {
            String xml = new String(des(Cipher.DECRYPT_MODE, strDesKey, Base64.getDecoder().decode(encrypt)),
                    StandardCharsets.UTF_8);
            Signature signature = Signature.getInstance(SIGN_ALGORITHM);
            signature.initVerify(KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(rsaPubKey))));
            // The check runs on the decrypted text with sign removed, the same form that encrypt
            // signed; any change to whitespace or element order makes verification fail.
            signature.update(JdPayXmlUtil.delXmlElm(xml, SIGN).getBytes(StandardCharsets.UTF_8));
            // If sign is missing, the empty string decodes to no bytes, and verification then
            // either fails or throws.
            if (!signature.verify(Base64.getDecoder().decode(JdPayXmlUtil.getXmlElm(xml, SIGN)))) {
                throw new RuntimeException("sign verify failed");
            }
            return xml;
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    // 3DES加密或解密
    private static byte[] des(int mode, String strDesKey, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        // The decoded key must be a valid DESede key; ECB needs no IV, so the key alone is enough
        // to decrypt.
        cipher.init(mode, new SecretKeySpec(Base64.getDecoder().decode(strDesKey), "DESede"));
        return cipher.doFinal(data);
    }
}

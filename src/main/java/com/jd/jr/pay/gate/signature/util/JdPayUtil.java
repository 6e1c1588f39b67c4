/*
 * Builds the encrypted request envelope for the payment gateway, reads its responses back into
 * typed objects, and creates and checks keyed signatures. On the request side, genReq reads the
 * version and merchant values from the parameter object by reflection and rejects the call when
 * either is empty. It then passes the whole object to XmlEncryptUtil.encrypt and wraps the three
 * results in a JdPayRequest, which genReqXml renders as XML. On the response side, parseResp
 * decrypts the encrypt value and maps the resulting XML onto a class chosen by the caller. The
 * newGen*Sign and new*VerifySign methods append the secret key to a source text and hash it with
 * SHAUtil.Encrypt, so generation and verification must build that text the same way.
 */
package com.jd.jr.pay.gate.signature.util;

import com.jd.jr.pay.gate.signature.vo.JdPayBaseResponse;
import com.jd.jr.pay.gate.signature.vo.JdPayRequest;
import com.jd.jr.pay.gate.signature.vo.JdPayResponse;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

/**
 * 接口请求，响应的封装和签名解析验证工具类
 */
public class JdPayUtil {

    //协议号字段名称
    private static final String VERSION = "version";
    //商家号字段名称
    private static final String MERCHANT = "merchant";
    //签名字段名称
    private static final String SIGN = "sign";


    /**
     * 生成交易请求参数，对req请求参数进行加密，密文放入xml中的<Encrypt></Encrypt>标签内
     *
     * @throws IllegalAccessException
     */
    public static JdPayRequest genReq(Object param,
                                      String rsaPrivateKey, String strDesKey) throws IllegalAccessException {
        // Both values stay null unless the parameter object has fields named exactly "version" and
        // "merchant". A non-String value in either field fails with ClassCastException at the cast
        // below.
        String version = null;//协议号
        String merchant = null;//商家号
        TreeMap<String, Object> map = objectToMap(param);//通过反射获取成员
        Iterator<Map.Entry<String, Object>> iterator = map.entrySet().iterator();

        //获取协议号和商家号
        while (iterator.hasNext()) {
            Map.Entry<String, Object> entry = iterator.next();
            if (entry.getKey().equals(VERSION)) {
                version = (String) entry.getValue();
            }
            if (entry.getKey().equals(MERCHANT)) {
                merchant = (String) entry.getValue();
            }
        }
        // StringUtils.isEmpty is true for both null and "", so a missing field and an empty value
        // both abort here, before any encryption is attempted.
        if (StringUtils.isEmpty(version) ||
                StringUtils.isEmpty(merchant)) {
            throw new RuntimeException("version or merchant is empty");
        }
        //生成签名并加密
        String encrypt = XmlEncryptUtil.encrypt(rsaPrivateKey, strDesKey, param);
        // The whole parameter object is encrypted, and version and merchant are also set in clear
        // text on the request beside the ciphertext.
        JdPayRequest req = new JdPayRequest();
        req.setVersion(version);
        req.setMerchant(merchant);
        req.setEncrypt(encrypt);
        return req;
    }


    /**
     * 生成请求参数req的xml字符串
     */
    public static String genReqXml(Object param, String rsaPrivateKey,
                                   String strDesKey) throws IllegalAccessException {
        // Builds the request first, so the empty version or merchant check in genReq also applies
        // to the XML form.
        JdPayRequest jdPayRequest = genReq(param, rsaPrivateKey, strDesKey);
        return JdPayXmlUtil.pojo2JdPayXml(jdPayRequest);
    }

    /**
     * 解析返回响应，返回T对象，加密数据xml放在<encrypt></encrypt>标签中
     *
     * @throws IllegalAccessException
     * @throws InstantiationException
     */
    public static <T extends JdPayBaseResponse> T parseResp(String rsaPubKey, String strDesKey, JdPayResponse jdPayResponse,
                                                            Class<T> cls) throws IllegalAccessException, InstantiationException {

        // The instance is created up front, so an empty encrypt value returns a blank object
        // instead of null. The class needs an accessible no-argument constructor, or newInstance
        // throws. Unlike the String overload, this one does not copy merchant, version or result
        // onto the result.
        T t = cls.newInstance();
        if (StringUtils.isNotEmpty(jdPayResponse.getEncrypt())) {
            String respXml = XmlEncryptUtil.decrypt(rsaPubKey, strDesKey, jdPayResponse.getEncrypt());
            t = JdPayXmlUtil.jdPayXml2Bean(respXml, cls);
        }
        return t;

    }

    /**
     * 内部解析xml响应字段
     *
     * @throws IllegalAccessException
     * @throws InstantiationException
     */
    public static <T extends JdPayBaseResponse> T parseResp(String rsaPubKey, String strDesKey, String xmlResp,
                                                            Class<T> cls) throws IllegalAccessException, InstantiationException {
        // The raw response text is first read as the outer envelope, and only its encrypt value is
        // decrypted and mapped onto cls.
        JdPayResponse jdPayResponse = JdPayXmlUtil.jdPayXml2Bean(xmlResp, JdPayResponse.class);
        T t = cls.newInstance();
        if (StringUtils.isNotEmpty(jdPayResponse.getEncrypt())) {
            String respXml = XmlEncryptUtil.decrypt(rsaPubKey, strDesKey, jdPayResponse.getEncrypt());
            t = JdPayXmlUtil.jdPayXml2Bean(respXml, cls);
        }
        // These envelope values are copied in both branches and overwrite any same-named values
        // that came from the decrypted XML.
        t.setMerchant(jdPayResponse.getMerchant());
        t.setVersion(jdPayResponse.getVersion());
        t.setResult(jdPayResponse.getResult());
        return t;
    }


    // 将数据对象转成Map
    private static TreeMap<String, Object> objectToMap(Object object) throws IllegalArgumentException,
            IllegalAccessException {
        // Fields are collected from the runtime class upward, stopping before Object, and static
        // fields are included. A superclass field with the same name is put later and replaces the
        // subclass value. For example, a subclass version "2" and a superclass version "1" leave
        // "1" in the map.
        TreeMap<String, Object> map = new TreeMap<>();
        Class<?> cls = object.getClass();
        while (cls != Object.class) {
            Field[] fields = cls.getDeclaredFields();
            for (Field f : fields) {
                // Needed to read private fields. Without it, f.get throws IllegalAccessException
                // for them.
                f.setAccessible(true);
                map.put(f.getName(), f.get(object));
            }
            cls = cls.getSuperclass();
        }
        return map;
    }


    /**
     * 生成交易请求参数，对req请求参数进行加密，密文放入xml中的<Encrypt></Encrypt>标签内
     *
     * @throws IllegalAccessException
     */
    public static JdPayRequest genReq(Object param,
                                      String rsaPrivateKey, String strDesKey, String cert) throws IllegalAccessException {
        // Runs the same extraction, empty check and encryption as the three-argument genReq.
        String version = null;// 协议号
        String merchant = null;// 商家号
        TreeMap<String, Object> map = objectToMap(param);// 通过反射获取成员
        Iterator<Map.Entry<String, Object>> iterator = map.entrySet().iterator();

        // 获取协议号和商家号
        while (iterator.hasNext()) {
            Map.Entry<String, Object> entry = iterator.next();
            if (entry.getKey().equals(VERSION)) {
                version = (String) entry.getValue();
            }
            if (entry.getKey().equals(MERCHANT)) {
                merchant = (String) entry.getValue();
            }
        }
        if (StringUtils.isEmpty(version) || StringUtils.isEmpty(merchant)) {
            throw new RuntimeException("version or merchant is empty");
        }

        // 生成签名并加密
        String encrypt = XmlEncryptUtil
                .encrypt(rsaPrivateKey, strDesKey, param);
        JdPayRequest req = new JdPayRequest();
        req.setVersion(version);
        req.setMerchant(merchant);
        req.setEncrypt(encrypt);
        return req;
    }

    /**
     * 生成请求参数req的xml字符串
     */
    public static String genReqXml(Object param, String rsaPrivateKey,
                                   String strDesKey, String cert) throws IllegalAccessException {

        // Delegates to the four-argument genReq, then serialises the request the same way as the
        // other genReqXml.
        JdPayRequest jdPayRequest = genReq(param, rsaPrivateKey, strDesKey,
                cert);
        return JdPayXmlUtil.pojo2JdPayXml(jdPayRequest);
    }

    /**
     * 根据xml（或pojo）中的数据（非sign节点），追加秘钥，生成XML的签名字符串
     *
     * @param obj xml的Object（或pojo）
     * @param desKey PAY seceret key
     * @return PAY PlateForm的签名 （字符串）
     */
    public static String newGenXmlSign(Object obj, String desKey) {
        // A null object or an empty key gives null instead of a signature.
        if (obj == null || StringUtils.isEmpty(desKey)) {
            return null;
        }
        // The object is serialised, given its XML head and root element, and formatted, and only
        // then is the sign element removed. This keeps any sign value already on the object out of
        // the hashed text.
        String xml = JdPayXmlUtil.pojo2JdPayXml(obj);
        xml = JdPayXmlUtil.addXmlHeadAndElJdPay(xml);
        xml = JdPayXmlUtil.fomatXmlStr(xml);
        xml = JdPayXmlUtil.delXmlElm(xml, SIGN);
        // The key is appended after the source text, not placed before it, and the whole string is
        // hashed.
        return SHAUtil.Encrypt(xml + desKey, null);
    }

    /**
     * 根据表单对象，生成表单数据签名：签名原文字符串追加seceretKey后计算sign，过滤sign字段
     *
     * @param obj    表单对象 form-data
     * @param desKey PAY seceret key
     * @return pay签名的sign字符串
     */
    public static String newGenFormSign(Object obj, String desKey)
            throws IllegalAccessException {

        // Only the "sign" key is left out of the source string.
        List<String> unSignedKeyList = new ArrayList<>();
        unSignedKeyList.add(SIGN);

        String sourceSignString = SignUtil.signString(obj, unSignedKeyList);
        return SHAUtil.Encrypt(sourceSignString + desKey, null);
    }

    /**
     * 根据xml签名原文字符串,追加密钥sign计算得到的字符串，验证接口返回的签名
     *
     * @param xml 待验证的xml字符串
     * @param desKey PAY seceret key
     * @return boolean true签名验证成功，反之
     */
    public static boolean newXmlVerifySign(String xml, String desKey) {
        // Empty input is reported as a failed check rather than throwing.
        if (StringUtils.isEmpty(xml) || StringUtils.isEmpty(desKey)) {
            return false;
        }
        xml = JdPayXmlUtil.addXmlHead(xml);
        xml = JdPayXmlUtil.fomatXmlStr(xml);
        // The received sign is read before the element is removed. The remaining text is then
        // rebuilt exactly as the signer hashed it.
        String inSign = JdPayXmlUtil.getXmlElm(xml, SIGN);
        String genSignText = JdPayXmlUtil.delXmlElm(xml, SIGN);
        String localSign = SHAUtil.Encrypt(genSignText + desKey, null);
        // The check is an exact, case-sensitive string comparison between the received and
        // recomputed signatures.
        return inSign.equals(localSign);
    }


    /**
     * 验证form接口返回数据
     *
     * @return boolean，true 验证签名成功，反之
     */
    public static boolean newFormDataVerifySign(Object obj, String desKey, String sign) {
        // Any missing argument makes the check fail and return false.
        if (obj == null || StringUtils.isEmpty(desKey) || StringUtils.isEmpty(sign)) {
            return false;
        }

        boolean verified = false;
        try {
            // The sign field is excluded from the source string, as in newGenFormSign.
            String strSourceData = SignUtil.signString(obj, Collections.singletonList(SIGN));
            String encryptStr = SHAUtil.Encrypt(strSourceData + desKey, null);
            // A null hash result counts as a mismatch rather than raising an error.
            if (encryptStr != null && encryptStr.equals(sign)) {
                verified = true;
            }
        } catch (IllegalAccessException e) {
            // 反射读取失败时视为验签失败
        }

        return verified;
    }

    /**
     * Demonstrates form verification on a sorted map of response fields. The map holds its own
     * "sign" entry, which is both the expected value and, by name, left out of the source string.
     */
    public static void main(String[] args) {

        TreeMap<String, String> map = new TreeMap<>();
        map.put("amount", "6680");
        map.put("currency", "CNY");
        map.put("note", "京东到家");
        map.put("sign", "MIIIUQYJKoZIhvcNAQcDoIIIQjCCCD4CAQAxggFeMIIBWgIBADCBwjCBqTELMAkGA1UEBhMCQ04xOTA3BgNVBAoMMOWMl+S6rOWkqeWogeivmuS/oeeUteWtkOWVhuWKoeacjeWKoeaciemZkOWFrOWPuDEiMCAGA1UECwwZSkRwYXkuY29tIFNlY3VyaXR5IENlbnRlcjE7MDkGA1UEAwwy5YyX5Lqs5aSp5aiB6K+a5L+h55S15a2Q5ZWG5Yqh5pyN5Yqh5pyJ6ZmQ5YWs5Y+4Q0ECFHRsk7UfGVa3QKeuiy+2UR7TGx2MMA0GCSqGSIb3DQEBAQUABIGAYJZ9Eflsbm1HduxF28Kemsn/TbTNOwcQ7wF94dr7b3l8qtr85S6GXcR6kpLfM8YazUsdDbwfiZYwFsOtMFN2NxTbP1MEN8LDcA6FF1KJSo1Q3yur0GqLzhgZP1hywa/C94yGuhPkSXlDUO/RUe0s6T53A4oi4/xZcsPiU+karNgwggbVBgkqhkiG9w0BBwEwFAYIKoZIhvcNAwcECHCrjGBiHPlLgIIGsMLDXKlZtQ+9UgMgrrHglqsQTL2kFII9c8blwMR+dNhu52twpl29q4uAV21W4Nd1Qul0p2GOwu5nnt3GELVu79zadI3piN01gZKvSZDl6y6qSf7bGb6ewOGwx5Ax3YSQCOfGO0d9h/hUJUWOV4bN1Q6Fg/qxJQWPLPOFtoV1fFcJSGZvCOw4QzbFgWrHIIQfUgSy6Qwj6R42gA6PRipJm/z+QucnjI2HQb8Wrv4J2IE8g+rTFlaEpUx4tPk+WWeJdgKnthxzO0l4vGd3tDvzYtVPD8rqcDlIAcnE4yhOVNJi32LWwZftPFjIfNZ5fYT/EX7jytFm9bOtu/EXLhJ94j5ILkYFAwuzDt0//HP1LDRtDRXpn3k5QeXvxYL6bXzzyR0P3FRjq/qkXuVfLGQngcZsTK4L12AgYKfCMSa+OOyMYz0ULcaxfYwUPX0VLVxySvsn/8rOIsBKmgKP/AJxaffjYJcUfM2LzSxFTOZRhcSUKMHGxu8PTtj8t9qthrVbEYGhkGCXuZn0d8DwmF18WBqJk57T+AB4mtwQlyLFVjcMd0BgDE7cGAIcPZDSdW9wReXrsw1N7l/5kAia2EoYQN49sBkiQQtPr+73qUVgHDYs6aBN8n6Dd2vOZH7IsN0ZUYB+oZP5HEBUMWDEf3YphKJAoorhwvGjkpq/PMC6t6X9jJ68b64EhpXbFVjITCvpXQui3AMRm9xY7YL4jo+Xx/wUAR9gTdiUKsvOqoFmjfHlRY9hIL3CghLlT5qxLOJbLqwMdJ1R6drjeUmjdcjsW4HFwCPVB2bfqMGs6r3SznTWX/z2zx40wHkzJT6ZdKQejaRZRLtSbcXBus5tWIbIqfk8QC+eXTqNHxbKPlzzrs6QUW64m24wmJkKCSUtdKvn5Pi/G3cCLw7fIsFaUVyz5E1OX3w9i1EApgc5JjbtB7p617MCFqeUtdgh92IXgUaG3pzh3WiW9wA7Z0ZtT/9ObPnvN4YcCsaQcJ/EutdvWWHGmyTyc5QIr11nVUb1eAQ56gGgi9PLTIMEWo+tvOORoFpvtnrEoCCeQbsUBYR0MMSzThLUeNQmJth6kisMmeRkMW6AD9fTLFzyIJE9mNwJcMXsLGPNnq7Owp6DsotyiXLmEqldeMkdPBml1eo/0EpSD5g6PzUPLXyu8iAbyn6tFfvsbRJtQLzYTVqwDw3keeVwPea9HKx5JT1uiMZ/U+xAWwvtN5qClFRBBS2BB6H/xYnMXh8ThaS6uXYf3jw6oHrK3sP+qG9ly3IC0d4wuDMXQO4RkAMHx5KoqwuwZDGRifDhUUBJapj/2sgnbVz7gUoAoWRI/aIPmVVhbtDErIQLaxJ7foBg7+qblBlDsWuws7iVJW8coReC9itaCuGCVJ07XzOTjsVNrFUTfcwsJNOdloRWjwBQNLHij3fvag6nKpiyD1C3eUqOm0reHHDTfl4Zhj17dNzOwu3IQRQE8D5PxEJbTCQ5SwCFFbDyI+pIPT2TiQfyncguN9KeCjEFXlx4UNP9VnSBEXK0EXwsmbCSKsjNLNY3plV9F7HjEQE5bCzJHxL0S29G19pzx4gDsSsO9sOfgRhIiccnIrI+wlPYqM6tdMoWZ2dlILafOjTL2+CQPpCHh+vmcR1+nmEL+hd3yfOMesIIoiFleOgbRDPe/mYIzEk9Ao4VsBQgLtDweZ0skzV1KGGRyYS1AYb6K8BMj7wsRJg1gLop2twY+xsUd2PWrq7ni3ycSQsYspFDtp3NQStOzMgux78bpnqIFjX/rBcA4uKiGdgWXqFkdEXriffEwSK55mqTXHcvruO1h2j+s4lz5I0X3SexRzPNal2EnkGjU8jw+bHLesgOIrxEEADaC13HYdYE7x/Ih9tn2vKxcNsEy32x+3ZfOTsCzBc6+MrRfNI9jv0pEKyYKH3L8z18JtQBqp5uUXY6PE3NezbKJBHCd6LDPI4mLEbJKQ2azwziLqhNvgcTa+jcKewo/ljMCUn2OgzBeaEK0wR5+v7sOn99m6ufEGCZoF+QZE752C9NuaksXRNQ76Y43UXYDkEt/N/mGQKnpoWtZwJf2amsu3AF0oWcs7BuB5dKZ0S+KzhgCjqCgnFbKHCZ1hF300fm9SBaUPBMgjty8HCNtLOUZgGhQY45fX4D3NDZaOzkQiA9NRxvBiL6tFv63ZZ9Twa5vmFg46hHhZTShU6GBsaBm0skSFaukfNHuvRPVIE27bvJ13BEHHfbBigGtrsoG3e8hFVClYbmEM9k5dxaF16tBOKDUU6j9o4apl517XVw");
        map.put("status", "0");
        map.put("tradeNum", "706951615000022000");
        map.put("tradeTime", "20170322110228");

        String key = "YOUR_DES_KEY";


        // The same map supplies both the data and the signature to compare against, and the
        // printed boolean is the verification result.
        boolean verified = newFormDataVerifySign(map, key, map.get("sign"));
        System.out.println(verified);
    }

}

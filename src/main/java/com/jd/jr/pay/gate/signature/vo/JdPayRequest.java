/*
 * Outer request message in which the version and merchant stay readable while the business data
 * travels as the encrypted string; it is a plain bean with only getters and setters.
 */
package com.jd.jr.pay.gate.signature.vo;

/**
 * 交易请求报文：协议号、商家号和加密后的请求数据
 */
public class JdPayRequest {

    //协议号
    private String version;
    //商家号
    private String merchant;
    //加密数据
    private String encrypt;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getMerchant() {
        return merchant;
    }

    public void setMerchant(String merchant) {
        this.merchant = merchant;
    }

    public String getEncrypt() {
        return encrypt;
    }

    public void setEncrypt(String encrypt) {
        this.encrypt = encrypt;
    }
}

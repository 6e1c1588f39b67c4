/*
 * Response envelope that adds the encrypted payload to the inherited version, merchant and result.
 */
package com.jd.jr.pay.gate.signature.vo;

/**
 * 响应报文外层：在基类字段之外带有加密的响应数据
 */
public class JdPayResponse extends JdPayBaseResponse {

    //加密数据
    private String encrypt;

    public String getEncrypt() {
        return encrypt;
    }

    public void setEncrypt(String encrypt) {
        this.encrypt = encrypt;
    }
}

/*
 * Holds the version, merchant and result fields shared by responses; subclasses inherit them, and
 * JdPayXmlUtil.fields finds them when a subclass is read from XML.
 */
package com.jd.jr.pay.gate.signature.vo;

/**
 * 响应对象的基类：协议号、商家号和处理结果
 */
public class JdPayBaseResponse {

    //协议号
    private String version;
    //商家号
    private String merchant;
    //处理结果
    private String result;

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

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}

/*
 * Builds and reads the flat <jdpay> message XML used for signing and encryption, and edits or
 * normalises that XML as text before a signature is computed or checked. Objects go out through
 * pojo2JdPayXml and come back through jdPayXml2Bean. Both use fields, which collects instance
 * fields in name order, so a given class always produces the same elements in alphabetical order.
 * The other methods work on strings with regular expressions instead of a parser, so they only
 * match elements written exactly as <name>...</name> or <name/>, without attributes.
 */
package com.jd.jr.pay.gate.signature.util;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * 报文xml工具类：对象与根节点为<jdpay>的xml互转，以及签名前的xml整理
 */
public class JdPayXmlUtil {

    //xml头
    private static final String XML_HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

    /**
     * 将对象转成<jdpay>报文xml，每个非空成员一个节点，节点之间不留空白
     */
    public static String pojo2JdPayXml(Object obj) {
        // The header and root come first, and no whitespace is added anywhere, so the same object
        // always yields identical text, which the signature over it depends on.
        StringBuilder xml = new StringBuilder(XML_HEAD).append("<jdpay>");
        try {
            // Entries leave the TreeMap in name order: fields merchant, tradeNum and version give
            // <merchant>..</merchant><tradeNum>..</tradeNum><version>..</version>.
            for (Map.Entry<String, Field> entry : fields(obj.getClass()).entrySet()) {
                Object value = entry.getValue().get(obj);
                // A null field produces no element at all, so to a reader a null field and a
                // missing field look the same.
                if (value != null) {
                    // The ampersand must be replaced first, or the &lt; produced next would become
                    // &amp;lt;. For example, <1&2> becomes &lt;1&amp;2&gt;.
                    String text = value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
                    xml.append('<').append(entry.getKey()).append('>').append(text)
                            .append("</").append(entry.getKey()).append('>');
                }
            }
        } catch (IllegalAccessException e) {
            // Rethrown unchecked so that callers need not declare it.
            throw new RuntimeException(e);
        }
        return xml.append("</jdpay>").toString();
    }

    /**
     * 解析报文xml，根节点下与cls的String成员同名的子节点的文本填入新建的cls对象
     */
    public static <T> T jdPayXml2Bean(String xml, Class<T> cls) throws IllegalAccessException, InstantiationException {
        Element root;
        try {
            // The XML is read from a String through a StringReader, so the encoding named in its
            // header plays no part; parse failures are rethrown unchecked.
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml))).getDocumentElement();
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new RuntimeException(e);
        }
        // cls needs an accessible no-argument constructor.
        T t = cls.newInstance();
        TreeMap<String, Field> fields = fields(cls);
        // Only direct children of the root are matched against fields; text inside deeper elements
        // is only picked up through a child's getTextContent.
        for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
            Field field = fields.get(node.getNodeName());
            // Whitespace and text nodes, unknown names and non-String fields are all skipped; if a
            // name appears twice, the later element wins.
            if (node.getNodeType() == Node.ELEMENT_NODE && field != null && field.getType() == String.class) {
                // getTextContent decodes entities, which reverses the escaping done in
                // pojo2JdPayXml, so <1&2> comes back unchanged.
                field.set(t, node.getTextContent());
            }
        }
        return t;
    }

    /**
     * 没有xml头时在前面加上xml头
     */
    public static String addXmlHead(String xml) {
        // The string is trimmed only for the check; when a header is already present, the caller's
        // original string is returned with its leading whitespace.
        return xml.trim().startsWith("<?xml") ? xml : XML_HEAD + xml;
    }

    /**
     * 加上xml头，根节点不是<jdpay>时再用<jdpay></jdpay>包起来
     */
    public static String addXmlHeadAndElJdPay(String xml) {
        xml = addXmlHead(xml.trim());
        // addXmlHead has ensured that the trimmed text starts with a header, so this finds its
        // end; the +2 steps past the ? and >.
        int headEnd = xml.indexOf("?>") + 2;
        String body = xml.substring(headEnd).trim();
        // A body that already starts with <jdpay> comes back unchanged; otherwise <a>1</a> becomes
        // the header followed by <jdpay><a>1</a></jdpay>, without the whitespace that was between
        // them.
        return body.startsWith("<jdpay>") ? xml : xml.substring(0, headEnd) + "<jdpay>" + body + "</jdpay>";
    }

    /**
     * 去掉首尾空白、换行和节点之间的空白，使格式化与紧凑的同一报文得到相同的字符串
     */
    public static String fomatXmlStr(String xml) {
        // Line breaks are removed everywhere, including inside text values; whitespace that sits
        // alone between two tags is removed, so <a>\n  <b> becomes <a><b>.
        return xml.replaceAll("[\r\n]", "").replaceAll(">\\s+<", "><").trim();
    }

    /**
     * 删除名为name的节点
     */
    public static String delXmlElm(String xml, String name) {
        // Pattern.quote keeps regex characters in name from being treated as pattern syntax.
        String el = Pattern.quote(name);
        // (?s) lets an element's content span lines, and the lazy .*? stops at the first closing
        // tag, so every non-nested occurrence is removed, along with the <name/> form.
        return xml.replaceAll("(?s)<" + el + ">.*?</" + el + ">|<" + el + "\\s*/>", "");
    }

    /**
     * 取名为name的节点的文本，没有该节点时返回空串
     */
    public static String getXmlElm(String xml, String name) {
        String el = Pattern.quote(name);
        Matcher matcher = Pattern.compile("(?s)<" + el + ">(.*?)</" + el + ">").matcher(xml);
        // Returns the first match's raw text with entities still encoded; an element written as
        // <name/> does not match and gives the empty string.
        return matcher.find() ? matcher.group(1) : "";
    }

    // 类及其父类的非静态成员，按名称排序；父类后读取，同名时覆盖子类成员
    static TreeMap<String, Field> fields(Class<?> cls) {
        TreeMap<String, Field> fields = new TreeMap<>();
        // The loop stops before Object, so fields from every superclass are collected but never
        // those of Object itself.
        for (; cls != Object.class; cls = cls.getSuperclass()) {
            for (Field f : cls.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers())) {
                    // Making each field accessible lets the readers and writers here and in
                    // SignUtil reach private fields.
                    f.setAccessible(true);
                    fields.put(f.getName(), f);
                }
            }
        }
        return fields;
    }
}

package com.huawei.hotalk.logic.account;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 解析 SMSAuthRsp 响应的 SAX 处理器。
 */
public final class SmsAuthResponseHandler extends DefaultHandler {
    
    private UserSmsAuthResponse response;
    
    private String currentElement;

    public SmsAuthResponseHandler() {
    }

    public final UserSmsAuthResponse getResponse () {
        return this.response;
    }

    /**
     * Characters.
     * 
     * @param ch
     * @param start
     * @param length
     */
    public final void characters (char[] ch, int start, int length) {
        if (response != null) {
            String text = new String(ch, start, length);
            if ("version".equals(currentElement)) {
                response.version += text;
            } else if ("userID".equals(currentElement)) {
                response.userId  += text;
            } else if ("mobilePhone".equals(currentElement)) {
                response.mobilePhone += text;
            } else if ("errorCode".equals(currentElement)) {
                response.errorCode += text;
            } else if ("errorDesc".equals(currentElement)) {
                response.errorDesc += text;
            }
        }
    }

    /**
     * Ends the document.
     * 
     * @throws SAXException the SAX exception
     */
    public final void endDocument () throws SAXException {
        super.endDocument();
    }

    /**
     * End element.
     * 
     * @param uri
     * @param localName
     * @param qName
     */
    public final void endElement (String uri, String localName, String qName) {
        this.currentElement = null;
    }

    /**
     * Errors.
     * 
     * @param e
     * @throws SAXException the SAX exception
     */
    public final void error (SAXParseException e) throws SAXException {
        super.error(e);
    }

    /**
     * Fatal errors.
     * 
     * @param e
     * @throws SAXException the SAX exception
     */
    public final void fatalError (SAXParseException e) throws SAXException {
        super.fatalError(e);
    }


    public final void startDocument () throws SAXException {
        this.response = new UserSmsAuthResponse();
        super.startDocument();
    }

    /**
     * Start element.
     * 
     * @param uri
     * @param localName
     * @param qName
     * @param attributes
     */
    public final void startElement (String uri, String localName, String qName, Attributes attributes) {
        if ("result".equals(localName)) {
            String strcode = attributes.getValue("", "resultCode");
            response.resultCode = Integer.parseInt(strcode);
        }
        
        this.currentElement = localName;
    }
    
}

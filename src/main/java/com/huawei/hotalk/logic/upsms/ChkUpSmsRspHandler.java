/*
 * SAX handler that turns the authorization-check response into an UpSmsAuthResult. startDocument
 * creates a fresh result, and startElement records the current element and reads resultCode from a
 * result element. characters appends text to the matching field, and endElement clears the current
 * element so text between elements is ignored.
 */
package com.huawei.hotalk.logic.upsms;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import com.lorvitro.android.util.log.Logger;

public final class ChkUpSmsRspHandler extends DefaultHandler {
	
	private UpSmsAuthResult result;
	
	private String currentElement;

	public UpSmsAuthResult getResult() {
		return result;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (null != result) {
			String value = new String(ch, start, length);

			if ("version".equals(currentElement)) {
				// Appends because the parser may deliver one element's text in several chunks; the
				// fields start as empty strings, so the first chunk gets no prefix.
				result.version += value;
			} else if ("existFlag".equals(currentElement)) {
				result.existFlag += value;
			} else if ("errorCode".equals(currentElement)) {
				result.errorCode += value;
			} else if ("errorDesc".equals(currentElement)) {
				result.errorDesc += value;
			}
		}
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}

	@Override
	public void endElement(String uri, String localName, String name) {
		currentElement = null;
	}

	@Override
	public void error(SAXParseException e) throws SAXException {
		Logger.error("ChkUpSMSRspSAXHandler", "error()/SAXParseException," + e.getMessage());
		super.error(e);
	}

	@Override
	public void fatalError(SAXParseException e) throws SAXException {
		Logger.error("ChkUpSMSRspSAXHandler", "fatalError()/SAXParseException," + e.getMessage());
		super.fatalError(e);
	}

	@Override
	public void startDocument() throws SAXException {
		result = new UpSmsAuthResult();
		super.startDocument();
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) {
		if ("result".equals(localName)) {
			String code = attributes.getValue("", "resultCode");
			// A missing or non-numeric resultCode attribute throws NumberFormatException out of
			// parse.
			result.resultCode = Integer.parseInt(code);
		}
		currentElement = localName;
	}

}

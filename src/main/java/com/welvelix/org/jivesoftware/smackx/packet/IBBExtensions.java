/*
 * Groups the three in-band bytestream packets. Open and Close are IQ set requests that carry a
 * session id, and Data is an extension that carries one chunk with its sequence number. All three
 * build their XML by plain string concatenation under the shared namespace.
 */
package com.welvelix.org.jivesoftware.smackx.packet;

import com.welvelix.org.jivesoftware.smack.packet.IQ;
import com.welvelix.org.jivesoftware.smack.packet.PacketExtension;

/**
 * In-band bytestreams (http://jabber.org/protocol/ibb): open and close requests and data chunks.
 */
public class IBBExtensions {

	public static final String NAMESPACE = "http://jabber.org/protocol/ibb";

	public static class Open extends IQ {

		private String sid;
		private int blockSize;

		public Open(String sid, int blockSize) {
			this.sid = sid;
			this.blockSize = blockSize;
			// Both requests fix the IQ type to set in the constructor, so callers need not set it.
			setType(IQ.Type.SET);
		}

		public String getSessionID() {
			return sid;
		}

		public int getBlockSize() {
			return blockSize;
		}

		public String getChildElementXML() {
			// blockSize is written in decimal; Open("s1", 4096) gives sid="s1" block-size="4096".
			return "<open xmlns=\"" + NAMESPACE + "\" sid=\"" + sid + "\" block-size=\"" + blockSize + "\"/>";
		}
	}

	public static class Close extends IQ {

		private String sid;

		public Close(String sid) {
			this.sid = sid;
			setType(IQ.Type.SET);
		}

		public String getSessionID() {
			return sid;
		}

		public String getChildElementXML() {
			return "<close xmlns=\"" + NAMESPACE + "\" sid=\"" + sid + "\"/>";
		}
	}

	public static class Data implements PacketExtension {

		private String sid;
		private long seq;
		private String data;

		public Data(String sid, long seq, String data) {
			this.sid = sid;
			this.seq = seq;
			this.data = data;
		}

		public String getSessionID() {
			return sid;
		}

		public long getSeq() {
			return seq;
		}

		public String getData() {
			return data;
		}

		public String getElementName() {
			return "data";
		}

		public String getNamespace() {
			return NAMESPACE;
		}

		public String toXML() {
			// The chunk text is written as given, and a null chunk gives an empty data element;
			// seq is written in decimal.
			return "<data xmlns=\"" + NAMESPACE + "\" sid=\"" + sid + "\" seq=\"" + seq + "\">"
					+ (data == null ? "" : data) + "</data>";
		}
	}
}

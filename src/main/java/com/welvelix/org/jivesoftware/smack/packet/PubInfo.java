/*
 * Builds a GET IQ whose query element carries up to three optional string attributes on a single
 * pubinfo element. Callers set the attributes through the setters, and getChildElementXML reads
 * them only when it runs, so setter calls made before serialization decide the output.
 */
package com.welvelix.org.jivesoftware.smack.packet;

public class PubInfo extends IQ {

	private String ismobilepub = null;
	private String isemailpub = null;
	private String issearchable = null;

	public PubInfo() {
		setType(IQ.Type.GET);
	}

	@Override
	public String getChildElementXML() {

		StringBuilder builder = new StringBuilder();
		builder.append("<query xmlns=\"solnora:iq:pubinfo\">\n");
		// The pubinfo element is written only when at least one attribute is non-null. With all
		// three null the result is just the query open and close tags with a newline after each.
		boolean hasPubinfo = ismobilepub != null || isemailpub != null || issearchable != null;
		if (hasPubinfo)
			builder.append("\t<pubinfo");
		if (ismobilepub != null) {
			builder.append(" ismobilepub=\"").append(ismobilepub).append("\"");
		}
		if (isemailpub != null)
			builder.append(" isemailpub=\"").append(isemailpub).append("\"");
		if (issearchable != null) {
			builder.append(" issearchable=\"").append(issearchable).append("\"");
		}
		if (hasPubinfo) {
			// The pubinfo element is opened and closed as a pair with no content, so its
			// attributes carry all the data.
			builder.append(">");
			builder.append("</pubinfo>\n");
		}
		builder.append("</query>\n");
		return builder.toString();

	}

	public String getIsemailpub() {
		return isemailpub;
	}

	public String getIsmobilepub() {
		return ismobilepub;
	}

	public String getIssearchable() {
		return issearchable;
	}

	public void setIsemailpub(String isemailpub) {
		this.isemailpub = isemailpub;
	}

	public void setIsmobilepub(String ismobilepub) {
		this.ismobilepub = ismobilepub;
	}

	public void setIssearchable(String issearchable) {
		this.issearchable = issearchable;
	}

}

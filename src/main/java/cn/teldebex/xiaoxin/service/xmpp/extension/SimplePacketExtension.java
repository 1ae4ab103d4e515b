package cn.teldebex.xiaoxin.service.xmpp.extension;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

/**
 * An empty element whose namespace carries the value, e.g. &lt;cb xmlns="uuid"/&gt; for a receipt.
 * The same object is reused with a new namespace for every packet.
 */
public class SimplePacketExtension implements PacketExtension {
	private String elementName;
	private String namespace;

	public SimplePacketExtension(String elementName) {
		this.elementName = elementName;
	}

	@Override
	public String getElementName() {
		return elementName;
	}

	@Override
	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	@Override
	public String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append('<').append(elementName);
		if (namespace != null) {
			buf.append(" xmlns=\"").append(StringUtils.escapeForXML(namespace)).append('"');
		}
		buf.append("/>");
		return buf.toString();
	}
}

// Stand-in for ksoap2-android's SoapEnvelope, written from its callers (app.store.soap.StoreService):
// a SOAP 1.1 envelope that writes bodyOut (a SoapObject) and reads the reply's Body into bodyIn.
package org.ksoap2;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.serialization.SoapObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlPullParserException;

public class SoapEnvelope {

	public static final int VER11 = 110;
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	public Object bodyOut;
	public Object bodyIn;

	/**
	 * The version argument is ignored here; ksoap2 uses it to choose the namespaces the envelope
	 * is written with.
	 */
	public SoapEnvelope(int version) {
	}

	public String toXml() {
		SoapObject request = (SoapObject) bodyOut;
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"" + ENV + "\"><soap:Body><n0:" + request.getName()
				+ " xmlns:n0=\"" + escape(request.getNamespace()) + "\">");
		for (int i = 0; i < request.getPropertyCount(); i++) {
			String name = request.getPropertyName(i);
			Object value = request.getProperty(i);
			xml.append('<').append(name).append('>')
					.append(escape(value == null ? "" : value.toString()))
					.append("</").append(name).append('>');
		}
		return xml.append("</n0:").append(request.getName())
				.append("></soap:Body></soap:Envelope>").toString();
	}

	// Keeps the first element inside the reply's Body; a SOAP Fault becomes an IOException.
	public void parse(InputStream in) throws IOException, XmlPullParserException {
		Element root;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			root = factory.newDocumentBuilder().parse(in).getDocumentElement();
		} catch (Exception e) {
			if (e instanceof IOException)
				throw (IOException) e;
			throw new XmlPullParserException(e.toString());
		}
		Element body = firstChild(root);
		while (body != null && !"Body".equals(body.getLocalName()))
			body = nextSibling(body);
		Element first = body == null ? null : firstChild(body);
		if (first == null)
			throw new XmlPullParserException("no SOAP Body content");
		// ksoap2 keeps a Fault in bodyIn as a SoapFault that getResponse throws; this stub throws
		// it from parse instead, so HttpTransportSE.call fails.
		if (ENV.equals(first.getNamespaceURI()) && "Fault".equals(first.getLocalName()))
			throw new IOException("SOAP Fault: " + first.getTextContent().trim());
		bodyIn = first;
	}

	protected static Element firstChild(Node parent) {
		Node n = parent.getFirstChild();
		while (n != null && n.getNodeType() != Node.ELEMENT_NODE)
			n = n.getNextSibling();
		return (Element) n;
	}

	private static Element nextSibling(Node node) {
		Node n = node.getNextSibling();
		while (n != null && n.getNodeType() != Node.ELEMENT_NODE)
			n = n.getNextSibling();
		return (Element) n;
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;");
	}
}

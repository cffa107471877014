// Stand-in for ksoap2-android's SoapSerializationEnvelope, written from its callers
// (app.store.soap.StoreService): holds the request and gives the reply's first return value as text.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;

public class SoapSerializationEnvelope extends SoapEnvelope {

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(SoapObject request) {
		bodyOut = request;
	}

	// Text of the first child of the response element, e.g. <LoginResponse><return>text</return>.
	public Object getResponse() {
		Element value = bodyIn == null ? null : firstChild((Element) bodyIn);
		return value == null ? null : value.getTextContent();
	}
}

package com.torletro.dms.spark.upnp.control;

import com.torletro.dms.spark.http.HTTPRequest;
import com.torletro.dms.spark.upnp.ArgumentList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import java.io.ByteArrayInputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * A SOAP action: the first element of the envelope's Body names the action, its namespace is the
 * service type, and its child elements are the arguments.
 */
public class ActionRequest extends ControlRequest {
	private String mActionName = "";
	private String mActionNS = "";
	private ArgumentList mArgList = new ArgumentList();
	private String mMacAddress = "";

	public ActionRequest(HTTPRequest httpReq) {
		super(httpReq);
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// Feature not supported by this parser; external entities are still not resolved below.
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			Document doc = builder.parse(new ByteArrayInputStream(content));
			Element body = firstElement(doc.getDocumentElement());
			while (body != null && !body.getLocalName().equals("Body"))
				body = nextElement(body);
			Element action = body == null ? null : firstElement(body);
			if (action != null) {
				mActionName = action.getLocalName();
				mActionNS = action.getNamespaceURI() == null ? "" : action.getNamespaceURI();
				for (Element arg = firstElement(action); arg != null; arg = nextElement(arg))
					mArgList.addArgument(arg.getLocalName(), arg.getTextContent());
			}
		} catch (Exception e) {
			// Not a SOAP envelope: no action name, which the service answers as an invalid action.
		}
	}

	private static Element firstElement(Node parent) {
		Node n = parent.getFirstChild();
		while (n != null && n.getNodeType() != Node.ELEMENT_NODE)
			n = n.getNextSibling();
		return (Element) n;
	}

	private static Element nextElement(Node node) {
		Node n = node.getNextSibling();
		while (n != null && n.getNodeType() != Node.ELEMENT_NODE)
			n = n.getNextSibling();
		return (Element) n;
	}

	public String getActionName() {
		return mActionName;
	}

	public ArgumentList getArgumentList() {
		return mArgList;
	}

	/**
	 * The service type of the SOAPACTION header ("urn:...:ContentDirectory:1#Browse"), else the
	 * action element's namespace.
	 */
	public String getServiceType() {
		String soapAction = getHeaderValue("SOAPACTION").trim();
		if (soapAction.startsWith("\"") && soapAction.endsWith("\"") && soapAction.length() >= 2)
			soapAction = soapAction.substring(1, soapAction.length() - 1);
		int idx = soapAction.indexOf('#');
		if (idx > 0)
			return soapAction.substring(0, idx);
		return mActionNS;
	}

	public void setMacAddress(String mac) {
		mMacAddress = mac;
	}

	public String getMacAddress() {
		return mMacAddress;
	}
}

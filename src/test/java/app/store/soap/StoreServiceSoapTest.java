package app.store.soap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

// Login against a local SOAP server: the request StoreService sends and the JSON it hands back.
@RunWith(RobolectricTestRunner.class)
public class StoreServiceSoapTest {

	private static final String NS = "http://store.example/service/index.php";
	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	private HttpServer server;
	private String method, contentType, soapAction, reply;
	private byte[] body;
	private int status = 200;

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			method = exchange.getRequestMethod();
			contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			soapAction = exchange.getRequestHeaders().getFirst("SOAPAction");
			body = exchange.getRequestBody().readAllBytes();
			byte[] out = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV=\""
					+ ENV + "\"><SOAP-ENV:Body>" + reply + "</SOAP-ENV:Body></SOAP-ENV:Envelope>")
					.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			exchange.sendResponseHeaders(status, out.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(out);
			}
		});
		server.start();
		System.setProperty("app.store.url",
				"http://127.0.0.1:" + server.getAddress().getPort() + "/service/index.php");
	}

	@After
	public void stopServer() {
		System.clearProperty("app.store.url");
		server.stop(0);
	}

	@Test
	public void loginSendsSoap11RequestAndReturnsJson() throws Exception {
		String json = "{\"Output\":{\"Result\":{\"Status\":\"success\"},\"UserId\":\"7\"}}";
		reply = "<ns1:LoginResponse xmlns:ns1=\"" + NS + "\"><return>"
				+ json.replace("&", "&amp;").replace("<", "&lt;") + "</return></ns1:LoginResponse>";

		assertEquals(json, new StoreService(null).login("a&b@example.org", "p<w>"));

		assertEquals("POST", method);
		assertEquals("text/xml; charset=utf-8", contentType);
		assertEquals("\"" + NS + "/Login\"", soapAction);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document request = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
		assertEquals(ENV, request.getDocumentElement().getNamespaceURI());
		assertEquals("Envelope", request.getDocumentElement().getLocalName());
		Element login = (Element) request.getElementsByTagNameNS(NS, "Login").item(0);
		assertEquals("Body", login.getParentNode().getLocalName());
		assertEquals("a&b@example.org", login.getElementsByTagName("Email").item(0).getTextContent());
		assertEquals("p<w>", login.getElementsByTagName("Password").item(0).getTextContent());
	}

	@Test
	public void soapFaultGivesNull() {
		status = 500;
		reply = "<SOAP-ENV:Fault><faultcode>SOAP-ENV:Server</faultcode>"
				+ "<faultstring>broken</faultstring></SOAP-ENV:Fault>";

		assertNull(new StoreService(null).login("a@example.org", "pw"));
	}
}

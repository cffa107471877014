/*
 * Starts a local HTTP server on a free port for each test, which records the method, Content-Type,
 * SOAPAction and body of every request and answers with a SOAP envelope that wraps the field reply
 * under the field status. The system property app.store.url holds the server's address during each
 * test and is cleared after it. Tests set reply and status, call StoreService.login, and then
 * check the recorded request, the returned value or what the login screens show.
 */
package app.store.soap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import com.minodex.lektz.activity.LoginActivity;
import com.minodex.lektz.library.MyLibrary;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import minodex.UniversitasTerbuka.AppHost;
import minodex.UniversitasTerbuka.R;

// Login against a local SOAP server: the request StoreService sends, the JSON it hands back and
// what the login screens make of it.
@RunWith(RobolectricTestRunner.class)
public class StoreServiceSoapTest {

	/**
	 * The Login element of the request and the LoginResponse of the reply live in this namespace,
	 * and the SOAPAction header is expected to be it plus "/Login".
	 */
	private static final String NS = "http://store.example/service/index.php";
	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	/**
	 * The handler runs on the server's thread and writes method, contentType, soapAction and body;
	 * the test reads them only after login has returned.
	 */
	private HttpServer server;
	private String method, contentType, soapAction, reply;
	private byte[] body;
	/**
	 * Kept at 200 unless a test sets it, as the fault test does with 500.
	 */
	private int status = 200;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which getAddress().getPort() reads back below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			method = exchange.getRequestMethod();
			contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			soapAction = exchange.getRequestHeaders().getFirst("SOAPAction");
			body = exchange.getRequestBody().readAllBytes();
			// reply goes into the Body as it is, so a test must escape any XML characters in it
			// itself.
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
		// The ampersand and the less-than sign are escaped here, so login must unescape them to
		// return json exactly.
		reply = "<ns1:LoginResponse xmlns:ns1=\"" + NS + "\"><return>"
				+ json.replace("&", "&amp;").replace("<", "&lt;") + "</return></ns1:LoginResponse>";

		// The email and password hold &, < and >, so the parse below fails unless StoreService
		// escaped them in its request.
		assertEquals(json, new StoreService(null).login("a&b@example.org", "p<w>"));

		assertEquals("POST", method);
		assertEquals("text/xml; charset=utf-8", contentType);
		assertEquals("\"" + NS + "/Login\"", soapAction);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Without namespace awareness, getNamespaceURI and getLocalName would return null.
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
		// A fault body under HTTP 500 must make login return null.
		reply = "<SOAP-ENV:Fault><faultcode>SOAP-ENV:Server</faultcode>"
				+ "<faultstring>broken</faultstring></SOAP-ENV:Fault>";

		assertNull(new StoreService(null).login("a@example.org", "pw"));
	}

	@Test
	public void withoutALocalServerLoginGoesOverHttps() {
		System.clearProperty("app.store.url");
		List<URI> asked = new ArrayList<URI>();
		ProxySelector system = ProxySelector.getDefault();
		// Each URI the connection asks about is recorded, and the exception stops it before
		// anything goes out on the network.
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				asked.add(uri);
				throw new IllegalStateException("no network in tests");
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		try {
			assertNull(new StoreService(null).login("a@example.org", "pw"));
		} finally {
			// The default selector is restored even when the assert fails, so later tests are not
			// left with it.
			ProxySelector.setDefault(system);
		}
		// The first URI asked shows the scheme login uses once app.store.url is gone.
		assertEquals("https", asked.get(0).getScheme());
	}

	@Test
	public void loginScreensTakeAResultWithoutStatusAsAServerErrorAndLetTheUserRetry() {
		AppHost.device(true);
		// Result is a plain string here, not an object with a Status.
		reply = "<ns1:LoginResponse xmlns:ns1=\"" + NS + "\"><return>{\"Output\":{\"Result\":\"busy\"}}</return></ns1:LoginResponse>";
		View[] forms = {Robolectric.buildActivity(LoginActivity.class).setup().get().getWindow().getDecorView(),
				Robolectric.buildActivity(MyLibrary.class).setup().get().getWindow().getDecorView()};
		// The same form steps are checked on the login screen and on the library screen.
		for (View form : forms) {
			((EditText) form.findViewById(R.id.etLektzId)).setText("a@example.org");
			((EditText) form.findViewById(R.id.etPassword)).setText("pw");
			form.findViewById(R.id.bLogin).performClick();
			AppHost.settle(0);
			assertEquals(form.getContext().getString(R.string.servererror),
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
			// The login button must be enabled again after the error, so the user can try once
			// more.
			assertTrue(form.findViewById(R.id.bLogin).isEnabled());
		}
	}
}

// Stand-in for the store's SOAP server (http://store.example/service/index.php), written from the app's calls
// in app.store.soap.StoreService and the code that reads its replies; it answers from catalog.json.
package stubs.store;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A SOAP 1.1 server on 127.0.0.1. A call's reply is {@code <MethodResponse><return>JSON</return>}; each
 * method's JSON has the shape its reader in the app parses. It also serves the book files under
 * /files/ and the images under /covers/. GetDataSync hands back what UpdateDataSync last stored
 * (in memory) for that user and book.
 */
public class StoreServer {

	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String NS = "http://store.example/service/index.php";

	private HttpServer server;
	private String root;
	private JSONObject catalog;
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private final Map<String, JSONObject> syncData = new HashMap<String, JSONObject>();

	/** Starts on the given port (0 = any) and returns the URL to put in "app.store.url". */
	public String start(int port) throws Exception {
		InputStream in = StoreServer.class.getResourceAsStream("catalog.json");
		byte[] data = in != null ? in.readAllBytes() : Files.readAllBytes(Paths.get("stubs/stubs/store/catalog.json"));
		catalog = new JSONObject(new String(data, StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		root = "http://127.0.0.1:" + server.getAddress().getPort();
		for (JSONObject b : list("books")) {
			byte[] file = b.getString("FileType").equals("pdf")
					? BookFiles.pdf(b.getString("Title"), b.getString("Author"), b.getString("Description"))
					: BookFiles.epub(b.getString("Id"), b.getString("Title"), b.getString("Author"), b.getString("Description"));
			files.put("/files/" + b.getString("File"), file);
			files.put("/covers/" + b.getString("Cover"), BookFiles.png(b.getString("Cover")));
		}
		for (JSONObject x : list("banners"))
			files.put("/covers/" + x.getString("Image"), BookFiles.png(x.getString("Image")));
		for (JSONObject s : list("stores")) {
			files.put("/covers/" + s.getString("Logo"), BookFiles.png(s.getString("Logo")));
			files.put("/covers/" + s.getString("Banner"), BookFiles.png(s.getString("Banner")));
		}
		server.createContext("/", this::handle);
		server.start();
		return root + "/service/index.php";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		int status = 200;
		String type = "text/xml; charset=utf-8";
		byte[] out;
		if ("POST".equals(exchange.getRequestMethod())) {
			String body;
			try {
				body = call(exchange.getRequestBody());
			} catch (Exception e) {
				status = 500;
				body = "<SOAP-ENV:Fault><faultcode>SOAP-ENV:Client</faultcode><faultstring>"
						+ escape(String.valueOf(e)) + "</faultstring></SOAP-ENV:Fault>";
			}
			out = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV=\"" + ENV
					+ "\"><SOAP-ENV:Body>" + body + "</SOAP-ENV:Body></SOAP-ENV:Envelope>").getBytes(StandardCharsets.UTF_8);
		} else {
			out = files.get(path);
			if (out == null) {
				status = 404;
				out = new byte[0];
			}
			type = path.endsWith(".png") ? "image/png" : path.endsWith(".pdf") ? "application/pdf" : "application/epub+zip";
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(out);
		}
	}

	// Reads the method element in the Body and its child elements as the arguments.
	private String call(InputStream in) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Node body = factory.newDocumentBuilder().parse(in).getElementsByTagNameNS(ENV, "Body").item(0);
		Element request = firstElement(body);
		Map<String, String> args = new HashMap<String, String>();
		for (Element e = firstElement(request); e != null; e = nextElement(e))
			args.put(e.getLocalName(), e.getTextContent());
		String method = request.getLocalName();
		return "<ns1:" + method + "Response xmlns:ns1=\"" + NS + "\"><return>"
				+ escape(reply(method, args).toString()) + "</return></ns1:" + method + "Response>";
	}

	private JSONObject reply(String method, Map<String, String> a) throws Exception {
		switch (method) {
		case "Login": {
			JSONObject user = find("accounts", "Email", a.get("Email"));
			boolean ok = user != null && user.getString("Password").equals(a.get("Password"));
			JSONObject userInfo = new JSONObject().put("UserId", ok ? user.getString("UserId") : "")
					.put("Name", ok ? user.getString("Name") : "");
			return text("Output", new JSONObject().put("Result", result("Status", ok, "Invalid email or password").toString())
					.put("UserInfo", userInfo.toString()));
		}
		case "forgotPassword": {
			boolean ok = find("accounts", "Email", a.get("email")) != null;
			// The screen shows ErrorMessage whether the reset was sent or not.
			JSONObject result = result("Status", ok, "This email is not registered");
			if (ok)
				result.put("ErrorMessage", "A link to reset your password has been sent to " + a.get("email").trim());
			return new JSONObject().put("Output", new JSONObject().put("Result", result));
		}
		case "DefaultLibraryBooks": {
			List<JSONObject> books = new ArrayList<JSONObject>();
			for (JSONObject b : list("books"))
				if (b.getString("Public").equals("1"))
					books.add(b);
			return text("Output", libraryBooks(true, books));
		}
		case "UserBooks": {
			JSONObject user = find("accounts", "UserId", a.get("UserId"));
			List<JSONObject> books = new ArrayList<JSONObject>();
			if (user != null)
				for (int i = 0; i < user.getJSONArray("Books").length(); i++)
					books.add(find("books", "Id", user.getJSONArray("Books").getString(i)));
			return text("Output", libraryBooks(user != null, books));
		}
		case "UpdateDataSync": {
			JSONObject data = new JSONObject(a.get("JsonData"));
			syncData.put(data.get("User_Id") + "/" + data.get("book_Id"), data);
			return text("output", new JSONObject().put("Result", result("status", true, "").toString()));
		}
		case "GetDataSync": {
			JSONObject data = syncData.get(a.get("UserId") + "/" + a.get("BookId"));
			return text("output", new JSONObject().put("Result", result("status", data != null, "No synced data").toString())
					.put("bookmarkInfo", array(data, "bookmarkInfo")).put("noteInfo", array(data, "noteInfo")));
		}
		case "UserSync":
			// Always refused: the readers take any Status other than "1" as a refusal.
			return text("Output", new JSONObject().put("Result",
					new JSONObject().put("Status", "0").put("ErrorMessage", "Device limit exceeded").toString()));
		case "GetCategory": {
			JSONArray categories = new JSONArray();
			for (JSONObject c : list("categories")) {
				int count = 0;
				for (JSONObject b : list("books"))
					if (b.getString("Category").equals(c.getString("CategoryId")) && inStore(b, a.get("Storeid")))
						count++;
				categories.put(new JSONObject().put("CategoryId", c.getString("CategoryId"))
						.put("CategoryName", c.getString("CategoryName")).put("BooksCount", String.valueOf(count)));
			}
			return output(true, "", "Categories", categories);
		}
		case "GetBooksInCategory": {
			List<JSONObject> books = new ArrayList<JSONObject>();
			for (JSONObject b : list("books"))
				if (b.getString("Category").equals(a.get("Categoryid")) && inStore(b, a.get("Storeid")))
					books.add(b);
			boolean ok = find("categories", "CategoryId", a.get("Categoryid")) != null;
			return output(ok, "No such category", "BookInfo", entries(page(books, a.get("Page"), a.get("Size"))));
		}
		case "SeeAllBooks": {
			JSONObject slider = find("sliders", "Id", a.get("sliderid"));
			List<JSONObject> books = slider == null ? new ArrayList<JSONObject>() : sliderBooks(slider, a.get("Storeid"), 0);
			return output(slider != null, "No such slider", "BookInfo", entries(page(books, a.get("page"), a.get("size"))));
		}
		case "HomePageContent": {
			JSONArray banners = new JSONArray(), menu = new JSONArray(), details = new JSONArray();
			for (JSONObject x : list("banners"))
				banners.put(new JSONObject().put("Id", x.getString("Id")).put("Url", root + "/covers/" + x.getString("Image")));
			for (JSONObject s : list("sliders")) {
				menu.put(new JSONObject().put("Id", s.getString("Id")).put("SliderName", s.getString("SliderName")));
				details.put(new JSONObject().put("Id", s.getString("Id")).put("SliderName", s.getString("SliderName"))
						.put("SliderBooks", entries(sliderBooks(s, "", number(a.get("count"))))));
			}
			return output(true, "", "Banner", banners, "SliderMenu", menu, "SliderDetails", details);
		}
		case "StorePageContent": {
			JSONObject store = find("stores", "UserId", a.get("id"));
			if (store == null)
				return output(false, "No such store");
			JSONArray menu = new JSONArray(), details = new JSONArray();
			for (JSONObject s : list("sliders")) {
				List<JSONObject> books = sliderBooks(s, store.getString("UserId"), number(a.get("count")));
				if (books.isEmpty())
					continue;
				menu.put(new JSONObject().put("Id", s.getString("Id")).put("StoreSliderName", s.getString("SliderName")));
				details.put(new JSONObject().put("Id", s.getString("Id")).put("StoreSliderName", s.getString("SliderName"))
						.put("StoreSliderBooks", entries(books)));
			}
			return new JSONObject().put("Output", new JSONObject()
					.put("Result", result("Status", true, "").put("StoreBannerStatus", "success"))
					.put("StoreBanner", new JSONArray().put(new JSONObject().put("Id", store.getString("Id"))
							.put("Url", root + "/covers/" + store.getString("Banner"))))
					.put("StoreSliderMenu", menu).put("StoreSliderDetails", details));
		}
		case "TopStoreList": {
			List<JSONObject> stores = page(list("stores"), a.get("Page"), a.get("Size"));
			JSONArray details = new JSONArray();
			for (JSONObject s : stores) {
				int count = 0;
				for (JSONObject b : list("books"))
					if (inStore(b, s.getString("UserId")))
						count++;
				details.put(new JSONObject().put("Id", s.getString("Id")).put("Name", s.getString("Name"))
						.put("StoreUrl", s.getString("StoreUrl")).put("StoreLogo", root + "/covers/" + s.getString("Logo"))
						.put("BooksCount", String.valueOf(count)).put("UserId", s.getString("UserId")));
			}
			return output(true, "", "StoreDetails", details);
		}
		case "SearchBooks": {
			String query = a.containsKey("name") ? a.get("name").trim().toLowerCase(Locale.ROOT) : "";
			List<JSONObject> books = new ArrayList<JSONObject>();
			for (JSONObject b : list("books"))
				if (query.length() > 0 && (b.getString("Title") + "\n" + b.getString("Author") + "\n" + b.getString("KeyWord"))
						.toLowerCase(Locale.ROOT).contains(query))
					books.add(b);
			return output(!books.isEmpty(), "No books found", "BookInfo", entries(books));
		}
		case "BookDetail": {
			JSONObject book = find("books", "Id", a.get("bookid"));
			if (book == null)
				return output(false, "No such book");
			JSONArray related = new JSONArray();
			for (JSONObject b : list("books"))
				if (b != book && b.getString("Category").equals(book.getString("Category")))
					related.put(detail(b));
			return new JSONObject().put("Output", detail(book).put("Result", result("Status", true, ""))
					.put("RelatedResult", result("Status", related.length() > 0, "No related books")).put("Related", related));
		}
		default:
			throw new IllegalArgumentException("Unknown method " + method);
		}
	}

	// {"Output": {"Result": {"Status": ...}, key: value...}} as the store pages read it (Output and Result as objects)
	private static JSONObject output(boolean ok, String error, Object... keysAndValues) throws Exception {
		JSONObject output = new JSONObject().put("Result", result("Status", ok, error));
		for (int i = 0; i < keysAndValues.length; i += 2)
			output.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return new JSONObject().put("Output", output);
	}

	private static JSONObject result(String key, boolean ok, String error) throws Exception {
		return new JSONObject().put(key, ok ? "success" : "failure").put("ErrorMessage", ok ? "" : error);
	}

	// The library and account replies carry Output as a JSON string, which their readers parse again.
	private static JSONObject text(String key, JSONObject output) throws Exception {
		return new JSONObject().put(key, output.toString());
	}

	private JSONObject libraryBooks(boolean ok, List<JSONObject> books) throws Exception {
		JSONArray info = new JSONArray();
		for (JSONObject b : books)
			info.put(copy(b, "Id", "Title", "Author", "Description", "LaunchDate", "Drm", "Public", "Dateadded", "FileType")
					.put("ThumbnailUrl", root + "/covers/" + b.getString("Cover"))
					.put("Category", find("categories", "CategoryId", b.getString("Category")).getString("CategoryName"))
					.put("FilePath", root + "/files/" + b.getString("File")));
		return new JSONObject().put("Result", result("Status", ok, "No such user").toString()).put("BookInfo", info);
	}

	// A book in the store lists (search, category, slider): the union of the keys those readers take.
	private JSONArray entries(List<JSONObject> books) throws Exception {
		JSONArray info = new JSONArray();
		for (JSONObject b : books)
			info.put(copy(b, "Id", "Title", "Author", "Description", "Rating", "Drm", "PriceType", "Price", "FileType", "File")
					.put("StarCount", b.getString("Rating")).put("BookType", b.getString("FileType"))
					.put("ThumbImage", root + "/covers/" + b.getString("Cover"))
					.put("FilePath", root + "/files/" + b.getString("File")));
		return info;
	}

	// A book as BookDetail gives it; the detail screen reads the rating as "4.0000".
	private JSONObject detail(JSONObject b) throws Exception {
		return copy(b, "Id", "Description", "Publisher", "Author", "KeyWord", "NoPages", "Drm", "PriceType", "Price",
				"FileType", "File").put("BookName", b.getString("Title"))
				.put("Rating", String.format(Locale.US, "%.4f", Double.parseDouble(b.getString("Rating"))))
				.put("Thumbnail", root + "/covers/" + b.getString("Cover"))
				.put("FilePath", root + "/files/" + b.getString("File"));
	}

	// The slider's books in the given store (all stores when empty), at most max of them (0 = all).
	private List<JSONObject> sliderBooks(JSONObject slider, String storeId, int max) throws Exception {
		List<JSONObject> books = new ArrayList<JSONObject>();
		JSONArray ids = slider.getJSONArray("Books");
		for (int i = 0; i < ids.length() && (max <= 0 || books.size() < max); i++) {
			JSONObject b = find("books", "Id", ids.getString(i));
			if (inStore(b, storeId))
				books.add(b);
		}
		return books;
	}

	private static boolean inStore(JSONObject book, String storeId) throws Exception {
		return storeId == null || storeId.length() == 0 || book.getString("Store").equals(storeId);
	}

	// Page is 1-based; a Size that is missing or not positive means the whole list.
	private static List<JSONObject> page(List<JSONObject> all, String page, String size) {
		int s = number(size);
		if (s <= 0)
			return all;
		int from = Math.min(all.size(), (Math.max(1, number(page)) - 1) * s);
		return all.subList(from, Math.min(all.size(), from + s));
	}

	private static int number(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private static JSONArray array(JSONObject data, String key) throws Exception {
		return data != null && data.has(key) ? data.getJSONArray(key) : new JSONArray();
	}

	private static JSONObject copy(JSONObject from, String... keys) throws Exception {
		JSONObject to = new JSONObject();
		for (String key : keys)
			to.put(key, from.getString(key));
		return to;
	}

	private List<JSONObject> list(String name) throws Exception {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray array = catalog.getJSONArray(name);
		for (int i = 0; i < array.length(); i++)
			list.add(array.getJSONObject(i));
		return list;
	}

	// The entry of the named list whose key equals value (ignoring case), or null.
	private JSONObject find(String name, String key, String value) throws Exception {
		for (JSONObject o : list(name))
			if (o.getString(key).equalsIgnoreCase(value == null ? "" : value.trim()))
				return o;
		return null;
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

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}

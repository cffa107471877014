/*
 * Calls a set of SOAP 1.1 operations on one store service endpoint and turns their replies into
 * app model objects. Each public method builds a SoapObject named after the operation, adds its
 * parameters, and passes it with the matching action to callSoap, which returns the reply body as
 * a string or null. The static catalogue methods parse that string as JSON, check
 * Output.Result.Status for success, and then map entries onto Chapter, FileInfo, Account, Shelf,
 * TextValue and ChangeListener objects. The instance methods for library, sync and account calls
 * hand back the raw string for the caller to parse. Exceptions are caught inside each method, so
 * callers get empty or partly filled results, or null strings, instead of exceptions; the only
 * shared state read is AppConfig.selectedStore.
 */
package app.store.soap;

import android.content.Context;
import android.util.Log;

import app.helper.AppConfig;
import app.helper.LektzUtils;
import app.model.Account;
import app.model.BookCollection;
import app.model.ChangeListener;
import app.model.Chapter;
import app.model.FileInfo;
import app.model.Shelf;
import app.model.TextValue;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds no fields, and the constructor ignores its context, so an instance is needed only to reach
 * the non-static methods that return raw strings.
 */
public class StoreService {

	public StoreService(Context context) {

	}

	// Sends the request and returns the response as a string, or null on failure
	private static String callSoap(SoapObject request, String soapAction,
			String link) {
		// Stays null unless both the transport call and getResponse succeed; every exception type
		// is caught and printed, so a caller sees only null and never the cause.
		String response = null;

		Log.d("soap_action", "soap_Action : " + soapAction);
		Log.d("soap_Request ", "soap_Request : " + request.getName());

		// SOAP 1.1 envelope whose body is the given request; the string form of its response is
		// what the callers treat as JSON text.
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);

		// Once the property is set it replaces the link for every operation, including the https
		// address that login passes; the second transport argument is a timeout of 120000
		// milliseconds.
		envelope.setOutputSoapObject(request);
		// System property "app.store.url" overrides the endpoint (tests point it at a local server)
		HttpTransportSE transportSE = new HttpTransportSE(
				System.getProperty("app.store.url", link), 120000);

		// A transport error, or a reply the envelope cannot parse, ends in one of the catches
		// below and leaves response null.
		try {
			transportSE.call(soapAction, envelope);
			response = envelope.getResponse().toString();

		} catch (IOException e) {
			e.printStackTrace();
			response = null;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			response = null;
		} catch (Exception e) {
			e.printStackTrace();
			response = null;
		}

		// Logs null too, so a failed call is visible in the log next to its action.
		Log.d("soap_Result", "soap_Result : " + soapAction + " -- "
				+ response);

		return response;
	}

	public static ArrayList<Chapter> searchBooks(String Keyword,
			String reqMethod, String pinCode) {

		// The list is created here so that every failure path below still returns a list, empty or
		// not, and never null.
		ArrayList<Chapter> bookInfoArrayList = new ArrayList<Chapter>();
		bookInfoArrayList.clear();
		try {

			final String SearchKeyword = "name";

			SoapObject soapObject = new SoapObject(
					"http://store.example/service/index.php", "SearchBooks");

			// SearchBooks parameter
			soapObject.addProperty(SearchKeyword, Keyword);

			String soapAction = "http://store.example/service/index.php/SearchBooks";
			// If callSoap gives null, calling toString on it throws. A failed call therefore goes
			// to the outer catch, and the method returns the empty list.
			String response = callSoap(soapObject, soapAction,
					"http://store.example/service/index.php").toString();

			if (response != null) {
				// Expected shape: an object with Output, which holds Result.Status and a BookInfo
				// array; any missing key throws into the outer catch.
				JSONObject json = new JSONObject(response);
				JSONObject jsonOutput = json.getJSONObject("Output");

				JSONObject resultObj = jsonOutput.getJSONObject("Result");
				String Status = resultObj.getString("Status");

				// Case-sensitive match, so a Status of Success yields no books.
				if (Status.equals("success")) {

					JSONArray bookInfo = jsonOutput.getJSONArray("BookInfo");

					for (int i = 0; i < bookInfo.length(); i++) {
						// Each entry is parsed in its own try. An entry missing Id, Title, Author,
						// ThumbImage, Description or FilePath is printed and skipped, and the rest
						// are still added. Example: with three entries where the second lacks
						// FilePath, the list holds two.
						try {
							Chapter bookInfoObj = new Chapter();

							bookInfoObj.setId(bookInfo.getJSONObject(i).getString(
									"Id"));

							bookInfoObj.setTitle(bookInfo.getJSONObject(i).getString(
									"Title"));
							bookInfoObj.setAuthor(bookInfo.getJSONObject(i).getString(
									"Author"));
							bookInfoObj.setThumbImage(bookInfo
									.getJSONObject(i).getString("ThumbImage"));
							bookInfoObj.setDescription(bookInfo.getJSONObject(i).getString(
									"Description"));

							// BookType and StarCount are optional here; when absent, the file type
							// and rating are simply not set on the new Chapter.
							if (bookInfo.getJSONObject(i).has("BookType"))
								bookInfoObj
										.setFileType(bookInfo
												.getJSONObject(i)
												.getString(
														"BookType"));
							
							bookInfoObj.setFilePath(bookInfo
									.getJSONObject(i).getString("FilePath"));

							if (bookInfo.getJSONObject(i).has("StarCount"))
								bookInfoObj
										.setRating(bookInfo.getJSONObject(i)
												.getString("StarCount"));

							bookInfoArrayList.add(bookInfoObj);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bookInfoArrayList;
	}

	public static ArrayList<Chapter> getBooksInCategory(
			String categoryId, String storeId, String pageNumber, String pageSize) {

		// Entries parsed before an error are kept, so a caller may receive a partial page.
		ArrayList<Chapter> bookInfoArrayList = new ArrayList<Chapter>();

		try {

			SoapObject soapObject = new SoapObject(
					"http://store.example/service/index.php", "GetBooksInCategory");

			String link = "http://store.example/service/index.php";
			// Paging values are passed through as the caller's strings; nothing checks that they
			// are numeric.
			soapObject.addProperty("Categoryid", categoryId);
			soapObject.addProperty("Storeid", storeId);
			soapObject.addProperty("Page", pageNumber);
			soapObject.addProperty("Size", pageSize);

			String soapAction = "http://store.example/service/index.php/GetBooksInCategory";
			// A failed call throws at toString and ends in the catch, as in searchBooks.
			String response = callSoap(soapObject, soapAction, link).toString();

			if (response != null) {
				JSONObject json = new JSONObject(response);
				JSONObject jsonOutput = json.getJSONObject("Output");

				JSONObject resultObj = jsonOutput.getJSONObject("Result");
				String Status = resultObj.getString("Status");

				if (Status.equals("success")) {

					JSONArray bookInfo = jsonOutput.getJSONArray("BookInfo");

					// There is no per-entry try, unlike searchBooks. The first entry missing any
					// of the twelve keys read below ends the loop, and the list keeps only the
					// entries before it.
					for (int i = 0; i < bookInfo.length(); i++) {
						Chapter bookInfoObj = new Chapter();

						bookInfoObj.setId(bookInfo.getJSONObject(i).getString(
								"Id"));

						bookInfoObj.setTitle(bookInfo.getJSONObject(i).getString(
								"Title"));
						bookInfoObj.setDescription(bookInfo.getJSONObject(i).getString(
								"Description"));
						bookInfoObj.setAuthor(bookInfo.getJSONObject(i).getString(
								"Author"));

						bookInfoObj.setRating(bookInfo.getJSONObject(i)
								.getString("Rating"));

						bookInfoObj.setThumbImage(bookInfo
								.getJSONObject(i).getString("ThumbImage"));

						bookInfoObj.setFile(bookInfo
								.getJSONObject(i).getString("File"));

						bookInfoObj.setDrm(bookInfo
								.getJSONObject(i).getString("Drm"));
						bookInfoObj
								.setPriceType(bookInfo.getJSONObject(i).getString(
										"PriceType"));
						bookInfoObj.setPrice(bookInfo.getJSONObject(i).getString(
								"Price"));
						bookInfoObj.setFileType(bookInfo.getJSONObject(i).getString(
								"FileType"));
						bookInfoObj.setFilePath(bookInfo.getJSONObject(i).getString(
								"FilePath"));

						bookInfoArrayList.add(bookInfoObj);
					}

				}
			}
		}

		catch (Exception e) {
			e.printStackTrace();
		}

		return bookInfoArrayList;
	}

	public static Chapter getBookDetail(String bookId, String pincode) {

		// Always returns a Chapter. On failure it is this fresh object, possibly with only the
		// fields set before parsing stopped.
		Chapter book = new Chapter();
		try {

			final String bookID = "bookid";

			SoapObject soapObject = new SoapObject(
					"http://store.example/service/index.php", "BookDetail");

			String link = "http://store.example/service/index.php";
			soapObject.addProperty(bookID, bookId);

			String soapAction = "http://store.example/service/index.php/BookDetail";
			String response = callSoap(soapObject, soapAction, link).toString();

			if (response != null) {
				JSONObject json = new JSONObject(response);
				JSONObject jsonOutput = json.getJSONObject("Output");

				JSONObject resultObj = jsonOutput.getJSONObject("Result");
				String Status = resultObj.getString("Status");

				if (Status.equals("success")) {

					// Book fields sit directly in Output, not in an array. Two keys differ from
					// the list calls: the title comes from BookName and the thumbnail from
					// Thumbnail.
					book.setId(jsonOutput.getString("Id"));
					book.setTitle(jsonOutput.getString("BookName"));
					book.setDescription(jsonOutput.getString("Description"));
					book.setPublisher(jsonOutput.getString("Publisher"));
					book.setAuthor(jsonOutput.getString("Author"));
					book.setKeyword(jsonOutput.getString("KeyWord"));
					book.setNoPages(jsonOutput.getString("NoPages"));
					book.setRating(jsonOutput.getString("Rating"));
					book.setThumbImage(jsonOutput.getString("Thumbnail"));
					book.setFile(jsonOutput.getString("File"));
					book.setDrm(jsonOutput.getString("Drm"));
					book
							.setPriceType(jsonOutput.getString("PriceType"));
					book.setPrice(jsonOutput.getString("Price"));
					book.setFileType(jsonOutput.getString("FileType"));
					book.setFilePath(jsonOutput.getString("FilePath"));

					// RelatedResult is required. If it is missing, getJSONObject throws after the
					// main fields are set, so the book comes back complete but with no related
					// list.
					JSONObject relatedObj = jsonOutput
							.getJSONObject("RelatedResult");
					String RelatedObjStatus = relatedObj.getString("Status");

					// Case-insensitive here, unlike the main status check above.
					if (RelatedObjStatus.equalsIgnoreCase("success")) {
						JSONArray relatedObjArray = jsonOutput
								.getJSONArray("Related");
						ArrayList<Chapter> relatedBookInfoArrayList = new ArrayList<Chapter>();
						// Related entries take no PriceType or Price. An entry missing any key
						// that is read throws before setRelatedBooks, so no related books are
						// attached at all.
						for (int i = 0; i < relatedObjArray.length(); i++) {
							Chapter relatedBookInfo = new Chapter();
							relatedBookInfo.setId(relatedObjArray.getJSONObject(
									i).getString("Id"));
							relatedBookInfo.setTitle(relatedObjArray.getJSONObject(
									i).getString("BookName"));
							relatedBookInfo
									.setDescription(relatedObjArray.getJSONObject(i)
											.getString("Description"));
							relatedBookInfo.setPublisher(relatedObjArray.getJSONObject(
									i).getString("Publisher"));
							relatedBookInfo.setAuthor(relatedObjArray.getJSONObject(
									i).getString("Author"));
							relatedBookInfo.setKeyword(relatedObjArray.getJSONObject(
									i).getString("KeyWord"));
							relatedBookInfo.setNoPages(relatedObjArray.getJSONObject(
									i).getString("NoPages"));
							relatedBookInfo.setRating(relatedObjArray.getJSONObject(
									i).getString("Rating"));
							relatedBookInfo.setThumbImage(relatedObjArray.getJSONObject(
									i).getString("Thumbnail"));
							relatedBookInfo.setFile(relatedObjArray.getJSONObject(
									i).getString("File"));
							relatedBookInfo.setDrm(relatedObjArray.getJSONObject(
									i).getString("Drm"));
							relatedBookInfo.setFileType(relatedObjArray.getJSONObject(
									i).getString("FileType"));
							relatedBookInfo.setFilePath(relatedObjArray.getJSONObject(
									i).getString("FilePath"));
							relatedBookInfoArrayList.add(relatedBookInfo);
						}
						book.setRelatedBooks(relatedBookInfoArrayList);
					}
				}
			}
		}

		catch (Exception e) {
			e.printStackTrace();
		}

		return book;
	}

	public static ArrayList<FileInfo> getCategories() {

		// Filled only after a success status; any failure returns it empty.
		ArrayList<FileInfo> categoriesArrayList = new ArrayList<FileInfo>();

		try {

			SoapObject request = new SoapObject(
					"http://store.example/service/index.php", "GetCategory");

			// The store id is sent only when a store is selected; otherwise the request carries no
			// parameters.
			if (AppConfig.selectedStore != null)
				request.addProperty("Storeid", AppConfig.selectedStore.getUserId());
			
			String soapAction = "http://store.example/service/index.php/GetCategory";
			// No toString here, so a null result reaches the JSON parser directly; any failure,
			// including that one, ends in the catch with the empty list.
			String response = callSoap(request, soapAction,
					"http://store.example/service/index.php");

			JSONObject json = new JSONObject(response);
			JSONObject jsonOutput = json.getJSONObject("Output");

			JSONObject resultObj = jsonOutput.getJSONObject("Result");
			String Status = resultObj.getString("Status");

			if (Status.equalsIgnoreCase("success")) {
				JSONArray categoriesArray = jsonOutput.getJSONArray("Categories");

				for (int i = 0; i < categoriesArray.length(); i++) {
					FileInfo categoriesObj = new FileInfo();
					// Id, name and book count are all kept as strings, just as they arrive.
					categoriesObj.setCategoryId(categoriesArray.getJSONObject(i).getString("CategoryId"));
					categoriesObj.setCategoryName(categoriesArray.getJSONObject(i).getString("CategoryName"));
					categoriesObj.setBooksCount(categoriesArray.getJSONObject(i).getString("BooksCount"));
					categoriesArrayList.add(categoriesObj);
				}
			}
		}

		catch (Exception e) {
			e.printStackTrace();
		}

		return categoriesArrayList;

	}

	// This function returns books in a slider
	public static ArrayList<Chapter> getSeeAllBooks(
			String sliderId, String storeId, String page, String size) {

		// These books carry price data but no file, type or description fields. The same null
		// handling and case-sensitive status rule as searchBooks apply, and a bad entry ends the
		// loop with the earlier entries kept.
		ArrayList<Chapter> bookInfoArrayList = new ArrayList<Chapter>();
		try {

			SoapObject request = new SoapObject(
					"http://store.example/service/index.php", "SeeAllBooks");

			request.addProperty("sliderid", sliderId);
			request.addProperty("Storeid", storeId);
			request.addProperty("page", page);
			request.addProperty("size", size);

			String soapAction = "http://store.example/service/index.php/SeeAllBooks";
			String response = callSoap(request, soapAction,
					"http://store.example/service/index.php").toString();

			if (response != null) {
				JSONObject json = new JSONObject(response);
				JSONObject jsonOutput = json.getJSONObject("Output");

				JSONObject resultObj = jsonOutput.getJSONObject("Result");
				String Status = resultObj.getString("Status");

				if (Status.equals("success")) {

					JSONArray bookInfo = jsonOutput.getJSONArray("BookInfo");

					for (int i = 0; i < bookInfo.length(); i++) {
						Chapter bookInfoObj = new Chapter();

						bookInfoObj.setId(bookInfo.getJSONObject(i).getString(
								"Id"));

						bookInfoObj.setTitle(bookInfo.getJSONObject(i).getString(
								"Title"));
						bookInfoObj.setAuthor(bookInfo.getJSONObject(i).getString(
								"Author"));
						bookInfoObj.setThumbImage(bookInfo
								.getJSONObject(i).getString("ThumbImage"));
						bookInfoObj.setRating(bookInfo.getJSONObject(i)
								.getString("Rating"));
						bookInfoObj.setPrice(bookInfo.getJSONObject(i).getString(
								"Price"));
						bookInfoObj
								.setPriceType(bookInfo.getJSONObject(i).getString(
										"PriceType"));

						bookInfoArrayList.add(bookInfoObj);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bookInfoArrayList;
	}

	// This function return banners, sliders and books for the slider for the
	// home page
	public static BookCollection getHomePage() {

		final String countString = "count";

		// Returned even on failure, with whatever sections were set before the error.
		BookCollection bookCollection = new BookCollection();

		try {
			SoapObject request = new SoapObject(
					"http://store.example/service/index.php", "HomePageContent");
			// The count is fixed at the string 8 and is not taken from a caller.
			request.addProperty(countString, "8");

			String soapAction = "http://store.example/service/index.php/HomePageContent";
			String response = callSoap(request, soapAction,
					"http://store.example/service/index.php");

			// Parsed without a null check; a failed call lands in the catch and the empty
			// collection is returned.
			JSONObject json = new JSONObject(response);
			JSONObject jsonOutput = json.getJSONObject("Output");
			JSONObject resultObj = jsonOutput.getJSONObject("Result");
			String Status = resultObj.getString("Status");

			// The sections are read in order: banners, slider menus, then slider details. Each is
			// set on the collection as soon as it is built, so if a later section is missing or
			// malformed, the earlier ones stay set and the rest are left untouched.
			if (Status.equalsIgnoreCase("success")) {

				ArrayList<TextValue> banners = new ArrayList<TextValue>();

				JSONArray banner = jsonOutput.getJSONArray("Banner");

				for (int i = 0; i < banner.length(); i++) {
					TextValue bannerInfo = new TextValue();
					bannerInfo.setId(banner.getJSONObject(i).getString("Id"));

					bannerInfo.setUrl(banner.getJSONObject(i).getString("Url"));

					banners.add(bannerInfo);
				}
				bookCollection.setBanners(banners);

				// A menu entry keeps only an id and a name; the books for each slider come from
				// SliderDetails below.
				ArrayList<ChangeListener> sliderMenus = new ArrayList<ChangeListener>();
				JSONArray sliderMenu = jsonOutput.getJSONArray("SliderMenu");
				for (int i = 0; i < sliderMenu.length(); i++) {

					ChangeListener sliderMenuInfo = new ChangeListener();

					sliderMenuInfo.setId(sliderMenu.getJSONObject(i).getString(
							"Id"));
					sliderMenuInfo.setSliderName(sliderMenu.getJSONObject(i).getString(
							"SliderName"));

					sliderMenus.add(sliderMenuInfo);
				}
				bookCollection.setSliderMenus(sliderMenus);

				ArrayList<Shelf> shelves = new ArrayList<Shelf>();
				JSONArray sliderDetail = jsonOutput.getJSONArray("SliderDetails");

				for (int i = 0; i < sliderDetail.length(); i++) {

					Shelf shelf = new Shelf();
					shelf.setId(sliderDetail.getJSONObject(i).getString("Id"));
					
					shelf.setSliderName(sliderDetail.getJSONObject(i)
							.getString("SliderName"));

					// A shelf without SliderBooks is dropped entirely rather than added empty,
					// whereas getStorePage requires the array.
					if(sliderDetail.getJSONObject(i).has("SliderBooks")) {

						JSONArray sliderBooks = sliderDetail
								.getJSONObject(i).getJSONArray("SliderBooks");

						for (int j = 0; j < sliderBooks.length(); j++) {
							Chapter bookObj = new Chapter();

							bookObj.setId(sliderBooks.getJSONObject(j).getString(
									"Id"));
							bookObj.setTitle(sliderBooks.getJSONObject(j).getString(
									"Title"));
							bookObj.setThumbImage(sliderBooks.getJSONObject(j)
									.getString("ThumbImage"));
							bookObj.setAuthor(sliderBooks.getJSONObject(j).getString(
									"Author"));
							bookObj.setRating(sliderBooks.getJSONObject(j).getString(
									"Rating"));
							bookObj.setPrice(sliderBooks.getJSONObject(j).getString(
									"Price"));

							// Books go into the list that Shelf itself supplies, so getBooks must
							// return a non-null list that can be added to.
							shelf.getBooks().add(bookObj);
						}

						shelves.add(shelf);
					}
				}
				bookCollection.setSliders(shelves);
			}
		}

		catch (Exception e) {
			e.printStackTrace();
		}

		return bookCollection;
	}

	public static ArrayList<Account> getTopStores(String page, String size) {

		// Filled only after a success status; an entry missing a key stops the loop and keeps the
		// earlier stores.
		ArrayList<Account> topStoreList = new ArrayList<Account>();

		try {
			SoapObject request = new SoapObject(
					"http://store.example/service/index.php", "TopStoreList");
			request.addProperty("Page", page);
			request.addProperty("Size", size);

			String soapAction = "http://store.example/service/index.php/TopStoreList";
			String response = callSoap(request, soapAction,
					"http://store.example/service/index.php");

			JSONObject json = new JSONObject(response);
			JSONObject jsonOutput = json.getJSONObject("Output");
			JSONObject resultObj = jsonOutput.getJSONObject("Result");
			String Status = resultObj.getString("Status");

			if (Status.equalsIgnoreCase("success")) {
				JSONArray topStoreInfo = jsonOutput
						.getJSONArray("StoreDetails");

				for (int i = 0; i < topStoreInfo.length(); i++) {
					Account storeObj = new Account();
					storeObj.setId(topStoreInfo.getJSONObject(i).getString("Id"));
					storeObj.setName(topStoreInfo.getJSONObject(i)
							.getString("Name"));
					storeObj.setStoreUrl(topStoreInfo.getJSONObject(i).getString(
							"StoreUrl"));
					storeObj.setStoreLogo(topStoreInfo.getJSONObject(i).getString(
							"StoreLogo"));
					storeObj.setBooksCount(topStoreInfo.getJSONObject(i).getString(
							"BooksCount"));
					// UserId is stored apart from Id; getUserId is the value that getCategories
					// and getStorePage send for the selected store.
					storeObj.setUserId(topStoreInfo.getJSONObject(i).getString("UserId"));

					topStoreList.add(storeObj);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return topStoreList;
	}

	// Loads the banners, sliders and books of the store page
	public static BookCollection getStorePage() {

		// Returned even on failure, with whatever sections were set before the error.
		BookCollection bookCollection = new BookCollection();

		try {

			final String clientId = "id";
			final String count = "count";

			SoapObject request = new SoapObject(
					"http://store.example/service/index.php", "StorePageContent");

			// AppConfig.selectedStore must be set before this call. If it is null, this read
			// throws, the catch runs, and an empty collection is returned.
			request.addProperty(clientId, AppConfig.selectedStore.getUserId());
			request.addProperty(count, AppConfig.selectedStore.getCount());

			LektzUtils.logString("STORE : " + AppConfig.selectedStore.getUserId()
					+ " X " + AppConfig.selectedStore.getCount());

			String soapAction = "http://store.example/service/index.php/StorePageContent";
			String response = callSoap(request, soapAction,
					"http://store.example/service/index.php").toString();

			// A null reply has already thrown at toString above, so parsing starts only with real
			// text.
			if (response != null) {
				JSONObject json = new JSONObject(response);
				JSONObject jsonOutput = json.getJSONObject("Output");

				JSONObject resultObj = jsonOutput.getJSONObject("Result");
				String Status = resultObj.getString("Status");

				if (Status.equals("success")) {

					// The banner status sits beside Status in the Result object. Banners are set
					// only when it is exactly success, so a store without banners still gets its
					// menus and shelves.
					String storeBannerStatus = jsonOutput.getJSONObject(
							"Result").getString("StoreBannerStatus");

					if (storeBannerStatus.equals("success")) {
						ArrayList<TextValue> bannerInfoArray = new ArrayList<TextValue>();

						JSONArray storeBannerObj = jsonOutput
								.getJSONArray("StoreBanner");

						for (int i = 0; i < storeBannerObj.length(); i++) {
							TextValue bannerInfo = new TextValue();
							bannerInfo.setId(storeBannerObj.getJSONObject(i)
									.getString("Id"));
							bannerInfo.setUrl(storeBannerObj.getJSONObject(i)
									.getString("Url"));

							bannerInfoArray.add(bannerInfo);
						}

						bookCollection.setBanners(bannerInfoArray);
					}

					ArrayList<ChangeListener> sliderMenuArray = new ArrayList<ChangeListener>();
					// Store pages use Store-prefixed keys: StoreSliderMenu, StoreSliderName and
					// StoreSliderDetails, where the home page uses SliderMenu and SliderName.
					JSONArray sliderMenu = jsonOutput
							.getJSONArray("StoreSliderMenu");

					for (int i = 0; i < sliderMenu.length(); i++) {
						ChangeListener sliderMenuInfo = new ChangeListener();
						sliderMenuInfo.setId(sliderMenu.getJSONObject(i)
								.getString("Id"));
						sliderMenuInfo.setSliderName(sliderMenu.getJSONObject(i)
								.getString("StoreSliderName"));

						sliderMenuArray.add(sliderMenuInfo);
					}
					bookCollection.setSliderMenus(sliderMenuArray);

					ArrayList<Shelf> shelves = new ArrayList<Shelf>();
					JSONArray sliderDetail = jsonOutput
							.getJSONArray("StoreSliderDetails");

					for (int i = 0; i < sliderDetail.length(); i++) {

						Shelf shelf = new Shelf();
						shelf.setId(sliderDetail.getJSONObject(i).getString("Id"));
						shelf.setSliderName(sliderDetail.getJSONObject(i).getString(
								"StoreSliderName"));

						// StoreSliderBooks is required. A detail entry without it throws before
						// setSliders, so the collection keeps its banners and menus but gets no
						// shelves.
						JSONArray books = sliderDetail.getJSONObject(i).getJSONArray(
								"StoreSliderBooks");

						for (int j = 0; j < books.length(); j++) {
							Chapter bookInfoObj = new Chapter();
							bookInfoObj.setId(books.getJSONObject(j).getString(
									"Id"));
							bookInfoObj.setTitle(books.getJSONObject(j).getString(
									"Title"));
							bookInfoObj.setThumbImage(books.getJSONObject(j).getString(
									"ThumbImage"));
							bookInfoObj.setAuthor(books.getJSONObject(j).getString(
									"Author"));
							bookInfoObj.setRating(books.getJSONObject(j).getString(
									"Rating"));
							bookInfoObj.setPrice(books.getJSONObject(j).getString(
									"Price"));

							shelf.getBooks().add(bookInfoObj);
						}
						
						// Every shelf is added, even one whose book array is empty.
						shelves.add(shelf);
					}

					bookCollection.setSliders(shelves);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();

		}
		return bookCollection;
	}

	// Fetches the default library books
	public String getDefaultLibraryBooks() {
		// Returns the reply text unparsed, or null. A failed call throws at toString and the catch
		// sets null again.
		String response = null;
		try {

			SoapObject soap = new SoapObject(
					"http://store.example/service/index.php", "DefaultLibraryBooks");

			String soapAction = "http://store.example/service/index.php/DefaultLibraryBooks";
			response = callSoap(soap, soapAction,
					"http://store.example/service/index.php").toString();
		} catch (Exception e) {

			e.printStackTrace();
			response = null;

		}
		return response;
	}

	// Fetches the books of the given user
	public String getUserBooks(int userId) {
		// Null whenever the call fails; otherwise the raw reply for the caller to parse.
		String response = null;
		try {

			String userIdStr = "UserId";

			SoapObject soap = new SoapObject(
					"http://store.example/service/index.php", "UserBooks");
			// The user id is added as an int property, not a string.
			soap.addProperty(userIdStr, userId);
			String soapAction = "http://store.example/service/index.php/UserBooks";
			response = callSoap(soap, soapAction,
					"http://store.example/service/index.php").toString();
		} catch (Exception e) {
			e.printStackTrace();
			response = null;
		}
		return response;
	}

	// Function to get the datasync information from the server
	public String getDataSync(int userId, String bookId) {
		// Null whenever the call fails; otherwise the raw reply text.
		String response = null;
		try {

			String userIdStr = "UserId";
			String bookIdStr = "BookId";

			SoapObject soap = new SoapObject(
					"http://store.example/service/index.php", "GetDataSync");
			// UserId goes as an int and BookId as the caller's string.
			soap.addProperty(userIdStr, userId);
			soap.addProperty(bookIdStr, bookId);
			String soapAction = "http://store.example/service/index.php/GetDataSync";
			response = callSoap(soap, soapAction,
					"http://store.example/service/index.php").toString();
		} catch (Exception ex) {
			ex.printStackTrace();
			response = null;
		}
		return response;
	}

	// Function to update the datasync increment on the server
	public String updateDataSync(String jsonArrayString) {
		// Null whenever the call fails; otherwise the raw reply text.
		String response = null;
		try {

			String JsonData = "JsonData";
			SoapObject soap = new SoapObject(
					"http://store.example/service/index.php", "UpdateDataSync");
			// The caller supplies the whole JSON array already serialised, and it is sent
			// unchanged as a single string property.
			soap.addProperty(JsonData, jsonArrayString);
			String soapAction = "http://store.example/service/index.php/UpdateDataSync";
			response = callSoap(soap, soapAction,
					"http://store.example/service/index.php").toString();
		} catch (Exception ex) {
			ex.printStackTrace();
			response = null;
		}
		return response;
	}

	public String userSync(String bookId, int userId, String Macid,
			String DeviceName) {
		String str = null;
		try {

			String bookIdStr = "BookId";
			String userIdStr = "UserId";
			String MacId = "MacId";
			String DeviceNameStr = "DeviceName";
			String sync = "Sync";

			SoapObject soap = new SoapObject(
					"http://store.example/service/index.php", "UserSync");
			soap.addProperty(bookIdStr, bookId);
			soap.addProperty(userIdStr, userId);
			soap.addProperty(MacId, Macid);
			soap.addProperty(DeviceNameStr, DeviceName);
			// Sync is always sent as the integer 1.
			soap.addProperty(sync, 1);
			String link = "http://store.example/service/index.php/UserSync";
			// Unlike the other instance methods, there is no toString here, so the null from a
			// failed call is returned directly rather than through the catch.
			str = callSoap(soap, link,
					"http://store.example/service/index.php");
		} catch (Exception ex) {
			ex.printStackTrace();
			str = null;
		}
		return str;
	}

	public String login(String username, String password) {
		// Null whenever the call fails; otherwise the raw reply text.
		String response = null;

		try {

			String email = "Email";
			String passwordStr = "Password";

			SoapObject soap = new SoapObject(
					"http://store.example/service/index.php", "Login");
			soap.addProperty(email, username);
			soap.addProperty(passwordStr, password);
			String soapAction = "http://store.example/service/index.php/Login";
			// Only login passes an https address, though the system property override still
			// replaces it when set. The catch below prints nothing, so a failure shows only as
			// null.
			response = callSoap(soap, soapAction,
					"https://store.example/service/index.php").toString();

		} catch (Exception e) {
			response = null;
		}

		return response;
	}

	public String requestPasswordReset(String email) {
		// Null whenever the call fails; otherwise the raw reply text.
		String response = null;

		try {

			String emailStr = "email";

			// The operation and property names are sent exactly as written: forgotPassword and
			// email are lower-case, unlike the other calls.
			SoapObject request = new SoapObject(
					"http://store.example/service/index.php", "forgotPassword");
			request.addProperty(emailStr, email);

			String requestAction = "http://store.example/service/index.php/forgotPassword";
			response = callSoap(request, requestAction,
					"http://store.example/service/index.php").toString();

		} catch (Exception e) {
			response = null;
		}

		return response;
	}
}

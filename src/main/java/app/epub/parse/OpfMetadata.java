/*
 * Reads the first publisher, creator, title and language entries of an OPF package file into
 * fields, using Not Specified for a missing publisher, creator or title, and sets shared AppConfig
 * flags when the manifest lists audio or video items. All work happens in the constructor; the
 * getters only return what it stored.
 */
package app.epub.parse;

import app.helper.AppConfig;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class OpfMetadata {
	
	private String publisher;
	private String creator;
	private String title;
	private String language;
	
	public OpfMetadata(String opfPath) {
		try {
			File opfFile = new File(opfPath);
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			disableExternalEntities(dbFactory);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc;
			doc = dBuilder.parse(opfFile);
			doc.getDocumentElement().normalize();
			
			// Tags are matched by their literal name, so these lookups only find elements written
			// with the dc: prefix.
			NodeList pNode = doc.getElementsByTagName("dc:publisher");
			if(pNode.item(0)!=null) {
				publisher = ((Element)pNode.item(0)).getTextContent();
			} else {
				publisher = "Not Specified";
			}
			
			NodeList cNode = doc.getElementsByTagName("dc:creator");
			if(cNode.item(0)!=null) {
				creator = ((Element)cNode.item(0)).getTextContent();
			} else {
				creator = "Not Specified";
			}
			
			NodeList tNode = doc.getElementsByTagName("dc:title");
			if(tNode.item(0)!=null) {
				Element data = (Element) tNode.item(0);
				this.title = data.getTextContent();
				// The title is also copied into AppConfig.bookTitle.
				AppConfig.bookTitle = data.getTextContent();
			} else {
				title = "Not Specified";
				AppConfig.bookTitle = "Not Specified";
			}
			
			NodeList lNode = doc.getElementsByTagName("dc:language");
			if(lNode.item(0)!=null) {
				language = ((Element)lNode.item(0)).getTextContent();
				// The language is reduced to en, ar or he: a value containing en becomes en,
				// otherwise ar and then he are tested, and anything else, such as fr, becomes en;
				// ar-EG gives ar and en-US gives en.
				if(!language.toLowerCase().contains("en")){
					if(language.toLowerCase().contains("ar")){
						language = "ar"; 
					} else if(language.toLowerCase().contains("he")) {
						language = "he"; 
					} else
					  language = "en";}else language = "en";
			} else {
				language = "en";
			}
			
			
			
			// The audio and video flags are only set to true here, so a true value left by an
			// earlier call is never cleared.
			NodeList itemList = doc.getElementsByTagName("item");
			for(int i=0;i<itemList.getLength();i++) {
				String itemMediaType = ((Element)itemList.item(i)).getAttribute("media-type");
				if(itemMediaType.contains("audio")) {
					AppConfig.hasAudio = true;
				}
				if(itemMediaType.contains("video")) {
					AppConfig.hasVideo = true;
				}
			}
			
		} catch (Exception e) {
			// If parsing fails, fields not yet reached stay null and their getters return null.
			e.printStackTrace();
		}
	}

	private static void disableExternalEntities(DocumentBuilderFactory factory) {
		String[] features = {
				"http://xml.org/sax/features/external-general-entities",
				"http://xml.org/sax/features/external-parameter-entities",
				"http://apache.org/xml/features/nonvalidating/load-external-dtd" };
		for (String feature : features) {
			try {
				factory.setFeature(feature, false);
			} catch (ParserConfigurationException e) {
				// feature not supported by this parser
			}
		}
	}

	public String getCreator() {
		return creator;
	}

	public String getLanguage() {
		return language;
	}

	public String getPublisher() {
		return publisher;
	}

	public String getTitle() {
		return title;
	}

}

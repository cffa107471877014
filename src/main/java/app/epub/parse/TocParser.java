package app.epub.parse;

import app.model.ReadSession;

import java.io.File;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds a flat list of chapters with nesting depth, from either an XHTML nav document or an NCX
 * navMap.
 */
public class TocParser 
{
	private String path;
	private Document d;
	private Vector<ReadSession> chapters = new Vector<ReadSession>();

	
	public TocParser(String rootPath)
	{
		super();
		
		try
		{
			// Only the file extension picks the parser: ".xhtml" and ".html" go to the nav parser,
			// and everything else is read as NCX.
			if (rootPath.endsWith(".xhtml") || rootPath.endsWith(".html"))
			{
				File rootDocument = new File(rootPath);
				this.path = rootPath;
				try 
				{
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					disableExternalEntities(factory);
					DocumentBuilder builder;
					builder = factory.newDocumentBuilder();
					d = builder.parse(rootDocument);
					d.getDocumentElement().normalize();

					NavDocParser navDocParser = new NavDocParser();
					// An empty base makes the nav parser resolve hrefs against the nav file's own
					// folder.
					chapters = navDocParser.parse(rootPath, "");
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
			else
			{
				try 
				{
					//get the path of the contents and import the dom
					File file = new File(rootPath);
					this.path = rootPath;
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					disableExternalEntities(factory);
					DocumentBuilder builder;
					builder = factory.newDocumentBuilder();
					d = builder.parse(file);
					d.getDocumentElement().normalize();
					
					//get ncx file and parse through it, whilst adding toc entries to the structure 
					Node tocNode = d.getElementsByTagName("navMap").item(0);
					// Without a navMap, item(0) is null and the call throws. The error is logged
					// and the chapter list stays empty.
					if (tocNode.getNodeType() == Node.ELEMENT_NODE) 
					{
						Element tocElement = (Element)tocNode;
						int depth = 0;
						NodeList tocChildren = tocNode.getChildNodes();
						//checks top elements for navpoints and adds them to the structure
						for(int i=0;i<tocChildren.getLength();i++)
						{
							Node child = tocChildren.item(i);
							// Top-level navPoints get depth 0. Recursion adds one per element
							// level, so entries come out in document order, parents first.
							if(child.getNodeName().equals("navPoint"))
								addChapter(child, depth);
								
							if(child.hasChildNodes())
								parseNavPoints(child, depth + 1);
						}
						
					}
				} 
				catch (Exception e) 
				{ 
					e.printStackTrace(); 
				} 
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private static void disableExternalEntities(DocumentBuilderFactory factory)
	{
		String[] features = {
				"http://xml.org/sax/features/external-general-entities",
				"http://xml.org/sax/features/external-parameter-entities",
				"http://apache.org/xml/features/nonvalidating/load-external-dtd" };
		for (String feature : features)
		{
			try
			{
				factory.setFeature(feature, false);
			}
			catch (ParserConfigurationException e)
			{
				// feature not supported by this parser
			}
		}
	}
	
	/**
	 * Returns the src of the first fromTag descendant. Throws if that tag or attribute is absent.
	 */
	public String getSourceAttr(String fromTag, Element e) //method for fetching book resource from the source attribute
	{ 
		NodeList nl = e.getElementsByTagName(fromTag); 
		Element c = (Element)nl.item(0); 
		String s = c.getAttributes().getNamedItem("src").getNodeValue(); 
		return s; 
	}
	
	/**
	 * Returns the internal vector itself.
	 */
	public Vector getChapters()
	{
		return chapters;
	}
	public void addChapter(Node child, int depth) //method for adding chapter to the vector
	{
		Element navPoint = (Element)child;
		ReadSession session = new ReadSession();
		session.setTitle(getTagText("text", navPoint));
		// The chapter path joins the NCX folder and the src with a backslash.
		session.setPath(new File(path).getParent()+"\\"+getSourceAttr("content", navPoint));
		// The nesting depth is stored in the duration field.
		session.setDepth(depth);
		chapters.add(session);

	}
	
	
	/**
	 * Returns the first child node's value of the first fromTag: <text>Chapter 1</text> gives
	 * "Chapter 1". Throws if the tag is missing or empty.
	 */
	public String getTagText(String fromTag, Element e) //method for fetching elemnent text from a tag
	{
		NodeList nl = e.getElementsByTagName(fromTag);
		Element c = (Element)nl.item(0);
		Node nv = c.getChildNodes().item(0);
		
		return nv.getNodeValue();
	}

	public void parseNavPoints(Node parent, int depth) //method for parsing the contents of the navpoint and add further chapters to the vector
	{
		NodeList parentChildren = parent.getChildNodes();
		for(int i=0;i<parentChildren.getLength();i++){
			if(parentChildren.item(i).getNodeName().equals("navPoint"))
				addChapter(parentChildren.item(i), depth);
			if(parentChildren.item(i).hasChildNodes())
				parseNavPoints(parentChildren.item(i), depth + 1);
		}
	}
}

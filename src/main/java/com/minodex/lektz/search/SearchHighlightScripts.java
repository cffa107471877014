package com.minodex.lektz.search;

/**
 * Scripts the reader runs in a chapter page to mark and clear the hits of a book search. Each is
 * a function body; callers wrap it in "javascript:(function(){...})()".
 */
public class SearchHighlightScripts {

	private static final String HIT_CLASS = "searchHit";

	/**
	 * Wraps every case-insensitive occurrence of query in the body text in a yellow span of class
	 * searchHit. The text itself is unchanged, so offsets of stored highlights stay valid.
	 */
	public static String highlightScriptFor(String query) {
		return "var q='" + jsString(query.toLowerCase()) + "';"
				+ "if(q.length==0)return;"
				+ "var w=document.createTreeWalker(document.body,NodeFilter.SHOW_TEXT,null,false);"
				+ "var nodes=[];var n;"
				+ "while((n=w.nextNode()))nodes.push(n);"
				+ "for(var i=0;i<nodes.length;i++){"
				+ "var t=nodes[i];var p;"
				+ "while((p=t.nodeValue.toLowerCase().indexOf(q))>=0){"
				+ "var hit=t.splitText(p);t=hit.splitText(q.length);"
				+ "var s=document.createElement('span');s.className='" + HIT_CLASS + "';"
				+ "s.setAttribute('style','background-color:#ffff00 !important;color:#000000 !important');"
				+ "hit.parentNode.replaceChild(s,hit);s.appendChild(hit);"
				+ "}}";
	}

	/** Same as {@link #highlightScriptFor(String)}; the name the search dialog uses. */
	public static String buildScript(String query) {
		return highlightScriptFor(query);
	}

	/** Removes the marks of an earlier search, leaving the text as it was. */
	public static String defaultScript() {
		return "var s=document.querySelectorAll('span." + HIT_CLASS + "');"
				+ "for(var i=0;i<s.length;i++){"
				+ "var p=s[i].parentNode;"
				+ "while(s[i].firstChild)p.insertBefore(s[i].firstChild,s[i]);"
				+ "p.removeChild(s[i]);p.normalize();"
				+ "}";
	}

	/** Writes every character as a \\uXXXX escape, so the text is safe inside a JavaScript URL. */
	private static String jsString(String text) {
		StringBuilder escaped = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			escaped.append(String.format("\\u%04x", (int) text.charAt(i)));
		}
		return escaped.toString();
	}
}

/*
 * Resolves an unpacked book's root file path from the container file, then the table-of-contents
 * path relative to that root file's directory.
 */
package app.epub.parse;

import java.io.File;

public class BookPaths {
	private String fullPath;
	private String tocPath;
	private ContainerParser nameResolver;
	private TocHrefFinder tocFinder;

	public BookPaths(String destinationPath,String containerPath){
		// If any step throws, the error is only printed and any field not yet set stays null.
		try{
		
		nameResolver = new ContainerParser();
		this.fullPath = destinationPath+"/"+nameResolver.findRootFile(containerPath);
	
		
		File rootFile = new File(this.fullPath);
		String tocParent = rootFile.getParent();
		tocFinder = new TocHrefFinder();
		this.tocPath = tocParent+"/"+tocFinder.findTocHref(this.fullPath);
		
		} catch(Exception e) { e.printStackTrace(); }

	}
	
		public String getTocPath(){
		return this.tocPath;
	}

	public String getFullPath() {
		return fullPath;
	}
	

}

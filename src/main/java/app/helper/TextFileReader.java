/*
 * Reads a stream or a named file as UTF-8 text, with the platform line separator after every line,
 * including the last. Both methods reset and fill the shared buffer field, so two threads must not
 * use one instance at the same time.
 */
package app.helper;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

public class TextFileReader {
	StringBuffer buffer = new StringBuffer("");    
	
	/**
	 * On failure the error is printed and the lines read so far are returned.
	 */
	public String readStream(InputStream is)
	{
		 try { 
			 	InputStreamReader isr = new InputStreamReader(is,"UTF-8");
		        BufferedReader reader = new BufferedReader(isr);
		        
		        
		        buffer = new StringBuffer("");
		        
		       
		         String line;
		         while ((line = reader.readLine()) != null) {
		        	 buffer.append(line);
		        	
		        	 buffer.append(System.getProperty("line.separator"));
		         }
		         reader.close();
		       
		         
		    } catch (Exception e) { 
		         System.out.println(e.toString());
		    } 
		 	
		 	
		 	return buffer.toString();
	}

	public String readFile(String strFileName)
	{
		try
		{
			strFileName.replace("%20", " ");
			
			buffer = new StringBuffer("");
			
			
			// Each %20 in the name becomes a space before the file is opened.
			FileInputStream fstream = new FileInputStream(strFileName.replace("%20"," "));
			
			InputStreamReader isr = new InputStreamReader(fstream,"UTF-8");
	        BufferedReader reader = new BufferedReader(isr);
	        
	        
	        
	       
	         String line;
	         while ((line = reader.readLine()) != null) {
	        	 buffer.append(line);
	        	
	        	 buffer.append(System.getProperty("line.separator"));
	         }
	         reader.close();
		    
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		
		 return buffer.toString();
	}
	
	
}

/*
 * Keeps a list of names as one serialized Vector of strings in info.dat under the app's internal
 * files directory. Adding and removing read the whole vector, change it and rewrite the file.
 * hasInfoEntry only reads the file, and deleteInfoFile drops it, so the next add starts from an
 * empty list.
 */
package app.helper;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

public class InfoFileStore {

	/**
	 * Duplicates are not checked, so adding a name twice stores it twice. If the existing file
	 * cannot be read, the exception is printed before anything is written, and the file stays as
	 * it was.
	 */
	public void addToInfoFile(Context ctx,String infoFileName)
	{
		try
		{
			File file = new File(ctx.getFilesDir().toString()+"/info.dat");
			
			Vector<String> infoFiles = new Vector<String>();
			
			if(file.exists())
			{
			
				FileInputStream fis = new FileInputStream(file);
				ObjectInputStream ois = new ObjectInputStream(fis);
				
				infoFiles = (Vector<String>) ois.readObject();	 
						 
			}
			
			infoFiles.add(infoFileName);
			
			FileOutputStream fos=new FileOutputStream(ctx.getFilesDir().toString()+"/info.dat");
	       	 ObjectOutputStream oos = new ObjectOutputStream(fos);
	     
	      	oos.writeObject(infoFiles);
	      	
	      	
	      	
	            
	        // Close the writer
	        oos.flush();
	        oos.close();
	        fos.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}	
	
	/**
	 * Vector.remove drops only the first copy, so after two adds and one remove hasInfoEntry still
	 * finds the name. If the file is missing, an empty list is written.
	 */
	public static void removeFromInfoFile(String infoFileName,Context ctx)
	{
		try
		{
			File file = new File(ctx.getFilesDir().toString()+"/info.dat");
			
			Vector<String> infoFiles = new Vector<String>();
			
			if(file.exists())
			{
			
				FileInputStream fis = new FileInputStream(file);
				ObjectInputStream ois = new ObjectInputStream(fis);
				
				infoFiles = (Vector<String>) ois.readObject();	 
						 
			}
			
			infoFiles.remove(infoFileName);
			
			FileOutputStream fos=new FileOutputStream(ctx.getFilesDir().toString()+"/info.dat");
	       	 ObjectOutputStream oos = new ObjectOutputStream(fos);
	     
	      	oos.writeObject(infoFiles);
	      	
	      	
	      	
	            
	        // Close the writer
	        oos.flush();
	        oos.close();
	        fos.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}
	
	public void deleteInfoFile(Context ctx)
	{
		try
		{
			File file = new File(ctx.getFilesDir().toString()+"/info.dat");
			file.delete();
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Returns false for a missing file and, silently, for any read or deserialization failure.
	 */
	public boolean hasInfoEntry(Context ctx,String infoFileName)
	{
		boolean status=false;
		
		try
		{
			File file = new File(ctx.getFilesDir()+"/info.dat");
			
			if(!file.exists())
				return false;
			
			FileInputStream fis = new FileInputStream(ctx.getFilesDir()+"/info.dat");
			ObjectInputStream ois = new ObjectInputStream(fis);
			
			Vector<String> infoFiles = new Vector<String>();
			
	        infoFiles = (Vector<String>) ois.readObject();
	        
	        
	        status =infoFiles.contains(infoFileName);
	        
	        
	        
	        ois.close();
	        fis.close();
			
		}
		catch(Exception e)
		{
			
		}
		
		return status;
		
	}
}

/*
 * Checks a zip archive against an expected MD5 hex string and then extracts its entries under a
 * target directory, refusing any entry whose resolved path falls outside that directory.
 * doUncompress checks that the file exists and that getMD5Checksum matches before it opens the
 * stream. It copies each entry through a 1 KB buffer, creating parent directories as entry paths
 * change, and can delete the archive at the end. Exceptions, including a rejected entry path, are
 * caught and turned into a false return.
 */
package jp.elbeza.android.common.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtil {
	
	private static final String tag = ZipUtil.class.getSimpleName();
	
	
	/**
	 * Deletes the archive after a successful extraction.
	 */
	public boolean doUncompress(String zippath, String uncompressPath, String checksum) {
		return doUncompress(zippath, uncompressPath, checksum, true);
	}
	
	/**
	 * Returns true only when the file exists, its digest matches, and every entry has been written
	 * without an exception.
	 */
	public boolean doUncompress( String zippath, String uncompressPath, String checksum, boolean is_zip_delete ) {
			
		ZipInputStream in = null;
		
		boolean ret_val = false;
		
		try
		{
			File file = new File(zippath);
			if(!file.exists()) {
				return ret_val;
			}
			
			// Lowercase hex is compared case-sensitively, so an uppercase expected value never
			// matches, and a null checksum gives false.
			if(!getMD5Checksum(zippath).equals(checksum)) {
				return ret_val;
			}
			
			in = new ZipInputStream(new FileInputStream(zippath));
			
			ZipEntry ze = null;
			byte[] buffer = new byte[1024];
			
			File decompressfile = new File(uncompressPath);
			if(decompressfile.exists() == false)
			{
				decompressfile.mkdirs();
			}
			
			int loop_count = 0;
			// Remembers the last parent directory handled, so consecutive entries in the same
			// folder skip the check and mkdirs; starting at "" makes the first slashed entry
			// always handled.
			String befPath = "";
	        while ((ze = in.getNextEntry()) != null) {
	        	String curPathName = ze.getName();
	        	// Throws IOException for a name such as "../x", which the outer catch turns into a
	        	// false return; entries already written stay on disk.
	        	checkEntryPath(uncompressPath, curPathName);
	        	
	        	// For "a/b/c.txt", pos is 3 and "a/b" is created before the file is opened, since
	        	// an archive need not contain explicit directory entries.
	        	int pos = curPathName.lastIndexOf( "/" );
	        	if( pos != -1 )
	        	{
	        		String filternmae = curPathName.substring(0, pos);
	        		if( befPath.equals( filternmae ) == false )
	        		{
	        			checkEntryPath(uncompressPath, filternmae);
	        			befPath = filternmae;
	        			decompressfile = new File( uncompressPath + "/" + filternmae);
	        			if( decompressfile.exists() == false )
	        			{
	        				decompressfile.mkdirs();
	        			}
	        		}
	        	}
	        	if( ze.isDirectory() == false)
	        	{
	        		int val = curPathName.indexOf(".sql");
	        		OutputStream out = new FileOutputStream(uncompressPath + "/" + curPathName);
	        		// read returns -1 at the end of the current entry rather than the whole
	        		// archive, so this copies exactly one entry's bytes.
	        		for (int length; (length = in.read(buffer)) > 0;) {
	        			out.write(buffer, 0, length);
	        		} 
	        		out.flush();
	        		out.close();
	        		File decompressfile2 = new File(uncompressPath + "/" + curPathName);
	        		if(decompressfile2.isFile())
	        		{
	        			Log.d(tag, "file : " + decompressfile2.getAbsolutePath() + " size : " + decompressfile2.length());
	        		}
	        		loop_count++;
	        	}
	        	else
	        	{
	        		File decompressfile2 = new File(uncompressPath + "/" + curPathName);
	        		if(decompressfile2.exists() == false)
	        		{
	        			decompressfile2.mkdirs();
	        		}
	        	}
	        }
	        
	        // Only reached after the last entry, so a failed extraction leaves the archive in
	        // place.
	        if( is_zip_delete ) file.delete();
	        ret_val = true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if(in != null)
				{
					in.close();
				}
			}
			catch(Exception e)
			{
				
			}
		}
	
		return ret_val;
	}
	
	
	/**
	 * Canonical paths collapse ".." segments and symlinks before comparing. The separator appended
	 * to the prefix stops a sibling such as "/data/out2" from passing for base "/data/out".
	 */
	private static void checkEntryPath(String basePath, String entryName) throws IOException {
		File base = new File(basePath + "/").getCanonicalFile();
		File target = new File(basePath + "/" + entryName).getCanonicalFile();
		String prefix = base.getPath().endsWith(File.separator) ? base.getPath() : base.getPath() + File.separator;
		if (!target.equals(base) && !target.getPath().startsWith(prefix)) {
			throw new IOException("Zip entry is outside of the target directory: " + entryName);
		}
	}
	
	/**
	 * Streams the file into MD5 and returns the 16-byte digest; open and read errors propagate to
	 * the caller.
	 */
	public static byte[] createChecksum(String filename) throws Exception {
	    InputStream fis =  new FileInputStream(filename);
	 
	    byte[] buffer = new byte[1024];
	    MessageDigest complete = MessageDigest.getInstance("MD5");
	    int numRead;	
	
	    do {
	        numRead = fis.read(buffer);
	        if (numRead > 0) {
	            complete.update(buffer, 0, numRead);
	        }
	    } while (numRead != -1);
	 
	    fis.close();
	    return complete.digest();
	}
	
	
	public static String getMD5Checksum(String filename) throws Exception {
	    byte[] b = createChecksum(filename);
	    String result = "";
	 
	    for (int i=0; i < b.length; i++) {
	        // Adding 0x100 forces three hex digits and substring(1) drops the leading one, so byte
	        // 0x0A gives "10a" and then "0a": always two lowercase digits per byte.
	        result += Integer.toString( ( b[i] & 0xff ) + 0x100, 16).substring( 1 );
	    }
	    return result;
	}

}

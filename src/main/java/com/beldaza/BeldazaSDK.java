/*
 * Loads the BeldazaSDKjni native library once, when the class is first initialized, and records
 * whether it succeeded. It first tries the JVM's library path; if that fails, it picks a binary
 * name for the OS and a resource folder for the CPU architecture, then copies that resource to a
 * temporary file and loads it from there. isLoaded only reports the outcome and never retries.
 */
package com.beldaza;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.FileSystems;

public class BeldazaSDK 
{
	/**
	 * Written only by load during static initialization; it stays false when every attempt fails.
	 */
	private static boolean loaded = false;

	public static boolean isLoaded() 
	{
		return loaded;
	}
	
	static
	{
		load();
	}
	
	private static void load()
	{
		try
		{
			System.loadLibrary("BeldazaSDKjni");
			loaded = true;
		}
		catch(Throwable e)
		{
			loaded = false;
		}

		if(!loaded)
		{
			String filename = null;
			// Matching is by substring of the lowercased os.name, so an OS matching none of the
			// three leaves filename null and no fallback is attempted.
			String os = java.lang.System.getProperty("os.name").toLowerCase();
			if(os.indexOf("win") >= 0)
			{
				filename = "BeldazaSDKjni.dll";
			}
			else if(os.indexOf("mac") >= 0)
			{
				filename = "libBeldazaSDKjni.dylib";
			}
			else if(os.indexOf("nux") >= 0)
			{
				filename = "libBeldazaSDKjni.so";
			}
			
			if(filename != null)
			{
				String arch = java.lang.System.getProperty("os.arch");
				// Any value other than "64", including a missing property (null), takes the 32-bit
				// branch.
				String archbits = java.lang.System.getProperty("sun.arch.data.model");
				if(arch != null)
				{
					if("64".equals(archbits))
					{
						if(arch.startsWith("arm") || arch.startsWith("aarch"))
						{
							loaded = loadNativeTemporary("/lib/arm64/", filename);
						}
						else
						{
							loaded = loadNativeTemporary("/lib/x86_64/", filename);
						}
					}
					else
					{
						if(arch.startsWith("arm") || arch.startsWith("aarch"))
						{
							// For 32-bit ARM the /lib/arm/ build is tried first, and /lib/armhf/
							// only if that load fails.
							loaded = loadNativeTemporary("/lib/arm/", filename);
							if(!loaded)
							{
								loaded = loadNativeTemporary("/lib/armhf/", filename);
							}
						}
						else
						{
							loaded = loadNativeTemporary("/lib/x86/", filename);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns true only when the resource was copied and System.load succeeded; any Throwable,
	 * including a failed temp-file creation, yields false.
	 */
	private static boolean loadNativeTemporary(String jarPath, String name)
	{
		boolean loaded = false;
		File temp = null;
		
		try
		{
			// A missing resource throws inside the try, so the method returns false. Both streams
			// are closed on every path.
			byte[] buffer = new byte[1024];
			int read = -1;
			temp = File.createTempFile(name, "");
			temp.deleteOnExit();
			
	        try(InputStream in = BeldazaSDK.class.getResourceAsStream(jarPath + name);
	            FileOutputStream fos = new FileOutputStream(temp))
	        {
	            while((read = in.read(buffer)) != -1) 
	            {
	                fos.write(buffer, 0, read);
	            }
	        }
	        
			System.load(temp.getAbsolutePath());
	        
			loaded = true;
		}
		catch(Throwable e)
		{
			loaded = false;
		}
			
		// A failed load always deletes the temp file. A successful one deletes it at once only on
		// POSIX file systems; otherwise it is left for deleteOnExit at JVM shutdown.
		if(temp != null && (!loaded || isPosixCompliant()))
		{
			temp.delete();
		}

		return loaded;
	}
	
	private static boolean isPosixCompliant() 
	{
		boolean posix = false;
		try
		{
			// Any exception here is swallowed, so the result falls back to false, treated as
			// non-POSIX.
			posix = FileSystems.getDefault().supportedFileAttributeViews().contains("posix");
		}
		catch(Throwable e)
		{
		}
		return posix;
	}
}

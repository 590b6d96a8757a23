/*
 * Builds zip archives with zip4j and can re-encrypt an existing archive under a new password.
 * makeZip deflates the given files and folders, and adds AES-256 encryption when the password is
 * not blank. changeZipPassword extracts the archive with the old password into a folder beside it,
 * then rebuilds it through makeZip as a temporary zip. It then puts that zip in place of the
 * original and deletes the extracted folder.
 */
package com.calvodex.o365.server.common;

import java.io.File;
import java.util.ArrayList;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class ZipUtil 
{
	public static void makeZip(File file, ArrayList zipFiles,String password) throws Exception
	{
        ZipFile zipFile = new ZipFile(file);
        ZipParameters zp = new ZipParameters();
        zp.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
        zp.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
        if(StringUtils.isNotBlank(password)){
        	zp.setEncryptFiles(true);
            zp.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
            zp.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
            zp.setPassword(password);
        }
        ArrayList regularFiles = new ArrayList();
        ArrayList folders = new ArrayList();
        for(int i=0;i<zipFiles.size();i++)
        {
        	File f = (File)zipFiles.get(i);
        	// Folders are split out because they go in through addFolder, which keeps their
        	// contents under the folder's name.
        	if(f.isDirectory()) folders.add(f); else regularFiles.add(f);
        }
        // addFiles runs when there are regular files or no folders at all, so an empty list still
        // reaches it; input holding only folders skips it.
        if(!regularFiles.isEmpty() || folders.isEmpty())
        	zipFile.addFiles(regularFiles, zp);
        for(int i=0;i<folders.size();i++)
        	zipFile.addFolder((File)folders.get(i), zp);
    }
	
	public static void addFileToZip(File zipFile,File fileToAdd,String password){
		
	}
	
	public static void changeZipPassword(File file,String oldPassword,String newPassword) throws Exception
	{
		ZipFile zipFile = new ZipFile(file);
		if(zipFile.getFile().exists() && zipFile.isValidZipFile())
		{
			// The extract folder is named by the current time in milliseconds and sits in the
			// archive's parent folder.
			String tempFolderPath = zipFile.getFile().getParent()+"\\"+System.currentTimeMillis();
			zipFile.setPassword(oldPassword);
			zipFile.extractAll(tempFolderPath);
			File tempFolder = new File(tempFolderPath);
			File[] listOfFiles = tempFolder.listFiles();
			ArrayList files = new ArrayList();
			for(int i=0;i<listOfFiles.length;i++)
			{
			  // Top-level regular files and subfolders (with their contents) are carried over.
			  if (listOfFiles[i].isFile()||listOfFiles[i].isDirectory())
			  {
				  files.add(listOfFiles[i]);
			  }
			}
			
			String tempFile = zipFile.getFile().getParent()+"\\tempfile_"+System.currentTimeMillis()+".zip";
			makeZip(new File(tempFile), files, newPassword);
			File tempfile = new File(tempFile);
			// The original is deleted first so the rename has a free target path.
			FileUtils.deleteQuietly(file);
			if(!tempfile.renameTo(file))
			{
				// On a failed rename, the temporary zip is deleted only if something still exists
				// at the original path; otherwise it is kept, because the original is already
				// gone.
				if(file.exists()) FileUtils.deleteQuietly(tempfile);
				FileUtils.deleteDirectory(tempFolder);
				throw new Exception("Could not replace " + file.getPath() + " with the new archive " + tempfile.getPath());
			}
			FileUtils.deleteDirectory(tempFolder);
		}
	}
}

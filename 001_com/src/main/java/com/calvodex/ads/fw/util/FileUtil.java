/*
 * File helpers that pick a reader charset from a byte-order mark, expand dynamic file-name
 * patterns, build wildcard patterns, read text files, pull uploads out of Struts multipart
 * requests, and store, move, delete or size files on disk. generateNewFileName and
 * generateStartPattern share the two placeholder regexes: the first fills ${format} with the
 * current date and ${{NUMBER_n}} with a zero-padded counter, and the second puts a run of '*' of
 * the same width in each place. matchPattern then compares that star pattern position by position
 * against existing names, so both must be built from the same dynamic pattern.
 */
package com.calvodex.ads.fw.util;

import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.UploadedFileItem;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.DynaActionForm;
import org.apache.struts.upload.FormFile;
import org.apache.struts.upload.MultipartRequestWrapper;
import org.json.JSONArray;
import org.json.JSONObject;

public class FileUtil {
	
	/**
	 * Matches ${...} and captures the text inside; since the capture may not contain '{', a
	 * ${{...}} keyword placeholder is not taken as a date placeholder.
	 */
	private static Pattern dynamicDateFilePatternRegex = Pattern.compile("\\$\\{([^\\{]*)\\}");
	private static Pattern dynamicKeywordFilePatternRegex = Pattern.compile("\\$\\{\\{([^\\{]*)\\}\\}");
	private static Logger out = Logger.getLogger("ADSLogger");
	/**
	 * Default store directory for storeFile, used when no directory is passed.
	 */
	private static String tempDir = System.getProperty("server.home")+File.separator+"temp"+File.separator+"image";
	
	public static BufferedReader getBufferedReaderWithCharset(InputStream inputStream) {
		BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
		Charset charset = Charset.forName("UTF8");
		try {
			byte[] buffer = new byte[32];
			// Mark and reset let the first bytes be inspected without consuming them, so the
			// reader still sees the byte-order mark; on a stream shorter than two bytes the buffer
			// stays zero and UTF-8 is kept.
			bufferedInputStream.mark(32);
			bufferedInputStream.read(buffer);
			bufferedInputStream.reset();
			
			boolean isUTF16 = (buffer[0]==(byte)0xFF && buffer[1]==(byte)0xFE) 
					|| (buffer[0]==(byte)0xFE && buffer[1]==(byte)0xFF);
			if (isUTF16) {
				// The UTF-16 decoder reads the mark itself to choose big- or little-endian order;
				// any other start, or an IOException, leaves UTF-8.
				charset = Charset.forName("UTF-16");
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		return new BufferedReader(new InputStreamReader(bufferedInputStream, charset));
	}
	
	/**
	 * An empty or null pattern keeps oldName. Otherwise date placeholders go first, then numbers,
	 * e.g. pattern "rep_${{NUMBER_3}}" with oldName "rep_007" gives next number 8 and returns
	 * "rep_008".
	 */
	public static String generateNewFileName(String dynamicPattern, String oldName) throws Exception {
		if(dynamicPattern==null || dynamicPattern.length()==0) {
			return oldName;
		}
		try {
			int count = 0;
			Matcher dateMatcher = dynamicDateFilePatternRegex.matcher(dynamicPattern);
			// Each pass replaces every occurrence of one key and rescans from the start; the
			// counter stops a placeholder that replaceAll cannot remove from looping forever.
			while (dateMatcher.find() && count < 100) {
				String key = dateMatcher.group(1);
				// A format with unknown pattern letters throws here and surfaces as the generic
				// "Invalid Dynamic Pattern".
				SimpleDateFormat SimpleDateFormat = new SimpleDateFormat(key);
				String param = SimpleDateFormat.format(new Date());
				dynamicPattern = dynamicPattern.replaceAll("\\$\\{"+key+"\\}", param);
				dateMatcher = dateMatcher.reset(dynamicPattern);
				count++;
			}
			if (count >= 100) {
				throw new Exception("Invalid Dynamic Pattern");
			}
			
			Matcher keywordMatcher = dynamicKeywordFilePatternRegex.matcher(dynamicPattern);
			// Computed once, from the pattern after date substitution, so every NUMBER placeholder
			// in the name receives the same value.
			int nextNumber = getNextNumber(dynamicPattern,oldName);
			count = 0;
			while(keywordMatcher.find() && count < 100) {
				String key = keywordMatcher.group(1);
				if(key.toUpperCase().startsWith("NUMBER_")) {
					// The text after "NUMBER_" is the pad width, so NUMBER_4 with 42 writes
					// "0042"; a wider number is written in full.
					int numberOfDigits = NumberUtils.toInt(key.substring(7),0);
					dynamicPattern = dynamicPattern.replaceAll("\\$\\{\\{"+key+"\\}\\}", String.format("%0"+numberOfDigits+"d", nextNumber));
				}
				count++;
				keywordMatcher = keywordMatcher.reset(dynamicPattern);
			}
			if (count >= 100) {
				throw new Exception("Invalid Dynamic Pattern");
			}
			
			return dynamicPattern;
		}
		catch (Exception e) {
			// Every failure, including the loop limits above, is rethrown as the same message
			// without the cause.
			throw new Exception("Invalid Dynamic Pattern");
		}
	}
	
	/**
	 * Finds where the pattern first differs from oldName; if that point is a placeholder, the
	 * digits oldName has there are read and incremented. With "rep_007" against
	 * "rep_${{NUMBER_3}}" the difference starts at index 4, "007" is read, and 8 is returned. A
	 * null oldName returns 1, and no digits at that point returns 2.
	 */
	private static int getNextNumber(String dynamicPattern,String oldName) {
		int nextNumber = 0;
		if(oldName != null && StringUtils.difference(oldName, dynamicPattern).startsWith("$")) {
			int diffIndex = StringUtils.indexOfDifference(dynamicPattern, oldName);
			StringBuilder numberStringBuilder = new StringBuilder();
			for(int i = diffIndex ; i < oldName.length() && StringUtils.isNumeric(String.valueOf(oldName.charAt(i))) ; i++) {
				numberStringBuilder.append(oldName.charAt(i));
			}
			nextNumber = NumberUtils.toInt(numberStringBuilder.toString(), 1);
		}
		return nextNumber+1;
	}
	
	/**
	 * Names must be the same length; '*' stands for exactly one character, so "a**.txt" matches
	 * "a12.txt" but not "a1.txt".
	 */
	public static boolean  matchPattern(String starPattern,String fileName) {
		boolean status=starPattern.length()==fileName.length();
		for (int i = 0; i < starPattern.toCharArray().length && status; i++) {
			status=(starPattern.charAt(i) != '*' )?starPattern.charAt(i) == fileName.charAt(i):true;
		}
		return status;

	}

	/**
	 * Returns null for an empty pattern, unlike generateNewFileName, which returns the old name.
	 */
	public static String generateStartPattern(String dynamicPattern) throws Exception {
		if(dynamicPattern==null || dynamicPattern.length()==0) {
			return null;
		}
		try {
			// placeholders that cannot be replaced would otherwise be found again forever
			int count = 0;
			Matcher dateMatcher = dynamicDateFilePatternRegex.matcher(dynamicPattern);
			while (dateMatcher.find() && count < 100) {
				String key = dateMatcher.group(1);
				SimpleDateFormat SimpleDateFormat = new SimpleDateFormat(key);
				// The width comes from formatting today's date, so for formats whose length
				// varies, such as month names, the stars fit names made at the same time.
				int param = SimpleDateFormat.format(new Date()).length();
				StringBuilder stringBuilder=new StringBuilder();
				for(int i=0;i<param;i++)
				{
					stringBuilder.append("*");
				}
				dynamicPattern = dynamicPattern.replaceAll("\\$\\{"+key+"\\}", stringBuilder.toString());
				dateMatcher.reset(dynamicPattern);
				count++;
			}
			if (count >= 100) {
				throw new Exception("Invalid Dynamic Pattern");
			}
			
			Matcher keywordMatcher = dynamicKeywordFilePatternRegex.matcher(dynamicPattern);
			count = 0;
			while(keywordMatcher.find() && count < 100) {
				String key = keywordMatcher.group(1);
				if(key.toUpperCase().startsWith("NUMBER_")) {
					// NUMBER_3 becomes "***", matching a padded counter of up to three digits.
					int numberOfDigits = NumberUtils.toInt(key.substring(7),0);
					StringBuilder stringBuilder=new StringBuilder();
					for(int i=0;i<numberOfDigits;i++)
					{
						stringBuilder.append("*");
					}
					dynamicPattern = dynamicPattern.replaceAll("\\$\\{\\{"+key+"\\}\\}", stringBuilder.toString());
				}
				keywordMatcher.reset(dynamicPattern);
				count++;
			}
			if (count >= 100) {
				throw new Exception("Invalid Dynamic Pattern");
			}
			return dynamicPattern;
		}catch (Exception e) {
			throw new Exception("Invalid Dynamic Pattern");
		}
	}
	
	/**
	 * Lines are joined with no separators, read as UTF-8. With a delimiter, copying starts at a
	 * line containing it and ends after a line containing "/" plus it, both lines included; for
	 * "data", "<data>" through "</data>" is kept and later sections are appended. Any error is
	 * logged and null returned.
	 */
	public static String getFileContent(String filePath,String delimiter) {
		String ret = null;
		try
		{
			StringBuffer outBuf = new StringBuffer();
			File f1 = new File(filePath);
			// Opening and closing a reader first makes a missing or unreadable file fail before
			// the UTF-8 reader is built.
			new FileReader(f1).close();
			InputStreamReader is = new InputStreamReader(new FileInputStream(filePath), "UTF-8");
			BufferedReader bufRead = new BufferedReader(is);
			
			String line = bufRead.readLine();
			boolean startWrite = false;
			while(line != null)
			{
				if(delimiter==null || delimiter.equals(""))
				{		
					outBuf.append(line);
				}
				else
				{
					if(line.contains(delimiter))
					{
							startWrite = true;
					}
					if(startWrite)
					{
						outBuf.append(line);
					}
						
					if(line.contains("/"+delimiter))
					{	
							startWrite = false;
								
					}	
				}		
				line = bufRead.readLine();
			}
			bufRead.close();
			ret = outBuf.toString(); 
		}
		catch (Exception ex)
		{
		    out.log(Level.INFO, "", ex);
		}
		return ret;
	}
	
	/**
	 * Prefers the Struts form file; when it is absent, the request is unwrapped by reflection
	 * through getRequest to reach the security wrapper's multipart item. Errors are printed and a
	 * possibly empty object is returned.
	 */
	public static JSONObject getFileFromRequest(HttpServletRequest httpServletRequest,ActionForm actionform,String paramName){
		JSONObject json = new JSONObject();
		File file = null;
		String fileName = null;
		Long fileSize = null;
		try {
			DynaActionForm form = (DynaActionForm)actionform;
			FormFile formFile = (FormFile)form.get(paramName);
			if(formFile==null || formFile.getFileName()==null || formFile.getFileName().equals("")){
				MultipartRequestWrapper multiRequest = (MultipartRequestWrapper)httpServletRequest;
				Method reqMethod = Class.forName("org.apache.struts.upload.MultipartRequestWrapper").getMethod("getRequest");
				ServletRequest secrequest= (ServletRequest)reqMethod.invoke(multiRequest);
				UploadedFileItem item = ((SecurityRequestWrapper)secrequest).getMultipartParameter(paramName);
				if(item != null)
				{
					file = item.getUploadedFile();
					fileName = item.getFileName();
					fileSize = item.getFileSize();
				}
			}else {
				fileName = formFile.getFileName();
				FileOutputStream fout = null;
				try {
					// Keeps only the part of the client name after the last '/' or '\', so the
					// copy is written under that bare name relative to the working directory.
					String filePath = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
					byte[] fileByte;
					try (InputStream fileInput = formFile.getInputStream()) {
						fileByte = IOUtils.toByteArray(fileInput);
					}
					file = new File(filePath);
					fout = new FileOutputStream(file);
					fout.write(fileByte);
				}
				catch (Exception ex) {
					throw ex;
				}
				finally {
					try {
						if(fout!=null){
							fout.close();
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}	
				}
			}
			json.put("FILE", file);
			json.put("FILE_NAME", fileName);
			// org.json drops keys put with a null value, so FILE_SIZE is absent for the form-file
			// path, where it is never set.
			json.put("FILE_SIZE", fileSize);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return json;
	}
	
	/**
	 * One object per non-null uploaded item under the parameter; on failure the items gathered so
	 * far are returned.
	 */
	public static JSONArray getFilesFromRequest(HttpServletRequest request,String paramName) {
		JSONArray files = new JSONArray();
		try {
			Method reqMethod = Class.forName("org.apache.struts.upload.MultipartRequestWrapper").getMethod("getRequest");
			ServletRequest secRequest = (ServletRequest) reqMethod.invoke((MultipartRequestWrapper)request);
			List<UploadedFileItem> item = ((SecurityRequestWrapper) secRequest).getMultipartParameters(paramName);
			for(int i=0;i<item.size();i++)
			{
				UploadedFileItem uploadedFile = item.get(i);
				if(uploadedFile != null) {
					JSONObject file = new JSONObject();
					file.put("FILE", uploadedFile.getUploadedFile());
					file.put("FILE_NAME", uploadedFile.getFileName());
					file.put("FILE_SIZE", uploadedFile.getFileSize());
					files.put(file);
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return files;
	}
	
	/**
	 * args[0] is the file name and args[1] the directory, with empty meaning the default
	 * directory; both must be given. The two are joined with no separator added, and the returned
	 * path uses args[1] as given, so the default case returns just the name.
	 */
	public static String storeFile(File formFile, String... args) throws Exception {
		try {
			String imageLocation = tempDir;
			if(!"".equals(args[1])) {
				imageLocation = args[1];
			}
			File saveDir = new File(imageLocation);
			if(!saveDir.exists()) {
				saveDir.mkdirs();
			}
			out.log(Level.INFO, "Stored location :: "+imageLocation+" :: "+args[0]);
			File writeFile = new File(imageLocation+args[0]);
			// renameTo reports failure by returning false, which is turned into an IOException
			// here.
			if(!formFile.renameTo(writeFile)) {
				throw new IOException("Unable to store file :: "+imageLocation+args[0]);
			}
			return args[1]+args[0];

		}
		catch (Exception ex) {
			throw ex;
		}
	}
	
	/**
	 * Adds the sizes of regular files found recursively, without directory entries; a missing
	 * folder or any other error gives null instead of zero. AtomicLong lets the anonymous visitor
	 * update a total declared outside it.
	 */
	public static Long getFolderSize(String folderPath) {
		try {
			Path folder = new File(folderPath).toPath();
			AtomicLong size = new AtomicLong(0);
			Files.walkFileTree(folder, new SimpleFileVisitor<Path>() {
				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
					size.addAndGet(attrs.size());
					return FileVisitResult.CONTINUE;
				}
			});
			return size.longValue();
		}catch(NoSuchFileException e) {
			out.log(Level.INFO,"Folder not found :: "+folderPath);
			return null;
		}
		catch (Exception e) {
			out.log(Level.INFO," ",e);
			return null;
		}
		
	}

	public static void moveFile(String srcPath, String destPath) {
		try {
			if(Files.exists(Paths.get(srcPath))) {
				// With no copy options the move fails if the destination exists; that exception is
				// only printed.
				Path path = Files.move(Paths.get(srcPath),Paths.get(destPath));
				if(path == null) {
					out.log(Level.INFO,"File move operation failed for "+srcPath);
				}
			}else {
				out.log(Level.INFO,"Source file missing - "+srcPath);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns true when the file was removed or did not exist, and false when deletion throws,
	 * such as for a non-empty directory.
	 */
	public static Boolean deleteFile(String filename) {
		try {
			Files.deleteIfExists(Paths.get(filename));
		}catch(Exception e) {
			out.log(Level.INFO,"File delete operation failed for "+filename);
			e.printStackTrace();
			return false;
		}
		return true;
	}
}

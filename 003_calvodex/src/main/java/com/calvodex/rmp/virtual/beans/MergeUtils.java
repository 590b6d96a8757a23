/*
 * Combines per-backup block lists for one virtual disk into one ordered map that says, for each
 * byte range, which file holds the data and where in that file it sits. Each block entry is a
 * Hashtable with OFFSET, LENGTH, SEEKLENGTH and, once merged, FILEINDEX. writeSeekLength computes
 * where each block is read from. merge overlays two ordered lists, with the right list winning
 * wherever they overlap. The two control-center methods walk the backup list from its last element
 * to its first, loading each matching disk's block list from its repository and folding it into
 * the accumulated result. They also build the FILELIST entries that map each FILEINDEX to a file.
 */
package com.calvodex.rmp.virtual.beans;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.virtual.NativeException;
import com.calvodex.rmp.virtual.VMNativeHandler;
import com.calvodex.rmp.virtual.backup.VirtualBackupServerUtil;
import com.calvodex.rmp.virtual.flowhandler.vm.RevertUtil;
import com.calvodex.rmp.virtual.repository.VMRepositoryServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry values are read through toString, so Long or String values both parse. Entries written by
 * addHashData hold strings, and entries created by split hold Longs.
 */
public class MergeUtils {
	
	/**
	 * Returns a new list holding only OFFSET, LENGTH and SEEKLENGTH, so any FILEINDEX on the input
	 * entries is dropped. Type 0 means the blocks are stored back to back in a file. Any other
	 * type means each block sits at its own disk offset.
	 */
	public static ArrayList writeSeekLength(ArrayList<Hashtable> incBackupDetails,int fileType) throws Exception {
		try{
			ArrayList<Hashtable> incBackupDetailsNew=new ArrayList<Hashtable>();
			Iterator incIterator=incBackupDetails.iterator();
			// Running total of the lengths already seen, which is the position of the next block
			// inside a packed file.
			Long seekLength=0L;
			
			while(incIterator.hasNext()){
				Hashtable incDetail=new Hashtable();
				Hashtable incBackupDetail=(Hashtable) incIterator.next();
				
				incDetail.put("OFFSET", incBackupDetail.get("OFFSET"));
				incDetail.put("LENGTH", incBackupDetail.get("LENGTH"));
				// For lengths 4096 then 8192, the SEEKLENGTH values come out as 0 and 4096. A
				// missing LENGTH throws here and is reported by the catch below.
				if(fileType==0){
					incDetail.put("SEEKLENGTH", seekLength);	
					seekLength=seekLength+Long.parseLong(incBackupDetail.get("LENGTH").toString());
				}else
					incDetail.put("SEEKLENGTH", incBackupDetail.get("OFFSET"));
				
				incBackupDetailsNew.add(incDetail);
			}
			return incBackupDetailsNew;
		}catch (Exception ex) {
			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(ex));
			throw new Exception("Could not insert seeklength");
		}
	}
	
	/**
	 * Both lists must be sorted by OFFSET. Right blocks are always emitted whole, and left blocks
	 * are cut around them, so right data takes precedence in overlaps. Left pieces get
	 * leftFileIndex. Right pieces get rightFileIndex unless an entry carries its own FILEINDEX.
	 * The output always holds fresh entries in addHashData's string form.
	 */
	public static ArrayList<Hashtable> merge(ArrayList<Hashtable> left, ArrayList<Hashtable> right, int leftFileIndex, int rightFileIndex) throws Exception {
		LogWriter.virtual.info("API called: MergeUtils.merge()");
		ArrayList<Hashtable> answer = new ArrayList<Hashtable>(); // Making an ArrayList to fill both respective lists
		int iIteration = 0;
		int jIteration = 0;
		// End of the range already written to answer; left blocks are trimmed so that nothing is
		// written again before this point.
		long lastOffset=0;
		while ((iIteration < left.size()) && (jIteration < right.size())) // while for both the list length limit 
		{

			long leftOffset = Long.parseLong(left.get(iIteration).get("OFFSET").toString());
			long leftLength = Long.parseLong(left.get(iIteration).get("LENGTH").toString());
			long leftSeek = Long.parseLong(left.get(iIteration).get("SEEKLENGTH").toString());
			
			// The parameter is overwritten, so a FILEINDEX seen here also applies to later right
			// entries that lack one.
			if(right.get(jIteration).containsKey("FILEINDEX"))
				rightFileIndex = Integer.parseInt(right.get(jIteration).get("FILEINDEX").toString());
			long rightOffset = Long.parseLong(right.get(jIteration).get("OFFSET").toString());
			long rightLength = Long.parseLong(right.get(jIteration).get("LENGTH").toString());
			long rightSeek=Long.parseLong(right.get(jIteration).get("SEEKLENGTH").toString());

			long leftUpperBound = leftOffset + leftLength; // setting upperbound offset by adding it to the length
			long rightUpperBound = rightOffset + rightLength; // same as above
			
			// The comparison with lastOffset is strict, so a left block starting exactly at
			// lastOffset (such as offset 0 on the first pass) goes to the next branch instead.
			if(leftOffset < rightOffset && leftOffset > lastOffset) // when left block starts before the right block and after the last written offset
			{
				if (leftUpperBound <= rightOffset) // if left offset + the left length does not cross right offset
				{
					lastOffset = leftUpperBound;
					addHashData(answer, leftOffset, leftLength, (leftSeek), leftFileIndex);
					++iIteration;
					continue;
					
				} else // if left offset + the left length does cross right offset
				{
					// Only the head of the left block up to rightOffset is written here. Its
					// SEEKLENGTH stays unchanged because the head starts at leftOffset.
					addHashData(answer, leftOffset, (rightOffset - leftOffset), (leftSeek), leftFileIndex);
					
					lastOffset = rightOffset;
					addHashData(answer, rightOffset, rightLength, (rightSeek), rightFileIndex);
					lastOffset = rightUpperBound;
					++jIteration;
					// When the right block ends before the left one, the left block is kept; the
					// next pass sees leftOffset <= lastOffset and writes its remainder from
					// lastOffset.
					if (rightUpperBound >= leftUpperBound)
					{
						++iIteration;
						continue;
					}
				}
			} else if( (leftOffset <= lastOffset) && (lastOffset != rightOffset) )
			{
				if ((lastOffset < rightOffset))
				{
					if (leftUpperBound <= rightOffset) // if left upper bound does not go beyond right instersecting offset
					{
						// The left block ends at or before lastOffset, so nothing of it is left to
						// write.
						if(lastOffset >= leftUpperBound){
							++iIteration;
							continue;//increase iIteration
							}else{
							// The seek moves forward by as much as the offset: a left block at
							// offset 100 with seek 0, written from lastOffset 140, reads from seek
							// 40.
							addHashData(answer, lastOffset, leftUpperBound - lastOffset, (leftSeek+(lastOffset-leftOffset)), leftFileIndex);
							lastOffset = leftUpperBound;
							++iIteration;
							}
						
					} else if (leftUpperBound > rightOffset) {
						addHashData(answer, lastOffset, rightOffset - lastOffset, (leftSeek+(lastOffset-leftOffset)), leftFileIndex);
						lastOffset = rightOffset;
						addHashData(answer, rightOffset, rightLength, rightSeek, rightFileIndex);
						lastOffset = rightUpperBound;
						++jIteration;
						if (rightUpperBound >= leftUpperBound) {
							++iIteration;
						}
					}
				}
			} else {
				
				// Used when the right block starts first or at the same place. It is written
				// whole, and the left block is advanced only if the right block reaches its end.
				// Otherwise the left tail is trimmed on a later pass.
				addHashData(answer, rightOffset, rightLength, rightSeek, rightFileIndex);
				lastOffset = rightUpperBound;
				++jIteration;
				if (rightUpperBound >= leftUpperBound)
				{
					++iIteration;
				}
			}
		}

		// Once the right list is used up, the remaining left blocks are copied. Any block reaching
		// past lastOffset is cut to start there, and any block ending at or before it is dropped.
		while (iIteration < left.size()) {//WHEN ONE LIST LENGTH EXCEEDS MOVE THE BALANCE PART TO LAST BY INCREMENTING SEQUENCE
			long leftOffset = Long.parseLong(left.get(iIteration).get("OFFSET").toString());
			long leftLength = Long.parseLong(left.get(iIteration).get("LENGTH").toString());
			long leftUpperBound = leftOffset + leftLength;
			long leftSeek = Long.parseLong(left.get(iIteration).get("SEEKLENGTH").toString());
			// Left block at 0 with length 100 and seek 0, with lastOffset 60, becomes offset 60,
			// length 40, seek 60.
			if(leftOffset <lastOffset && leftUpperBound > lastOffset){
				leftSeek=(leftSeek+(lastOffset-leftOffset));
				leftLength=(leftUpperBound-lastOffset);
				leftOffset=lastOffset;
				lastOffset=leftUpperBound;
				
				addHashData(answer, leftOffset, leftLength, leftSeek, leftFileIndex);	
			}else if(leftOffset >= lastOffset){
				addHashData(answer, leftOffset, leftLength, leftSeek, leftFileIndex);
			}
			++iIteration;
		}

		// Any remaining right blocks lie beyond every written range and are appended unchanged,
		// keeping the same FILEINDEX override rule.
		while (jIteration < right.size()) {
			if(right.get(jIteration).containsKey("FILEINDEX"))
				rightFileIndex = Integer.parseInt(right.get(jIteration).get("FILEINDEX").toString());
			long rightOffset = Long.parseLong(right.get(jIteration).get("OFFSET").toString());
			long rightLength = Long.parseLong(right.get(jIteration).get("LENGTH").toString());
			long rightSeek=Long.parseLong(right.get(jIteration).get("SEEKLENGTH").toString());
			addHashData(answer, rightOffset, rightLength, rightSeek, rightFileIndex);
			++jIteration;
		}
		return answer;
	}
	
	/**
	 * For every range in right, this finds where to read it. Parts covered by a left block take
	 * that block's FILEINDEX and its SEEKLENGTH shifted by the offset difference. Uncovered parts
	 * get FILEINDEX 0 and a seek equal to their own offset. Both lists must be sorted by OFFSET,
	 * and left entries must carry SEEKLENGTH and FILEINDEX. Right is changed in place by split.
	 */
	public static ArrayList<Hashtable> evaluateResults(ArrayList<Hashtable> left, ArrayList<Hashtable> right) {
		LogWriter.virtual.info("API Called: evaluateResults() with sizes:"+left.size()+" and "+right.size());
		ArrayList<Hashtable> result = new ArrayList<Hashtable>();
		try {
			int iIterator = 0, jIterator = 0;
			// With no left blocks, every right range is read from file index 0 at its own offset.
			if (left.size() == 0){
				for (iIterator = 0; iIterator < right.size(); iIterator++) {
					long offset = Long.parseLong(right.get(iIterator).get("OFFSET").toString());
					long length = Long.parseLong(right.get(iIterator).get("LENGTH").toString());
					addHashData(result, offset, length, offset, 0);
				}
				return result;
			}
			// The left list object itself is returned, not a copy.
			if (right.size() == 0){
				return left;
			}
			while (iIterator < left.size() || jIterator < right.size()) {

				long leftoffset = 0, leftlength = 0, seekLength = 0, rightoffset = 0, rightlength = 0;
				int leftfileindex=-1;
				if (iIterator != left.size()) 
				{
					leftoffset = Long.parseLong(left.get(iIterator).get("OFFSET").toString());
					leftlength = Long.parseLong(left.get(iIterator).get("LENGTH").toString());
					seekLength=Long.parseLong(left.get(iIterator).get("SEEKLENGTH").toString());
					leftfileindex = Integer.parseInt(left.get(iIterator).get("FILEINDEX").toString());
				}

				if (jIterator != right.size()) 
				{
					rightoffset = Long.parseLong(right.get(jIterator).get("OFFSET").toString());
					rightlength = Long.parseLong(right.get(jIterator).get("LENGTH").toString());
				}

				if (iIterator == left.size())// left list exhausted, the remaining right blocks are added as they are
				{
					// Put this right datum in the answer.
					addHashData(result, rightoffset, rightlength, rightoffset, 0); // create a final list hash data for answer
					jIterator++;
				} 
				else if (jIterator == right.size()) 
				{ 	
					return result; // right list exhausted, return the merged answer
				} 
				else if (leftoffset + leftlength <= rightoffset) // If the hidden block hasn't reached right block's offset.
				{
					// Block ahead of sight, carry on.
					++iIterator;
				} 
				else if (rightoffset + rightlength <= leftoffset) // if the right block ends before the left block starts
				{

					// Zero-length pieces, which split can create, are skipped here.
					if(rightlength!=0)
						addHashData(result, rightoffset, rightlength, rightoffset, 0); // add only non-empty blocks
					++jIterator;

				} 
				else if (leftoffset + leftlength <= rightoffset + rightlength) // left block ends within the right block
				{

					// The right range starts first: its uncovered head goes to file 0, and the
					// rest from leftoffset is pushed back into right to be matched next.
					if (leftoffset > rightoffset) // leftoffset is greater than rightoffset
					{
						
						addHashData(result, rightoffset, leftoffset - rightoffset, rightoffset, 0); // part of the right block before leftoffset added to result
						// split inserts the remainder just after the current entry, so the
						// increment below moves onto that remainder instead of the next original
						// range.
						split(right, jIterator, rightoffset, rightlength, leftoffset); // rest of the right block from leftoffset split off
						++jIterator;

					} else if (leftoffset == rightoffset) // Both rightoffset and leftoffset match 
					{
						
						// Starting together, the left block covers leftlength bytes of the right
						// range, and any excess of the right range is split off for the next pass.
						addHashData(result, rightoffset, leftlength, seekLength, leftfileindex); // add the leftlength
						if (leftlength != rightlength) // compare lengths
						{

							long dataRemaining = rightoffset + leftlength;
							split(right, jIterator, rightoffset, rightlength, dataRemaining);
						}
						++iIterator;
						++jIterator;
					} else if (leftoffset < rightoffset) 
					{

						// Left at 0 with length 100 and seek 500, right at 60 with length 80: this
						// writes offset 60, length 40, seek 560, then splits off offset 100,
						// length 40.
						addHashData(result, rightoffset, (leftoffset + leftlength - rightoffset), (seekLength+(rightoffset - leftoffset)), leftfileindex);						
						long dataRemaining = leftoffset + leftlength;
						split(right, jIterator, rightoffset, rightlength, dataRemaining);
						++iIterator;
						++jIterator;
					}

				}  
				else if (leftoffset + leftlength > rightoffset + rightlength) 
				{
					// left block ends beyond the right block

					if (leftoffset > rightoffset) 
					{

						addHashData(result, rightoffset, leftoffset - rightoffset, rightoffset, 0);
						split(right, jIterator, rightoffset, rightlength, leftoffset);						
						++jIterator;

					} else if (leftoffset == rightoffset) 
					{

						// The left block covers the whole right range, so only jIterator advances;
						// the same left block may also cover the following right ranges.
						addHashData(result, rightoffset, rightlength, seekLength, leftfileindex);
						
						++jIterator;
					} 
					else if (leftoffset < rightoffset) 
					{

						// Left at 0 with length 100 and seek 500, right at 40 with length 20: this
						// writes offset 40, length 20, seek 540 from the left block's file.
						addHashData(result, rightoffset, rightlength, (seekLength+(rightoffset - leftoffset)), leftfileindex);
						
						++jIterator;
					}
				}
			}
		}
		catch (Exception e) {
			// The exception is not rethrown; the caller receives whatever had been added to result
			// so far.
			LogWriter.virtual.info("Exception in evaluateResutlsForRevert()");
		}
		return result;
	}

	/**
	 * The original entry is left in place. The new entry covers splitposition up to the old end:
	 * leftmost 40, length 20, split at 50 gives offset 50, length 10.
	 */
	public static void split(ArrayList<Hashtable> hadToBeSplitted, int position, long leftmost,
			long length, long splitposition) {

		Hashtable temp = new Hashtable();
		temp.put("OFFSET", splitposition);
		temp.put("LENGTH", leftmost + length - splitposition);
		hadToBeSplitted.add(position + 1, temp);
	}

	/**
	 * All four values are stored as strings, which merge and evaluateResults parse back through
	 * toString.
	 */
	public static void addHashData(ArrayList<Hashtable> answer, long offSet, long length, long seekLength, int fileIndex) {
		Hashtable finalListHash = new Hashtable(); // create final list hash data which to be added into the answer
		finalListHash.put("OFFSET", Long.valueOf(offSet).toString());
		finalListHash.put("LENGTH", Long.valueOf(length).toString());
		finalListHash.put("SEEKLENGTH", Long.valueOf(seekLength).toString());
		finalListHash.put("FILEINDEX", Integer.valueOf(fileIndex).toString());
		answer.add(finalListHash); // add the hashmap into arraylist of answer
		// A negative length means the caller passed bounds in the wrong order; the entry is still
		// added, and only logged.
		if(length<0L)
		LogWriter.virtual.info(finalListHash.toString());
	}

	/**
	 * latestIncrementalDetails holds blocks read straight from disk offsets. Each backup, walked
	 * from last to first, is merged beneath it as the left side, so data from later list positions
	 * overrides earlier ones. The result holds MERGED_ARRAYLIST and FILELIST, whose last entry
	 * uses index size and FILETYPE 1 for the incoming blocks.
	 */
	public static Hashtable<String, ArrayList> backupMergeControlCenter(ArrayList backedupDetailsList,
			JSONObject livediskDetail, ArrayList<Hashtable> latestIncrementalDetails) throws Exception {
		
		Hashtable retList = new Hashtable();
		ArrayList fileList = new ArrayList();
		// Type 1 sets SEEKLENGTH equal to OFFSET, since these blocks are read in place.
		latestIncrementalDetails=MergeUtils.writeSeekLength(latestIncrementalDetails, 1);
		
		// With zero or one backup, the loop may merge nothing, so merging with an empty left list
		// just tags each block with FILEINDEX equal to the list size.
		if(backedupDetailsList.size() <= 1)
			latestIncrementalDetails = MergeUtils.merge(new ArrayList<Hashtable>(),latestIncrementalDetails,0,backedupDetailsList.size());
		
		JSONObject fileMapper = null;
		for(int i = backedupDetailsList.size()-1; i>=0; i--) {
			fileMapper = new JSONObject();
			Hashtable backupDetailsHashtable = (Hashtable)backedupDetailsList.get(i);
			JSONArray backupdiskDetailArray = (JSONArray)backupDetailsHashtable.get("DISK_DETAILS");
			JSONObject backupdiskDetail = new JSONObject();
			boolean diskFound = false;
			for(int k=0; k<backupdiskDetailArray.length(); k++) {
				backupdiskDetail = backupdiskDetailArray.getJSONObject(k);
				// If no DISK_ID matches, this backup is skipped.
				if( backupdiskDetail.getLong("DISK_ID") == livediskDetail.getLong("DISK_ID")) {
					diskFound = true;
					break;
				}
			}
			if(!diskFound)
				continue;
			
			Hashtable repoDetails = RevertUtil.getRepositoryDetails(Long.parseLong(backupDetailsHashtable.get("REPOSITORY_ID").toString()));
			LogWriter.virtual.info("Connecting to repository started"+repoDetails.get("REPOSITORY_PATH")+" for [VMID : "+backupDetailsHashtable.get("VM_ID")+"] [Iteration : "+i+"]");
			// Backup directory layout: repository path, then BACKUP_IDENTIFIER, then VM_ID.
			String currentFilePath=repoDetails.get("REPOSITORY_PATH")+File.separator+backupDetailsHashtable.get("BACKUP_IDENTIFIER")+File.separator+backupDetailsHashtable.get("VM_ID");
			// A backup's blocks are merged unless it is the first element and not a star backup.
			// Because & does not short-circuit, IS_STAR_BACKUP is read for every element.
			if((((i==0) & Boolean.parseBoolean(backupDetailsHashtable.get("IS_STAR_BACKUP").toString())) || (i!=0))){
				if(MergeUtils.connectAndTestRepository(repoDetails)){
					//get the list of blocks
					ArrayList<Hashtable> currentIncrementalDetails = VirtualBackupServerUtil.loadIncBackupDetails(currentFilePath+File.separator+backupdiskDetail.getString("DISK_FILENAME").replaceAll("/", "_")+"_"+"_incrementalDetails.txt");
					disconnectRepository(repoDetails);
					// Fresh backup blocks are packed, so they get type 0 seeks and index i.
					// Accumulated entries already carry FILEINDEX, so i+1 only applies to entries
					// lacking one.
					latestIncrementalDetails = MergeUtils.merge(MergeUtils.writeSeekLength(currentIncrementalDetails,0),latestIncrementalDetails,i,i+1);
				}else{
					LogWriter.virtual.info("Connecting to repository failed"+repoDetails.get("REPOSITORY_PATH")+" for [VMID : "+backupDetailsHashtable.get("VM_ID")+"] [Iteration : "+i+"]");
					throw new Exception("Connecting to repository failed\""+repoDetails.get("REPOSITORY_PATH"));
				}
			}
			
			// Added for every backup whose disk matched, even when its blocks were not merged
			// above.
			fileMapper.put("FILEINDEX", Long.valueOf(i).toString());
			fileMapper.put("IS_ENCRYPTED", backupDetailsHashtable.get("IS_ENCRYPTED").toString());
			fileMapper.put("SECRETKEY", backupDetailsHashtable.get("SECRETKEY").toString());
			fileMapper.put("IS_STAR_BACKUP", backupDetailsHashtable.get("IS_STAR_BACKUP").toString());
			fileMapper.put("FILEPATH",currentFilePath+File.separator+backupdiskDetail.getString("DISK_FILENAME").replaceAll("/", "_"));
			fileMapper.put("FILETYPE", Long.valueOf(0).toString());
			
			fileList.add(fileMapper);
			
			
		}
		// Describes the source of the incoming blocks. It has no path and is never encrypted.
		fileMapper = new JSONObject();
		fileMapper.put("FILEINDEX", Long.valueOf(backedupDetailsList.size()).toString());
		fileMapper.put("IS_ENCRYPTED", Boolean.FALSE.toString());
		fileMapper.put("SECRETKEY", "");
		fileMapper.put("IS_STAR_BACKUP", Boolean.FALSE.toString());
		fileMapper.put("FILEPATH", "");
		fileMapper.put("FILETYPE", Long.valueOf(1).toString());
		fileList.add(fileMapper);
		LogWriter.virtual.info("backupMergeControlCenter : "+latestIncrementalDetails);
		retList.put("MERGED_ARRAYLIST", latestIncrementalDetails);
		retList.put("FILELIST", fileList);
		return retList;
	}
	
	/**
	 * Works like backupMergeControlCenter but with no incoming block list. The list of the first
	 * matching backup, walked from the end, seeds the result and the older ones are merged beneath
	 * it.
	 */
	public static Hashtable<String, ArrayList> restoreMergeControlCenter(ArrayList backedupDetailsList, JSONObject selectedDiskDetail) throws Exception {
		
		Hashtable retList = new Hashtable();
		ArrayList fileList = new ArrayList();
		ArrayList<Hashtable> latestIncrementalDetails = new ArrayList<Hashtable>();
		
		
		JSONObject fileMapper = null;
		int i;
		boolean flag = false;
		for(i = backedupDetailsList.size()-1; i>=0; i--) {
			fileMapper = new JSONObject();
			Hashtable backupDetailsHashtable = (Hashtable)backedupDetailsList.get(i);
			JSONArray backupdiskDetailArray = (JSONArray)backupDetailsHashtable.get("DISK_DETAILS");
			JSONObject backupdiskDetail = new JSONObject();
			boolean diskFound = false;
			for(int k=0; k<backupdiskDetailArray.length(); k++) {
				backupdiskDetail = backupdiskDetailArray.getJSONObject(k);
				// If no DISK_ID matches, this backup is skipped.
				if( backupdiskDetail.getLong("DISK_ID") == selectedDiskDetail.getLong("DISK_ID")) {
					diskFound = true;
					break;
				}
			}
			if(!diskFound)
				continue;
			
			Hashtable repoDetails = RevertUtil.getRepositoryDetails(Long.parseLong(backupDetailsHashtable.get("REPOSITORY_ID").toString()));
			LogWriter.virtual.info("Connecting to repository started"+repoDetails.get("REPOSITORY_PATH")+" for [VMID : "+backupDetailsHashtable.get("VM_ID")+"] [Iteration : "+i+"]");
			String currentFilePath=repoDetails.get("REPOSITORY_PATH")+File.separator+backupDetailsHashtable.get("BACKUP_IDENTIFIER")+File.separator+backupDetailsHashtable.get("VM_ID");
			
			// The seed file is read without calling connectAndTestRepository, and flag stays false
			// if this backup is skipped here, so a later backup can seed instead.
			if (!flag){
				if(Boolean.parseBoolean(backupDetailsHashtable.get("IS_STAR_BACKUP").toString()) || (backedupDetailsList.size() != 1)){
					latestIncrementalDetails = MergeUtils.writeSeekLength(VirtualBackupServerUtil.loadIncBackupDetails(currentFilePath+File.separator+backupdiskDetail.getString("DISK_FILENAME").replaceAll("/", "_")+"_"+"_incrementalDetails.txt"),0);
					// With both sides being the same list, each sorted, non-overlapping block
					// falls to merge's last branch and is copied once. This converts the list to
					// string form with FILEINDEX i.
					latestIncrementalDetails = MergeUtils.merge(latestIncrementalDetails, latestIncrementalDetails, i,i);
					flag = true;
					
				}
			}
			else if((i==0) && (Boolean.parseBoolean(backupDetailsHashtable.get("IS_STAR_BACKUP").toString())) || (i!= 0)){
				
				if(MergeUtils.connectAndTestRepository(repoDetails))
				{
					//get the list of blocks
					ArrayList<Hashtable> currentIncrementalDetails = VirtualBackupServerUtil.loadIncBackupDetails(currentFilePath+File.separator+backupdiskDetail.getString("DISK_FILENAME").replaceAll("/", "_")+"_"+"_incrementalDetails.txt");
					disconnectRepository(repoDetails);
					latestIncrementalDetails = MergeUtils.merge(MergeUtils.writeSeekLength(currentIncrementalDetails,0),latestIncrementalDetails,i,i+1);
				}	else{
					LogWriter.virtual.info("Connecting to repository failed"+repoDetails.get("REPOSITORY_PATH")+" for [VMID : "+backupDetailsHashtable.get("VM_ID")+"] [Iteration : "+i+"]");
					throw new Exception("Connecting to repository failed\""+repoDetails.get("REPOSITORY_PATH"));
				}
			}
			
			// FILEINDEX here matches the index that merge wrote into this backup's blocks.
			fileMapper.put("FILEINDEX", Long.valueOf(i).toString());
			fileMapper.put("IS_ENCRYPTED", backupDetailsHashtable.get("IS_ENCRYPTED").toString());
			fileMapper.put("SECRETKEY", backupDetailsHashtable.get("SECRETKEY").toString());
			fileMapper.put("IS_STAR_BACKUP", backupDetailsHashtable.get("IS_STAR_BACKUP").toString());
			fileMapper.put("FILEPATH",currentFilePath+File.separator+backupdiskDetail.getString("DISK_FILENAME").replaceAll("/", "_"));
			fileMapper.put("FILETYPE", Long.valueOf(0).toString());
			fileList.add(fileMapper);
			
			
		}
		fileMapper = new JSONObject();
		fileMapper.put("FILEINDEX", Long.valueOf(backedupDetailsList.size()).toString());
		fileMapper.put("IS_ENCRYPTED", Boolean.FALSE.toString());
		fileMapper.put("SECRETKEY", "");
		fileMapper.put("IS_STAR_BACKUP", Boolean.FALSE.toString());
		fileMapper.put("FILEPATH", "");
		fileMapper.put("FILETYPE", Long.valueOf(1).toString());
		fileList.add(fileMapper);
		retList.put("MERGED_ARRAYLIST", latestIncrementalDetails);
		LogWriter.virtual.info("restoreMergeControlCenter : "+latestIncrementalDetails);
		retList.put("FILELIST", fileList);
		return retList;
	}
	
	/**
	 * Returns true only for an enabled, non-deleted repository that validates. Remote repositories
	 * may get their agent installed or updated first, and a failed install is only logged.
	 */
	public static boolean connectAndTestRepository(Hashtable repoDetails){
		
		// The password and secret key are removed from a copy so that the log line leaves them
		// out, while the original map still keeps them.
		Hashtable tempDetails = new Hashtable(repoDetails);
		tempDetails.remove("PASSWORD");
		tempDetails.remove("SECRETKEY");
		LogWriter.virtual.info("API called: MergeUtils.connectAndTestRepository("+tempDetails+")");
		// IS_ENABLED and IS_DELETED are unboxed as Boolean, so both keys must be present.
		if(!((boolean) repoDetails.get("IS_ENABLED")) || ((boolean) repoDetails.get("IS_DELETED"))){ //checking whether repository is enabled or deleted
			LogWriter.virtual.severe("Repository is either Disabled or Deleted");
			return false;
		}
		NativeException nativeEx = new NativeException();
		boolean repositoryValidate=false;
		
		
		// Local repositories return from this branch on every path, so only remote ones reach the
		// native connect below.
		if(((boolean)repoDetails.get("IS_LOCAL"))){
			JSONObject status = VMRepositoryServer.validateBackupRepository(repoDetails.get("REPOSITORY_PATH").toString(),"","",true);
			try {
				if (status.get("retVal").toString().equals("Success")){
					LogWriter.virtual.severe("Connecting to Local Path");
					return true;
				}else {
					LogWriter.virtual.severe("Error : The specified folder is not present!");
					return false;
				}
			} catch (JSONException ex) {
				LogWriter.virtual.severe(ex.getMessage());
			}
			// Reached only when reading retVal throws JSONException, which still counts as
			// success.
			return true;
		}else{
			// The value is expected to read "flag;guid". Without a semicolon, no agent action is
			// taken.
			String agentPushed = repoDetails.get("AGENT_PUSHED").toString();
			String REPSITORY_END="NoChange";
			String agentGuid=null;
			boolean isLatestAgent=false;
			Long repositoryId=Long.parseLong(repoDetails.get("REPOSITORY_ID").toString());
			if(agentPushed.contains(";")){
				String[] agentDetails = agentPushed.split(";");
				agentPushed = agentDetails[0];
				agentGuid = agentDetails[1];
				// A pushed agent with a real guid (not "-") is updated if it is out of date. A
				// flag of "false" asks for a fresh install.
				if(!agentGuid.equals("-")&& agentPushed.equals("true")) {
					isLatestAgent = VMRepositoryServer.isLatestAgentInstalled(agentGuid);
						if(!isLatestAgent)
							REPSITORY_END = "UpdateFromRepo";
				}
				else if(agentPushed.equals("false")) {
						REPSITORY_END = "FreshFromRepo";
				}
			}			
			if(!REPSITORY_END.equals("NoChange")){
				JSONObject installStatus = VMRepositoryServer.installAgent(repositoryId, REPSITORY_END);
				try {
					if(!installStatus.getBoolean("isSuccess")){
						LogWriter.virtual.severe("Error : Unable to push Agent to the Repository!");
						LogWriter.virtual.severe("Continue Restore using local Method");
					}
				} catch (JSONException ex) {
					LogWriter.virtual.severe(ex.getMessage());
				}
			}	
		}
		
		// Both a true return and no recorded native exception are required for success.
		repositoryValidate = VMNativeHandler.validateConnectRepository(repoDetails,"connect", nativeEx);//Checking repository Details and connection with them
		if(repositoryValidate&&(!nativeEx.isExceptionOccured()))
			return true;
		else
			LogWriter.virtual.severe("Unable to validate the repository details");
		return false;	
	}
	
	/**
	 * Returns the native disconnect result for remote repositories and false for local ones, so
	 * false here is not by itself a failure.
	 */
	public static boolean disconnectRepository(Hashtable repoDetails) {
		if(!((boolean)repoDetails.get("IS_LOCAL")))
		{
			NativeException nException = new NativeException();
			boolean flag = VMNativeHandler.validateConnectRepository(repoDetails,"disconnect",nException);
			// The recorded native error is wrapped in an exception only so its stack trace can be
			// logged; nothing is thrown out of this method.
			if(nException.isExceptionOccured())
				try {
					throw new Exception(nException.getMessage());
				} catch (Exception ex) {
					LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(ex));
					LogWriter.virtual.severe(nException.toString());
				}
			LogWriter.virtual.severe("Disconnecting from share status : "+flag);
			return flag;
		}
		
		LogWriter.virtual.severe("Disconnecting from share status : Local Path");
		return false;
		
	}

}

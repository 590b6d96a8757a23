/*
 * Builds an Elasticsearch _reindex request that copies documents from one index into another and
 * hands it to a shared pool. setSourceIndex and setTargetIndex must be set before reindex;
 * setIdsQuery optionally limits the copy to the given document ids. The body is assembled as JSON,
 * wrapped as an HTTP entity and passed with the target index to a ReindexThread. Any exception
 * while building or queuing is logged rather than thrown.
 */
package com.calvodex.rmp.office365.explorer;

import com.calvodex.rmp.common.LogWriter;

import java.util.Collections;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.nio.entity.NStringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class ESReindexer
{
	/**
	 * One pool, constructed with 3, is shared by every ESReindexer instance.
	 */
	private static ReindexThreadPool reindexThreadPool=new ReindexThreadPool(3);
	private String sourceIndex;
	private String targetIndex;
	private JSONArray includeFields=null;
	private JSONArray excludeFields=null;
	private JSONArray ids=null;
	private int batchSize=1000;


	public void setSourceIndex(String sourceIndex)
	{
		this.sourceIndex=sourceIndex;
	}

	public void setTargetIndex(String targetIndex)
	{
		this.targetIndex=targetIndex;
	}

	public void setIdsQuery(JSONArray ids)
	{
		this.ids=ids;
	}

	public void reindex()
	{
		try
		{
			JSONObject sourceFields=null;
			if(includeFields!=null)
			{
				sourceFields=new JSONObject();
				sourceFields.put("includes",includeFields);
			}
			if(excludeFields!=null)
			{
				if(sourceFields==null)
					sourceFields=new JSONObject();
				sourceFields.put("excludes",excludeFields);
			}
			// size sets how many documents each batch of the copy reads, here 1000.
			JSONObject source=new JSONObject().put("index",sourceIndex).put("type","_doc").put("size",batchSize);
			if(sourceFields!=null)
				source.put("_source",sourceFields);
			// With no ids, the whole source index is copied.
			if(ids!=null)
			{
				JSONObject query=new JSONObject().put("ids",new JSONObject().put("type","_doc").put("values",ids));
				source.put("query",query);
			}
			JSONObject destination=new JSONObject().put("index",targetIndex);
			// Keep the source index and id on each copied document and prefix the new id with the source index
			JSONObject script=new JSONObject().put("source",("ctx._source.index=ctx._index;ctx._source.originalId=ctx._id;ctx._id=ctx._index+'_'+ctx._id;")).put("lang","painless");
			// Example: document abc in o365mailbox_5_7 lands in the target as o365mailbox_5_7_abc,
			// with index o365mailbox_5_7 and originalId abc; CountUpdateObject filters the temp
			// index on that index field.
			JSONObject requestBody=new JSONObject().put("source",source).put("dest",destination).put("script",script);
			HttpEntity entity=new NStringEntity(requestBody.toString(), ContentType.APPLICATION_JSON);
			Map<String,String> params=Collections.emptyMap();
			reindexThreadPool.runTask(new ReindexThread(targetIndex,params,entity));
		}
		catch(Exception e)
		{
			LogWriter.elasticsearch.severe("Office365: Exception in ESReindexer.reindex: "+LogWriter.getStackTrace(e));
		}
	}
}

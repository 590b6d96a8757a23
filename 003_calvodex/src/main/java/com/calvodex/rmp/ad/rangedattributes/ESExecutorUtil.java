/*
 * Runs a prepared search on one index without returning hits and reads back two shapes of
 * aggregation result. executeAndRetrieveBSAggHits collects back link ids, plus status and priority
 * for GPO links, either from a top hits aggregation or from nested terms buckets.
 * executeAndRetrieveLatestBackupId reads one max value. Each call first executes with retry, and
 * each returns an empty or zero result instead of throwing.
 */
package com.calvodex.rmp.ad.rangedattributes;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESRetriever;

import java.util.Map;

import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.Aggregation;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.filter.Filter;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.metrics.max.Max;
import org.elasticsearch.search.aggregations.metrics.tophits.TopHits;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs the aggregations over the linked attribute (ranged) and version indices of the backup
 * and reads their results back.
 */
public class ESExecutorUtil extends ESRetriever {

    public ESExecutorUtil(String index) {
        super(index);
        // Size 0 asks Elasticsearch for aggregations only; nothing here reads the hit list.
        setSize(0);
    }

    /**
     * Back link ids of the links found by the "filterAgg" aggregation, in ascending order, under
     * "result"; for GPO links also their "status" and "priority". A listing of the changes of one
     * backup reads the "top" hits, the Total listing the "guidAggregation" buckets that survived
     * the bucket selector.
     */
    public JSONObject executeAndRetrieveBSAggHits(String backLinkField, int changes, boolean isGPOLink) {
        JSONObject result = new JSONObject();
        JSONArray ids = new JSONArray();
        JSONArray status = new JSONArray();
        JSONArray priority = new JSONArray();
        try {
            executeWithRetry();
            Aggregations aggregations = getAggregations();
            // A missing filterAgg leaves every array empty, so the result is an empty list rather
            // than an error.
            Filter filter = aggregations == null ? null : (Filter) aggregations.get("filterAgg");
            if (filter != null) {
                Aggregation top = filter.getAggregations().get("top");
                if (top instanceof TopHits) {
                    for (SearchHit hit : ((TopHits) top).getHits().getHits()) {
                        add(hit.getSourceAsMap(), backLinkField, isGPOLink, ids, status, priority);
                    }
                } else {
                    // Without a top aggregation the nested buckets are walked, and only the first
                    // topDocs hit of each merged bucket contributes an id.
                    Terms guids = (Terms) filter.getAggregations().get("guidAggregation");
                    for (Terms.Bucket bucket : guids.getBuckets()) {
                        Terms merged = (Terms) bucket.getAggregations().get("mergedLinksAggregation");
                        for (Terms.Bucket mergedBucket : merged.getBuckets()) {
                            TopHits topDocs = (TopHits) mergedBucket.getAggregations().get("topDocs");
                            if (topDocs != null && topDocs.getHits().getHits().length > 0) {
                                add(topDocs.getHits().getHits()[0].getSourceAsMap(), backLinkField, isGPOLink, ids, status, priority);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Ids gathered before the exception are still returned.
            LogWriter.elasticsearch.severe("ESExecutorUtil.executeAndRetrieveBSAggHits " + LogWriter.getStackTrace(e));
        }
        result.put("result", ids);
        if (isGPOLink) {
            result.put("status", status);
            result.put("priority", priority);
        }
        return result;
    }

    private static void add(Map<String, Object> source, String backLinkField, boolean isGPOLink, JSONArray ids, JSONArray status, JSONArray priority) {
        Object id = source.get(backLinkField);
        if (id == null) {
            return;
        }
        // Numeric ids are taken as long. A non numeric string throws, which ends the whole listing
        // at the caller's catch.
        ids.put(id instanceof Number ? ((Number) id).longValue() : Long.parseLong(id.toString()));
        if (isGPOLink) {
            // Status and priority are appended only after an id, with JSON null for a missing key,
            // so index i of all three arrays describes the same link.
            status.put(source.containsKey("STATUS") ? source.get("STATUS") : JSONObject.NULL);
            priority.put(source.containsKey("PRIORITY") ? source.get("PRIORITY") : JSONObject.NULL);
        }
    }

    /** Value of the "maxAgg" max inside the nested "filter1"/"filter2" filters; 0 when nothing matched. */
    public long executeAndRetrieveLatestBackupId() {
        try {
            executeWithRetry();
            Aggregations aggregations = getAggregations();
            if (aggregations == null) {
                return 0L;
            }
            Filter filter1 = (Filter) aggregations.get("filter1");
            Filter filter2 = (Filter) filter1.getAggregations().get("filter2");
            Max max = (Max) filter2.getAggregations().get("maxAgg");
            double value = max.getValue();
            // An Elasticsearch max over no documents yields negative infinity, which maps to 0
            // just like a missing aggregation. A missing filter1 or filter2 throws and also gives
            // 0.
            return Double.isInfinite(value) || Double.isNaN(value) ? 0L : (long) value;
        } catch (Exception e) {
            LogWriter.elasticsearch.severe("ESExecutorUtil.executeAndRetrieveLatestBackupId " + LogWriter.getStackTrace(e));
            return 0L;
        }
    }
}

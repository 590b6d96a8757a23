/*
 * Stores String values in a database table keyed by Long ids and exposes them through
 * CacheInterface, with one shared instance. Every read filters rows through getValidCriteria, so
 * only rows flagged valid and not past their expiration time are returned. After a read that finds
 * rows, updateLastAccessed stamps those same fetched rows with the current time and writes them
 * back. Writes go straight to the table: put and putAll insert new rows and return the generated
 * ids, set overwrites an existing row, and validate/invalidate flip the validity flag without
 * removing rows.
 */
package com.calvodex.o365.server.cache;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import static com.calvodex.o365.server.cache.CacheConstants.CACHE_ID;
import static com.calvodex.o365.server.cache.CacheConstants.CACHE_TABLE_NAME;
import static com.calvodex.o365.server.cache.CacheConstants.IS_VALID;
import static com.calvodex.o365.server.cache.CacheConstants.LAST_ACCESSED_IN_MILLIS;
import static com.calvodex.o365.server.cache.CacheConstants.VALUE;

/**
 * Keys are the table's generated CACHE_ID values and values are the VALUE column, so callers
 * obtain keys from put or putAll rather than choosing them.
 */
public class DatabaseCache implements CacheInterface<Long,String> {

    private static Logger logger = Logger.getLogger("O365Logger");
    /**
     * Lazily created shared instance; every method works on the database, so the object itself
     * carries no per-call state.
     */
    private static DatabaseCache cacheObj = null;
    public static DatabaseCache getInstance()
    {
        // The check is repeated inside the class lock so two threads arriving together create only
        // one instance.
        if(cacheObj==null)
        {
            synchronized (DatabaseCache.class)
            {
                if(cacheObj==null)
                {
                    cacheObj = new DatabaseCache();
                }
            }
        }
        return cacheObj;
    }

    @Override
    public String getIfPresent(Long key) throws Exception {
        String value = null;
        Criteria criteria = new Criteria(Column.getColumn(CACHE_TABLE_NAME, CACHE_ID), key, 0);
        // The key criteria is ANDed onto the validity filter, so an invalidated row reads as
        // absent here even though isPresent still reports it.
        DataObject dataObject = CommonUtil.getPersistenceLite().get(CACHE_TABLE_NAME, getValidCriteria().and(criteria));
        if (!dataObject.isEmpty()) {
            Row row = dataObject.getFirstRow(CACHE_TABLE_NAME);
            value = (String) row.get(VALUE);
            // Only reached when a row was found, so misses never cause a write.
            updateLastAccessed(dataObject);
        }
        return value;
    }

    @Override
    public Map<Long, String> getAllPresent() throws Exception {
        Map<Long, String> allValues = new HashMap<>();
        DataObject dataObject = CommonUtil.getPersistenceLite().get(CACHE_TABLE_NAME,getValidCriteria());
        if(!dataObject.isEmpty())
        {
            Iterator rows = dataObject.getRows(CACHE_TABLE_NAME);
            while(rows.hasNext())
            {
                Row row = (Row) rows.next();
                Long key = (Long) row.get(CACHE_ID);
                String value = (String) row.get(VALUE);
                allValues.put(key,value);
            }
            // One write-back touches all returned rows with the same timestamp.
            updateLastAccessed(dataObject);
        }
        return allValues;
    }

    @Override
    public Map<Long, String> getAllPresent(List<Long> keys) throws Exception {
        Map<Long, String> keyValues = new HashMap<>();
        // The criteria is built from the whole key array, so a single query fetches the rows; keys
        // with no valid row are simply missing from the returned map.
        Criteria criteria = new Criteria(Column.getColumn(CACHE_TABLE_NAME, CACHE_ID), keys.toArray(), 8);

        DataObject dataObject = CommonUtil.getPersistenceLite().get(CACHE_TABLE_NAME, getValidCriteria().and(criteria));
        if (!dataObject.isEmpty()) {
            Iterator rowIterator = dataObject.getRows(CACHE_TABLE_NAME);
            while (rowIterator.hasNext()) {
                Row row = (Row) rowIterator.next();
                Long key = (Long) row.get(CACHE_ID);
                String value = (String) row.get(VALUE);
                keyValues.put(key,value);
            }
            updateLastAccessed(dataObject);
        }
        return keyValues;
    }

    @Override
    public Long set(Long key, String value) throws Exception {
        UpdateQuery updateQuery = new UpdateQueryImpl(CACHE_TABLE_NAME);
        updateQuery.setCriteria(new Criteria(Column.getColumn(CACHE_TABLE_NAME, CACHE_ID), key, 0));
        updateQuery.setUpdateColumn(VALUE, value);
        updateQuery.setUpdateColumn(IS_VALID, true);
        updateQuery.setUpdateColumn(LAST_ACCESSED_IN_MILLIS, System.currentTimeMillis());
        CommonUtil.getPersistenceLite().update(updateQuery);
        return key;
    }

    @Override
    public Map<Long, String> setAll(Map<Long, String> map) throws Exception {
        return null;
    }

    @Override
    public Long put(String value) throws Exception {
        DataObject dataObject = new WritableDataObject();
        Row row = new Row(CACHE_TABLE_NAME);
        row.set(VALUE,value);
        row.set(IS_VALID,true);
        row.set(LAST_ACCESSED_IN_MILLIS, System.currentTimeMillis());
        dataObject.addRow(row);
        CommonUtil.getPersistenceLite().add(dataObject);
        // The id is read from the row object after the add call.
        return (Long) row.get(CACHE_ID);
    }

    @Override
    public Map<Long, String> putAll(List<String> values) throws Exception {
        Map<Long, String> result = new HashMap<>();
        DataObject dataObject = new WritableDataObject();
        for(String value: values)
        {
            Row row = new Row(CACHE_TABLE_NAME);
            row.set(VALUE,value);
            row.set(IS_VALID,true);
            row.set(LAST_ACCESSED_IN_MILLIS, System.currentTimeMillis());
            // Ids are generated on each row before the single batch add, so the result map can be
            // filled while rows are still being built; two equal strings still get two entries
            // because each row gets its own id.
            DataAccess.generateValues(row);
            result.put((Long) row.get(CACHE_ID),value);
            dataObject.addRow(row);
        }
        // All rows are written in one add call after the loop.
        CommonUtil.getPersistenceLite().add(dataObject);
        return result;
    }

    @Override
    public boolean isPresent(Long key) throws Exception {
        DataObject dataObject = CommonUtil.getPersistenceLite().get(CacheConstants.CACHE_TABLE_NAME, new Criteria(Column.getColumn(CACHE_TABLE_NAME, CACHE_ID),key, 0));
        return !dataObject.isEmpty();
    }

    @Override
    public boolean isValid(Long key) throws Exception {
        DataObject dataObject = CommonUtil.getPersistenceLite().get(CACHE_TABLE_NAME, getValidCriteria().and(new Criteria(Column.getColumn(CACHE_TABLE_NAME, CACHE_ID), key, 0)));
        return !dataObject.isEmpty();
    }

    @Override
    public void delete(Long key) throws Exception {
        DeleteQuery deleteQuery = new DeleteQueryImpl(CacheConstants.CACHE_TABLE_NAME);
        deleteQuery.setCriteria(new Criteria(Column.getColumn(CacheConstants.CACHE_TABLE_NAME, CACHE_ID), key, 0));
        CommonUtil.getPersistenceLite().delete(deleteQuery);
    }

    @Override
    public void deleteAll(List<Long> keys) throws Exception {
        DeleteQuery deleteQuery = new DeleteQueryImpl(CacheConstants.CACHE_TABLE_NAME);
        deleteQuery.setCriteria(new Criteria(Column.getColumn(CacheConstants.CACHE_TABLE_NAME, CACHE_ID), keys.toArray(),8));
        CommonUtil.getPersistenceLite().delete(deleteQuery);

    }

    @Override
    public void deleteAll() throws Exception {
        DeleteQuery deleteQuery = new DeleteQueryImpl(CacheConstants.CACHE_TABLE_NAME);
        CommonUtil.getPersistenceLite().delete(deleteQuery);
    }

    @Override
    public void validate(Long key) throws Exception {
        UpdateQuery updateQuery = new UpdateQueryImpl(CACHE_TABLE_NAME);
        updateQuery.setCriteria(new Criteria(Column.getColumn(CACHE_TABLE_NAME, CACHE_ID), key, 0));
        updateQuery.setUpdateColumn(IS_VALID, true);
        CommonUtil.getPersistenceLite().update(updateQuery);
    }

    @Override
    public void validate(List<Long> keys) throws Exception {
        UpdateQuery updateQuery = new UpdateQueryImpl(CACHE_TABLE_NAME);
        updateQuery.setCriteria(new Criteria(Column.getColumn(CACHE_TABLE_NAME, CACHE_ID), keys.toArray(), 8));
        updateQuery.setUpdateColumn(IS_VALID, true);
        CommonUtil.getPersistenceLite().update(updateQuery);
    }

    @Override
    public void invalidate(Long key) throws Exception {
        UpdateQuery updateQuery = new UpdateQueryImpl(CACHE_TABLE_NAME);
        updateQuery.setCriteria(new Criteria(Column.getColumn(CACHE_TABLE_NAME, CACHE_ID), key, 0));
        updateQuery.setUpdateColumn(IS_VALID, false);
        CommonUtil.getPersistenceLite().update(updateQuery);
    }

    @Override
    public void invalidate(List<Long> keys) throws Exception {
        UpdateQuery updateQuery = new UpdateQueryImpl(CACHE_TABLE_NAME);
        updateQuery.setCriteria(new Criteria(Column.getColumn(CACHE_TABLE_NAME, CACHE_ID), keys.toArray(), 8));
        updateQuery.setUpdateColumn(IS_VALID, false);
        CommonUtil.getPersistenceLite().update(updateQuery);
    }

    public static Criteria getValidCriteria() {
        // The current time is taken once per call, so one query compares all rows against the same
        // instant.
        return getValidCriteria(System.currentTimeMillis());
    }

    // Valid rows are those flagged valid that either never expire or expire after the given time
    public static Criteria getValidCriteria(Long timeInMillis) {
        Criteria isValid = new Criteria(Column.getColumn(CacheConstants.CACHE_TABLE_NAME, CacheConstants.IS_VALID), true, 0);
        Criteria nullCrit = new Criteria(Column.getColumn(CacheConstants.CACHE_TABLE_NAME, CacheConstants.EXPIRATION_TIME), null, 0);
        // Worked example: checked at time 1000, a valid row expiring at 1500 passes, one expiring
        // at 900 fails, and one with no expiration time always passes.
        Criteria notExpired = new Criteria(Column.getColumn(CacheConstants.CACHE_TABLE_NAME, CacheConstants.EXPIRATION_TIME), timeInMillis, 5);
        return isValid.and(nullCrit.or(notExpired));
    }

    private void updateLastAccessed(DataObject dataObject)
    {
        updateLastAccessed(dataObject,System.currentTimeMillis());
    }

    /**
     * The rows in the passed DataObject are changed in place before being written back.
     */
    private void updateLastAccessed(DataObject dataObject, Long timeInMillis)
    {
        try
        {
            if(!dataObject.isEmpty())
            {
                Iterator rows = dataObject.getRows(CacheConstants.CACHE_TABLE_NAME);
                while(rows.hasNext()) {
                    Row row = (Row) rows.next();
                    row.set(CacheConstants.LAST_ACCESSED_IN_MILLIS, timeInMillis);
                }
                // The whole fetched DataObject is written back, which is why callers pass the same
                // object they read from.
                CommonUtil.getPersistenceLite().update(dataObject);
            }
        }
        catch (DataAccessException e){
            logger.log(Level.INFO,"Exception: DatabaseCache::updateLastAccessed() ", e);
        }
    }

    /**
     * Sets EXPIRATION_TIME on every row the criteria selects; a null expirationTime makes those
     * rows never expire under getValidCriteria, and failures are only logged.
     */
    private void setExpirationTime(Criteria criteria, Long expirationTime)
    {
        try{
            UpdateQuery updateQuery = new UpdateQueryImpl(CacheConstants.CACHE_TABLE_NAME);
            updateQuery.setCriteria(criteria);
            updateQuery.setUpdateColumn(CacheConstants.EXPIRATION_TIME, expirationTime);
            CommonUtil.getPersistenceLite().update(updateQuery);
        }
        catch (DataAccessException e){
            logger.log(Level.INFO,"Exception: DatabaseCache::setExpirationTime() ", e);
        }
    }
}

/*
 * Keeps a process-wide registry of NodeMapper objects keyed by repository id, in a
 * ConcurrentHashMap held by a lazily created singleton. ESNodeDetails.registerAllNodeObjects fills
 * it in bulk through registerAll. The other methods add, read or drop single entries, or report
 * whether any entries exist.
 */
package com.calvodex.rmp.es.node;

import com.calvodex.rmp.common.LogWriter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class NodeCollectionManager
{
    private static NodeCollectionManager instance = null;
    private ConcurrentHashMap<Long,NodeMapper> nodeHash = null;
    private static Logger logger = LogWriter.elasticsearch;
    
    /**
     * The instance is created inside a class-level lock, so concurrent first calls still produce a
     * single instance.
     */
    public static NodeCollectionManager getCollectionManager()
    {
        synchronized(NodeCollectionManager.class)
        {
            if (instance == null)
            {
                instance = new NodeCollectionManager();
            }
        }   
        return instance;
    }
    
    private NodeCollectionManager()
    {
        logger.info("API called: NodeCollectionManager.NodeCollectionManager()");
        nodeHash = new ConcurrentHashMap<>();
    }  
    
    public NodeMapper getNodeObject(Long repositoryId)
    {
        logger.info("API called: NodeCollectionManager.getNodeObject("+repositoryId+")");
        return nodeHash.get(repositoryId);
    }
    
    public void deleteNodeObject(Long repositoryId)
    {
        logger.info("API called: NodeCollectionManager.deleteBackupObject("+repositoryId+")");
        if (nodeHash.containsKey(repositoryId))
        {
            nodeHash.remove(repositoryId);           
        }        
    }    
    
    /**
     * The long is boxed to a Long key, so it matches lookups made with Long ids. putIfAbsent keeps
     * an existing mapper, and the containsKey test only avoids building an unused NodeMapper.
     */
    public void registerNode(long repositoryId)
    {
        logger.info("API called: NodeCollectionManager.registerNode("+repositoryId+")");
        if (!nodeHash.containsKey(repositoryId))
        {
            nodeHash.putIfAbsent(repositoryId, new NodeMapper(repositoryId));
        }
    }
    
    /**
     * Unlike registerNode, put replaces an existing mapper for the same id, and ids absent from
     * the argument are left untouched. The parameter shadows the field, so the registry is reached
     * through this.nodeHash. Keys must be Long and values NodeMapper, or the casts throw
     * ClassCastException.
     */
    public void registerAll(HashMap nodeHash)
    {
        logger.info("API called: NodeCollectionManager.registerAll()");
        Iterator keySetIterator = nodeHash.keySet().iterator();
        while(keySetIterator.hasNext())
        {
            Long repositoryId = (Long)keySetIterator.next();
            NodeMapper nodeMapper = (NodeMapper)nodeHash.get(repositoryId);
            this.nodeHash.put(repositoryId, nodeMapper);
        }
    }
    
    public boolean areNodesRegistered()
    {
        return nodeHash != null && !nodeHash.isEmpty();
    }
}

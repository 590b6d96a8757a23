/*
 * Contract every node of a flow meets: build loads its definition, bindNode links it to a
 * successor and its source, initialize prepares it for one execution, and execute records its
 * outcome and successor in the shared FlowState.
 */
package com.calvodex.o365.server.flow;

import java.util.ArrayList;

import org.json.JSONObject;

public interface FlowObject {
    Object execute(JSONObject jsonObject, FlowState state);

    Long getId();

    String getName();

    int getOrder();

    void setOrder(int order);

    void build(Object flowObject) throws Exception;

    void bindNode(FlowObject flowObject, FlowObject sourceFlowObject, String node);

    void setType(int type);

    int getType();

    ArrayList<FlowObject> getNodeObjects();

    void initialize(Flow flow, FlowObject nodeobject, Long executionId, JSONObject jsonObject) throws Exception;

    FlowObject getPreviousObject();
}

package com.calvodex.o365.server.flow;

/**
 * Holds what every node of a flow shares (id, name, order in the flow, type); the subclasses
 * (FlowTask, FlowCondition, FlowTimer) give the execution, building and binding of the node.
 */
public abstract class AbstractFlowObject implements FlowObject {

    protected Long id;
    protected String name;
    protected int order;
    protected int type;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getOrder() {
        return order;
    }

    @Override
    public void setOrder(int order) {
        this.order = order;
    }

    @Override
    public void setType(int type) {
        this.type = type;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + id + ", " + name + "]";
    }
}

/*
 * Holds eight public JSONObject slots, each null until its setter or a direct field write stores a
 * map. The setters only assign the reference, so later changes a caller makes to the passed object
 * also show in the stored one.
 */
package com.calvodex.ads.fw.layout;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Per-session cache of the layout data models that LayoutBean builds, one map per kind of model,
 * each keyed by the id the model was built for.
 */
public class LayoutDataContainer implements Serializable {

    /**
     * Serialization compares this value when an instance is read back and refuses data written
     * with a different value.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Every slot starts null rather than empty, so a reader has to treat null as "nothing stored
     * yet".
     */
    public JSONObject layouts = null;
    public JSONObject tabs = null;
    public JSONObject tabContainers = null;
    public JSONObject containers = null;
    public JSONObject containerMenus = null;
    public JSONObject containerOptions = null;
    public JSONObject containerComponent = null;
    public JSONObject rhsContainers = null;

    public void setLayout(JSONObject layouts) {
        this.layouts = layouts;
    }

    public void setTab(JSONObject tabs) {
        this.tabs = tabs;
    }

    public void setTabContainer(JSONObject tabContainers) {
        this.tabContainers = tabContainers;
    }

    public void setContainer(JSONObject containers) {
        this.containers = containers;
    }

    public void setContainerMenus(JSONObject containerMenus) {
        this.containerMenus = containerMenus;
    }

    public void setContainerOptions(JSONObject containerOptions) {
        this.containerOptions = containerOptions;
    }

    public void setContainerComponent(JSONObject containerComponent) {
        this.containerComponent = containerComponent;
    }

    public void setRHSContainers(JSONObject rhsContainers) {
        this.rhsContainers = rhsContainers;
    }
}

package com.calvodex.ads.fw.onpremise.elasticsearch.cluster;

/**
 * The actions that node and cluster management runs through ClusterActions and ClusterTask.
 */
public class ClusterHandler {

    public enum Action {
        EDIT_CONFIGURATION,
        ADD_NODE,
        DELETE,
        START,
        STOP,
        UPDATE_STATIC_SETTING,
        RETRY,
        RESTART,
        REVERT,
        DELETE_NOW,
        START_CLUSTER,
        STOP_CLUSTER,
        RESTARTES;

        /**
         * The action of this name (case ignored), or null for an unknown name.
         */
        public static Action getAction(String name) {
            if (name == null) {
                return null;
            }
            for (Action action : values()) {
                if (action.name().equalsIgnoreCase(name.trim())) {
                    return action;
                }
            }
            return null;
        }
    }
}

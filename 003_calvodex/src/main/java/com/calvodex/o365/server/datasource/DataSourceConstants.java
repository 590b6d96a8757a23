package com.calvodex.o365.server.datasource;

import java.util.logging.Logger;

/**
 * Kinds of data source that a management task or automation reads its objects from
 * (O365DataSourceConfig.DATA_SOURCE_TYPE).
 */
public class DataSourceConstants {

    public static Logger logger = Logger.getLogger("O365Logger");

    public enum DataSourceType {
        CSV(1),
        REPORT(2);

        private final int dataSourceType;

        DataSourceType(int dataSourceType) {
            this.dataSourceType = dataSourceType;
        }

        public int getDataSourceType() {
            return dataSourceType;
        }

        /**
         * The type of the stored value, null when the value is null or no type has it.
         */
        public static DataSourceType getDataSource(Integer dataSourceType) {
            if (dataSourceType == null) {
                return null;
            }
            for (DataSourceType type : values()) {
                if (type.dataSourceType == dataSourceType) {
                    return type;
                }
            }
            return null;
        }
    }
}

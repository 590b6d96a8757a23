package com.calvodex.rmp.recovery;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The rollback search's SQL condition, built from a filter as parseRollbackFilter reads it. */
class SearchFilterTest {

    @Test
    void theRollbackSearchTakesTheBackupsFromTheFromDateToTheToDate() {
        SearchFilter filter = SearchFilter.parseRollbackFilter(new JSONObject("{\"domain\":1,\"objectMask\":1,\"page\":0,\"pageSize\":10,\"from\":1000,\"to\":5000,\"backups\":[]}"));
        HashMap<String, Object> param = new HashMap<>();
        Matcher range = Pattern.compile("start_time between :(\\w+) and :(\\w+)").matcher(SearchFilter.getRollbackSearchFilterQuery(filter, param));
        assertTrue(range.find());
        assertTrue(((Timestamp) param.get(range.group(1))).before((Timestamp) param.get(range.group(2))), param.toString());
        filter.backups = null;
        Object[] bounds = (Object[]) com.calvodex.rmp.rollback.RollbackUtil.getOperationIdCriteria(filter).getRightCriteria().getValue();
        assertTrue(bounds[0].toString().compareTo(bounds[1].toString()) < 0, java.util.Arrays.toString(bounds));
    }
}

/*
 * Builds and updates the product's feedback settings as JSON objects. getFeedbackStatus returns
 * either only the product settings, or the FeedbackUtil status merged with forms, custom fields,
 * product settings and a country list read from the ADSCountries table. updateFeedbackSettings
 * turns a reminder snooze, an ask-later choice or a rating into timestamp or flag entries, then
 * saves them through FeedbackUtil. Both methods log any exception and return whatever JSON they
 * had built before it.
 */
package com.calvodex.ads.fw.feedback;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedbackHandler {

    public static Logger logger = Logger.getLogger("ADSlogger");

    public static JSONObject getFeedbackStatus(JSONObject params) {
        JSONObject status = new JSONObject();
        try {
            if (params.optBoolean("GET_PRODUCT_DETAILS")) {
                status.put("PRODUCT_SETTINGS", FeedbackUtil.getFeedbackProductDetails());
                // Without GET_BOTH the caller gets only PRODUCT_SETTINGS. With GET_BOTH this early
                // object is discarded when status is reassigned below, and the product settings
                // are added again.
                if (!params.optBoolean("GET_BOTH")) {
                    return status;
                }
            }
            status = FeedbackUtil.getFeedbackStatus();
            status.put("FEEDBACK_FORMS", FeedbackUtil.getFeedbackForms());
            status.put("CUSTOM_FIELDS", FeedbackUtil.getCustomFields());
            status.put("PRODUCT_SETTINGS", FeedbackUtil.getFeedbackProductDetails());

            DataObject dO = CommonUtil.getPersistence().get("ADSCountries", (Criteria) null);
            Iterator iter = dO.getRows("ADSCountries");
            JSONArray countryNames = new JSONArray();

            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                String name = (String) row.get("CO");
                String countryCode = (String) row.get("C");
                // Each country becomes an option entry: its name serves as both the client and the
                // server value, and its code is carried under the data name "cncode".
                JSONObject countryDetails = new JSONObject();
                countryDetails.put("CLIENT_VALUE", name);
                countryDetails.put("SERVER_VALUE", name);
                countryDetails.put("DATA_NAME", "cncode");
                countryDetails.put("DATA_VALUE", countryCode);
                countryNames.put(countryDetails);
            }
            status.put("COUNTRIES_LIST", countryNames);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while getting feedback status: ", e);
        }
        return status;
    }

    public static JSONObject updateFeedbackSettings(JSONObject feedbackParams) {
        JSONObject status = new JSONObject();
        try {
            JSONObject params = FeedbackUtil.getFeedbackParams();

            if (feedbackParams.optBoolean("UPDATE_REMINDER")) {
                // STATUS 0 snoozes the reminder. For example, REMINDER_DAYS "5" gives 5 ×
                // 86,400,000 = 432,000,000 ms added to the current time. Any other status saves
                // the caller's params without a new reminder time.
                if (feedbackParams.optInt("STATUS") == 0) {  // snooze reminder
                    Long resetInterval = TimeUnit.DAYS.toMillis(Long.valueOf(params.optString("REMINDER_DAYS", "5")));
                    Long time = System.currentTimeMillis() + resetInterval;
                    feedbackParams.put("REMINDER_TIME", time);
                }
                status.put("sSTATUS", "ads.feedback.update_reminder_success");
            } else if (feedbackParams.optBoolean("ASK_ME_LATER")) {
                // getString throws when RATING_INTERVAL is absent, so control goes to the catch
                // block: nothing is saved and the status is empty. The later-time is stored as a
                // string here, while REMINDER_TIME is stored as a Long.
                Long interval = TimeUnit.DAYS.toMillis(Long.valueOf(params.getString("RATING_INTERVAL")));
                Long time = System.currentTimeMillis() + interval;
                feedbackParams.put("PRODUCT_RATING_LATER_TIME", time.toString());
                feedbackParams.remove("ASK_ME_LATER");
                status.put("sSTATUS", "ads.feedback.ask_later_success");
            } else if (feedbackParams.optBoolean("UPDATE_RATING")) {
                feedbackParams.put("IS_RATED", "true");
                feedbackParams.remove("UPDATE_RATING");
                FeedbackUtil.updateFeedbackParams(feedbackParams);
                status.put("sSTATUS", "ads.feedback.thank_you_for_rating");
            }
            // Runs for every request. A request with none of the three flags saves its params as
            // given and returns an empty status.
            FeedbackUtil.updateFeedbackParams(feedbackParams);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while updating feedback params: ", e);
        }
        return status;
    }


}

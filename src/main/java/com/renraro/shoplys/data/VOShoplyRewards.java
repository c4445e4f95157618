/*
 * Holds one reward read from a JSONObject: an id, two image values, a message, a points value and
 * a retailer, all kept as strings. The constructor fills every field with a default and then
 * overwrites it with the JSON value when the key is present. After that, the fields are read and
 * changed only through the plain getters and setters.
 */
package com.renraro.shoplys.data;

import com.renraro.shoplys.utils.ShoplyBaseException;

import org.json.JSONException;
import org.json.JSONObject;

public class VOShoplyRewards {

    private static final String JTAG_REWARD_ID = "rewardId";
    private static final String JTAG_REWARD_IMAGE = "rewardImage";
    private static final String JTAG_REWARD_MESSAGE = "rewardMessage";
    private static final String JTAG_POINTS = "points";
    private static final String JTAG_FEATURED_IMAGE = "featuredImage";
    private static final String JTAG_REWARD_RETAILER="rewardRetailer";

    private String rewardId;
    private String rewardImage;
    private String rewardMessage;
    private String points;
    private String featuredImage;
    private String rewardRetailer;

    /**
     * Each field gets its default right before its own key is checked, so a missing key keeps "-1"
     * for the id, "0" for points and "" for the rest. If a read throws, the fields assigned before
     * it keep their values, but the fields after it stay null. For example, a null obj fails at
     * the first has call, so every field stays null.
     */
    public VOShoplyRewards(JSONObject obj) {

        try {

            rewardId = "-1";
            if (obj.has(JTAG_REWARD_ID)) {
                rewardId = obj.getString(JTAG_REWARD_ID);
            }
            rewardImage = "";
            if (obj.has(JTAG_REWARD_IMAGE)) {
                rewardImage = obj.getString(JTAG_REWARD_IMAGE);
            }
            featuredImage = "";
            if (obj.has(JTAG_FEATURED_IMAGE)) {
                featuredImage = obj.getString(JTAG_FEATURED_IMAGE);
            }
            rewardMessage = "";
            if (obj.has(JTAG_REWARD_MESSAGE)) {
                rewardMessage = obj.getString(JTAG_REWARD_MESSAGE);
            }
            points = "0";
            if (obj.has(JTAG_POINTS)) {
                points = obj.getString(JTAG_POINTS);
            }
            rewardRetailer = "";
            if (obj.has(JTAG_REWARD_RETAILER)) {
                rewardRetailer = obj.getString(JTAG_REWARD_RETAILER);
            }

        } catch (JSONException e) {
            // Both handlers pass the exception to ShoplyBaseException and do not rethrow it, so
            // the caller always gets an object back, even a partly filled one.
            new ShoplyBaseException().ShoplyBaseException(e);

        } catch (Exception e) {
            new ShoplyBaseException().ShoplyBaseException(e);
        }
    }

    public String getRewardId() {
        return rewardId;
    }

    public void setRewardId(String rewardId) {
        this.rewardId = rewardId;
    }

    public String getRewardImage() {
        return rewardImage;
    }

    public void setRewardImage(String rewardImage) {
        this.rewardImage = rewardImage;
    }

    public String getRewardMessage() {
        return rewardMessage;
    }

    public void setRewardMessage(String rewardMessage) {
        this.rewardMessage = rewardMessage;
    }

    public String getPoints() {
        return points;
    }

    public void setPoints(String points) {
        this.points = points;
    }

    public String getFeaturedImage() {
        return featuredImage;
    }

    public void setFeaturedImage(String featuredImage) {
        this.featuredImage = featuredImage;
    }

    public String getRewardRetailer() {
        return rewardRetailer;
    }

    public void setRewardRetailer(String rewardRetailer) {
        this.rewardRetailer = rewardRetailer;
    }
}

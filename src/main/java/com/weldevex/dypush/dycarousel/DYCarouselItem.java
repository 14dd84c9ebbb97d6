package com.weldevex.dypush.dycarousel;

import org.json.JSONObject;

/**
 * One product of a carousel notification, an entry of DYProducts. It uses the notification's own
 * keys: DYTitle, DYMessageText, DYMedia (the image URL) and DYOpenAction.
 */
public class DYCarouselItem {

    public String mTitle;
    public String mText;
    public String mImageUrl;
    public String mOpenAction;
    public String mImageFileLocation;
    public String mImageFileName;

    public DYCarouselItem(JSONObject item) {
        mTitle = item.optString("DYTitle");
        mText = item.optString("DYMessageText");
        mImageUrl = item.optString("DYMedia");
        mOpenAction = item.optString("DYOpenAction");
    }

    public String getTitle() {
        return mTitle;
    }

    public String getText() {
        return mText;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public String getOpenAction() {
        return mOpenAction;
    }

    public String getImageFileLocation() {
        return mImageFileLocation;
    }

    public void setImageFileLocation(String imageFileLocation) {
        mImageFileLocation = imageFileLocation;
    }

    public void setImageFileName(String imageFileName) {
        mImageFileName = imageFileName;
    }
}

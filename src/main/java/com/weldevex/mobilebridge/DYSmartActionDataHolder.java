/*
 * Parses one smart-action JSON object into fields for either a native overlay or an HTML
 * variation, and downloads any image it refers to. Build it with the JSON and call extractData
 * once before reading the getters, which until then return the defaults of -1 or null. extractData
 * reads the position, duration and closing values first. If subType names a known native overlay,
 * it fills the overlay fields and stops. Otherwise it reads the HTML variation, its size and the
 * optional image-template parameters. Image downloads happen synchronously inside extractData.
 */
package com.weldevex.mobilebridge;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import com.weldevex.dyjshandler.DYJSHandler;
import com.weldevex.dylogger.DYLogger;
import com.weldevex.dyutils.net.DYDownloaderUtil;
import com.weldevex.dyutils.str.DYStrUtils;
import com.weldevex.ui.DYUIUtils;

import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class DYSmartActionDataHolder {
    public String mHtml = null;
    /**
     * -1 means the value was not read; mBackground and mOpacity stay -1 unless position is 0.
     */
    public int mWidth = -1;
    public int mHeight = -1;
    public int mPosition = -1;
    public int mDuration = -1;
    public int mBackground = -1;
    public int mClosing = -1;
    public float mOpacity = -1;
    public String  mImageURL, mImageLink;
    public Bitmap mImage;
    public JSONObject mData;

    public boolean mNativeOverlay = false;
    public String mNativeOverlaySubType;
    public JSONObject mNativeOverlayParams;
    public String mNativeLayoutName;

    public DYSmartActionDataHolder(JSONObject data) {
        mData = data;
    }

    public String getNativeLayoutName() {
        return mNativeLayoutName;
    }

    public String getNativeSubType() {
        return mNativeOverlaySubType;
    }

    public JSONObject getOverlayParams() {
        return mNativeOverlayParams;
    }

    public String getHtml() {
        return mHtml;
    }

    public String getImageUrl() {
        return mImageURL;
    }

    public String getImageLink() {
        return mImageLink;
    }

    public Bitmap getImage() {
        return mImage;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getPosition() {
        return mPosition;
    }

    public int getDuration() {
        return mDuration;
    }

    public int getBackground() {
        return mBackground;
    }

    public int getClosing() {
        return mClosing;
    }

    public float getOpacity() {
        return mOpacity;
    }

    public boolean isNativeOverlay() {
        return mNativeOverlay;
    }

    public JSONObject getSelectedVar() {
        return mData;
    }

    /**
     * Returns false for null data or any exception, such as a missing required key; fields set
     * before the failure keep their values. Example: position 1, duration 5, closing 0, subType
     * "DYMessageBarOverlay" and an overlayParams object set mNativeOverlay and the layout name,
     * then return true without reading variation.
     */
    public boolean extractData() {
        boolean extractDone = true;

        if (mData == null) return false;

        try {
            extractCommonData();
            // A JSON null subType comes back from getString as the text "null", so it is treated
            // the same as no subType.
            if (mData.has("subType") && !mData.getString("subType").equals("null")) {
                mNativeOverlaySubType = mData.getString("subType");
                mNativeOverlay = true;
                // overlayParams must be an object whenever a subType is present, even an unknown
                // one, or getJSONObject throws and extractData returns false.
                mNativeOverlayParams = DYJSHandler.getInstance().sanitizeOverlayParams(mData.getJSONObject("overlayParams"));
                switch (mNativeOverlaySubType) {
                    case "DYMessageBarOverlay":
                        extractMessageBarOverlay();
                        break;
                    case "DYMessageOverlay":
                        extractMessageOverlay();
                        break;
                    // An unknown subType falls through to the HTML path, but mNativeOverlaySubType
                    // and mNativeOverlayParams keep the values set above.
                    default:
                        mNativeOverlay = false;
                }
                if (mNativeOverlay) {
                    return true;
                }
            }
            extractHtmlData();
        } catch (Throwable ex) {
            DYLogger.sendErrorLogMsg(ex, DYStrUtils.buildStr("Failed to extract smart action props from json", mData.toString()));
            extractDone = false;
        }

        return extractDone;
    }

    private void extractCommonData() throws JSONException {
        mPosition = mData.getInt("position");
        mDuration = mData.getInt("duration");
        mClosing = mData.getInt("closing");

        // background and opacity are only read for position 0
        if (mPosition == 0) {
            mBackground = mData.getInt("background");
            mOpacity = (float) mData.getDouble("opacity");
        }
    }

    private void extractMessageOverlay() throws JSONException {
        mNativeLayoutName = "dy_message_overlay";
        // The overlay params must hold image.content, or extraction fails; DENSITY_DEFAULT marks
        // the source as 160 dpi.
        String imageURL = mNativeOverlayParams.getJSONObject("image").getString("content");
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDensity = DisplayMetrics.DENSITY_DEFAULT;
        mImage = DYDownloaderUtil.downloadImage(imageURL, options);
    }

    private void extractMessageBarOverlay() {
        mNativeLayoutName = "dy_message_bar_overlays";
    }

    private void extractHtmlData() throws JSONException {
        // The HTML path needs variation, width and height; a missing key makes extractData return
        // false.
        mHtml = mData.getString("variation");
        mWidth = mData.getInt("width");
        mHeight = mData.getInt("height");
        getImageData();
    }

    private void getImageData() {
        // Image data is read only when the HTML holds the template marker, and any failure is
        // swallowed, so mImageURL or mImage may stay null while extraction still succeeds.
        if (mHtml != null && mHtml.contains("!--DY_MOBILE_IMAGE_TEMPLATE--")) {
            try {
                JSONObject imageParams = getImageParams();
                mImageURL = extractImageURL(imageParams);
                mImageLink = extractImageLink(imageParams);
                if (mImageURL != null) {
                    mImage = DYUIUtils.getBitmapFromImageURL(mImageURL);
                }
            } catch (Throwable ex) {
                // DO NOTHING
            }
        }
    }

    private JSONObject getImageParams() throws JSONException {
        JSONObject imageParams;
        // params is either an object whose "html" entry holds the image parameters or a string of
        // JSON text; if it is absent, the string parse throws and getImageData drops the image.
        JSONObject paramsJSON = mData.optJSONObject("params");
        if (paramsJSON == null) {
            String sParams = mData.optString("params");
            imageParams = new JSONObject(sParams);
        } else {
            imageParams = paramsJSON.getJSONObject("html");
        }
        return imageParams;
    }

    private String extractImageURL(JSONObject imageParams) throws JSONException {
        String sImageURL = imageParams.getJSONObject("Image URL").getString("value");
        sImageURL = decodeURL(sImageURL);
        // Prefixes "http:" only when "http" appears nowhere, so a value that starts with two
        // slashes becomes an http URL and an https value is left as it is.
        if (!sImageURL.contains("http")) {
            sImageURL = "http:" + sImageURL;
        }
        return sImageURL;
    }

    private String extractImageLink(JSONObject imageParams) throws JSONException {
        String imageLink = imageParams.getJSONObject("Image Link").getString("value");
        imageLink = decodeURL(imageLink);
        return imageLink;
    }

    private String decodeURL(String sURL) {
        // On a decode failure the input is returned unchanged; a successful decode also turns '+'
        // into a space.
        try {
            sURL = URLDecoder.decode(sURL, "UTF-8");
        } catch (Throwable ignore) {
        }
        return sURL;
    }
}

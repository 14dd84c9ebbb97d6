/*
 * Holds the data the application passes for one mobile smart object: the target view, its props
 * JSON, and values pulled out of them. setSoProps reads the HTML from "selectedVar" and, when it
 * carries the image template marker, pulls the image URL and link out of params.html. The preview
 * methods run the same lookups on preview JSON after rebuilding it into that shape. The view is
 * held weakly, so view-based getters return null or false once it is collected, and parse failures
 * are swallowed or logged rather than thrown.
 */
package com.weldevex.dyjshandler;

import android.annotation.SuppressLint;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.weldevex.dylogger.DYLogger;
import com.weldevex.dyutils.str.DYStrUtils;

import java.lang.ref.WeakReference;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint( {"InlinedApi", "NewApi"})
public class DYSmartObjDataHolder
{
    public String mFallbackURL;
    public String mHTMLCode;
    public String mImageLink;
    public String mImageURL;
    public String mSmartObjID;
    public JSONObject mSoProps;
    // A weak reference does not keep the view alive, so this holder cannot hold on to a destroyed
    // screen.
    public WeakReference<View> mViewRef;
    // Stays 0 when the holder is built with a null view; setView compares it to detect a changed
    // id.
    public int mId;

    /**
     * A place it hold all the data received from the Application for mobile smart object.
     */
    public DYSmartObjDataHolder(View view)
    {
        mViewRef = new WeakReference<>(view);
        if(view != null)
        {
            mId = view.getId();
        }
    }

    private JSONObject createDataFromPreview(JSONObject previewData) throws JSONException
    {
        // The decoded "params" string is wrapped as {"params": ...} so the params.html paths used
        // for props also work here; if the decoded text is not valid JSON this throws
        // JSONException.
        String previewJson = "{\"params\":" + decodeURL(previewData.getString("params")) + "}";
        return new JSONObject(previewJson);
    }

    private String decodeURL(String str)
    {
        try
        {
            // A '+' becomes a space; on any failure, such as a malformed % escape, the input is
            // returned unchanged.
            str = URLDecoder.decode(str, "UTF-8");
        }
        catch (Throwable t)
        {
            // ignore exception
        }
        return str;
    }

    private String getImageLink(JSONObject query) throws JSONException
    {
        // A missing level anywhere along the path throws JSONException to the caller.
        return decodeURL(query.getJSONObject("params").getJSONObject("html").getJSONObject("Image Link").getString("value"));
    }

    private String getImageURL(JSONObject query) throws JSONException
    {
        String imageURL = decodeURL(query.getJSONObject("params").getJSONObject("html").getJSONObject("Image URL").getString("value"));
        return imageURL.contains("http")? imageURL : "http:" + imageURL;
    }

    private void setHTML(JSONObject jsonObj, String html)
    {
        if (html != null)
        {
            mHTMLCode = html;
        }

        // If a lookup fails, the image fields keep whatever values they held before.
        if(html.contains("!--DY_MOBILE_IMAGE_TEMPLATE--"))
        {
            try
            {
                mImageURL = getImageURL(jsonObj);
                mImageLink = getImageLink(jsonObj);
            }
            catch (Throwable ignored) {}
        }
    }

    public String getFallbackURL() {
        return mFallbackURL;
    }

    public String getHTMLCode() {
        return mHTMLCode;
    }

    public String getImageLink() {
        return mImageLink;
    }

    public String getImageURL() {
        return mImageURL;
    }

    /**
     * Returns preview data for mobile smart object.
     */
    public String getPreviewData(JSONObject previewData)
    {
        String data = null;
        try
        {
            // An ImageView yields the preview image URL and a WebView the decoded HTML; any other
            // view, or a collected one, yields null.
            if(getView() instanceof ImageView)
            {
                data = getImageURL(createDataFromPreview(previewData));
            }
            else if(getView() instanceof WebView)
            {
                data = decodeURL(previewData.getString("selectedVar"));
            }
        }
        catch (Throwable t)
        {
            DYLogger.e(t);
        }
        return data;
    }

    public String getPreviewImageLink(JSONObject previewData)
    {
        String data = null;
        try
        {
            if(getView() instanceof ImageView)
            {
                data = getImageLink(createDataFromPreview(previewData));
            }
        }
        catch (Throwable ignored) {}
        return data;
    }

    public String getSmartObjID() {
        return mSmartObjID;
    }

    public JSONObject getSoProps() {
        return mSoProps;
    }

    public View getView() {
        return mViewRef.get();
    }

    public boolean isWebView()
    {
        return mViewRef.get() instanceof WebView;
    }

    public void setFallbackURL(String fallbackURL)
    {
        mFallbackURL = decodeURL(fallbackURL);
    }

    public void setSmartObjID(String smartObjID) {
        mSmartObjID = smartObjID;
    }

    public void setSoProps(JSONObject soProps)
    {
        try
        {
            // Null or empty props skip extraction but are still stored below; a missing
            // "selectedVar" throws and is logged.
            if( soProps != null && soProps.length() > 0 )
            {
                String html = soProps.getString("selectedVar");
                setHTML(soProps, html);
            }
        }
        catch (Throwable t)
        {
            DYLogger.e(t, DYStrUtils.buildStr("Failed to extract data from smart object error=", t.getMessage()));
        }
        mSoProps = soProps;
    }

    public void setView(View view)
    {
        // A null view is ignored, so the previous reference remains.
        if(view == null)
        {
            return;
        }

        int id = view.getId();
        // The reference is replaced when the id changes or the view is another one, e.g. a screen
        // recreated with the same id.
        if(mId != id || mViewRef.get() != view)
        {
            mId = id;
            mViewRef = new WeakReference<>(view);
        }
    }
}

package com.dorsalin.sdk.models

import android.net.Uri
import android.text.TextUtils

import com.dorsalin.sdk.util.currentTimeSeconds

/**
 * A class that represents a single user's campaign tracking click.
 * @property source The source of the campaign.
 * @property campaign name of the campaign.
 * @property content The content visible to the user.
 * @property medium The medium visible to the user.
 * @property term The term visible to the user.
 * @property payload payload visible to the user.
 * @property [createdAt] Timestamp with the creation time of this object.
 * @property [completeUrl] Full URL with a click tracking data.
 */
internal data class CampaignClickInfo(
    var source: String?,
    var campaign: String?,
    var content: String?,
    var medium: String?,
    var term: String?,
    var payload: String?,
    val createdAt: Double = currentTimeSeconds(),
    val completeUrl: String
) {

    /**
     * Absent utm_* or xnpe_cmp parameters become null fields. completeUrl keeps the whole URI,
     * including parameters not mapped to fields. createdAt is the construction time in seconds.
     * Because isValid checks only payload, a click without xnpe_cmp is invalid even when all utm
     * values are present.
     */
    constructor(data: Uri) : this(
        source = data.getQueryParameter("utm_source"),
        campaign = data.getQueryParameter("utm_campaign"),
        content = data.getQueryParameter("utm_content"),
        medium = data.getQueryParameter("utm_medium"),
        term = data.getQueryParameter("utm_term"),
        payload = data.getQueryParameter("xnpe_cmp"),
        createdAt = currentTimeSeconds(),
        completeUrl = data.toString()
    )

    /**
     * Whether the click carries a non-empty campaign payload.
     */
    val isValid: Boolean
        get() = !TextUtils.isEmpty(payload)
}

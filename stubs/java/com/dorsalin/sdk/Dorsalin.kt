// Stand-in for the Dorsalin analytics SDK's entry point (com.dorsalin.sdk.Dorsalin): keeps the
// customer, the tracked events and the customer cookie in memory instead of sending them.
package com.dorsalin.sdk

import com.dorsalin.sdk.models.CustomerIds
import com.dorsalin.sdk.models.PropertiesList
import com.dorsalin.sdk.util.currentTimeSeconds

import java.util.UUID

object Dorsalin {
    /** One tracked event: its type, its timestamp in seconds and its properties. */
    data class Event(val eventType: String?, val timestamp: Double?, val properties: PropertiesList)

    var customerIds: CustomerIds? = null
        private set
    var customerProperties: PropertiesList? = null
        private set
    val events = mutableListOf<Event>()

    /** The anonymous customer's cookie; a new one after anonymize. */
    var customerCookie: Any? = UUID.randomUUID().toString()
        private set

    fun identifyCustomer(customerIds: CustomerIds, properties: PropertiesList) {
        this.customerIds = customerIds
        customerProperties = properties
    }

    fun trackEvent(properties: PropertiesList, timestamp: Double? = currentTimeSeconds(), eventType: String?) {
        events.add(Event(eventType, timestamp, properties))
    }

    fun anonymize() {
        customerIds = null
        customerProperties = null
        events.clear()
        customerCookie = UUID.randomUUID().toString()
    }
}

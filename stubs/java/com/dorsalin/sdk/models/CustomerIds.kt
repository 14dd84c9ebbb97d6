// Stand-in for the Dorsalin SDK's customer ids (com.dorsalin.sdk.models.CustomerIds): id type -> value.
package com.dorsalin.sdk.models

class CustomerIds {
    val ids = HashMap<String, String?>()

    fun withId(type: String, value: String?): CustomerIds {
        ids[type] = value
        return this
    }

    override fun toString(): String = ids.toString()
}

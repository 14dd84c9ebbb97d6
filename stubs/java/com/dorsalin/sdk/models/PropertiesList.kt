// Stand-in for the Dorsalin SDK's event/customer properties (com.dorsalin.sdk.models.PropertiesList).
package com.dorsalin.sdk.models

data class PropertiesList(val properties: HashMap<String, Any>)

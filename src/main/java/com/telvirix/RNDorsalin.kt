/*
 * Exposes Dorsalin SDK operations to React Native JavaScript: identifying a customer, tracking
 * events, signing out, reading the cookie id and recording push consent. Most methods wrap the SDK
 * call in try/catch. They report to a JS callback with a fixed success string, or with "Error"
 * after logging the exception. As a result, callers cannot tell failure causes apart. getPushToken
 * and isPushEnabled answer through a Promise instead. No state is kept between calls; each method
 * reads what it needs from its arguments or the SDK.
 */
package com.telvirix

import android.app.Activity
import android.util.Log

import com.dorsalin.sdk.Dorsalin
import com.dorsalin.sdk.models.CustomerIds
import com.dorsalin.sdk.models.PropertiesList
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.google.android.gms.common.api.internal.LifecycleCallback
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult

import androidx.core.app.NotificationManagerCompat

import j.r.a.d.t.f0
import j.r.a.d.t.f_2
import j.r.a.d.t.g0
import j.r.a.d.t.k_2
import j.r.a.d.t.y

import java.util.concurrent.Executor

import org.json.JSONObject

class RNDorsalin(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

  /**
   * JavaScript looks up this module by the returned string, so changing it breaks every JS caller.
   */
  override fun getName(): String {
    return "RNDorsalin"
  }

  @ReactMethod
  fun updateCustomer(customer: ReadableMap, callback: Callback) {

    try {
      // The JS map is converted to JSON so that a missing field surfaces as an exception.
      // getString throws when email, first_name, last_name or mobile is absent, and the catch then
      // reports "Error" without calling the SDK.
      val json = JSONObject(customer.toHashMap())

      Log.i("kDebug", json.toString())

      // The email serves both as the customer identifier and as a property, so the same value is
      // sent twice.
      val customerId = CustomerIds()
        .withId(
          "email",
          json.getString("email")
        )

      val properties =
        PropertiesList(
          hashMapOf(
            "first_name" to json.getString("first_name"),
            "last_name" to json.getString("last_name"),
            "email" to json.getString("email"),
            "mobile" to json.getString("mobile")
          )
        )

      Dorsalin.identifyCustomer(
        customerId,
        properties
      )
      callback.invoke("Customer Updated Successfully")
    } catch (e: Exception) {
      Log.e("kDebug", e.toString())
      callback.invoke("Error")
    }

  }

  @ReactMethod
  fun trackEvent(eventType: String, context: ReadableMap, callback: Callback) {
    try {
      // The whole context map is passed through unchanged as event properties, with eventType
      // named explicitly.
      Dorsalin.trackEvent(
        PropertiesList(context.toHashMap()),
        eventType = eventType
      )
      callback.invoke("Event Registered Successfully")
    } catch (e: Exception) {
      Log.e("kDebug", e.toString())
      callback.invoke("Error")
    }

  }

  @ReactMethod
  fun signOut(callback: Callback) {
    try {
      // Success is reported whenever anonymize returns without throwing.
      Dorsalin.anonymize()
      callback.invoke("User information cleared Successfully")
    } catch (e: Exception) {
      Log.e("kDebug", e.toString())
      callback.invoke("Error")
    }

  }

  @ReactMethod
  fun getPushToken(promise: Promise) {
    // Without a current activity nothing runs, and the promise is rejected.
    val currentActivity: Activity? = reactApplicationContext.currentActivity
    if (currentActivity == null) {
      promise.reject("E_NO_ACTIVITY", "No current activity")
    }
    currentActivity?.let { activity ->

      //IMP: Get Push Token for Android
      val task = FirebaseInstanceId.getInstance().getInstanceId()
      val executor: Executor = k_2.a
      g0.a(executor)
      // The listener resolves the promise with the result's token, or with null when the result is
      // null.
      val listener = y<InstanceIdResult>(executor, object : f_2<InstanceIdResult> {
        override fun a(result: InstanceIdResult?) {
          val token = result?.token
          //IMP: Returning Push Token to React Native
          promise.resolve(token)
        }
      })
      task.b_3.a(listener)
      // Tie the listener to the activity's lifecycle
      val fragment = LifecycleCallback.a(j.r.a.d.g.m.p.i_2(activity))
      val stopCallback = fragment.a("TaskOnStopCallback", f0.a::class.java)
      (stopCallback ?: f0.a(fragment)).a(listener)
      task.f()
    }
  }

  @ReactMethod
  fun getCookieId(callback: Callback) {
    try {
      // If customerCookie is null, Kotlin's nullable toString yields the text "null", which is
      // sent as a normal result rather than "Error".
      callback.invoke(Dorsalin.customerCookie.toString())
    } catch (e: Exception) {
      Log.e("kDebug", e.toString())
      callback.invoke("Error")
    }

  }

  @ReactMethod
  fun enablePush(callback: Callback) {
    try {

      // Push consent is recorded as a "consent" event with action accept, category mobile_push and
      // valid_until unlimited; disablePush sends the same shape with action reject.
      val propertiesList = PropertiesList(
        hashMapOf(
          "action" to "accept",
          "category" to "mobile_push",
          "valid_until" to "unlimited"
        )
      )
      Dorsalin.trackEvent(
        propertiesList,
        eventType = "consent"
      )

      callback.invoke("Push Notification registered successfully in Dorsalin")
    } catch (e: Exception) {
      Log.e("kDebug", e.toString())
      callback.invoke("Error")
    }

  }

  @ReactMethod
  fun disablePush(callback: Callback) {
    try {
      val propertiesList = PropertiesList(
        hashMapOf(
          "action" to "reject",
          "category" to "mobile_push",
          "valid_until" to "unlimited"
        )
      )

      Dorsalin.trackEvent(
        propertiesList,
        eventType = "consent"
      )

      callback.invoke("Push Notification registered successfully in Dorsalin")
    } catch (e: Exception) {
      Log.e("kDebug", e.toString())
      callback.invoke("Error")
    }
  }

  @ReactMethod
  fun isPushEnabled(promise: Promise) {
    // This reads the system notification setting for the app, independent of any consent events
    // sent through enablePush or disablePush. It resolves true or false and has no reject path.
    val areNotificationsEnabled =
      NotificationManagerCompat.from(reactApplicationContext).areNotificationsEnabled()
    promise.resolve(areNotificationsEnabled)
  }

}

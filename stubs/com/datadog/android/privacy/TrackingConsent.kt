// Stand-in for Datadog's Android SDK v1 tracking consent (com.datadog.android.privacy).
package com.datadog.android.privacy

/**
 * Only GRANTED is defined here; Datadog also has NOT_GRANTED and PENDING.
 */
enum class TrackingConsent { GRANTED }

// Stand-in for Datadog's Android SDK v1 configuration (com.datadog.android.core.configuration): plain values.
package com.datadog.android.core.configuration

import com.datadog.android.DatadogSite

data class Credentials(
  val clientToken: String,
  val envName: String,
  val variant: String,
  val rumApplicationId: String?,
  val serviceName: String?,
)

data class Configuration(
  val logsEnabled: Boolean,
  val tracesEnabled: Boolean,
  val crashReportsEnabled: Boolean,
  val rumEnabled: Boolean,
  val site: DatadogSite,
) {
  class Builder(
    private val logsEnabled: Boolean,
    private val tracesEnabled: Boolean,
    private val crashReportsEnabled: Boolean,
    private val rumEnabled: Boolean,
  ) {
    private var site = DatadogSite.US1

    fun useSite(site: DatadogSite) = apply { this.site = site }
    fun build() = Configuration(logsEnabled, tracesEnabled, crashReportsEnabled, rumEnabled, site)
  }
}

/*
 * Error names for SIM availability checks, each carrying its wire string.
 */
package io.welnovel.app.mobilenative.libs

enum class SimAvailabilityErrorName(val value: String) {
  Unknown("unknown"),
}

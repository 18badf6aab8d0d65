package app.tvinfo.core

/**
 * Exact-set equality rejects both additions and removals.
 */
fun capabilityFeaturesCurrent(advertised: Set<String>, current: Set<String>): Boolean =
    advertised == current

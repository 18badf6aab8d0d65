/*
 * Declares an empty class with no members or behavior.
 */
package app.tvinfo.core

class UsageTimelineExternalSyntheticBackport0

/*
 * Same artifact means equal id, versionCode, sha256 and bytes; a null other never matches.
 */
package app.tvinfo.agent

import app.tvinfo.core.TVUpdateCandidate

fun TVUpdateCandidate.sameArtifact(other: TVUpdateCandidate?) =
    other != null &&
        id == other.id &&
        versionCode == other.versionCode &&
        sha256 == other.sha256 &&
        bytes == other.bytes

/*
 * Accepts update signers only when both sets are non-empty and multiple signers match exactly, or
 * a lone installed signer appears in the candidate's history.
 */
package app.tvinfo.core

fun updateSignersCompatible(installed: Set<String>, candidate: Set<String>, candidateHistory: Set<String>): Boolean =
    installed.isNotEmpty() && candidate.isNotEmpty() && if (installed.size > 1 || candidate.size > 1) installed == candidate else candidateHistory.contains(installed.first())

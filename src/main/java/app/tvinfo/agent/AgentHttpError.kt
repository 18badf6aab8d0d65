/*
 * Carries the HTTP status and a derived error code, which is also the message.
 */
package app.tvinfo.agent

class AgentHttpError(val status: Int, val code: String) : Exception(code)

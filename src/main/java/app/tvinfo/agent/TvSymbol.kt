/*
 * Lists eight symbol constants, from Television to Settings, in declaration order.
 */
package app.tvinfo.agent

enum class TvSymbol { Television, Calendar, Shield, Windows, Apps, Person, Connection, Settings }

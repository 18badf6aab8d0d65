// Stand-in for the family service (a server that commands other machines, which can't be had
// here), written from the app's calls. The family's state, kept in memory.
package familyservice

import org.json.JSONObject

/** One body the app sent, with the device it came from ("" before pairing). */
class Received(val deviceId: String, val body: JSONObject) {
  override fun toString() = "$deviceId $body"
}

/** Reminder media handed to [FamilyService.queueReminder]; [download] serves it from the media host. */
class Media(val bytes: ByteArray, val durationSeconds: Int = 0, val download: Boolean = false)

/** What the parent's phone shows for a PIN reset: the challenge and its 8-digit code. */
data class PinResetGrant(val challengeId: String, val code: String)

internal class Pairing(
  val id: String, val code: String, val challengeToken: String, val devicePublicKey: String,
  val nonce: String, val deviceName: String, val expiresAt: String, val expiresAtMs: Long,
) {
  var expired = false
  var familyId: String? = null
  var deviceId: String? = null
  var idempotencyKey: String? = null
  var credentials: JSONObject? = null
}

internal class Asset(
  val id: String, val kind: String, val bytes: ByteArray, val durationSeconds: Int,
  val download: Boolean, val token: String, val sha256: String,
)

internal class Command(val json: JSONObject, val media: Map<String, Asset>, val deadline: Long) {
  val receipts = HashMap<Long, String>()
  var seq = 0L
  var stage = ""
  var revoked = false
}

internal class ResetGrant(
  val id: String, val token: String, val recoveryHash: String, val expiresAt: Long,
  val expectedRevision: Long?,
) {
  var completed = false
  var cancelled = false
}

internal class Device(val id: String, val familyId: String, val name: String) {
  var revoked = false
  var capabilityRevision = 0L
  var passwordRevision: Long? = null
  var connection = JSONObject().put("revision", 1L).put("heartbeatSeconds", 300).put("offlineAfterSeconds", 600)
  val features = linkedMapOf(
    "textReminders" to true, "imageReminders" to true, "audioReminders" to true, "ruleEditing" to true,
  )
  var policyRevision = 0L
  var policySettings: JSONObject? = null
  var manualLock = JSONObject().put("revision", 0L)
  val lockIds = HashMap<Long, String>()
  var relief = JSONObject().put("revision", 0L)
  val reliefIds = HashMap<Long, String>()
  var viewerRevision = 0L
  var desired: JSONObject? = null
  var applied: JSONObject? = null
  val viewerEvents = HashSet<String>()
  var timeSettings: JSONObject? = null
  var viewerPreferences: JSONObject? = null
  val commands = LinkedHashMap<String, Command>()
  val resets = LinkedHashMap<String, ResetGrant>()
  val adminChanges = LinkedHashMap<String, JSONObject>()
  val adminCompleted = HashSet<String>()
  var catalogRevision = 0L
  var catalogRefresh = 0L
  var catalogRequest = ""
  var appliedResetId = ""
  val eventIds = HashSet<String>()
}

internal class Release(
  val id: String, val versionCode: Long, val versionName: String, val packageName: String,
  val minSdk: Int, val abis: List<String>, val apk: ByteArray, val sha256: String, val notes: String,
  val token: String,
) {
  var withdrawn = false
}

// Stand-in for the family service (a server that commands other machines, which can't be had
// here), written from the app's calls. This part is its licence server: it always refuses.
package familyservice

import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import org.json.JSONObject

/**
* Signs the `serviceEntitlement` envelope that every device sync carries. The payload always
* refuses service (managed, not available, not enabled, state NO_SEAT, no service or lease time).
* The EC P-256 key pair is made at each start, for this envelope alone.
*/
internal class RefusingLicence {
  private val keys = KeyPairGenerator.getInstance("EC")
    .apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
  private val publicKey = Base64.getEncoder().encodeToString(keys.public.encoded)
  private var sequence = 0L

  @Synchronized
  fun envelope(familyId: String, deviceId: String, now: Long): JSONObject {
    // Strictly increasing, also across restarts of the stand-in (the app drops replays).
    sequence = maxOf(sequence + 1, now)
    val payload = JSONObject()
      .put("managed", true).put("available", false).put("enabled", false)
      .put("state", "NO_SEAT")
      .put("familyId", familyId).put("deviceId", deviceId)
      .put("serverMillis", now).put("serviceUntil", 0L).put("leaseUntil", 0L)
      .put("resumeRevision", 0L).put("issuedSequence", sequence)
      .put("continuityVersion", 0).put("coverageStartMillis", 0L).put("activationMillis", 0L)
      .put("inviteGift", false).put("trialUntil", 0L)
      .toString()
    val signature = Signature.getInstance("SHA256withECDSA").run {
      initSign(keys.private); update(payload.toByteArray(Charsets.UTF_8)); sign()
    }
    return JSONObject()
      .put("payload", payload)
      .put("publicKey", publicKey)
      .put("signature", Base64.getEncoder().encodeToString(signature))
      .put("state", "NO_SEAT").put("available", false).put("controlEnabled", false)
  }
}

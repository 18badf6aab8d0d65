/*
 * Checks that a paired device publishes its launchable apps to the family service when a sync
 * calls for it, and stops once its entitlement is refused. The launcher helper registers
 * activities with Robolectric's package manager, and pair runs the pairing handshake and saves the
 * credentials. Each sync then fetches the device sync response and hands it to the publisher, and
 * waitFor polls until the service has received the catalog. Pairing must come before any sync,
 * because sync needs its access token.
 */
package app.tvinfo.agent

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import familyservice.FamilyService
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode

/**
 * J20 from behind the licence check: a device paired with the app's own key and request code that
 * has received no entitlement yet (as the code leaves it, allowed), then the stand-in's refusal.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class AppCatalogTest {
    private val context = appContext()
    private val service = FamilyService("target/stand-in/keystore.p12", "stand-in").start()
    private val api = AgentApi("https://service.example")

    @After fun stop() = service.stop()

    /** Pairs as NativeAgent does (device key, signed confirmation) and keeps the credentials. */
    private fun pair(): JSONObject {
        val state = NativeState(context)
        // The same nonce goes into the pairing request and into the signed message, so the two
        // must match.
        val nonce = "n".repeat(43)
        val pairing = api.request("POST", "/v1/pairings", JSONObject().put("devicePublicKey", state.publicKey())
            .put("nonce", nonce).put("deviceName", "TV").put("serviceEntitlementVersion", 1))
        val familyId = service.joinPairing(pairing.getString("displayCode"), "Lin family")
        // The signature covers these five values in this order, joined by newlines; changing a
        // value or the order changes the signed text.
        val message = listOf("tvinfo-pair-v1", pairing.getString("pairingId"), nonce, familyId, pairing.getString("expiresAt")).joinToString("\n")
        val credentials = api.request("POST", "/v1/pairings/${pairing.getString("pairingId")}/confirm",
            JSONObject().put("familyId", familyId).put("challengeToken", pairing.getString("challengeToken"))
                .put("signature", state.sign(message)).put("confirmed", true), pairing.getString("challengeToken"), "key-1")
        // Stored in NativeState so that code reading the state later finds the credentials.
        state.save(state.read().put("credentials", credentials))
        return credentials
    }

    private fun launcher(category: String, pkg: String, label: String) = shadowOf(context.packageManager).addResolveInfoForIntent(
        Intent(Intent.ACTION_MAIN).addCategory(category),
        ResolveInfo().apply {
            activityInfo = ActivityInfo().apply {
                packageName = pkg; name = "$pkg.Main"; exported = true
                applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
            }
        })

    private fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        // Checks every 100 ms and fails with the given name after 20 seconds.
        while (!done()) { check(System.currentTimeMillis() < end) { "timed out waiting for $what" }; Thread.sleep(100) }
    }

    @Test fun launchableAppsArePublishedOnRefreshAndNotOnceTheServiceIsRefused() {
        launcher(Intent.CATEGORY_LEANBACK_LAUNCHER, "com.example.video", "Video")
        // The video package answers both launcher categories; the home package also answers HOME.
        launcher(Intent.CATEGORY_LAUNCHER, "com.example.video", "Video")
        launcher(Intent.CATEGORY_LEANBACK_LAUNCHER, "com.example.home", "Home")
        launcher("android.intent.category.HOME", "com.example.home", "Home")
        val token = pair().getString("accessToken")
        val publisher = TVAppCatalogPublisher(context)
        // Each call fetches a fresh sync response and passes it to the publisher.
        fun sync() = api.request("GET", "/v1/device/sync", token = token).also(publisher::sync)

        // No entitlement has arrived yet, and the code treats that as allowed.
        assertTrue(ServiceAuthority.get(context).allowed())
        sync()
        waitFor("the catalog") { service.appCatalogs.size == 1 }
        val items = service.appCatalogs[0].body.getJSONArray("items")
        // Only the video app is published, even though both packages have leanback launcher
        // entries.
        assertEquals(1, items.length())
        assertEquals("com.example.video", items.getJSONObject(0).getString("appPackage"))
        assertEquals("Video", items.getJSONObject(0).getString("label"))
        assertEquals(service.currentDevice(), service.appCatalogs[0].deviceId)

        // Published, no refresh asked: nothing more; the family asks for a refresh: published again.
        sync(); Thread.sleep(1500)
        // The 1.5 s sleep leaves time for any unrequested publish to arrive, yet the count stays
        // at 1.
        assertEquals(1, service.appCatalogs.size)
        service.requestAppCatalogRefresh()
        sync()
        waitFor("the refreshed catalog") { service.appCatalogs.size == 2 }
        assertEquals(1L, service.appCatalogs[1].body.getLong("revision"))

        // The stand-in's refusal reaches ServiceAuthority: a refresh is no longer answered.
        val refused = api.request("GET", "/v1/device/sync", token = token)
        // Applying the refused entitlement makes allowed() return false.
        ServiceAuthority.get(context).apply(refused.getJSONObject("serviceEntitlement"))
        assertFalse(ServiceAuthority.get(context).allowed())
        service.requestAppCatalogRefresh()
        sync(); Thread.sleep(1500)
        // The refresh request goes unanswered, so the count stays at 2.
        assertEquals(2, service.appCatalogs.size)
    }
}

package app.tvinfo.agent

import android.content.Context
import android.util.AtomicFile
import android.util.Base64
import org.json.JSONObject
import java.io.File
import java.io.FileNotFoundException
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec

/**
 * The device's private JSON document named [name] ("" is the agent's own state), kept in
 * no-backup app storage and replaced atomically on every save, and the device key pair
 * (EC P-256) that signs pairing confirmations.
 */
class NativeState(context: Context, name: String = "") {
    private val dir = context.applicationContext.noBackupFilesDir
    private val file = AtomicFile(File(dir, if (name.isEmpty()) "native-state.json" else "native-state-$name.json"))

    /** The stored document, or an empty one when nothing has been saved yet. */
    fun read(): JSONObject = synchronized(lock) {
        try {
            JSONObject(String(file.readFully(), Charsets.UTF_8))
        } catch (_: FileNotFoundException) {
            JSONObject()
        }
    }

    fun save(value: JSONObject): Unit = synchronized(lock) { write(file, value.toString()) }

    /** The device public key as base64 of its X.509 encoding, the form the family service reads. */
    fun publicKey(): String = Base64.encodeToString(keyPair().public.encoded, Base64.NO_WRAP)

    /** Base64 of the SHA256withECDSA signature of the UTF-8 [message] under the device key. */
    fun sign(message: String): String {
        val signature = Signature.getInstance("SHA256withECDSA").apply {
            initSign(keyPair().private); update(message.toByteArray(Charsets.UTF_8))
        }
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP)
    }

    private fun keyPair(): KeyPair = synchronized(lock) {
        val keyFile = AtomicFile(File(dir, "device-key.json"))
        val stored = try { JSONObject(String(keyFile.readFully(), Charsets.UTF_8)) } catch (_: FileNotFoundException) { null }
        if (stored != null) {
            val factory = KeyFactory.getInstance("EC")
            return KeyPair(
                factory.generatePublic(X509EncodedKeySpec(Base64.decode(stored.getString("public"), Base64.NO_WRAP))),
                factory.generatePrivate(PKCS8EncodedKeySpec(Base64.decode(stored.getString("private"), Base64.NO_WRAP)))
            )
        }
        // The key pair is made once per installation and kept until the app's data is cleared.
        val pair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        write(keyFile, JSONObject()
            .put("public", Base64.encodeToString(pair.public.encoded, Base64.NO_WRAP))
            .put("private", Base64.encodeToString(pair.private.encoded, Base64.NO_WRAP)).toString())
        pair
    }

    private fun write(target: AtomicFile, text: String) {
        val stream = target.startWrite()
        try {
            stream.write(text.toByteArray(Charsets.UTF_8))
            target.finishWrite(stream)
        } catch (error: Throwable) {
            target.failWrite(stream)
            throw error
        }
    }

    private companion object {
        // One lock for every instance: each caller opens its own NativeState on the same files.
        val lock = Any()
    }
}

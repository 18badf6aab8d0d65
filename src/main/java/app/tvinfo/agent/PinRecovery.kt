/*
 * Keeps one persisted PIN recovery lease and decides whether it can still be used. A grant from
 * the server enters through offer. Codes are then checked by verifyRecoveryCode. authorize yields
 * a Proof, and consumed, acknowledged or discardCloudGrant close the lease. All store access runs
 * under one lock, and the observable available flag is only changed through posts to the main
 * thread.
 */
package app.tvinfo.agent

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.tvinfo.core.PinRecoveryLease
import app.tvinfo.core.available
import app.tvinfo.core.consume
import app.tvinfo.core.matchesCredential
import app.tvinfo.core.protocolJson
import app.tvinfo.core.verifyCode
import java.io.IOException
import java.security.NoSuchAlgorithmException
import java.time.Instant
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import org.json.JSONException
import org.json.JSONObject

/**
 * The starting value uses the same check as the periodic task; any read or decode failure yields
 * false.
 */
class PinRecovery private constructor(context: Context) { private val application=context.applicationContext; private val store=NativeState(context.applicationContext,"pin-recovery"); private val pins=PinSecurity(context); private val boot=BootIdentity(context).id; private val lock=Any(); private val main=Handler(Looper.getMainLooper()); var available by mutableStateOf(runCatching{synchronized(lock){lease(read())?.let{valid(it)}==true}}.getOrDefault(false)); private set
 /**
  * A missing or blank "lease" entry gives null, so a cleared store reads as having no lease.
  */
 private fun read()=store.read(); private fun lease(s:JSONObject)=s.optString("lease").takeIf{it.isNotBlank()}?.let{protocolJson.decodeFromString<PinRecoveryLease?>(it)}
 fun deviceScope()=NativeState(application).read().optJSONObject("credentials")?.optString("deviceId").orEmpty()
 /**
  * A lease counts only for this boot and before its elapsed-time deadline. It must also match the
  * current device id and password revision, and it must not be the lease behind the last PIN
  * reset.
  */
 private fun valid(l:PinRecoveryLease)=l.available(boot,SystemClock.elapsedRealtime())&&l.matchesCredential(deviceScope(),pins.passwordRevision())&&pins.lastResetId()!=l.id
 // Re-checks the stored lease every second and publishes the result on the main thread.
 init{Executors.newSingleThreadScheduledExecutor().scheduleWithFixedDelay({runCatching{synchronized(lock){lease(read())?.let{valid(it)}==true}}.onSuccess{v->main.post{available=v}}},0,1,TimeUnit.SECONDS)}
 /**
  * The deadline turns the server expiry into local elapsed time. For example, expiresAt 1,120,000
  * with serverNow 1,000,000 at elapsed 50,000 gives 170,000, which is 120 s ahead. Grants already
  * expired or more than 300 s ahead are ignored. A lease with the same id and boot keeps its
  * attempts and can only shorten its deadline.
  */
 @Throws(IOException::class,JSONException::class) fun offer(grant:JSONObject,serverNow:Long,device:String=deviceScope()){synchronized(lock){val now=SystemClock.elapsedRealtime(); val deadline=Instant.parse(grant.getString("expiresAt")).toEpochMilli()+now-serverNow; if(deadline<=now||deadline-now>300_000)return; val old=lease(read()); val id=grant.getString("challengeId"); if(old?.id==id&&(old.consumed||pins.lastResetId()==id))return; val revision=if(grant.has("expectedPasswordRevision"))grant.getLong("expectedPasswordRevision") else old?.takeIf{it.id==id}?.passwordRevision?:pins.passwordRevision(); if(device.isBlank()||device!=deviceScope()||revision!=pins.passwordRevision())return; val keep=old?.takeIf{it.id==id&&it.boot==boot}?.let{it.copy(untilElapsed=minOf(it.untilElapsed,deadline))}?:PinRecoveryLease(id,boot,deadline,grant.getString("recoveryHash"),old?.takeIf{it.id==id}?.attempts?:0,passwordRevision=revision,deviceId=device); store.save(JSONObject().put("lease",protocolJson.encodeToString(keep)).put("token",grant.getString("token")).put("serverAtReceipt",serverNow).put("elapsedAtReceipt",now)); main.post{available=valid(keep)}}}
 /**
  * With no lease, five attempts remain, and the count never drops below zero.
  */
 fun challengeId()=synchronized(lock){lease(read())?.takeIf{valid(it)}?.id}; fun attemptsRemaining()=synchronized(lock){(5-(lease(read())?.attempts?:0)).coerceAtLeast(0)}
 /**
  * The lease returned by verifyCode is saved before its verified flag is returned, so each try is
  * stored. A missing lease gives false, while an invalid one throws.
  */
 @Throws(IOException::class,NoSuchAlgorithmException::class,JSONException::class) fun verifyRecoveryCode(code:String):Boolean=synchronized(lock){read().let{s-> lease(s)?.let{if(!valid(it))error("Check failed."); val n=it.verifyCode(code,boot,SystemClock.elapsedRealtime()); store.save(s.put("lease",protocolJson.encodeToString(n))); n.verified }?:false}}
 /**
  * completedAt is the server time at receipt plus the elapsed time since then. For example,
  * 1,000,000 + (80,000 − 50,000) = 1,030,000 ms.
  */
 @Throws(JSONException::class) fun authorize(expectedChallenge:String?=null)=synchronized(lock){val s=read(); val l=lease(s)?:error("RECOVERY_AUTHORIZATION_REQUIRED"); if(!valid(l)||(expectedChallenge!=null&&expectedChallenge!=l.id))error("RECOVERY_EXPIRED_OR_PASSWORD_CHANGED"); l.consume(boot,SystemClock.elapsedRealtime()); Proof(l.id,Instant.ofEpochMilli(s.getLong("serverAtReceipt")+SystemClock.elapsedRealtime()-s.getLong("elapsedAtReceipt")).toString())}
 /**
  * The lease is kept but marked consumed, so offer ignores a repeat of this challenge.
  */
 @Throws(IOException::class,JSONException::class) fun consumed(id:String):Unit=synchronized(lock){val s=read(); val l=lease(s)?:error("RECOVERY_REQUIRED"); if(l.id!=id)error("Check failed."); store.save(s.put("lease",protocolJson.encodeToString(l.copy(consumed=true)))); main.post{available=false}}
 /**
  * This does not check expiry, so a finished reset can still be reported after the lease lapses.
  */
 @Throws(JSONException::class) fun pendingCompletion():Pair<String,JSONObject>?=synchronized(lock){read().let{s->lease(s)?.takeIf{pins.lastResetId()==it.id&&it.deviceId==deviceScope()}?.let{l->l.id to JSONObject().put("token",s.getString("token")).put("completedAt",pins.lastResetTime())}}}
 /**
  * Nothing is returned unless the lease is still valid.
  */
 fun progress(stage:String):Pair<String,JSONObject>?=synchronized(lock){read().let{s->lease(s)?.takeIf{valid(it)}?.let{l->l.id to JSONObject().put("token",s.getString("token")).put("stage",stage)}}}
 fun discardCloudGrant():Unit=synchronized(lock){store.save(JSONObject());main.post{available=false}}
 /**
  * The store is cleared only for a matching id, but available is always set to false.
  */
 fun acknowledged(id:String):Unit=synchronized(lock){if(lease(read())?.id==id)store.save(JSONObject());main.post{available=false}}
 data class Proof(val id:String,val completedAt:String)
 /**
  * Double-checked singleton built from the application context.
  */
 companion object{@Volatile private var instance:PinRecovery?=null; fun get(context:Context)=instance?:synchronized(this){instance?:PinRecovery(context.applicationContext).also{instance=it}}}}

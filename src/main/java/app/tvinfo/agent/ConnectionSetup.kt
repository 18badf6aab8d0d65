/*
 * Compose TV screens for first-run setup: a welcome page, then a page that links this TV to a
 * phone. TVSetupWelcome only moves focus and hands control back through onContinue or onClose.
 * TVConnectionSetup renders from the shared AgentRuntime.ui state and also checks ServiceAuthority
 * once a second. That state picks one of three panels: paired, awaiting confirmation, or showing a
 * code or message. One primary button either finishes the setup or starts, renews or repairs the
 * connection.
 */
package app.tvinfo.agent

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import kotlinx.coroutines.delay

/**
 * The code is split into groups of four joined by two spaces, so "12345678" shows as "1234  5678".
 * A length that is not a multiple of four leaves a shorter last group. The "tnum" feature gives
 * every digit the same width.
 */
@Composable
fun PairingCodeContent(code:String){Column(verticalArrangement=Arrangement.spacedBy(8.dp)){Text(tvText("电视配对码"),fontSize=TvType.section,lineHeight=TvType.sectionLine);Text(code.chunked(4).joinToString("  "),color=TvColors.accent,fontSize=TvType.code,fontWeight=FontWeight.SemiBold,lineHeight=TvType.codeLine,style=TvType.textStyle.copy(fontFeatureSettings="tnum"));Text(tvText("在手机打开「看一会」，选择「添加电视」并输入这 8 位数字。"),fontSize=TvType.body,lineHeight=TvType.bodyLine);Text(tvText("配对码 5 分钟有效，过期后会刷新。"),color=TvColors.muted,fontSize=TvType.caption,lineHeight=TvType.captionLine)}}
@Composable fun TVSetupWelcome(onContinue:()->Unit,onClose:()->Unit){
    // Focus goes to the start button on first composition, and Back calls onClose, the same action
    // as the on-screen back button.
    val first=remember{FocusRequester()};LaunchedEffect(Unit){first.requestFocus()};BackHandler{onClose()}
    TvBackScope{
    Column(Modifier.fillMaxSize().background(TvColors.background).padding(horizontal=48.dp,vertical=24.dp),verticalArrangement=Arrangement.spacedBy(18.dp)){
        Row(Modifier.fillMaxWidth(),verticalAlignment=Alignment.CenterVertically,horizontalArrangement=Arrangement.spacedBy(16.dp)){Text(tvText("欢迎使用看一会"),Modifier.weight(1f),fontSize=TvType.page,fontWeight=FontWeight.SemiBold);TvBackButton(onClick=onClose)}
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()),verticalArrangement=Arrangement.spacedBy(16.dp)){
            Text(tvText("只需连接一次，以后开机自动守约。"),fontSize=TvType.section,lineHeight=TvType.bodyLine)
            Text(tvText("1 电视授权  →  2 家长密码  →  3 家庭配对"),color=TvColors.accent,fontSize=TvType.body,lineHeight=TvType.bodyLine)
            // runCatching drops any exception from startActivity, so a device with no settings
            // screen to open leaves this page as it is.
            ProbePanel{val context=LocalContext.current;ProbeButton(tvText("打开系统设置"),Modifier,tone=TvActionTone.Secondary,onClick={runCatching{context.startActivity(Intent(Settings.ACTION_SETTINGS))}})}
        }
        ProbeButton(tvText("开始连接"),Modifier.focusRequester(first).tvBackOnUp(),tone=TvActionTone.Primary,onClick=onContinue)
    }
    }
}
@Composable fun TVConnectionSetup(activity:Activity,onComplete:()->Unit,onBack:()->Unit){
    // The first read is synchronous, so the first frame already shows the right service state
    // before polling begins.
    val ui=AgentRuntime.ui;var serviceEnabled by remember{mutableStateOf(ServiceAuthority.get(activity).allowed())}
    // This loop re-reads the service permission every 1000 ms. It stops only when this composable
    // leaves composition and its effect scope is cancelled.
    LaunchedEffect(Unit){while(true){serviceEnabled=ServiceAuthority.get(activity).allowed();delay(1000)}}
    var error by remember{mutableStateOf("")};val requester=remember{FocusRequester()}
    // Focus is re-requested whenever paired or needsConfirm changes. While needsConfirm is true,
    // focus is left alone; when the TV is not paired, no primary button holds the requester then.
    LaunchedEffect(ui.paired,ui.needsConfirm){if(!ui.needsConfirm)requester.requestFocus()};BackHandler{onBack()}
    TvBackScope{
    Column(Modifier.fillMaxSize().background(TvColors.background).padding(horizontal=48.dp,vertical=24.dp),verticalArrangement=Arrangement.spacedBy(16.dp)){
        Row(Modifier.fillMaxWidth(),horizontalArrangement=Arrangement.spacedBy(16.dp),verticalAlignment=Alignment.CenterVertically){Box(Modifier.weight(1f)){TvSectionHeading(if(ui.paired)tvText("家庭已连接")else tvText("把手机与电视连接起来"),tvText("1 电视授权  →  2 家长密码  →  3 家庭配对"))};TvBackButton(onClick=onBack)}
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()),verticalArrangement=Arrangement.spacedBy(14.dp)){
            // Panel priority: paired comes first, then needsConfirm, then the pairing code. If the
            // code is blank, the panel falls back to ui.message.
            if(ui.paired)ProbePanel{
                if(!serviceEnabled)Text(tvText("请在手机确认服务并启用这台电视；联网后自动生效。"),color=TvColors.accent,fontSize=TvType.body,lineHeight=TvType.bodyLine)
                Text(ui.family,fontSize=TvType.section,fontWeight=FontWeight.SemiBold);Text(tvText("开机自动沿用手机已确认的儿童或一起看设置；未设置时按儿童约定。"),fontSize=TvType.body,lineHeight=TvType.bodyLine);Spacer(Modifier.height(12.dp));Text(tvText("大人观看为限时授权，重启、到期或结束后恢复儿童保护。"),color=TvColors.muted,fontSize=TvType.body,lineHeight=TvType.bodyLine)
            }else if(ui.needsConfirm)PairingConfirmation(ui.family,AgentRuntime::confirm)
            else ProbePanel{if(ui.pairingCode.isNotBlank())PairingCodeContent(ui.pairingCode)else Text(tvText(ui.message),color=TvColors.muted,fontSize=TvType.body,lineHeight=TvType.bodyLine)}
            // error is filled only by the failure branch of the primary button below.
            if(error.isNotBlank())Text(error,color=TvColors.accent,fontSize=TvType.body)
        }
        if(ui.paired)ProbeButton(tvText("完成，返回观看"),Modifier.focusRequester(requester).tvBackOnUp(),tone=TvActionTone.Primary,onClick=onComplete)
        else if(!ui.needsConfirm)ProbeButton(tvText(if(ui.needsReconnect)"重新连接家庭"else if(ui.active)"重新生成配对码"else"生成配对码"),Modifier.focusRequester(requester).tvBackOnUp(),tone=TvActionTone.Primary,onClick={
            runCatching{if(ui.needsReconnect)AgentRuntime.repair()else if(ui.active)AgentRuntime.renew()else activity.startForegroundService(Intent(activity,AgentService::class.java).setAction("START"))}.onFailure{error=tvText("连接暂未启动，请检查系统限制。")}
        })
    }
    }
}

/*
 * Shows a full-screen, opaque overlay that locks the TV, with a home view plus sub-screens for PIN
 * entry, unlock choices and adult viewing duration. Every public entry posts to the main looper;
 * show either refreshes the window already open or builds it. Sub-screens replace the children of
 * one root LinearLayout, and returnToLock puts back the saved home children. State shared across
 * screens lives in fields: subScreenVisible marks an open sub-screen, backFromChild holds the back-key
 * action and refreshPin rebuilds the PIN pad. The window is rebuilt whenever the options it was
 * built with change.
 */
package app.tvinfo.agent

import android.content.Context
import android.graphics.PixelFormat
import android.graphics.text.LineBreaker
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.compose.ui.graphics.toArgb
import app.tvinfo.core.AdultViewingDuration
import java.io.File
import java.lang.ref.WeakReference
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/**
 * The unlock function gets a completion callback that must be called with the result; a false
 * result sends the user back to the home view while this window is still current.
 */
class LockOverlay(private val context: Context, private val unlock:((Boolean)->Unit)->Unit) {
    /**
     * show and close post their work here, so view changes always run on the UI thread whatever
     * thread calls them.
     */
    private val main=Handler(Looper.getMainLooper()); private val host=OverlayWindowHost(context, 100, true, localViewing=true)
    /**
     * current is the root of the live window; async callbacks compare it with their own root by
     * identity to detect that the window was closed or rebuilt.
     */
    private var attached:ScrollView?=null; private var current:LinearLayout?=null
    private var home:LockHomeView?=null
    /**
     * subScreenVisible is true while any sub-screen replaces home, not only the PIN pad; show then
     * leaves the screen untouched.
     */
    private var subScreenVisible=false; private var backFromChild:(()->Unit)?=null; private var refreshPin:(()->Unit)?=null; private var recoveryAtOpen=false
    /**
     * Options the live window was built with; if a later show passes different values, the window
     * is rebuilt.
     */
    private var manualAtOpen=false; private var choicesAtOpen=false; private var rebootAtOpen=false

    // Root layout that routes the remote's back key to the current sub-screen.
    private inner class BackKeyLinearLayout(context: Context):LinearLayout(context){
        /**
         * Back is consumed on both down and up, so the system never handles it; the action runs
         * only on ACTION_UP, so one press acts once. On the home view backFromChild is null and
         * back does nothing.
         */
        override fun dispatchKeyEvent(event:KeyEvent):Boolean=when(event.keyCode){
            KeyEvent.KEYCODE_BACK->{if(event.action==KeyEvent.ACTION_UP)backFromChild?.invoke(); true}
            else->super.dispatchKeyEvent(event)
        }
    }

    /**
     * Closes instead of showing when the parent security surface is up or the host disallows the
     * service. The note text is chosen with manual first, then persistent, then the window-wait
     * text.
     */
    fun show(
        title:String, detail:String, persistent:Boolean=true, manual:Boolean=false,
        renewalLine:String="", playbackLine:String="", unlockChoices:Boolean=false, rebootProtection:Boolean=false
    ) { main.post { if(!ParentSecuritySurface.visible&&host.serviceAllowed()){ val note=if(manual) tvText("结束后可手动继续播放。需要调整时，请找家长。") else if(persistent) tvText("需要调整观看时间时，请找家长。") else tvText("请等可观看时段开始，或找家长调整。")
        // Tears down the old window and clears its references so the else branch below builds a
        // new one with the new options.
        if(current!=null&&(manualAtOpen!=manual||choicesAtOpen!=unlockChoices||rebootAtOpen!=rebootProtection)){host.close();attached=null;current=null;subScreenVisible=false;backFromChild=null;refreshPin=null}
        manualAtOpen=manual; choicesAtOpen=unlockChoices; rebootAtOpen=rebootProtection
        // An open window is refreshed in place; while a sub-screen is open the home text is not
        // updated, so a half-typed PIN or duration choice is kept.
        if(current!=null){host.refresh(); if(!subScreenVisible){home?.update(title,detail,renewalLine,playbackLine,note); home?.showUpdate(TVUpdates.get(context).ui); return@post}}
        else{if(!OverlayAccess.available(context))return@post
        // Width is the smaller of 760dp and 84% of the screen: on a 1920px screen at density 2,
        // 1520 versus 1612 gives 1520.
        val density=context.resources.displayMetrics.density; val metrics=context.resources.displayMetrics; val width=minOf(dp(density,760),(metrics.widthPixels*0.84).toInt())
        val root=BackKeyLinearLayout(context).apply{orientation=LinearLayout.VERTICAL; gravity=Gravity.CENTER; setPadding(dp(density,24),dp(density,16),dp(density,24),dp(density,16)); setBackgroundColor(TvColors.background.toArgb())}
        // returnFocus is a mutable box shared by all closures, so sub-screens can record which
        // control gets focus back on return.
        val rootViews=mutableListOf<View>(); val returnFocus=Ref.ObjectRef<View?>()
        // Read lazily by onAdult; it stays null for manual or reboot-protected locks, so the
        // duration action then does nothing.
        var setDefaultDuration:(()->Unit)?=null
        val localControl=LocalControl.get(context)
        // Unlock is ignored while a sub-screen is open. After the PIN it either offers the choice
        // screen or calls unlock directly.
        home=LockHomeView(context,manual,onUnlock={if(!subScreenVisible){returnFocus.element=home?.primary; verifyPin(root,{returnToLock(root,rootViews,returnFocus)},false){if(unlockChoices)chooseUnlock(root,manual,rootViews,returnFocus,density,localControl,width)else unlock{success->if(!success&&current===root)returnToLock(root,rootViews,returnFocus)}}}},onManage={openParentManagement(context)},onRecover={openPINRecovery(context)},onAdult={setDefaultDuration?.invoke()},unlockChoices=unlockChoices,rebootProtection=rebootProtection
        ,onUpdate={val availableUpdates=TVUpdates.get(context); val update=availableUpdates.ui.candidate; if(!subScreenVisible&&update!=null&&availableUpdates.ui.phase in setOf("AVAILABLE","FAILED")){returnFocus.element=home?.updateAction; verifyPin(root,{returnToLock(root,rootViews,returnFocus)},true){
            // PIN verification finishes later, so the download starts only if this window is still
            // current and the service is still allowed. The update button acts only in the
            // AVAILABLE or FAILED phase.
            if(current===root&&host.serviceAllowed()){availableUpdates.download(TVUpdateAuthorization.afterVerifiedPin(update)); returnToLock(root,rootViews,returnFocus)}
        }}})
        // The update state is read once more here so a freshly built window starts with current
        // data.
        home!!.update(title,detail,renewalLine,playbackLine,note); home!!.showUpdate(TVUpdates.get(context).ui); root.addView(home,LinearLayout.LayoutParams(width,ViewGroup.LayoutParams.WRAP_CONTENT))
        val focus=home!!.primary
        // Clears any back action left over from an earlier window.
        backFromChild=null
        if(!manual&&!rebootProtection){ setDefaultDuration={openDurationOptions(root,rootViews,returnFocus,density,localControl,width)}}
        // Snapshots the home children (only home at this point) so returnToLock can restore them
        // after a sub-screen.
        for(index in 0 until root.childCount) rootViews+=root.getChildAt(index)
        // Tall content scrolls on small screens; fillViewport keeps short content centred in the
        // full height.
        val contentScroll=ScrollView(context).apply{isFillViewport=true;addView(root,FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT))}
        // FLAG_SECURE keeps the lock out of screenshots and screen capture; the window is opaque
        // and fills the screen.
        focus?.requestFocus(); val params=WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,WindowManager.LayoutParams.FLAG_SECURE or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
            PixelFormat.OPAQUE).apply{gravity=Gravity.CENTER}
        // current is set only after a successful show. On failure all references are cleared so
        // the next show builds from scratch.
        runCatching{host.show(contentScroll,params); current=root; attached=contentScroll}.onFailure{current=null;attached=null;home=null}} } else close() } }

    private fun makeText(density:Float,text:String,size:Float)=TextView(context).apply{this.text=text; textSize=size; gravity=Gravity.CENTER; setTextColor(TvColors.text.toArgb())
        // Balanced line breaking is applied only from API 29, where the LineBreaker constant
        // exists.
        setPadding(dp(density,8),dp(density,8),dp(density,8),dp(density,8)); setLineSpacing(dp(density,4).toFloat(),1f); if(Build.VERSION.SDK_INT>=29)breakStrategy=LineBreaker.BREAK_STRATEGY_BALANCED}

    /**
     * Restores the saved home children and clears all sub-screen state, then refreshes the update
     * status.
     */
    private fun returnToLock(root:LinearLayout,rootViews:List<View>,returnFocus:Ref.ObjectRef<View?>){root.tag=null; root.removeAllViews(); rootViews.forEach(root::addView)
        subScreenVisible=false; refreshPin=null; backFromChild=null; home?.showUpdate(TVUpdates.get(context).ui)
        // Falls back to the primary action when the remembered view cannot take focus.
        if(returnFocus.element?.requestFocus()!=true)home?.primary?.requestFocus()}

    /**
     * Buttons go straight into root at up to 560dp wide, or into a row container with weight 1 so
     * buttons in a row split the width equally.
     */
    private fun makeAction(density:Float,root:LinearLayout,width:Int,text:String,container:LinearLayout?=null,selectable:Boolean=false,verticalLayout:Boolean=false,onClick:()->Unit):Button=TvNativeAction(context,selectable,showSelection=verticalLayout).apply{this.text=text; textSize=TvType.action.value; gravity=Gravity.CENTER
        minHeight=dp(density,64); minimumHeight=minHeight; setPadding(dp(density,24),dp(density,12),dp(density,24),dp(density,12)); setOnClickListener{onClick()}
        if(container==null)root.addView(this,LinearLayout.LayoutParams(minOf(dp(density,560),width),ViewGroup.LayoutParams.WRAP_CONTENT).apply{topMargin=dp(density,8)}) else container.addView(this,LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1f).apply{marginStart=dp(density,4); marginEnd=dp(density,4)})}

    private fun makeActionRow(density:Float,root:LinearLayout,width:Int)=LinearLayout(context).apply{orientation=LinearLayout.HORIZONTAL}.also{root.addView(it,LinearLayout.LayoutParams(minOf(dp(density,560),width),ViewGroup.LayoutParams.WRAP_CONTENT).apply{topMargin=dp(density,8)})}

    /**
     * backTarget becomes the back action and, for update authorization only, the pad's cancel
     * action. The follow-up work is handed to the pad as verified, so the pad decides when it
     * runs.
     */
    private fun verifyPin(root:LinearLayout,backTarget:()->Unit,updateAuthorization:Boolean,after:()->Unit){subScreenVisible=true; recoveryAtOpen=PinRecovery.get(context).available; backFromChild=backTarget; refreshPin={root.tag=null; root.removeAllViews(); root.addView(PinPadView(context,onBack=if(updateAuthorization)backTarget else null,grantAdminSession=!updateAuthorization,verified=after)
        .apply{if(updateAuthorization)setPurpose(tvText("验证电视管理密码"),tvText("验证后直接下载更新。观看限制继续生效。"))}, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT))}
        // Draws the pad straight away; refreshPin stays set so the pad can be rebuilt later.
        refreshPin?.invoke()}

    /**
     * Leaves PIN mode for a choice screen whose back key returns to home.
     */
    private fun chooseUnlock(root:LinearLayout,manual:Boolean,rootViews:List<View>,returnFocus:Ref.ObjectRef<View?>,
                             density:Float,localControl:LocalControl,width:Int){root.tag=null; refreshPin=null; var pending=false; backFromChild={if(!pending)returnToLock(root,rootViews,returnFocus)}; root.removeAllViews()
        root.addView(makeText(density,tvText("解锁观看"),TvType.section.value))
        root.addView(makeText(density,tvText("今日解锁到家庭时区午夜或会员到期时结束。"),TvType.body.value))
        // pending blocks a second request, and back, while one is running. On failure the screen is
        // redrawn and an error line added, but only if this window is still current.
        fun done(success:Boolean){pending=false; if(!success&&current===root)chooseUnlock(root,manual,rootViews,returnFocus,density,localControl,width)
            if(!success&&current===root)root.addView(makeText(density,tvText("操作未完成，请检查会员状态并重新验证密码。"),TvType.body.value))}
        makeAction(density,root,width,tvText("今天解锁"),selectable=true){if(!pending){pending=true; localControl.unlockToday(::done)}}.requestFocus()
        makeAction(density,root,width,tvText(if(manual)"解除手动锁定" else "密码加时 10 分钟")){if(!pending){pending=true; unlock(::done)}}
        makeAction(density,root,width,tvText("返回")){if(!pending)returnToLock(root,rootViews,returnFocus)}}

    private fun openDurationOptions(root:LinearLayout,rootViews:List<View>,returnFocus:Ref.ObjectRef<View?>,
                                    density:Float,localControl:LocalControl,width:Int){
        // Guards against opening twice while another sub-screen is showing.
        if(subScreenVisible)return
        returnFocus.element=root.findFocus()
        // The duration starts from the viewer default. The usual-window toggle starts on only when
        // a cutoff minute exists. These boxes are shared across the option and custom screens, so
        // choices survive switching between them.
        subScreenVisible=true; val durationSeconds=Ref.IntRef().apply{element=localControl.viewerDefaultSeconds()}
        showDurationOptions(root,rootViews,returnFocus,density,localControl,width,durationSeconds,Ref.BooleanRef().apply{element=localControl.viewerCutoffMinute()!=null}, Ref.BooleanRef())}

    private fun showDurationOptions(
        root:LinearLayout, rootViews:List<View>, returnFocus:Ref.ObjectRef<View?>,
        density:Float, localControl:LocalControl, width:Int, durationSeconds:Ref.IntRef, useWindow:Ref.BooleanRef, starting:Ref.BooleanRef
    ){
        // Back is ignored while a start request is running, so the pending result still lands on
        // this screen.
        fun closeNow(){if(!starting.element)returnToLock(root,rootViews,returnFocus)}
        refreshPin=null; backFromChild={closeNow()}; root.removeAllViews()
        root.addView(makeText(density,tvText("本次观看多久"),TvType.section.value))
        val durationText=makeText(density,tvDuration(durationSeconds.element.toLong()),TvType.section.value)
        durationText.setPadding(0,0,0,0); root.addView(durationText)
        root.addView(makeText(density,tvText("单次15分钟至24小时，常用时段可提前结束。")+" "+tvText("大人用量单独统计，不扣儿童额度。"),TvType.body.value))
        val presetButtons=mutableMapOf<Int,Button>()
        lateinit var customButton:Button
        // Presets are laid out two per row; five presets give rows of 2, 2 and 1.
        AdultViewingDuration.presets.chunked(2).forEach{pair->
            val row=makeActionRow(density,root,width)
            pair.forEach{seconds->makeAction(density,root,width,tvDuration(seconds.toLong()),row,verticalLayout=true){
                durationSeconds.element=seconds
                durationText.text=tvDuration(durationSeconds.element.toLong())
                // Keeps exactly one preset highlighted and clears the custom highlight.
                presetButtons.forEach{(presetSeconds,button)->button.isSelected=presetSeconds==durationSeconds.element}
                customButton.isSelected=false
            }.also{it.isSelected=seconds==durationSeconds.element; presetButtons[seconds]=it}}
        }
        customButton=makeAction(density,root,width,tvText("自定义时长"),verticalLayout=true){showCustomDuration(durationSeconds,root,density,width,localControl,useWindow,rootViews,returnFocus,starting)}
        // Custom is highlighted when the current value matches no preset, for example a value set
        // on the custom screen.
        customButton.isSelected=durationSeconds.element !in presetButtons
        // The toggle appears only when a viewing-window label exists.
        localControl.viewerWindowLabel()?.let{cutoff->
            root.addView(makeText(density,cutoff,TvType.body.value))
            // Created with an empty click handler because the real handler, set below, needs the
            // toggle itself.
            val toggle=makeAction(density,root,width,"",verticalLayout=true){}
            fun updateToggle(){toggle.text=tvText(if(useWindow.element)"本次使用常用时段" else "本次不使用常用时段"); toggle.isSelected=useWindow.element}
            updateToggle(); toggle.setOnClickListener{useWindow.element=!useWindow.element; updateToggle()}
        }
        val startText=tvText(if(localControl.viewerRequiresPin())"继续验证" else "开始大人观看")
        makeAction(density,root,width,startText,selectable=true){startAdultViewing(starting,localControl,root,durationSeconds,useWindow,density,rootViews,returnFocus,width)}
        makeAction(density,root,width,tvText("返回")){ if(!starting.element)returnToLock(root,rootViews,returnFocus) }
        (presetButtons[durationSeconds.element] ?: customButton).requestFocus()
    }

    private fun showCustomDuration(
        durationSeconds:Ref.IntRef, root:LinearLayout, density:Float, width:Int,
        localControl:LocalControl, useWindow:Ref.BooleanRef, rootViews:List<View>,
        returnFocus:Ref.ObjectRef<View?>, starting:Ref.BooleanRef
    ){
        // Integer division drops leftover seconds: 5430 becomes 90 minutes. The draft is committed
        // only by the confirm action.
        val draftMinutes=Ref.IntRef().apply{element=durationSeconds.element/60}
        root.removeAllViews()
        val durationText=makeText(density,tvDuration(draftMinutes.element.toLong()*60),TvType.section.value)
        root.addView(durationText)
        // Each step goes through AdultViewingDuration.adjustMinutes, which receives the current
        // draft and the signed change.
        fun adjust(minutes:Int){draftMinutes.element=AdultViewingDuration.adjustMinutes(draftMinutes.element,minutes); durationText.text=tvDuration(draftMinutes.element.toLong()*60)}
        val stepControls=makeActionRow(density,root,width)
        makeAction(density,root,width,tvText("减少1小时"),stepControls){adjust(-60)}
        makeAction(density,root,width,tvText("增加1小时"),stepControls){adjust(60)}.requestFocus()
        val smallControls=makeActionRow(density,root,width)
        makeAction(density,root,width,tvText("减少1分钟"),smallControls){adjust(-1)}
        makeAction(density,root,width,tvText("增加1分钟"),smallControls){adjust(1)}
        // Converts the draft back to seconds and redraws the options screen with it.
        makeAction(density,root,width,tvText("使用此时长"),selectable=true){durationSeconds.element=draftMinutes.element*60
            showDurationOptions(root,rootViews,returnFocus,density,localControl,width,durationSeconds,useWindow,starting)}
        makeAction(density,root,width,tvText("取消")){showDurationOptions(root,rootViews,returnFocus,density,localControl,width,durationSeconds,useWindow,starting)}
        // Back behaves like cancel: the draft is dropped and the options screen is redrawn.
        backFromChild={showDurationOptions(root,rootViews,returnFocus,density,localControl,width,durationSeconds,useWindow,starting)}
    }

    private fun startAdultViewing(
        starting:Ref.BooleanRef, localControl:LocalControl, root:LinearLayout,
        durationSeconds:Ref.IntRef, useWindow:Ref.BooleanRef, density:Float,
        rootViews:List<View>, returnFocus:Ref.ObjectRef<View?>, width:Int
    ){
        // Ignores repeat presses while a request is running.
        if(starting.element)return
        fun start(withPin:Boolean){
            if(starting.element)return
            starting.element=true
            // subScreenVisible stays true, so a show arriving meanwhile does not overwrite the progress
            // screen.
            refreshPin=null; backFromChild=null; root.tag=null; root.removeAllViews()
            root.addView(makeText(density,tvText("正在开启…"),TvType.section.value))
            // Results are dropped if the window was replaced or the user went back home. Success
            // closes the overlay. LOCAL_PIN_REQUIRED asks for the PIN and retries with it, and any
            // other error redraws the options with a message.
            fun onResult(error:String?){starting.element=false
                if(current!==root||!subScreenVisible)return; if(error==null)close()
                else if(error=="LOCAL_PIN_REQUIRED")verifyPin(root,{showDurationOptions(root,rootViews,returnFocus,density,localControl,width,durationSeconds,useWindow,starting)},false){start(true)}
                else{showDurationOptions(root,rootViews,returnFocus,density,localControl,width,durationSeconds,useWindow,starting); root.addView(makeText(density,tvText(when(error){
                    "PAIRING_REQUIRED"->"请先连接家庭。"
                    "VIEWER_TIME_REQUIRED"->"请先联网校准时间，再使用本机大人观看。"
                    "VIEWER_OUTSIDE_WINDOW"->"当前不在常用时段，可更改时间或关闭本次使用。"
                    else->"未能开启，请先检查手动锁定与家庭连接。"
                }),TvType.body.value))}}
            // The second argument is null only when the usual viewing window is kept for this
            // session.
            if(withPin)localControl.beginAdultWithPin(durationSeconds.element, if(useWindow.element)null else -1, ::onResult)
            else localControl.beginAdultWithoutPin(durationSeconds.element, if(useWindow.element)null else -1, ::onResult)
        }
        // Asks for the PIN first when the viewer requires one; back from that pad returns to the
        // options.
        if(localControl.viewerRequiresPin()){
            verifyPin(root,{showDurationOptions(root,rootViews,returnFocus,density,localControl,width,durationSeconds,useWindow,starting)},false){start(true)}
        }else start(false)
    }

    fun debugPublicState(): JSONObject = JSONObject().put("available",false)
    private fun inspectButtons(objects: JSONArray, view: View) {
        if (view is Button) objects.put(JSONObject().put("text", view.text.toString()).put("focused", view.isFocused))
        if (view is ViewGroup) repeat(view.childCount) { inspectButtons(objects, view.getChildAt(it)) }
    }

    fun debugPublicPreview(file: File): Boolean = false

    fun debugDurationPreview(file: File, expectedTag: String = "adult-duration"): Boolean = false


    fun debugDetachWindow() {
        host.debugDetach()
    }

    fun debugWindowStatus(): JSONObject = host.snapshot()

    /**
     * Posted, so it runs after any show already queued, then drops every view reference and
     * sub-screen state.
     */
    fun close(){main.post{
        host.close(); attached=null; current=null; home=null; subScreenVisible=false; backFromChild=null; refreshPin=null}}
    /**
     * Truncates toward zero: 5dp at density 1.5 gives 7 pixels.
     */
    private fun dp(density:Float,value:Int)=(value*density).toInt()

    companion object {
        val debugInstance: WeakReference<LockOverlay> = WeakReference(null)
    }
}

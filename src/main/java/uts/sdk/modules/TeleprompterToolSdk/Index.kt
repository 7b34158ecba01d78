/*
 * Exposes the teleprompter SDK to the UTS layer as top-level functions. Each plain function
 * forwards its arguments to TelNativeCode and, where the native call needs it, adds the Android
 * application context from UTSAndroid. Each ByJs variant wraps its UTSCallback objects in Kotlin
 * (String) -> Unit lambdas and then delegates to the matching plain function. Results come back as
 * strings through those callbacks, except for getLocalLanguage and getKeychain, which return a
 * String directly.
 */
package uts.sdk.modules.TeleprompterToolSdk

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback

//---------------------------------------------------录音文件API-------------------------------------------------------
// 开始录音
fun startRecord(params: String, callBack: (result: String) -> Unit,tileCallBack: (result: String) -> Unit,completCallBack: (result: String) -> Unit) {
    // The !! throws a NullPointerException before the native recorder is reached if UTSAndroid has
    // no application context; the three callbacks keep the order they arrive in.
    TelNativeCode.startRecorder(params, callBack, tileCallBack, completCallBack, UTSAndroid.getAppContext()!!)
}

// 暂停录音
fun pauseRecord() {
    TelNativeCode.pauseRecord()
}

// 恢复录音
fun resumeRecord() {
    TelNativeCode.resumeRecord()
}

// 停止录音
fun stopRecord() {
    TelNativeCode.stopRecord()
}

//---------------------------------------------------文件播放API-------------------------------------------------------
// 播放音乐
fun play(params: String, tileCallBack: (result: String) -> Unit,callBack: (result: String) -> Unit,completCallBack: (result: String) -> Unit) {
    // The native call takes callBack before tileCallBack, the reverse of this function's own
    // signature, so each lambda reaches the native side under its own name rather than its
    // position.
    TelNativeCode.play(params, callBack, tileCallBack, completCallBack, UTSAndroid.getAppContext()!!)
}

// 停止播放器
fun stopPlayer(pid : Int) {
    // Unlike the other player functions, which take a String pid, this one takes an Int pid and
    // passes it on unchanged.
    TelNativeCode.stopPlayer(pid)
}

fun stopPlayerAll() {
    TelNativeCode.stopPlayerAll()
}

fun pausePlayer(pid : String) {
    // 暂时没有实现暂停
}

fun pauseAll() {
    // 暂时没有实现暂停
}

fun resumePlayer(pid : String) {
    // 暂时没有实现继续
}

fun resumeAll(){
    // 暂时没有实现继续
}

fun setVolume(pid : String,volume: Number) {
    // 暂时没有实现设置音量
}

fun setLoop(pid : String,loop: Boolean) {
    // 暂时没有实现循环播放
}

fun setRate(pid : String,rate: Number) {
    // 暂时没有实现设置播放速率
}

//---------------------------------------------------系统API-------------------------------------------------------
//翻译
fun translation(text: String, callBack: (result: String) -> Unit) {
    // In this native call the context goes between the text and the callback.
    TelNativeCode.translation(text,UTSAndroid.getAppContext()!!,callBack)
}

//---------------------------------------------------提词器-------------------------------------------------------
//开始提词器
fun startTeleprompter(fontsize: Float, hiddenApp: Boolean, tileCallBack: (result: String) -> Unit){
    // The context goes first here, followed by the font size, the hiddenApp flag and the callback
    // that receives the native teleprompter's string results.
    TelNativeCode.startTelepr(UTSAndroid.getAppContext()!!, fontsize, hiddenApp,tileCallBack)
}
//修改提词器大小
fun changeTeleproFont(fontsize: Float){
    // Only the new font size is forwarded; no context is needed.
    TelNativeCode.changedTeleprompter(fontsize)
}
//结束提词器
fun stopTeleprompter(){
    TelNativeCode.stopTel()
}

//填充文字
fun fillText(text: String) {
    TelNativeCode.fillText(text)
}

//设置文件共享回调事件
fun setSharedFileCallBack(callBack: (result: String) -> Unit) {
    // In this call the context goes after the callback, the reverse of the teleprompter start
    // call.
    TelNativeCode.setSharedFileCallBack(callBack,UTSAndroid.getAppContext()!!)
}

fun saveKeychain(key:String,value:String) {
    //暂未实现
}

fun getKeychain(key:String):String {
    //暂未实现
    return ""
}


fun setPageRouteCallBack(callBack: (result: String
) -> Unit) {
    //暂未实现
}

fun setWatchCallBack(callBack: (result: String) -> Unit) {
    //暂未实现
}

//本地语言
fun getLocalLanguage() : String{
    // The native string is returned synchronously, with no callback involved.
    return TelNativeCode.getLocalLanguage()
}

//预初始化 ym
fun preInitYm(appid:String, channel:String){
    // preInitYm and initYm pass the same context, appid and channel, but to different native
    // methods: preInitYm here and setUpYm below.
    TelNativeCode.preInitYm(UTSAndroid.getAppContext()!!,appid,channel)
}

//初始化ym
fun initYm(appid:String, channel:String){
    TelNativeCode.setUpYm(UTSAndroid.getAppContext()!!,appid,channel)
}

fun getGoodsInfo(ids:String, callBack: (result: String) -> Unit){
    //暂未实现，直接返回空结果
    callBack("")
}

//---------------------------------------------------SSEAPI-------------------------------------------------------

fun startSSERequst(url:String, headerStr:String, paramsStr:String, statuCallBack: (result: String) -> Unit,msgCallBack: (result: String) -> Unit){
    // The native method receives paramsStr before headerStr, while this function takes headerStr
    // first, so the two strings trade positions here.
    TelNativeCode.startSSERequst(url,paramsStr,headerStr,statuCallBack,msgCallBack)
}

fun closeSSE(){
    TelNativeCode.closeSSE()
}

//---------------------------------------------------文件API-------------------------------------------------------
// 复制文件
fun copyFile(sourcePath:String, desPath:String, errorCallBack: (result: String) -> Unit, successCallBack: (result: String) -> Unit){
    // No context is passed to the copy, and the error callback precedes the success callback.
    TelNativeCode.copyFile(sourcePath,desPath,errorCallBack,successCallBack)
}

//---------------------------------------------------文本转语音播放-------------------------------------------------------
// 文本转语音
fun speech(text:String, lau:String, statuCallBack: (result: String) -> Unit){
    // The language string lau is passed unchanged between the text and the context.
    TelNativeCode.speechText(text,lau,UTSAndroid.getAppContext()!!,statuCallBack)
}

fun stopSpeech(){
    TelNativeCode.stopSpeech()
}

//---------------------------------------------------JS方法-------------------------------------------------------
// 开始录音
fun startRecordByJs(params: String, callBack: UTSCallback,tileCallBack: UTSCallback,completCallBack: UTSCallback) {
    // Each UTSCallback is wrapped in a lambda that calls invoke with the result string, so the
    // JS-facing objects fit the plain function's lambda parameters.
    startRecord(params,{data ->callBack.invoke(data)}, {data ->tileCallBack.invoke(data)},{data ->completCallBack.invoke(data)})
}

// 暂停录音
fun pauseRecordByJs() {
    pauseRecord()
}

// 恢复录音
fun resumeRecordByJs() {
    resumeRecord()
}

// 停止录音
fun stopRecordByJs() {
    stopRecord()
}

// 播放音乐
fun playByJs(params: String, tileCallBack: UTSCallback,callBack: UTSCallback,completCallBack: UTSCallback) {
    // The wrappers follow play's own parameter order, so tileCallBack stays bound to the tile slot
    // even though play reorders the callbacks for the native call.
    play(params,{data ->tileCallBack.invoke(data)},{data ->callBack.invoke(data)},{data ->completCallBack.invoke(data)})
}

// 停止播放器
fun stopPlayerByJs(pid : Int) {
    // The Int pid is passed through unchanged, matching stopPlayer.
    stopPlayer(pid)
}

fun stopPlayerAllByJs() {
    stopPlayerAll()
}

fun pausePlayerByJs(pid : String) {
    pausePlayer(pid)
}

fun pauseAllByJs() {
    pauseAll()
}

fun resumePlayerByJs(pid : String) {
    resumePlayer(pid)
}

fun resumeAllByJs(){
    resumeAll()
}

fun setVolumeByJs(pid : String,volume: Number) {
    setVolume(pid,volume)
}

fun setLoopByJs(pid : String,loop: Boolean) {
    setLoop(pid,loop)
}

fun setRateByJs(pid : String,rate: Number) {
    setRate(pid,rate)
}

fun translationByJs(text: String, callBack: UTSCallback) {
    translation(text,{data ->callBack.invoke(data)})
}

fun startTeleprompterByJs(fontsize: Float, hiddenApp: Boolean, tileCallBack: UTSCallback){
    // fontsize arrives as a Float and is forwarded without conversion.
    startTeleprompter(fontsize,hiddenApp,{data ->tileCallBack.invoke(data)})
}

fun changeTeleproFontByJs(fontsize: Float){
    changeTeleproFont(fontsize)
}

fun stopTeleprompterByJs(){
    stopTeleprompter()
}

fun fillTextByJs(text: String) {
    fillText(text)
}

fun setSharedFileCallBackByJs(callBack: UTSCallback) {
    setSharedFileCallBack({data ->callBack.invoke(data)})
}

fun setPageRouteCallBackByJs(callBack: UTSCallback
) {
    setPageRouteCallBack({data ->callBack.invoke(data)})
}

fun setWatchCallBackByJs(callBack: UTSCallback) {
    setWatchCallBack({data ->callBack.invoke(data)})
}

fun getKeychainByJs(key:String):String {
    return getKeychain(key)
}

fun saveKeychainByJs(key:String,value:String) {
    saveKeychain(key,value)
}

fun getLocalLanguageByJs(): String{
    return getLocalLanguage()
}

//预初始化 ym
fun preInitYmByJs(appid:String, channel:String){
    preInitYm(appid,channel)
}

//初始化ym
fun initYmByJs(appid:String, channel:String){
    initYm(appid,channel)
}

fun getGoodsInfoByJs(ids:String, callBack: UTSCallback){
    getGoodsInfo(ids, { result -> callBack.invoke(result)})
}

fun startSSERequstByJs(url:String, headerStr:String, paramsStr:String, statuCallBack: UTSCallback,msgCallBack: UTSCallback){
    // headerStr is passed before paramsStr, matching startSSERequst's signature; the two strings
    // swap places only at the native call.
    startSSERequst(url,headerStr,paramsStr,{result -> statuCallBack.invoke(result)},{result -> msgCallBack.invoke(result)})
}

fun closeSSEByJs(){
    closeSSE()
}

// 复制文件
fun copyFileByJs(sourcePath:String, desPath:String, errorCallBack: UTSCallback, successCallBack: UTSCallback){
    // The error wrapper comes first, matching copyFile's parameter order.
    copyFile(sourcePath,desPath,{result -> errorCallBack.invoke(result)}, {result -> successCallBack.invoke(result)})
}

// 文本转语音
fun speechByJs(text:String, lau:String, statuCallBack: UTSCallback){
    // The wrapped status callback is the only channel for speech results; speech returns nothing.
    speech(text,lau,{result -> statuCallBack.invoke(result)})
}

fun stopSpeechByJs(){
    // Delegates straight to stopSpeech with no arguments.
    stopSpeech()
}

/*
 * Forwards recording, playback, teleprompter, file, SSE and speech calls to one shared
 * RecordModule. Listener objects are built per call, and most turn each native result map into a
 * JSON string through mapToJsonString before invoking the caller's lambda; copy results are passed
 * on as plain path strings instead. Because every method uses the same tool, the stop, pause and
 * resume calls act on the instance that the start calls used.
 */
package uts.sdk.modules.TeleprompterToolSdk

import android.content.Context

import com.example.zhongjihao.mp3codecandroid.ConverListener
import com.example.zhongjihao.mp3codecandroid.CopyListener
import com.example.zhongjihao.mp3codecandroid.FileOpenListener
import com.example.zhongjihao.mp3codecandroid.RecordModule
import com.example.zhongjihao.mp3codecandroid.SSEListener
import com.example.zhongjihao.mp3codecandroid.SpeechListener
import com.example.zhongjihao.mp3codecandroid.TeleprompterCallBackInterface
import com.example.zhongjihao.mp3codecandroid.TeleprompterInterface

import java.io.IOException

import org.json.JSONObject

object TelNativeCode {
    /**
     * Never returns null: a null map or any JSONObject failure yields "{}", so callers can always
     * parse the result.
     */
    fun mapToJsonString(map: kotlin.collections.Map<*, *>?): String {
        if (map == null) {
            return "{}"
        }
        // 过滤掉 key 为空的元素
        val filteredEntries = map.entries.filter { it.key != null }
        // 转换为新的 Map，确保所有 key 都是非空 String 类型
        val processedMap = filteredEntries.associate { it.key.toString() to it.value }
        return try {
            // Keys are stringified because JSONObject's map constructor expects String keys; for
            // example {1:"a", null:"b"} becomes {"1":"a"}. If two keys stringify alike, such as 1
            // and "1", associate keeps the later entry.
            val jsonObject = JSONObject(processedMap)
            jsonObject.toString()
        } catch (e: Exception) {
            // The exception is only printed, not rethrown, so an unconvertible value quietly
            // produces an empty object.
            e.printStackTrace()
            "{}"
        }
    }

    /**
     * Being a var, reassigning it redirects every later call, including stops aimed at work
     * started on the old instance.
     */
    var tool: RecordModule = RecordModule()
    fun startRecorder(
        param: String,
        callback: (res: String) -> Unit,
        tilecCallback: (res: String) -> Unit,
        completCallback: (res: String) -> Unit,
        context: Context
    ) {
        // Each of the three events is routed to its own lambda; param is passed through without
        // parsing.
        tool.startRecord(param, context, object : TeleprompterInterface {
            override fun onCallBack(res: Map<Any, Any>) {
                callback(mapToJsonString(res))
            }

            override fun onTileCallBack(res: Map<Any, Any>) {
                tilecCallback(mapToJsonString(res))
            }

            override fun onCompletCallBack(res: Map<Any, Any>) {
                completCallback(mapToJsonString(res))
            }
        })
    }
    fun getLocalLanguage():String{
      return  tool.getlocall()
    }
    fun translation(text:String,context: Context,callback:(res:String)->Unit){
        tool.chineseConverter(text,context,object :ConverListener{
            override fun onconverCallBack(res: Map<Any, Any>) {
               callback(mapToJsonString(res))
            }
        })
    }

    fun pauseRecord() {
        tool.pauseRecord()
    }

    fun resumeRecord() {
        tool.resumeRecord()
    }

    fun stopRecord() {
        tool.stopRecord()
    }

    /**
     * The IOException is declared for Java callers rather than caught here; it would surface from
     * tool.play.
     */
    @Throws(IOException::class)
    fun play(param: String, callback: (res: String) -> Unit, tilecCallback: (res: String) -> Unit, completCallback: (res: String) -> Unit, context: Context) {
        tool.play(param, context, object : TeleprompterInterface {
            override fun onCallBack(res: Map<Any, Any>) {
                callback(mapToJsonString(res))
            }

            override fun onTileCallBack(res: Map<Any, Any>) {
                tilecCallback(mapToJsonString(res))
            }

            override fun onCompletCallBack(res: Map<Any, Any>) {
                completCallback(mapToJsonString(res))
            }
        })
    }

    /**
     * pid picks one player; stopPlayerAll below needs none.
     */
    fun stopPlayer(pid:Int) {
        tool.stopPlayer(pid)
    }
    fun stopPlayerAll() {
        tool.stopPlayerAll()
    }
    /**
     * fontSize can be changed later through changedTeleprompter, while no method here changes back
     * after start.
     */
    fun startTelepr(context: Context, fontSize:Float, back:Boolean, callback: (res: String) -> Unit) {
        tool.startTeleprompter(context,fontSize,back, object : TeleprompterCallBackInterface {
            override fun onCallBack(res: Map<Any, Any>) {
                callback(mapToJsonString(res))
            }
        })
    }
    fun changedTeleprompter(fontSize:Float) {
        tool.changedTeleprompter(fontSize)
    }
    fun stopTel() {
        tool.stopTeleprompter()
    }
    fun fillText(text: String) {
        tool.fillText(text)
    }
    fun setSharedFileCallBack(callBack: (res: String) -> Unit, context: Context) {
        tool.setSharedFileCallBack(object : FileOpenListener {
            override fun onfileOpen(path: List<String>) {
                // The list is wrapped under "path", which JSONObject writes as an array, so
                // ["a.txt"] becomes {"path":["a.txt"]}.
                val res = mapOf("path" to path)
                callBack(mapToJsonString(res))
            }

        },context)
    }

    fun preInitYm(context: Context,appid:String,channel:String){
        tool.preinit(context,appid, channel)
    }
    fun setUpYm(context: Context,appid: String,channel: String){
        tool.setUpYM(context,appid, channel)
    }
    /**
     * Status and message events go to separate lambdas; params and headerStr reach the module as
     * raw strings.
     */
    fun startSSERequst(url:String,params:String,headerStr:String,callBack:(res: String) -> Unit,msgCallBack:(res: String) -> Unit){
        tool.startSSERequst(url,params,headerStr,object :SSEListener{
            override fun onstatuCallBack(res: Map<Any, Any>) {
                callBack(mapToJsonString(res))
            }

            override fun onmsgCallBack(res: Map<Any, Any>) {
                msgCallBack(mapToJsonString(res))
            }

        })
    }
    fun closeSSE(){
        tool.closeSse()
    }
    fun copyFile(sourcePath: String, desPath: String,errorCallBack:(path:String)->Unit,successCallBack:(path:String)->Unit) {
        // Results skip JSON conversion and pass only the path string; in the parameters, the error
        // callback comes before the success one.
        tool.copyFileAsync(sourcePath,desPath,object :CopyListener{
            override fun onSuccess(path: String) {
               successCallBack(path)
            }

            override fun onError(path: String) {
               errorCallBack(path)
            }

        })
    }
    /**
     * lau is handed on unchanged, and stopSpeech below stops through the same tool.
     */
    fun speechText(text: String,lau:String,context: Context,statusCallBack:(res:String)->Unit){
        tool.speech(text,lau,context,object : SpeechListener {
            override fun onSpeechCallBack(res: Map<Any, Any>) {
               statusCallBack(mapToJsonString(res))
            }

        } )
    }
    fun stopSpeech(){
        tool.stopSpeech()
    }

}

/*
 * Each call creates a fresh OAIDTool and hands it the context and app id; its String-keyed result
 * map is cast, not copied, to Map<Any, Any> for the callback.
 */
package uts.sdk.modules.DeviceIdToolUniapp

import android.content.Context

import com.draletec.tool.OAIDInterface
import com.draletec.tool.OAIDTool

object NativeCode {
    fun initAppTraces(callback: (res: Map<Any, Any>) -> Unit, context: Context,appid:String) {
        OAIDTool().initAppTraces(object :OAIDInterface{
            override fun onOaidCallBack(res: MutableMap<String, Any>) {
               @Suppress("UNCHECKED_CAST")
               callback(res as Map<Any, Any>)
            }
        },context,appid)
    }
}

/*
 * Adapts native trace setup for uni-app: the native result map is copied into a UTS Map under
 * data, code and msg, and the JS entry turns its UTSCallback into a Kotlin function that reuses
 * initAppTraces.
 */
package uts.sdk.modules.DeviceIdToolUniapp

import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback

fun initAppTraces( appId: String, callBack: (res: Map<String, Any>) -> Unit) {
    NativeCode.initAppTraces(fun (res: kotlin.collections.Map<Any, Any>) {
        val resMap = Map<String,Any>()
        // Each !! throws if its key is absent or null, so the callback never sees a partial map.
        resMap.set("data",res.get("data")!!)
        resMap.set("code",res.get("code")!!)
        resMap.set("msg",res.get("msg")!!)
        callBack(resMap)
    }, UTSAndroid.getAppContext()!!,appId)
}

@Suppress("UNCHECKED_CAST", "USELESS_CAST")
fun initAppTracesByJs(appId: String, callBack: UTSCallback) {
    // Cache a forwarding function on the callback when no JS function is attached yet
    if (callBack.fnJS == null) {
        callBack.fnJS = { res: Map<String, Any> -> callBack.invoke(res) }
    }
    initAppTraces(appId,callBack.fnJS as (res: Map<String, Any>) -> Unit)
}

/* Stand-in for the MSA OAID SDK's native library msaoaidsec: OAIDTool loads it by name and
 * calls nothing in it (the Java stand-ins under com.bun.miitmdid do the work). */

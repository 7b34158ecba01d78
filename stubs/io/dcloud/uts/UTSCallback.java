// Stand-in for the UTS runtime's JavaScript callback: the runtime implements invoke, and fnJS
// holds a native function cached on it.
package io.dcloud.uts;

public abstract class UTSCallback {
    public Object fnJS;

    public abstract void invoke(Object... args);
}

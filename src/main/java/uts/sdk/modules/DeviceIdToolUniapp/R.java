package uts.sdk.modules.DeviceIdToolUniapp;

public final class R {

    private R() {
    }

}

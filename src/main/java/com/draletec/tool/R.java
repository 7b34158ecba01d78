package com.draletec.tool;

public final class R {
    private R() {
    }
}

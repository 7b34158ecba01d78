/*
 * Filters log calls by a minimum level and forwards accepted ones to the d held in c, which a(d)
 * can replace. Each accepted call builds an e from the level, tags, message and throwable,
 * concatenates its b() and a() into a combined tag, and passes that with the original arguments to
 * c. An OutOfMemoryError while logging is caught, and one fixed error line is attempted instead.
 */
package com.huawei.hms.base.log;

import android.content.Context;
import android.util.Log;

public class b {
    private String b;
    /**
     * a(int) passes only levels at or above this value, so with the default of 4, level 3 is
     * dropped and level 4 passes.
     */
    private int a = 4;
    private d c = new c();

    private e b(int level, String tag, String message, Throwable t) {
        e entry = new e(8, this.b, level, tag);
        entry.a(message);
        entry.a(t);
        return entry;
    }

    /**
     * Stores the level and tag, then initializes the current c with the context; a d set later
     * through a(d) does not receive this call.
     */
    public void a(Context paramContext, int minLevel, String tag) {
        this.a = minLevel;
        this.b = tag;
        this.c.a(paramContext, "HMSCore");
    }

    private void b() {
        try {
            Log.e("HMSSDK_LogAdaptor", "log happened OOM error.");
        } catch (Throwable th) {
        }
    }

    public d a() {
        return this.c;
    }

    public void a(d logger) {
        this.c = logger;
    }

    public boolean a(int level) {
        return level >= this.a;
    }

    public void a(int level, String tag, String message, Throwable tr) {
        try {
            if (a(level)) {
                e entry = b(level, tag, message, tr);
                String tag2 = entry.b() + entry.a();
                this.c.a(tag2, level, tag, message + "\n" + Log.getStackTraceString(tr));
            }
        } catch (OutOfMemoryError oom) {
            b();
        }
    }

    public void a(int level, String tag, String message) {
        try {
            if (a(level)) {
                e entry = b(level, tag, message, null);
                String tag2 = entry.b() + entry.a();
                this.c.a(tag2, level, tag, message);
            }
        } catch (OutOfMemoryError oom) {
            b();
        }
    }

    /**
     * Skips the level check and always logs at level 4, putting the entry's a() after a newline in
     * the combined tag.
     */
    public void a(String method, String message) {
        try {
            e entry = b(4, method, message, null);
            String tag = entry.b();
            this.c.a(tag + "\n" + entry.a(), 4, method, message);
        } catch (OutOfMemoryError oom) {
            b();
        }
    }
}

// Stand-in for FFmpegKit (no longer served): runs Debian's ffmpeg with the same arguments.
// The asynchronous form runs on another thread and calls back from it, as FFmpegKit does.
package com.arthenica.ffmpegkit;

public class FFmpegKit {
    public static FFmpegSession execute(String command) {
        // Splits on whitespace alone, unlike FFmpegKit, whose parser keeps a quoted argument with
        // spaces whole.
        return executeWithArguments(command.trim().split("\\s+"));
    }

    public static FFmpegSession executeWithArguments(String[] arguments) {
        FFmpegSession session = new FFmpegSession(arguments);
        session.run();
        return session;
    }

    public static FFmpegSession executeWithArgumentsAsync(String[] arguments, FFmpegSessionCompleteCallback callback) {
        FFmpegSession session = new FFmpegSession(arguments);
        new Thread(() -> {
            session.run();
            if (callback != null) {
                callback.apply(session);
            }
        }, "ffmpeg-session").start();
        return session;
    }
}

// Stand-in for FFmpegKit: one ffmpeg run, carried out by Debian's ffmpeg with the same arguments.
package com.arthenica.ffmpegkit;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpegSession {
    public enum State { CREATED, RUNNING, FAILED, COMPLETED }

    private final String[] arguments;
    private volatile State state = State.CREATED;
    private volatile ReturnCode returnCode;
    private volatile String output = "";
    private volatile String failStackTrace;

    FFmpegSession(String[] arguments) {
        this.arguments = arguments;
    }

    void run() {
        state = State.RUNNING;
        List<String> command = new ArrayList<>();
        command.add("ffmpeg");
        command.addAll(Arrays.asList(arguments));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectInput(new File("/dev/null"));
        if (FFmpegKitConfig.fontConfigFile != null) {
            builder.environment().put("FONTCONFIG_FILE", FFmpegKitConfig.fontConfigFile);
        }
        try {
            Process process = builder.start();
            output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            returnCode = new ReturnCode(process.waitFor());
            state = State.COMPLETED;
            // Unlike FFmpegKit, which fills the fail stack trace only when running throws, a
            // nonzero exit here also sets it, to at most the last 2000 characters of output.
            if (!ReturnCode.isSuccess(returnCode)) {
                // ffmpeg's own report of the failure: the end of what it printed
                failStackTrace = output.substring(Math.max(0, output.length() - 2000));
            }
        } catch (IOException | InterruptedException e) {
            state = State.FAILED;
            StringWriter trace = new StringWriter();
            e.printStackTrace(new PrintWriter(trace));
            failStackTrace = trace.toString();
        }
    }

    public String[] getArguments() {
        return arguments;
    }

    public State getState() {
        return state;
    }

    public ReturnCode getReturnCode() {
        return returnCode;
    }

    public String getOutput() {
        return output;
    }

    public String getFailStackTrace() {
        return failStackTrace;
    }
}

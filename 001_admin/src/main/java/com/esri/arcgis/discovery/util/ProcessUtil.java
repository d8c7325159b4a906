package com.esri.arcgis.discovery.util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Starts scripts and finds and stops processes. An empty name or marker selects no process.
 */
public class ProcessUtil {

    /**
     * Prepares, without starting it, a script run in the work folder with the arguments.
     */
    public static ProcessBuilder generateShellProcessBuilder(String workDir, String script, String[] args) {
        List<String> command = new ArrayList<String>();
        if (OSUtil.isWindows())
            command.addAll(Arrays.asList("cmd.exe", "/c"));
        command.add(script);
        command.addAll(Arrays.asList(args));
        return new ProcessBuilder(command).directory(new File(workDir)).redirectErrorStream(true);
    }

    /**
     * Prepares a script run as above, with the variables added to its environment.
     */
    public static ProcessBuilder generateShellProcessBuilder(String workDir, String script, String[] args,
            Map<String, String> environment) {
        ProcessBuilder builder = generateShellProcessBuilder(workDir, script, args);
        builder.environment().putAll(environment);
        return builder;
    }

    /**
     * Runs the process to its end, its output discarded; whatever its exit code.
     */
    public static void waitForProcessExec(ProcessBuilder builder) throws IOException, InterruptedException {
        waitForProcessExec(builder, OutputStream.nullOutputStream());
    }

    /**
     * Runs the process to its end, its output written to the stream; whatever its exit code.
     */
    public static void waitForProcessExec(ProcessBuilder builder, OutputStream output) throws IOException, InterruptedException {
        Process process = builder.start();
        process.getInputStream().transferTo(output);
        process.waitFor();
    }

    /**
     * Returns the ids of the Java processes whose command line holds the marker; none for an empty marker.
     */
    public static List<Integer> getJAVAProcessPIDUsingCommandLine(String marker) {
        if (marker == null || marker.isEmpty())
            return new ArrayList<Integer>();
        return ProcessHandle.allProcesses()
                .filter(process -> process.info().command().map(command -> new File(command).getName().startsWith("java")).orElse(false))
                .filter(process -> process.info().commandLine().map(line -> line.contains(marker)).orElse(false))
                .map(process -> (int) process.pid()).collect(Collectors.toList());
    }

    public static boolean isProcessAlive(int pid) {
        return ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false);
    }

    /**
     * Asks the process to end.
     *
     * @param signal not used: a process is always asked to end
     * @param pkillPath not used: a process id needs no <code>pkill</code>
     */
    public static void kill(int pid, String signal, String pkillPath) {
        ProcessHandle.of(pid).ifPresent(ProcessHandle::destroy);
    }

    /**
     * Asks the processes of exactly this name to end, with <code>pkill</code>; an empty name selects none.
     *
     * @param signal the signal to send, or null for pkill's own
     */
    public static void kill(String processName, String signal, String pkillPath) throws IOException, InterruptedException {
        if (processName == null || processName.isEmpty())
            return;
        List<String> command = new ArrayList<String>(Arrays.asList(pkillPath, "-x"));
        if (signal != null)
            command.add("-" + signal);
        command.add(processName);
        waitForProcessExec(new ProcessBuilder(command).redirectErrorStream(true));
    }
}

/*
 * Decides whether the Android device appears rooted by chaining independent heuristics and
 * returning true at the first one that finds a sign of root. The checks look at build tags,
 * superuser APK files, the su binary found through shell commands, a write probe into /data, a
 * SuperSU package lookup and su version output. All state is static constants. Checks run in a
 * fixed short-circuit order, so later ones, including process launches, run only when every
 * earlier one found nothing.
 */
package com.dorrarex.components.rootdetector;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Root detector library for Android devices.
 */
public final class RootDetectorImpl {
    //region Fields
    private static final String LOG_HEADER = RootDetectorImpl.class.getSimpleName();

    private static final String SYSTEM_APP_DIR = "/system/app";
    private static final String SUPERUSER_DEFAULT_FILENAME = "superuser.apk";

    private static final String SUPERSU_PACKAGENAME = "eu.chainfire.supersu";

    /**
     * Absolute paths probed for existence only when the /system/app scan finds no match; any one
     * existing counts as root.
     */
    private static final String[] sMoreSuperUserPaths = {
            "/system/app/SuperSU/SuperSU.apk"
    };
    //endregion

    private static final String SU_EXECUTABLE_PATH = "/system/xbin/su";
    private static final boolean DEBUG_MODE = false;
    private static final String SU_VERSION_ATTR = "SUPERSU";
    /**
     * Runs su itself with the version flag; if no su can be launched, exec throws and the check
     * yields false.
     */
    private static final String[] sSuVersionCommand = new String[]{
            "su", "--version"
    };

    //region Interface
    public static boolean isRoot() {
        // Without a Context the SuperSU package lookup is skipped and the other checks still run.
        return isRoot(null);
    }

    /**
     * The package lookup needs both a non-null context and an existing /system/xbin/su, so a
     * SuperSU install alone does not trigger it.
     */
    public static boolean isRoot(Context context) {

        // 1. check build tags for 'test-keys'
        // 2. check binaries file 'superuser.apk'
        // 3. check is there try to access binary "su" by Runtime API
        // 4. check write to filesystem (filessystem should be read only)
        // 5. check /system/xbin/su exists and search in system installed package by name "eu.chainfire.supersu" (if context available)
        // 6. check super user version

        return checkBuildTags()
            || checkSuperuserApk()
            || checkSu()
            || checkWriteToDataDir()
            || (context != null && checkSuExecutableExist() && checkSuperSuPackageInstalled(context))
            || checkSuVersion();
    }

    /**
     * True if any output line of the version command contains SU_VERSION_ATTR; any exception keeps
     * whatever was matched before it.
     */
    private static boolean checkSuVersion() {
        BufferedReader buffreader = null;
        Process process = null;

        boolean isRooted = false;

        try {
            process = Runtime.getRuntime().exec(sSuVersionCommand);

            buffreader = new BufferedReader(
                new InputStreamReader(process.getInputStream()));

            String line;

            // Reads all output to the end instead of stopping at the first match; any matching
            // line sets the flag.
            while ((line = buffreader.readLine()) != null) {
                if (line.contains(SU_VERSION_ATTR)) {
                    // su has been found
                    isRooted = true;
                }
            }

            // Exit code is ignored; only the output text decides the result.
            process.waitFor();
        }
        catch (Exception e){
            // if exception has happened we keep what has been detected so far
        }
        finally {
            if (buffreader != null) {
                try {
                    buffreader.close();
                } catch (IOException e) {
                    // It is impossible to handle
                }
            }
            // The process is destroyed on every path, including after an exception.
            if (process != null) {
                process.destroy();
            }
        }

        return isRooted;
    }
    //endregion

    //region Internal
    private static boolean checkSuExecutableExist() {
        File suExec = new File(SU_EXECUTABLE_PATH);
        return suExec.exists();
    }

    private static boolean checkSuperSuPackageInstalled(Context context) {
        final PackageManager packageManager = context.getPackageManager();

        try {
            // Flags value 0 asks for no extra package details; an absent package throws
            // NameNotFoundException.
            packageManager.getPackageInfo(SUPERSU_PACKAGENAME, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static boolean checkBuildTags() {
        // Build.TAGS can be null; for example "release-keys" gives false and "test-keys" gives
        // true.
        return Build.TAGS != null && Build.TAGS.contains("test-keys");
    }

    private static boolean checkSuperuserApk() {
        boolean result = false;

        // check in folder /system/app
        final File folder = new File(SYSTEM_APP_DIR);
        // listFiles returns null for a missing or unreadable directory, and then only the extra
        // paths are checked.
        final File[] files = folder.listFiles();
        if (files != null) {
            for (final File file : files) {
                if (!file.isDirectory()) {
                    // Name comparison ignores case, so "Superuser.apk" matches too.
                    if (file.getName().toLowerCase().equals(SUPERUSER_DEFAULT_FILENAME)) {
                        result = true;
                        break;
                    }
                }
            }
        }

        if (!result) {
            for (String filename : sMoreSuperUserPaths) {
                File additionalSu = new File(filename);
                result = additionalSu.exists();
                if (result) {
                    break;
                }
            }
        }

        return result;
    }

    private static boolean checkSu() {

        boolean result = false;
        Process process = null;

        try {
            process = Runtime.getRuntime().exec("which su");
            process.waitFor();

            // available() counts bytes buffered at this moment; empty stderr with some stdout,
            // such as a printed su path, counts as found.
            if (process.getErrorStream().available() == 0 && process.getInputStream().available() > 0) {
                result = true;
            }
        } catch (Exception e) {
            // su is considered missing
        } finally {
            if (process != null) {
                process.destroy();
            }
        }

        return result;
    }

    private static boolean checkWriteToDataDir() {
        boolean result = false;
        final File data = new File("/data/rootdetector.tmp");
        try {
            // An existing file would make createNewFile return false, so it is removed first to
            // let the result reflect write permission.
            if (data.exists()) {
                data.delete();
            }
            result = data.createNewFile();
        } catch (IOException e) {
            // nop
        }
        // Runs whether creation succeeded or failed, so no probe file is left behind.
        data.delete();
        return result;
    }
    //endregion
}

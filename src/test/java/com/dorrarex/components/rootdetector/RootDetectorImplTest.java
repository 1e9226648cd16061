/*
 * Checks which device states the root detector reports as rooted. Each test builds files and
 * folders at real paths, and symbolic links on the test PATH, through make and link. Package state
 * goes through Robolectric's package manager shadow, and build tags through ShadowBuild. Every
 * path a test creates is pushed onto made, and removeMade deletes them after each test, so the
 * device starts clean each time.
 */
package com.dorrarex.components.rootdetector;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Prepares the device at its real paths (the tests run as root) and on the tests' own PATH, which
 * the pom sets to target/test-path, and removes only what each test made.
 */
@RunWith(RobolectricTestRunner.class)
public class RootDetectorImplTest {
    private static final String SUPERSU_PACKAGENAME = "eu.chainfire.supersu";
    private static final String TEST_PATH = "target/test-path";

    /**
     * Used as a stack: parents are pushed before their children, so popping deletes children first
     * and each folder is empty when its turn comes.
     */
    private final Deque<File> made = new ArrayDeque<>();
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void removeMade() {
        // Also called inside a test to reset it partway.
        while (!made.isEmpty()) {
            made.pop().delete();
        }
    }

    /** Makes path as a folder or an empty file, with its missing parents, to be removed after. */
    private void make(String path, boolean folder) throws IOException {
        File file = new File(path);
        // Recursing first pushes any missing parents ahead of this path, keeping the order that
        // removeMade relies on.
        if (!file.getParentFile().exists()) {
            make(file.getParent(), true);
        }
        // Paths that already exist are neither created nor recorded, so existing parts of the
        // device are never deleted.
        if (!file.exists()) {
            assertTrue(folder ? file.mkdir() : file.createNewFile());
            made.push(file);
        }
    }

    /** Puts a link to target on the tests' PATH under name. */
    private void link(String name, String target) throws IOException {
        make(TEST_PATH, true);
        File link = new File(TEST_PATH, name);
        // The target is made absolute, so a relative one such as stubs/su resolves against the
        // working directory rather than target/test-path.
        Files.createSymbolicLink(link.toPath(), Paths.get(target).toAbsolutePath());
        made.push(link);
    }

    @Test
    public void cleanDeviceIsNotRooted() {
        assertFalse(RootDetectorImpl.isRoot());
        assertFalse(RootDetectorImpl.isRoot(context));
    }

    @Test
    public void deviceWithSuperSuIsRooted() throws IOException {
        link("which", "/usr/bin/which");
        link("su", "stubs/su");
        assertTrue(RootDetectorImpl.isRoot());
    }

    @Test
    public void superSuPackageCountsOnlyBesideXbinSuAndWithContext() throws IOException {
        PackageInfo superSu = new PackageInfo();
        superSu.packageName = SUPERSU_PACKAGENAME;
        shadowOf(context.getPackageManager()).installPackage(superSu);
        // The SuperSU package alone is not expected to count as root.
        assertFalse(RootDetectorImpl.isRoot(context));

        make("/system/xbin/su", false);
        assertTrue(RootDetectorImpl.isRoot(context));
        // With /system/xbin/su present, the overload without a context is still expected to report
        // no root.
        assertFalse(RootDetectorImpl.isRoot());

        shadowOf(context.getPackageManager()).removePackage(SUPERSU_PACKAGENAME);
        assertFalse(RootDetectorImpl.isRoot(context));
    }

    @Test
    public void buildTagsCountOnlyWithTestKeys() {
        // Null tags and release-keys give no root; a list that contains test-keys does.
        ShadowBuild.setTags(null);
        assertFalse(RootDetectorImpl.isRoot());
        ShadowBuild.setTags("release-keys");
        assertFalse(RootDetectorImpl.isRoot());
        ShadowBuild.setTags("dev-keys,test-keys");
        assertTrue(RootDetectorImpl.isRoot());
    }

    @Test
    public void superuserApkCountsAsFileInAnyCaseOrAtSuperSuPath() throws IOException {
        // A folder named superuser.apk is expected not to count.
        make("/system/app/superuser.apk", true);
        assertFalse(RootDetectorImpl.isRoot());
        make("/system/app/SuperUser.APK", false);
        assertTrue(RootDetectorImpl.isRoot());

        // This clears the superuser files, so the SuperSU path is checked on its own.
        removeMade();
        make("/system/app/SuperSU/SuperSU.apk", false);
        assertTrue(RootDetectorImpl.isRoot());
    }

    @Test
    public void whichSuCountsOnlyWhenItFindsSu() throws IOException {
        link("which", "/usr/bin/which");
        // A which that finds no su gives no root.
        assertFalse(RootDetectorImpl.isRoot());
        // a su that prints no version, so only `which su` can tell
        link("su", "/bin/true");
        assertTrue(RootDetectorImpl.isRoot());
    }

    @Test
    public void suAloneCountsOnlyWhenItsVersionSaysSuperSu() throws IOException {
        // Here no which is linked, and this su prints no version, so nothing should count.
        link("su", "/bin/true");
        assertFalse(RootDetectorImpl.isRoot());

        removeMade();
        link("su", "stubs/su");
        assertTrue(RootDetectorImpl.isRoot());
    }

    @Test
    public void writableDataCountsAndLeavesNoProbeFile() throws IOException {
        make("/data", true);
        // left over from an earlier run
        make("/data/rootdetector.tmp", false);
        // The probe file is expected to be gone afterwards, including the one left in place
        // beforehand.
        assertTrue(RootDetectorImpl.isRoot());
        assertFalse(new File("/data/rootdetector.tmp").exists());
    }
}

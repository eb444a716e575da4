/*
 * Checks that AssetUtils.copyAsset copies an asset to a file path byte for byte and returns true,
 * and that it returns false when the asset does not exist. Output goes to a JUnit temporary folder
 * that is deleted after the test.
 */
package com.sellalia.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AssetUtilsCopyTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void copyAssetWritesTheAssetBytesAndFailsForAMissingAsset() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        File out = new File(tmp.getRoot(), "brokers.cfg");
        // The copy is compared with a direct read of the same asset through AssetManager.
        assertTrue(AssetUtils.copyAsset(ctx, "brokers.cfg", out.getPath()));
        byte[] expected;
        try (InputStream in = ctx.getAssets().open("brokers.cfg")) {
            expected = in.readAllBytes();
        }
        // Longer than the 1024-byte copy buffer, so the copy takes several reads.
        assertTrue(expected.length > 1024);
        assertArrayEquals(expected, Files.readAllBytes(out.toPath()));

        // A missing asset gives false rather than an exception.
        assertFalse(AssetUtils.copyAsset(ctx, "no_such_asset.txt", new File(tmp.getRoot(), "x").getPath()));
    }
}

package com.vallatix.app;

import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBlockGuardOs;

/**
 * Robolectric's libcore makes rename a silent no-op; this does the real rename that a device's
 * libcore does, for Os.rename, and keeps the rest of Robolectric's shadow. Registered for all tests
 * in robolectric.properties.
 */
@Implements(className = "libcore.io.BlockGuardOs", isInAndroidSdk = false)
public class ShadowRenameOs extends ShadowBlockGuardOs {
    @Implementation
    protected void rename(String oldPath, String newPath) throws ErrnoException {
        try {
            Files.move(Path.of(oldPath), Path.of(newPath), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException failed) {
            throw new ErrnoException("rename", OsConstants.EIO);
        }
    }
}

/*
 * Checks internet.isAppUptoDate: true when the first version is at least the second, false when
 * the second is newer.
 */
package com.evlalor.o_pitdev.helpers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VersionTest {
    @Test
    public void versionsCompareByEachPart() {
        internet net = new internet(ApplicationProvider.getApplicationContext());
        assertFalse(net.isAppUptoDate("1.4.4.3", "1.4.5"));
        assertFalse(net.isAppUptoDate("1.4.4.3", "1.4.4.4"));
        assertFalse(net.isAppUptoDate("1.4.4", "1.4.4.1"));
        assertFalse(net.isAppUptoDate("1.4.4.3", "2.0"));
        assertTrue(net.isAppUptoDate("1.4.4.3", "1.4.4.3"));
        assertTrue(net.isAppUptoDate("1.4.4.3", "1.4.4"));
        assertTrue(net.isAppUptoDate("1.4.4.3", "1.3.9.9"));
        // Parts compare as numbers, so 10 beats 9, where text order would put 1.10 below 1.9.5.
        assertTrue(net.isAppUptoDate("1.10", "1.9.5"));
    }
}

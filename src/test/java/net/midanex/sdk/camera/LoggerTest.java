/*
 * Checks that Logger's static level setters reach every logger, both those already made and those
 * made later, and that a logger's listeners fire only on an actual change of level. The level is
 * global, so the @After hook puts it back to warn to keep one test's level from leaking into the
 * next.
 */
package net.midanex.sdk.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** One global level drives every logger, and listeners hear only real changes. */
@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    @After
    public void restoreDefaultLevel() {
        Logger.setWarnLevel();
    }

    @Test
    public void globalLevelReachesExistingAndNewLoggers() {
        Logger existing = Logger.getLogger("LoggerTest.existing");
        Logger.setDebugLevel();
        assertTrue(existing.isDebugEnabled());
        assertTrue(existing.isInfoEnabled());

        // After setErrorLevel the existing logger loses warn, and a logger created afterwards
        // starts at Log.ERROR, so new loggers take the current global level.
        Logger.setErrorLevel();
        assertFalse(existing.isWarnEnabled());
        Logger created = Logger.getLogger("LoggerTest.created");
        assertEquals(Log.ERROR, created.getLevel());
        assertFalse(created.isInfoEnabled());

        // A category and a tag of the same text are separate loggers; a repeated lookup is shared.
        assertSame(Logger.getLogger(Logger.Category.TEST), Logger.getLogger(Logger.Category.TEST));
        assertFalse(Logger.getLogger("TEST") == Logger.getLogger(Logger.Category.TEST));
    }

    @Test
    public void listenersAreCalledOnlyWhenTheLevelChanges() {
        final List<Integer> heard = new ArrayList<>();
        Logger logger = Logger.getLogger("LoggerTest.listener");
        logger.addListener(new Logger.LevelListener() {
            @Override
            public void onLevelChanged(Logger source, int level) {
                heard.add(level);
            }
        });
        // The repeated setLevel(INFO) does not call the listener again, while the global verbose
        // change still reaches this logger; heard is therefore exactly [INFO, VERBOSE], and debug
        // becomes enabled.
        logger.setLevel(Log.INFO);
        logger.setLevel(Log.INFO);
        Logger.setVerboseLevel();
        assertEquals(List.of(Log.INFO, Log.VERBOSE), heard);
        assertTrue(logger.isDebugEnabled());
    }
}

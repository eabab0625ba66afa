/*
 * Checks the ParamPattern formats and the label tables that turn numeric codes into names for
 * logs. A pattern must match the whole value, and null passes for DISPLAY_NAME and HASH but not
 * for UID or MPID.
 */
package net.midanex.sdk.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import net.midanex.sdk.labels.CallStateNames;
import net.midanex.sdk.labels.DirectionNames;
import net.midanex.sdk.labels.MessageTypeNames;
import net.midanex.sdk.labels.PlatformNames;

/** Parameter formats and the code-to-name tables used in the engine logs. */
public class NamesAndPatternsTest {

    @Test
    public void patternsMatchWholeValuesAndNullOnlyWhereAllowed() {
        // A six-digit PIN passes and a seven-digit one fails, which shows the match covers the
        // whole string and not a prefix.
        assertTrue(ParamPattern.PIN.matches("012345"));
        assertFalse(ParamPattern.PIN.matches("0123456"));
        // "ab" fails where "abc" passes, and "a b c" fails because of its spaces.
        assertFalse(ParamPattern.UID.matches("ab"));
        assertTrue(ParamPattern.UID.matches("abc"));
        assertFalse(ParamPattern.UID.matches("a b c"));
        // An empty value fails SUFFIX but passes APP_ID.
        assertFalse(ParamPattern.SUFFIX.matches(""));
        assertTrue(ParamPattern.APP_ID.matches(""));
        assertFalse(ParamPattern.DISPLAY_NAME.matches("a<b"));
        assertTrue(ParamPattern.DISPLAY_NAME.matches(null));
        assertTrue(ParamPattern.HASH.matches(null));
        assertFalse(ParamPattern.UID.matches(null));
        assertFalse(ParamPattern.MPID.matches(null));
    }

    @Test
    public void labelTablesNameKnownCodesAndGiveNullOtherwise() {
        // Each table returns a name for a listed code and null for any other, including codes that
        // sit next to listed ones, such as 0x7100 and 0x9204.
        assertEquals("LOCAL_ENDED", CallStateNames.nameOf(0x7141));
        assertEquals("RECORD_PAUSED", CallStateNames.nameOf(0x71a1));
        assertNull(CallStateNames.nameOf(0x7100));
        assertEquals("BOTH", DirectionNames.nameOf(0x9203));
        assertNull(DirectionNames.nameOf(0x9204));
        assertEquals("VIDEO_PROFILE", MessageTypeNames.nameOf(0x9210));
        assertNull(MessageTypeNames.nameOf(0));
        assertEquals("APHONE", PlatformNames.nameOf(6));
        assertNull(PlatformNames.nameOf(10));
    }
}

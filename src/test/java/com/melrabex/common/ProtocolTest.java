/*
 * Tests Protocol's text helpers. Status strings have the form gender,minAge,maxAge,text, and the
 * text may itself contain commas. 18 to 80 means no age, equal bounds mean one age, a maximum of
 * 80 means "or older", and code 7 reads as anyone. Null or empty gives "Free to chat", and strings
 * that do not parse come back unchanged.
 */
package com.melrabex.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

    @Test
    public void statusShownForEachAgeForm() {
        Context c = RuntimeEnvironment.getApplication();
        assertEquals("hi (looking for a woman aged 25)", Protocol.generateStatusShown(c, "1,25,25,hi"));
        assertEquals("hi, there (looking for a man)", Protocol.generateStatusShown(c, "0,18,80,hi, there"));
        assertEquals("hi (looking for anyone aged 30 or older)", Protocol.generateStatusShown(c, "2,30,80,hi"));
        assertEquals("hi (looking for anyone aged 18 to 40)", Protocol.generateStatusShown(c, "7,18,40,hi"));
        assertEquals("hi (looking for a man aged 20 to 30)", Protocol.generateStatusShown(c, "0,20,30,hi"));
        assertEquals("Free to chat", Protocol.generateStatusShown(c, null));
        assertEquals("Free to chat", Protocol.generateStatusShown(c, ""));
        assertEquals("just text", Protocol.generateStatusShown(c, "just text"));
        assertEquals("1,x,30,hi", Protocol.generateStatusShown(c, "1,x,30,hi"));
        assertEquals("1,20", Protocol.generateStatusShown(c, "1,20"));
    }

    @Test
    public void bucketNameAndDateParts() {
        // parseBucketName splits at the first underscore only. getDateType reads the digit at
        // index 4, giving -1 if it is missing or not a digit, and getDateContent returns what
        // follows it.
        assertArrayEquals(new String[]{"a", "b_c"}, Protocol.parseBucketName("a_b_c"));
        assertNull(Protocol.parseBucketName("abc"));
        assertEquals(3, Protocol.getDateType("abcd3xyz"));
        assertEquals(-1, Protocol.getDateType("abcdxyz"));
        assertEquals(-1, Protocol.getDateType("abc"));
        assertEquals("xyz", Protocol.getDateContent("abcd3xyz"));
        assertEquals("", Protocol.getDateContent("abcd"));
        assertEquals("", Protocol.getDateContent(null));
    }
}

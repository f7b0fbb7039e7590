/*
 * Feeds fixed inputs to the static helpers in StringUtil and PinyinUtil and compares the outputs
 * with exact expected strings, bytes or arrays. The tests are grouped by area: JIDs, phone
 * numbers, vCard text escaping, digests and Base64, file kinds and MIME types, and pinyin.
 */
package com.huawei.hotalk.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The string helpers the chat, contact and upload code rely on. */
@RunWith(RobolectricTestRunner.class)
public class StringUtilTest {

    @Test
    public void jidsSplitIntoTheirParts() {
        assertEquals("123", StringUtil.getBareJid("123@groupchat.im.example/bob_bob"));
        assertEquals("alice", StringUtil.getNodeName("alice@im.example/phone"));
        assertEquals("alice", StringUtil.stripJidDomain("alice@im.example"));
        assertEquals("alice@im.example", StringUtil.getFullJid("alice"));
        assertEquals("123@groupchat.im.example", StringUtil.toGroupJid("123"));
        // toGroupJid returns a full group JID unchanged, so calling it twice does no harm.
        assertEquals("123@groupchat.im.example", StringUtil.toGroupJid("123@groupchat.im.example"));
        assertEquals("123", StringUtil.extractLastFiveDigits("123@groupchat.im.example"));
        // The result for a JID and for its bare node is the same; a three-character input comes
        // back whole.
        assertEquals("123", StringUtil.extractLastFiveDigits("123"));
    }

    @Test
    public void phoneNumbersCompareWithoutCountryCodeAndSeparators() {
        // The plus sign, country code, spaces and dashes are all dropped.
        assertEquals("13800138000", StringUtil.normalizePhone("+86 138-0013-8000"));
        // A 0086 prefix is dropped the same way as +86.
        assertEquals("13800138000", StringUtil.toLocalNumber("008613800138000"));
        assertEquals("13800138000", StringUtil.comparablePhone("8613800138000"));
        // The two numbers are equal once the country code and separators are removed.
        assertTrue(StringUtil.isSameNumber("+8613800138000", "138 0013 8000"));
        assertFalse(StringUtil.isSameNumber("13800138000", "13800138001"));
        assertEquals("13800138000", StringUtil.parse("Alice <13800138000>"));
        // Digits split by dashes are joined and the domain is dropped.
        assertEquals("123", StringUtil.getNumberFromFormatedText("1-2-3@im.example"));
    }

    @Test
    public void vcardTextEncodingRoundTrips() {
        String name = "张三 & <Bob>";
        // The round trip has to keep CJK characters as well as &, < and >.
        assertEquals(name, StringUtil.decode(StringUtil.escape(name)));
        assertEquals("a &lt;b&gt; &amp; &quot;c&quot;", StringUtil.encodeValue("a <b> & \"c\""));
    }

    @Test
    public void digestsAndBase64() {
        // The well-known MD5 digest of "abc", in lowercase hex.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", StringUtil.digest("abc"));
        // Each byte becomes two lowercase hex digits; 0xff is written as "ff", with no sign
        // extension.
        assertEquals("0aff", StringUtil.bytesToString(new byte[] {0x0a, (byte) 0xff}));
        byte[] data = {1, 2, 3, 4, 5};
        assertArrayEquals(data, StringUtil.decodeToBytes(StringUtil.encodeToString(data)));
    }

    @Test
    public void filesGetTheirKindAndMimeType() {
        // The extension is matched without regard to case.
        assertEquals("image/jpeg", StringUtil.getMimeType("/sdcard/a.JPG"));
        assertEquals("audio/amr", StringUtil.getMimeType("voice.amr"));
        assertEquals("video", StringUtil.getFileType("clip.mp4"));
        assertEquals("image", StringUtil.normalizeFileName("map.png"));
        // The path, the query and the extension are all removed.
        assertEquals("photo", StringUtil.toFileName("http://h/x/photo.jpg?op=3"));
        // Splitting a Content-Range value on "/" puts the total length, 2048, in the second part.
        String[] parts = StringUtil.split("bytes 0-99/2048", "/");
        assertEquals("2048", parts[1]);
    }

    @Test
    public void chineseTextTurnsIntoPinyin() {
        // Chinese characters turn into lowercase syllables with no separators, and ASCII letters
        // are kept as they are.
        assertEquals("zhangsanabc", PinyinUtil.toPinyin("张三abc"));
        assertEquals("zsabc", PinyinUtil.toPinyinInitials("张三abc"));
    }
}

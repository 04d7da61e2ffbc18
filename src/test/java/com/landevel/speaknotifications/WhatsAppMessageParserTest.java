/*
 * Checks the sentence WhatsAppMessageParser builds from a notification's title, text and key,
 * where the key's tag tells a private chat (@s.whatsapp.net) from a group (@g.us).
 */
package com.landevel.speaknotifications;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WhatsAppMessageParserTest {
    private static final String PRIVATE_KEY = "0|com.whatsapp|1|contact@s.whatsapp.net|10123";
    private static final String GROUP_KEY = "0|com.whatsapp|1|5511-1500@g.us|10123";

    private static String speech(String title, String text, String key) {
        // The constructor does all the work, and textToSpeak is read right after it, in the
        // default English wording.
        return new WhatsAppMessageParser(title, text, key, RuntimeEnvironment.getApplication()).textToSpeak;
    }

    @Test
    public void titlesBecomeTheSpeakerAndGroup() {
        // In private chats the title names the speaker and a trailing count is dropped. In groups
        // the part before the colon is the group and the part after it is the speaker. A title
        // that is only a phone number, with the escaped characters around it, becomes "Unknown
        // contact".
        assertEquals("Dan says: hi", speech("Dan: (3 messages)", "hi", PRIVATE_KEY));
        assertEquals("Unknown contact says: hi", speech("\u202a+55 11 98765-4321\u202c", "hi", PRIVATE_KEY));
        assertEquals("Eve at Friends says: hi", speech("Friends: Eve", "hi", GROUP_KEY));
        assertEquals("Unknown contact at Friends says: hi",
                speech("Friends (\u200e2 messages): \u202a+55 11 98765-4321\u202c", "hi", GROUP_KEY));
    }

    @Test
    public void emojiRunsCollapseAndLongTextIsCut() {
        // A run of the same emoji is spoken once, and text is cut to its first 150 characters, so
        // 200 a's become 150.
        assertEquals("Fay says: ok \ud83d\ude00 fine",
                speech("Fay", "ok \ud83d\ude00\ud83d\ude00\ud83d\ude00 fine", PRIVATE_KEY));
        String longText = "a".repeat(200);
        assertEquals("Fay says: " + "a".repeat(150), speech("Fay", longText, PRIVATE_KEY));
    }
}

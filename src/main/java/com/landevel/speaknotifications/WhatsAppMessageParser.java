/*
 * Turns a WhatsApp notification's title, text and key into a sentence to speak, and decides
 * whether it should be spoken at all. The constructor derives finalTitle (group or private format,
 * chosen from the key), then finalText, then textToSpeak from both, so that order must be kept.
 * shouldIgnore filters by title prefix, key content and a static per-title history that every
 * instance shares. getLastAudioPath separately finds the newest voice-note file on external
 * storage.
 */
package com.landevel.speaknotifications;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WhatsAppMessageParser {
    private static final String TAG = "wtfapp";
    private String text;
    private String title;
    private String finalTitle;
    private String finalText;
    String textToSpeak;
    private Context context;
    private String key;
    /**
     * Static, so it is shared by all parsers: it maps each final title to the last text recorded
     * for it. 200 is only the initial capacity, and nothing here removes entries.
     */
    private static Map<String, String> messageHistory = new HashMap<>(200);

    /**
     * finalTitle and finalText must exist before setTextToSpeak runs, and before shouldIgnore,
     * which reads both through messageAlreadySpoken.
     */
    WhatsAppMessageParser(String title, String text, String key, @Nullable Context context) {
        this.title = title;
        this.text = text;
        this.key = key;
        this.context = context;

        setFinalTitle();
        setFinalText();
        setTextToSpeak();

        Log.i(TAG, "--------------------------------------------------------------------");
        Log.i(TAG, "Title.....: " + title);
        Log.i(TAG, "Text......: " + text);
        Log.i(TAG, "Key.......: " + key);
    }

    private void setFinalText() {
        text = removeDuplicatedEmoji(text);

        // Limit the text size
        if (text.length() > 150) {
            // Applied after emoji collapsing, so a 200-character message is spoken as its first
            // 150 characters.
            finalText = text.substring(0, 150);
        } else {
            finalText = text;
        }

    }

    boolean isGroupMessage() {
        // Only the presence of a hyphen in the key decides between the group and private title
        // formats.
        boolean match = this.key.contains("-");

        Log.i(TAG, String.format("isGroupMessage Match %s: %s", this.key, Boolean.toString(match)));
        return match;
    }

    boolean shouldIgnore() {
        // messageAlreadySpoken is checked last because it also records the message, so blacklisted
        // titles and null keys never enter the history.
        boolean shouldIgnore = true;

        if (this.title.startsWith("WhatsApp")) {
            Log.i(TAG, "Ignoring blacklisted title: " + this.title + " - text: " + this.text);
        } else if (key.contains("|null|")) {
            Log.i(TAG, "Ignoring null key: " + this.title + " - text: " + this.text);
        } else if (messageAlreadySpoken()) {
            Log.i(TAG, "Message already spoken");
        } else {
            shouldIgnore = false;
        }

        return shouldIgnore;
    }

    private String getPrivateMessageTitle() {
        String privateTitle = "";
        // Titles starting with U+202A (left-to-right embedding) are phone numbers of unknown contacts
        boolean isUnknownContact = (Character.codePointAt(title, 0) == 8234);

        if (isUnknownContact) {
            privateTitle = getLocalizedResource(R.string.unknown_contact);
        } else {
            // For "Bob (3 messages)" group 1 is "Bob"; a title without the bracketed count is used
            // whole, with colons removed.
            Pattern titlePtr = Pattern.compile("(.*?) \\(\u200e?\\d+ (?:\\w+)\\)");
            Matcher matcher = titlePtr.matcher(title);
            if (!matcher.find()) {
                Log.i(TAG, "privateMessage is not matching regex, returning raw title: " + title);
                privateTitle = title.replace(":", "").trim();
            } else {
                privateTitle = matcher.group(1).replace(":", "").trim();
            }
        }

        return privateTitle;
    }

    private String getGroupTitle() {
        String groupTitle = "";

        /* Matches titles like "Group (phone number): Name" or "Name (phone number) @ Group: ...",
         * where the phone number may be preceded by a hidden LEFT-TO-RIGHT MARK (U+200E).
         */
        Pattern oldMessagePattern = Pattern.compile("(.*?)(?:\\(+\u200e?\\d(?:.+)\\))?[:|@] (.*)");
        // For "Family: Alice" group 1 is "Family" and group 2 is "Alice"; any bracketed phone
        // number before the separator is skipped.
        Matcher matcher = oldMessagePattern.matcher(title);
        if (!matcher.find()) {
            Log.i(TAG, "It's not a group");
            groupTitle = title.trim();
        } else {
            String name = matcher.group(2);
            String group = matcher.group(1);

            // In the "@" form the sender comes before the separator, so the two groups are
            // swapped.
            if (title.contains("@")) {
                name = matcher.group(1);
                group = matcher.group(2);
            }

            boolean isUnknownContact = (Character.codePointAt(name, 0) == 8234);
            if (isUnknownContact) {
                name = getLocalizedResource(R.string.unknown_contact);
                Log.i(TAG, "Converting name from number to " + name);
            }

            Log.i(TAG, "name: " + name);
            Log.i(TAG, "groupName: " + group);
            // "Alice" in "Family" gives "Alice <localized at> Family".
            groupTitle = String.format("%s %s %s", name, getLocalizedResource(R.string.at), group);
            Log.i(TAG, "groupTitle: " + groupTitle);
            groupTitle = groupTitle.trim();
        }

        return groupTitle;
    }

    public static String removeDuplicatedEmoji(String message) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String newString = "";
            boolean emojiReplaced = false;
            boolean lastCharWasEmoji = false;
            // Characters without a script (emoji surrogates) are collapsed when they follow each other
            for (int i = 0; i < message.length(); i++) {
                // A surrogate char has the UNKNOWN script, so both halves of an emoji match. The
                // high half appends the pair, while the low half and every emoji directly after it
                // are skipped. For example, "hi 😀😀" becomes "hi 😀".
                boolean isEmoji = Character.UnicodeScript.of(message.charAt(i)) == Character.UnicodeScript.UNKNOWN;
                if (isEmoji) {
                    if (lastCharWasEmoji) {
                        emojiReplaced = true;
                    } else {
                        lastCharWasEmoji = true;
                        newString = newString + message.substring(i, i + 2);
                    }
                } else {
                    newString = newString + message.substring(i, i + 1);
                    lastCharWasEmoji = false;
                }
            }
            // If nothing was skipped, the original string is returned unchanged.
            if (emojiReplaced) {
                message = newString;
            }
        }
        return message;
    }

    private boolean messageAlreadySpoken() {

        // Check for duplicated messages, some apps sends duplicated messages in notifications
        if (messageHistory.containsKey(finalTitle)) {
            String lastSavedMessage = messageHistory.get(finalTitle);
            if (lastSavedMessage.equals(finalText)) {
                return true;
            }
        }

        // Recording happens here, so calling shouldIgnore twice on one parser reports the message
        // as spoken the second time.
        messageHistory.put(finalTitle, finalText);
        Log.i(TAG, String.format("Message not spoken yet title %s text %s", finalTitle, finalText));
        return false;
    }

    private void setTextToSpeak() {
        String beforeSpeakWord = getLocalizedResource(R.string.before_text_word);
        Log.i(TAG, "Using beforeSpeakWord: " + beforeSpeakWord);

        if (isAudio()) {
            // Voice notes are announced without their text, ending at the colon.
            textToSpeak = String.format("%s %s:", finalTitle, beforeSpeakWord);
        } else {
            textToSpeak = String.format("%s %s: %s", finalTitle, beforeSpeakWord, finalText);

        }

    }

    String getLocalizedResource(int resource) {
        // The locale stored in shared preferences chooses the resource set, not necessarily the
        // device locale.
        return Utils.getLocalizedResources(context, SharedPreferencesHandler.getLocale(context)).getString(resource);
    }

    private void setFinalTitle() {
        if (this.isGroupMessage()) {
            finalTitle = this.getGroupTitle();
            Log.i(TAG, "isGroupMessage: " + finalTitle);
        } else {
            finalTitle = this.getPrivateMessageTitle();
            Log.i(TAG, "isPrivateMessage: " + finalTitle);
        }
    }

    boolean isAudio() {
        // Voice notes start with the microphone emoji
        if (text.startsWith("\ud83c\udfa4")) {
            return true;
        }
        return false;
    }

    @Nullable
    String getLastAudioPath() {
        try {
            // Looks in the WhatsApp voice-notes folder under the external storage root.
            File directory = new File(Environment.getExternalStorageDirectory() + "/WhatsApp/Media/WhatsApp Voice Notes");

            Date lastModifiedDirDate = new Date(0);
            File lastDir = null;
            // Picks the most recently modified subfolder. The comparison is strict, so on a tie
            // the first one listed stays.
            for (File subDir : directory.listFiles()) {
                Date fileModifiedAt = new Date(subDir.lastModified());
                if (lastModifiedDirDate.before(fileModifiedAt)) {
                    lastModifiedDirDate = fileModifiedAt;
                    lastDir = subDir;
                }
            }

            Date lastFileDate = new Date(0);
            File lastFile = null;

            if (lastDir != null) {
                // Within that subfolder, picks the most recently modified file the same way. Files
                // dated at the epoch are never chosen.
                for (File file : lastDir.listFiles()) {
                    Date lastFileModifiedAt = new Date(file.lastModified());
                    if (lastFileDate.before(lastFileModifiedAt)) {
                        lastFile = file;
                        lastFileDate = lastFileModifiedAt;
                    }
                }
            }

            if (lastFile != null) {
                return lastFile.getPath();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}

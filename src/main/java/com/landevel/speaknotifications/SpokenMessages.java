/*
 * Holds a title and text pair; getTitle appends a colon, so "Team" is returned as "Team:".
 */
package com.landevel.speaknotifications;

class SpokenMessages {
    private String title;
    private String text;

    SpokenMessages(String title, String text) {
        this.title = title;
        this.text = text;
    }

    String getTitle() {
        return title + ":";
    }

    String getText() {
        return text;
    }
}

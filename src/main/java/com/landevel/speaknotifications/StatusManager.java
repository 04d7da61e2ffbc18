/*
 * Declares an empty public class with no members or behavior.
 */
package com.landevel.speaknotifications;

public class StatusManager {
}

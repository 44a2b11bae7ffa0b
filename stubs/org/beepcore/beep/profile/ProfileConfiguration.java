/* Stand-in for the Java BEEP Core library (org.beepcore.beep), written for this project: the configuration handed to Profile.init (no settings here). */
package org.beepcore.beep.profile;

public class ProfileConfiguration {
}

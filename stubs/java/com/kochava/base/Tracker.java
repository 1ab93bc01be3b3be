// Stand-in for the Kochava attribution tracker (not served by Maven Central; the attribution
// service can't be had here). Written from the app's callers; configuring and sending do nothing.
package com.kochava.base;

import android.content.Context;

public class Tracker {

    public static void configure(Configuration configuration) {
    }

    public static void sendEvent(Event event) {
    }

    public static class Configuration {

        public Configuration(Context context) {
        }

        public Configuration setAppGuid(String appGuid) {
            return this;
        }
    }

    public static class Event {

        public Event(int eventType) {
        }

        public Event setRegistrationMethod(String registrationMethod) {
            return this;
        }
    }
}

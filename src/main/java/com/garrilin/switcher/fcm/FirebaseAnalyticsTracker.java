/*
 * Reports user activity to Segment as screen views and named events, and sends a separate
 * registration event to Kochava when an account is created or a Google or Facebook login is
 * tracked. Every public method is static and keeps no state. Each event method builds a fresh
 * Segment Properties map keyed by the PROPERTY_ constants, fills it from its arguments, and passes
 * it with one EVENT_ name to the private logEvent. logEvent writes a debug line and calls track on
 * the client returned by Analytics.with. Screen views skip logEvent and go straight to screen
 * through trackScreen. The string constants are the exact names sent out, so editing one changes
 * what the analytics backends receive.
 */
package com.garrilin.switcher.fcm;

import android.content.Context;
import android.util.Log;

import com.kochava.base.Tracker;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

/**
 * Sends screen and event analytics through Segment; registrations are also reported to Kochava.
 */
public class FirebaseAnalyticsTracker {

    /**
     * Log tag for the debug line written before each screen or event is sent; it differs from the
     * class name, so filter logcat by this string.
     */
    private static final String TAG = "AnalyticsTracker";

    //screen names
    public static final String SCREEN_WELCOME = "Welcome";
    /**
     * Screen names are only meant as the screen argument of trackScreen; no method in this class
     * reads them, so the caller picks one and passes it in.
     */
    public static final String SCREEN_DIRECTOR = "Director";
    public static final String SCREEN_SIGN_IN = "Sign In";
    public static final String SCREEN_SIGN_UP = "Sign Up";
    public static final String SCREEN_FORGOT_PASSWORD = "Forgot password";
    public static final String SCREEN_RESET_PASSWORD = "Reset password";
    public static final String SCREEN_LOCAL_CAMERA = "Local Camera";
    public static final String SCREEN_REMOTE_CAMERA = "Remote Camera";
    public static final String SCREEN_ON_BOARDING = "On Boarding";
    public static final String SCREEN_CHOOSE_MODE = "Choose Mode";

    //event names
    public static final String EVENT_LOGIN = "Login";
    /**
     * Event names are sent verbatim as the Segment event name, spaces and case included. Each
     * EVENT_ constant is used by exactly one track method below, so renaming a constant's value
     * renames that event in every report.
     */
    public static final String EVENT_LOGOUT = "Log Out";

    public static final String EVENT_TUTORIAL_FINISHED = "Tutorial Finished";
    public static final String EVENT_TUTORIAL_CANCELED = "Tutorial Canceled";
    public static final String EVENT_TUTORIAL_MANUALLY_STARTED = "Tutorial Manually Started";

    public static final String EVENT_FORGOT_PASSWORD_REQUESTED = "Forgot Password";
    public static final String EVENT_CREATE_NEW_ACCOUNT = "Create new account";
    public static final String EVENT_RESET_PASSWORD = "Reset Password";

    public static final String EVENT_OPEN_LEFT_DESTINATIONS = "Open Destinations";
    public static final String EVENT_OPEN_LEFT_GUESTS = "Open Guests";
    public static final String EVENT_OPEN_LEFT_COMMENTS = "Open Comments";
    public static final String EVENT_OPEN_LEFT_NOTES = "Open Notes";
    public static final String EVENT_OPEN_LEFT_GALLERY = "Open Gallery";
    public static final String EVENT_OPEN_LEFT_SETTINGS = "Open Stream Settings";

    public static final String EVENT_OPEN_RIGHT_TEXT = "Open Text";
    public static final String EVENT_OPEN_RIGHT_PREDEFINED_IMAGES = "Open Predefined Images";
    public static final String EVENT_OPEN_RIGHT_MY_IMAGE = "Open My Images";
    public static final String EVENT_OPEN_RIGHT_COMBINATIONS = "Open Combinations";
    public static final String EVENT_OPEN_RIGHT_LOWER_THIRDS = "Open Lower Thirds ";
    public static final String EVENT_OPEN_RIGHT_SOUND_EFFECTS = "Open Sound Effects";
    public static final String EVENT_OPEN_GIPHY = "Open Giphy";

    public static final String EVENT_ADD_NOTE = "Add Note";
    public static final String EVENT_EDIT_NOTE = "Edit Note";
    public static final String EVENT_DELETE_NOTE = "Delete Note";
    public static final String EVENT_CHANGE_BITRATE_SETTING = "Change Bitrate";
    public static final String EVENT_CHANGE_RESOLUTION_SETTING = "Change Resolution";
    public static final String EVENT_CHANGE_LANGUAGE = "Change Language";

    public static final String EVENT_SHARE_LINK = "Share Invitation Link";
    public static final String EVENT_GENERATE_NEW_LINK = "Generate New Link";

    public static final String EVENT_DELETE_DESTINATION = "Delete Destination";
    public static final String EVENT_ACTIVATE_DESTINATION = "Activate Destination";
    public static final String EVENT_DEACTIVATE_DESTINATION = "Deactivate Destination";
    /**
     * Several error events reuse their success event's name with " - Error" appended, and are sent
     * by a separate method that adds an error or code property.
     */
    public static final String EVENT_ADD_DESTINATION_ERROR = "Add Destination - Error";
    public static final String EVENT_ADD_DESTINATION = "Add Destination";
    public static final String EVENT_EDIT_DESTINATION = "Edit Destination";
    public static final String EVENT_EDIT_DESTINATION_ERROR = "Edit Destination - Error";

    public static final String EVENT_ADD_SOUND_EFFECT = "Add Sound Effect";
    public static final String EVENT_ADD_LOWER_THIRD = "Add Lower Third";
    public static final String EVENT_ADD_TEXT = "Add Text";
    public static final String EVENT_ADD_GIF = "Add Gif";
    public static final String EVENT_UPLOAD_IMAGE = "Upload Image";
    public static final String EVENT_ADD_PREDEFINED_IMAGE = "Add Predefined Image";

    public static final String EVENT_ADD_COMBINATION = "Add Combination";
    public static final String EVENT_CHANGE_LAYOUT_COLUMNS = "Change Layout Columns";

    public static final String EVENT_OPEN_PLANS = "Open Plans";
    public static final String EVENT_OPEN_PLAN_DETAILS = "Open Plan Details";
    public static final String EVENT_SUBSCRIBE_CLICKED = "Subscribe Clicked";
    public static final String EVENT_SUBSCRIBE_SUCCESS = "Subscribe";
    public static final String EVENT_SUBSCRIBE_ERROR = "Subscribe - Error";

    public static final String EVENT_PREPARE_STREAMING = "Prepare Streaming";
    public static final String EVENT_START_STREAMING = "Start Streaming";
    public static final String EVENT_ERROR_STREAMING = "Error Streaming";
    public static final String EVENT_CANCEL_STREAMING = "Cancel Streaming";
    public static final String EVENT_STOP_STREAMING = "Stop Streaming";
    public static final String EVENT_ERROR_NOTIFICATION_STREAMING = "Error Streaming Notification";
    public static final String EVENT_LOGIN_ERROR = "Login - Error";
    public static final String EVENT_CREATE_NEW_ACCOUNT_ERROR = "Create new account - Error";
    public static final String EVENT_RESET_PASSWORD_ERROR = "Reset Password - Error";

    //property names
    public static final String PROPERTY_BITRATE = "bitrate";
    /**
     * Property names are the keys of the map sent with an event, and several events share a key:
     * bitrate is set both by trackChangeBitrateSettings and trackStartStreaming, and
     * new_resolution by trackChangeResolutionSettings and the two streaming methods that take a
     * resolution.
     */
    public static final String PROPERTY_OLD_BITRATE = "old_bitrate";
    public static final String PROPERTY_LANGUAGE = "new_language";
    public static final String PROPERTY_RESOLUTION = "new_resolution";
    public static final String PROPERTY_OLD_RESOLUTION = "old_resolution";
    public static final String PROPERTY_NUMBER_OF_COLUMNS = "number_of_columns";
    /**
     * Holds the login method in trackLogin and trackLoginError, and the destination type in the
     * destination and streaming events.
     */
    public static final String PROPERTY_SOCIAL_PLATFORM = "social_platform";
    public static final String PROPERTY_NUMBER_OF_STREAMS = "number_of_streams";
    /**
     * Some methods always put this key, even when the value is null. Others leave it out when the
     * error is null.
     */
    public static final String PROPERTY_ERROR = "error";
    public static final String PROPERTY_PRICE = "price";
    public static final String PROPERTY_ID = "id";
    public static final String PROPERTY_NAME = "name";
    public static final String PROPERTY_OVERLAY = "overlay";
    public static final String PROPERTY_FROM = "from";
    /**
     * Carries an int: the account-creation error code in trackCreateAccountError and the billing
     * response code in trackSubscribeSuccess.
     */
    public static final String PROPERTY_CODE = "code";
    //property values

    public static final String VALUE_GOOGLE = "Google";
    /**
     * VALUE_GOOGLE and VALUE_FACEBOOK are the only platforms trackLogin also reports to Kochava;
     * VALUE_USERNAME is the registration method that trackCreateAccount always sends there.
     */
    public static final String VALUE_FACEBOOK = "Facebook";
    public static final String VALUE_USERNAME = "Username";
    /**
     * The VALUE_FROM_ strings are declared for the from property of the plans and subscribe
     * events; nothing in this class reads them.
     */
    public static final String VALUE_FROM_DETAILS = "plans";
    public static final String VALUE_FROM_PLANS = "details";
    public static final String VALUE_FROM_DIALOG = "dialog";
    public static final String VALUE_FROM_ACCOUNT = "account";

    /**
     * Error values are never read inside this class; they only reach an event when a caller passes
     * one as the error argument.
     */
    public static final String VALUE_ERROR_FACEBOOK = "facebook_error";
    public static final String VALUE_ERROR_GOOGLE_PERMISSIONS = "google_premissions_error";
    public static final String VALUE_ERROR_CODE = "google_error_code";
    public static final String VALUE_ERROR_NO_ALLOWED_ACCOUNTS = "no_allowed_accounts";
    public static final String VALUE_ERROR_API = "api_error";

    /**
     * Sends a screen view rather than a track event, so it bypasses logEvent and attaches no
     * properties; the context is used only to reach the shared Segment client.
     */
    public static void trackScreen(Context context, String screen) {
        Log.d(TAG, "trackScreen: " + screen);
        Analytics.with(context).screen(screen);

    }

    /**
     * Every event in this class ends here: the name and the map's text form are logged at debug
     * level, then both go to the Segment client from Analytics.with. Because this is private, a
     * new event needs a public wrapper in this class.
     */
    private static void logEvent(Context context, String eventName, Properties properties) {
        Log.d(TAG, "logEvent: " + eventName + " properties: " + properties);
        Analytics.with(context).track(eventName, properties);
    }

    /**
     * The platform must not be null, since equals is called on it. Google and Facebook produce
     * both a Kochava registration and a Segment "Login"; any other value only reaches Segment.
     * Example: trackLogin(ctx, "Google") sends a Kochava event with registration method "Google",
     * then "Login" with social_platform=Google; trackLogin(ctx, "Username") sends only the Segment
     * event.
     */
    public static void trackLogin(Context context, String platform) {

        Properties properties = new Properties();
        // The literal key equals PROPERTY_SOCIAL_PLATFORM, so login and destination events store
        // their platform under the same key.
        properties.putValue("social_platform", platform);

        // The match is exact and case sensitive, so "google" would skip Kochava.
        if(platform.equals(VALUE_GOOGLE) || platform.equals(VALUE_FACEBOOK)) {
            // Kochava event type 8: registration
            Tracker.Event event = new Tracker.Event(8);
            // The registration method sent to Kochava is the platform string itself.
            event.setRegistrationMethod(platform);
            Tracker.sendEvent(event);
        }

        logEvent(context, EVENT_LOGIN, properties);
    }

    /**
     * Goes only to Segment. The error is put without a null check, unlike the destination error
     * methods.
     */
    public static void trackLoginError(Context context, String platform, String error) {

        // Chaining works because putValue returns the same Properties instance.
        Properties properties = new Properties()
                .putValue("social_platform", platform)
                .putValue(PROPERTY_ERROR, error);

        logEvent(context, EVENT_LOGIN_ERROR, properties);

    }

    /**
     * Events without data still send a new, empty Properties map rather than null.
     */
    public static void trackForgotPasswordRequested(Context context) {

        Properties properties = new Properties();

        logEvent(context, EVENT_FORGOT_PASSWORD_REQUESTED, properties);

    }

    /**
     * Segment is called before Kochava here, the reverse of trackLogin. The Kochava registration
     * always names VALUE_USERNAME as its method, whatever the caller did.
     */
    public static void trackCreateAccount(Context context) {

        Properties properties = new Properties();

        logEvent(context, EVENT_CREATE_NEW_ACCOUNT, properties);

        // Kochava event type 8: registration
        Tracker.Event event = new Tracker.Event(8);
        event.setRegistrationMethod(VALUE_USERNAME);
        Tracker.sendEvent(event);

    }

    /**
     * The int code is boxed into the map under the shared code key.
     */
    public static void trackCreateAccountError(Context context, int code) {

        Properties properties = new Properties()
                .putValue(PROPERTY_CODE, code);

        logEvent(context, EVENT_CREATE_NEW_ACCOUNT_ERROR, properties);
    }

    public static void trackResetPassword(Context context) {

        Properties properties = new Properties();

        logEvent(context, EVENT_RESET_PASSWORD, properties);

    }
    /**
     * Sends only the event name; no reason or code is attached.
     */
    public static void trackResetPasswordError(Context context) {

        Properties properties = new Properties();

        logEvent(context, EVENT_RESET_PASSWORD_ERROR, properties);

    }
    /**
     * The three tutorial methods each send one fixed event name with an empty map.
     */
    public static void trackTutorialFinished(Context context) {

        Properties properties = new Properties();

        logEvent(context, EVENT_TUTORIAL_FINISHED, properties);
    }

    public static void trackTutorialCanceled(Context context) {

        Properties properties = new Properties();

        logEvent(context, EVENT_TUTORIAL_CANCELED, properties);

    }

    public static void trackTutorialManuallyStarted(Context context) {

        Properties properties = new Properties();

        logEvent(context, EVENT_TUTORIAL_MANUALLY_STARTED, properties);

    }
    /**
     * The OpenLeft methods each send one fixed event name with an empty map, one event per panel.
     */
    public static void trackOpenLeftDestinations(Context context) {

        Properties properties = new Properties();

        logEvent(context, EVENT_OPEN_LEFT_DESTINATIONS, properties);
    }
    public static void trackOpenLeftGuests(Context context) {

        Properties properties = new Properties();

        logEvent(context, EVENT_OPEN_LEFT_GUESTS, properties);

    }

    public static void trackOpenLeftComments(Context context) {

        Properties properties = new Properties();

        logEvent(context, EVENT_OPEN_LEFT_COMMENTS, properties);

    }

    public static void trackOpenLeftNotes(Context context) {

        Properties properties = new Properties();

        logEvent(context, EVENT_OPEN_LEFT_NOTES, properties);

    }

    public static void trackOpenLeftGallery(Context context) {

        Properties properties = new Properties();

        logEvent(context, EVENT_OPEN_LEFT_GALLERY, properties);

    }

    public static void trackOpenLeftSettings(Context context) {

        Properties properties = new Properties();

        logEvent(context, EVENT_OPEN_LEFT_SETTINGS, properties);

    }

    /**
     * The OpenRight methods and trackOpenRightGiphy follow the same pattern; the Giphy event's
     * constant has no RIGHT in its name.
     */
    public static void trackOpenRightText(Context context) {

        Properties properties = new Properties();

        logEvent(context, EVENT_OPEN_RIGHT_TEXT, properties);

    }

    public static void trackOpenRightPredefinedImages(Context context) {

        Properties properties = new Properties();

        logEvent(context, EVENT_OPEN_RIGHT_PREDEFINED_IMAGES, properties);

    }

    public static void trackOpenRightMyImages(Context context) {

        Properties properties = new Properties();

        logEvent(context, EVENT_OPEN_RIGHT_MY_IMAGE, properties);

    }

    public static void trackOpenRightCombinations(Context context) {

        Properties properties = new Properties();

        logEvent(context, EVENT_OPEN_RIGHT_COMBINATIONS, properties);

    }

    public static void trackOpenRightLowerThirds(Context context) {

        Properties properties = new Properties();

        logEvent(context, EVENT_OPEN_RIGHT_LOWER_THIRDS, properties);

    }

    public static void trackOpenRightSoundEffects(Context context) {

        Properties properties = new Properties();

        logEvent(context, EVENT_OPEN_RIGHT_SOUND_EFFECTS, properties);

    }

    public static void trackOpenRightGiphy(Context context) {

        Properties properties = new Properties();

        logEvent(context, EVENT_OPEN_GIPHY, properties);

    }

    /**
     * Records both values so the direction of the change is kept. Example: old 2500, new 4000
     * gives {old_bitrate: 2500, bitrate: 4000}.
     */
    public static void trackChangeBitrateSettings(Context context, int oldBitrate, int bitrate) {

        Properties properties = new Properties();
        properties.putValue(PROPERTY_OLD_BITRATE, oldBitrate);
        properties.putValue(PROPERTY_BITRATE, bitrate);
        logEvent(context, EVENT_CHANGE_BITRATE_SETTING, properties);

    }

    /**
     * Only the new language is sent; unlike bitrate and resolution, there is no old value.
     */
    public static void trackChangeLanguageSettings(Context context, String newLang) {

        Properties properties = new Properties();
        properties.putValue(PROPERTY_LANGUAGE, newLang);
        logEvent(context, EVENT_CHANGE_LANGUAGE, properties);

    }

    /**
     * Both resolutions are stored as the caller's strings, under old_resolution and
     * new_resolution.
     */
    public static void trackChangeResolutionSettings(Context context, String oldResolution, String resolution) {

        Properties properties = new Properties();
        properties.putValue(PROPERTY_OLD_RESOLUTION, oldResolution);
        properties.putValue(PROPERTY_RESOLUTION, resolution);
        logEvent(context, EVENT_CHANGE_RESOLUTION_SETTING, properties);

    }

    /**
     * The note methods carry no note content, only the event name.
     */
    public static void trackAddNote(Context context) {

        Properties properties = new Properties();

        logEvent(context, EVENT_ADD_NOTE, properties);

    }

    public static void trackEditNote(Context context) {

        Properties properties = new Properties();

        logEvent(context, EVENT_EDIT_NOTE, properties);

    }
    public static void trackDeleteNote(Context context) {

        Properties properties = new Properties();

        logEvent(context, EVENT_DELETE_NOTE, properties);

    }

    /**
     * Sharing and regenerating the invitation link are separate events with empty maps.
     */
    public static void trackShareLink(Context context) {

        Properties properties = new Properties();

        logEvent(context, EVENT_SHARE_LINK, properties);

    }

    public static void trackGenerateNewLink(Context context) {

        Properties properties = new Properties();

        logEvent(context, EVENT_GENERATE_NEW_LINK, properties);

    }

    /**
     * The destination type goes under social_platform, so it can be grouped with login platforms
     * by the same key.
     */
    public static void trackDeleteDestination(Context context, String type) {

        Properties properties = new Properties()
                .putValue(PROPERTY_SOCIAL_PLATFORM, type);

        logEvent(context, EVENT_DELETE_DESTINATION, properties);
    }

    public static void trackActivateDestination(Context context, String type) {

        Properties properties = new Properties()
                .putValue(PROPERTY_SOCIAL_PLATFORM, type);

        logEvent(context, EVENT_ACTIVATE_DESTINATION, properties);
    }

    public static void trackDeactivateDestination(Context context, String type) {

        Properties properties = new Properties()
                .putValue(PROPERTY_SOCIAL_PLATFORM, type);

        logEvent(context, EVENT_DEACTIVATE_DESTINATION, properties);
    }

    /**
     * Both id and name are sent; trackAddLowerThird and trackAddPredefinedImage send only the id.
     */
    public static void trackAddSoundEffect(Context context, String id, String name) {

        Properties properties = new Properties();
        properties.putValue(PROPERTY_ID, id);
        properties.putValue(PROPERTY_NAME, name);
        logEvent(context, EVENT_ADD_SOUND_EFFECT, properties);
    }

    public static void trackAddLowerThird(Context context, String id) {

        Properties properties = new Properties();
        properties.putValue(PROPERTY_ID, id);
        logEvent(context, EVENT_ADD_LOWER_THIRD, properties);

    }

    public static void trackAddText(Context context) {

        Properties properties = new Properties();

        logEvent(context, EVENT_ADD_TEXT, properties);
    }

    public static void trackAddGif(Context context) {

        Properties properties = new Properties();

        logEvent(context, EVENT_ADD_GIF, properties);
    }

    /**
     * The boxed Boolean is stored as given under overlay.
     */
    public static void trackUploadImage(Context context, Boolean overlay) {

        Properties properties = new Properties();
        properties.putValue(PROPERTY_OVERLAY, overlay);
        logEvent(context, EVENT_UPLOAD_IMAGE, properties);
    }

    public static void trackAddPredefinedImage(Context context, String id) {

        Properties properties = new Properties();
        properties.putValue(PROPERTY_ID, id);
        logEvent(context, EVENT_ADD_PREDEFINED_IMAGE, properties);
    }

    /**
     * Sends the combination id together with how many streams it uses.
     */
    public static void trackAddCombinationImage(Context context, String id, Integer numberOfStreams) {

        Properties properties = new Properties();
        properties.putValue(PROPERTY_ID, id);
        properties.putValue(PROPERTY_NUMBER_OF_STREAMS, numberOfStreams);
        logEvent(context, EVENT_ADD_COMBINATION, properties);

    }

    /**
     * The new column count is the only property; the previous count is not recorded.
     */
    public static void trackChangeDashboardColumns(Context context, Integer number) {

        Properties properties = new Properties();
        properties.putValue(PROPERTY_NUMBER_OF_COLUMNS, number);
        logEvent(context, EVENT_CHANGE_LAYOUT_COLUMNS, properties);

    }

    /**
     * Logout goes only to Segment; nothing is sent to Kochava.
     */
    public static void trackLogout(Context context) {

        Properties properties = new Properties();
        logEvent(context, EVENT_LOGOUT, properties);
    }

    public static void trackAddDestination(Context context, String type) {

        Properties properties = new Properties();
        properties.putValue(PROPERTY_SOCIAL_PLATFORM, type);
        logEvent(context, EVENT_ADD_DESTINATION, properties);
    }

    /**
     * When error is null the key is left out. Example: ("X", null) sends {social_platform: X};
     * ("X", "bad url") also sends error: "bad url".
     */
    public static void trackAddDestinationError(Context context, String type, String error) {

        Properties properties = new Properties();
        properties.putValue(PROPERTY_SOCIAL_PLATFORM, type);
        if (error != null)
            properties.putValue(PROPERTY_ERROR, error);
        logEvent(context, EVENT_ADD_DESTINATION_ERROR, properties);
    }

    /**
     * Same shape as trackAddDestination, under the edit event name.
     */
    public static void trackEditDestination(Context context, String type) {

        Properties properties = new Properties();
        properties.putValue(PROPERTY_SOCIAL_PLATFORM, type);
        logEvent(context, EVENT_EDIT_DESTINATION, properties);
    }

    /**
     * Mirrors trackAddDestinationError, including dropping a null error.
     */
    public static void trackEditDestinationError(Context context, String type, String error) {

        Properties properties = new Properties();
        properties.putValue(PROPERTY_SOCIAL_PLATFORM, type);
        if (error != null)
            properties.putValue(PROPERTY_ERROR, error);
        logEvent(context, EVENT_EDIT_DESTINATION_ERROR, properties);
    }

    /**
     * Records only where the plans screen was opened from.
     */
    public static void trackOpenPlans(Context context, String from) {

        Properties properties = new Properties();
        properties.putValue(PROPERTY_FROM, from);

        logEvent(context, EVENT_OPEN_PLANS, properties);
    }

    public static void trackOpenPlanDetails(Context context, String id, String name) {

        Properties properties = new Properties();
        properties.putValue(PROPERTY_ID, id);
        properties.putValue(PROPERTY_NAME, name);

        logEvent(context, EVENT_OPEN_PLAN_DETAILS, properties);
    }

    /**
     * Sends the plan's id and name with the origin; the price is not sent until success or error.
     */
    public static void trackSubscribeClicked(Context context, String from, String id, String name) {

        Properties properties = new Properties();
        properties.putValue(PROPERTY_ID, id);
        properties.putValue(PROPERTY_NAME, name);
        properties.putValue(PROPERTY_FROM, from);

        logEvent(context, EVENT_SUBSCRIBE_CLICKED, properties);
    }

    /**
     * Adds the billing response code under code and the price as the caller's string; both are put
     * without null checks.
     */
    public static void trackSubscribeSuccess(Context context, String from, String id, String name, int billingResponseCode, String price) {

        Properties properties = new Properties();
        properties.putValue(PROPERTY_ID, id);
        properties.putValue(PROPERTY_NAME, name);
        properties.putValue(PROPERTY_FROM, from);
        properties.putValue(PROPERTY_CODE, billingResponseCode);
        properties.putValue(PROPERTY_PRICE, price);

        logEvent(context, EVENT_SUBSCRIBE_SUCCESS, properties);
    }

    /**
     * The error event has error and price but no code, so reports filtering on code will not see
     * failures.
     */
    public static void trackSubscribeError(Context context, String from, String error, String id, String name, String price) {

        Properties properties = new Properties();
        properties.putValue(PROPERTY_ID, id);
        properties.putValue(PROPERTY_NAME, name);
        properties.putValue(PROPERTY_FROM, from);
        properties.putValue(PROPERTY_ERROR, error);
        properties.putValue(PROPERTY_PRICE, price);

        logEvent(context, EVENT_SUBSCRIBE_ERROR, properties);
    }

    /**
     * Prepare, start, cancel and stop are separate events that each carry the destination type.
     */
    public static void trackPrepareStreaming(Context context, String type) {

        Properties properties = new Properties();
        properties.putValue(PROPERTY_SOCIAL_PLATFORM, type);
        logEvent(context, EVENT_PREPARE_STREAMING, properties);
    }

    /**
     * Start also records bitrate and resolution under the same keys the settings-change events
     * use.
     */
    public static void trackStartStreaming(Context context, String type, int bitrate, String resolution) {

        Properties properties = new Properties();
        properties.putValue(PROPERTY_SOCIAL_PLATFORM, type);
        properties.putValue(PROPERTY_BITRATE, bitrate);
        properties.putValue(PROPERTY_RESOLUTION, resolution);
        logEvent(context, EVENT_START_STREAMING, properties);
    }

    /**
     * Unlike the other streaming events, this sends no social_platform, only bitrate, resolution
     * and the error.
     */
    public static void trackStreamingError(Context context, String error, int bitrate, String resolution) {
        Properties properties = new Properties();
        properties.putValue(PROPERTY_BITRATE, bitrate);
        properties.putValue(PROPERTY_RESOLUTION, resolution);
        properties.putValue(PROPERTY_ERROR, error);
        logEvent(context, EVENT_ERROR_STREAMING, properties);
    }

    public static void trackCancelStreaming(Context context, String type) {

        Properties properties = new Properties();
        properties.putValue(PROPERTY_SOCIAL_PLATFORM, type);
        logEvent(context, EVENT_CANCEL_STREAMING, properties);
    }

    public static void trackStopStreaming(Context context, String type) {

        Properties properties = new Properties();
        properties.putValue(PROPERTY_SOCIAL_PLATFORM, type);
        logEvent(context, EVENT_STOP_STREAMING, properties);
    }

    /**
     * The error is always put; the type is added only when non-null. Example: ("timeout", null)
     * sends {error: timeout}.
     */
    public static void trackStreamingNotificationError(Context context, String error, String type) {

        Properties properties = new Properties();
        properties.putValue(PROPERTY_ERROR, error);
        if (type != null)
            properties.putValue(PROPERTY_SOCIAL_PLATFORM, type);
        logEvent(context, EVENT_ERROR_NOTIFICATION_STREAMING, properties);
    }
}

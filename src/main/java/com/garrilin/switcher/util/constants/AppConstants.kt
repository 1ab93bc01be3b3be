/*
 * Holds the app's shared literal values in one companion object, so every reader compares against
 * the same string or number. These cover platform and source tags, status and step values,
 * broadcast extra keys, error codes, streaming and network discovery settings, drawing order
 * values and layout options. Most entries are const val and are inlined into callers at compile
 * time. A few are plain val properties read through the companion at run time. Matches on these
 * strings are exact, so case, hyphens and underscores must agree with whatever produced the value.
 */
package com.garrilin.switcher.util.constants

internal class AppConstants
{
    companion object
    {
        const val SM_TYPE_FACEBOOK: String = "facebook"
        const val SM_TYPE_INSTAGRAM: String = "instagram"
        const val SM_TYPE_TWITCH: String = "twitch"
        const val SM_TYPE_TWITTER: String = "twitter"
        const val SM_TYPE_TIKTOK: String = "tiktok"
        const val SM_TYPE_LINKEDIN: String = "linkedin"
        const val SM_TYPE_YOUTUBE: String = "youtube"
        const val SM_TYPE_LINKEDIN_PAGES: String = "linkedin_pages"
        const val SM_TYPE_FACEBOOK_PAGES: String = "facebook_pages"
        const val SM_TYPE_RTMP: String = "rtmp"
        // Uses hyphens where the other SM_TYPE values use underscores, and so does
        // SM_TYPE_LOCAL_AUDIO_FILE, so a tag built by joining words with underscores matches
        // neither.
        const val SM_TYPE_LOCAL_VIDEO_FILE: String = "local-video-file"
        const val SM_TYPE_LOCAL_AUDIO_FILE: String = "local-audio-file"

        const val INSTAGRAM_STEP_TWO_FACTOR_REQUIRED = "two_factor_required"
        const val INSTAGRAM_STEP_VERIFY_CODE = "verify_code"
        const val INSTAGRAM_STEP_CHALLENGE_REQUIRED = "challenge_required"
        const val INSTAGRAM_STEP_VERIFY_EMAIL = "verify_email"

        const val USE_AUDIO_YES = "yes"
        const val USE_AUDIO_NO = "no"
        const val USE_AUDIO_ALWAYS = "always"

        const val BACK_SHAPE_RECT = "rectangle"
        const val BACK_SHAPE_ROUNDED = "rounded"
        // The stored text is "rounder_border", not the constant's name, so compare against this
        // constant rather than a typed literal.
        const val BACK_SHAPE_BORDER = "rounder_border"
        const val BACK_SHAPE_NO_BACKGROUND = "no_background"

        // Holds the same text as BACK_SHAPE_RECT, so a plain string check cannot tell a crop shape
        // from a background shape; which field is being read decides the meaning.
        const val CROP_SHAPE_RECT = "rectangle"
        const val CROP_SHAPE_CIRCLE = "circle"

        const val SOURCE_TYPE_STREAM_PULL = "stream_pull"
        const val SOURCE_TYPE_STREAM_PULL_GUEST = "stream_pull_guest"
        // "stream" is a prefix of the pull, pull_guest, vonage and zoom source types but not of
        // the two camera_same_device values, so telling these apart needs an equality check, not
        // startsWith.
        const val SOURCE_TYPE_STREAM = "stream"
        const val SOURCE_TYPE_IMAGE = "image"
        const val SOURCE_TYPE_ANIMATION = "animation"
        const val SOURCE_TYPE_COMMENT = "comment"
        const val SOURCE_TYPE_COMBINATION = "combination"
        const val SOURCE_TYPE_STREAM_VONAGE = "stream_vonage"
        const val SOURCE_TYPE_STREAM_ZOOM = "stream_zoom"
        const val SOURCE_TYPE_STREAM_SAME_DEVICE_FRONT_CAMERA = "camera_same_device_front_camera"
        const val SOURCE_TYPE_STREAM_SAME_DEVICE_BACK_CAMERA = "camera_same_device_back_camera"

        // Host, port, publishing point and stream name are kept as four separate values;
        // STREAMING_PORT has the same number as NETWORK_DISCOVERY_SWITCHER_PORT.
        const val STREAMING_SERVER = "203.0.113.10"
        const val STREAMING_PORT = 1935
        const val SERVER_PUBLISHING_POINT = "rtmplive"
        const val SERVER_STREAM_NAME = "test100"
        // These two are Ints, unlike the String error codes below; they differ by one so a caller
        // can tell them apart, and the Int 100 never equals the text "100" of
        // INIT_INSTANCE_FAILED.
        const val GOOGLE_SIGN_IN = 100
        const val REQUEST_GET_SINGLE_FILE = 101

        const val STREAMING_POINT_ACTIVE = "active"
        const val STREAMING_POINT_INACTIVE = "inactive"

        const val SOCIAL_ACCOUNT_STREAMING_STATUS_ERROR = "error"
        const val SOCIAL_ACCOUNT_STREAMING_STATUS_LIVE = "live"

        const val BROADCAST_NO_INTERNET = "broadcast-no-internet"
        const val BROADCAST_EXTRA_COMMENT = "comment"
        const val BROADCAST_EXTRA_URL = "url"
        const val BROADCAST_EXTRA_COMMENT_PLATFORM = "platform"
        const val BROADCAST_EXTRA_COMMENTER_NAME = "commenter_name"
        const val BROADCAST_EXTRA_COMMENTER_PICTURE = "commenter_picture_url"
        const val BROADCAST_EXTRA_OLD_PLAN_ID = "oldPlanId"
        const val BROADCAST_EXTRA_NEW_PLAN_ID = "newPlanId"
        const val BROADCAST_EXTRA_CHANGE_TRIGGER = "changeTrigger"
        const val BROADCAST_EXTRA_ERROR_ACCOUNT_ID = "error_account_id"
        const val BROADCAST_EXTRA_ERROR_CODE = "error_code"

        const val BROADCAST_EXTRA_CHANGE_TRIGGER_NEW_SUBSCRIPTION = "new_subscription"
        const val BROADCAST_EXTRA_CHANGE_TRIGGER_SUBSCRIPTION_RENEWED = "subscription_renewed"
        const val BROADCAST_EXTRA_CHANGE_TRIGGER_SUBSCRIPTION_EXPIRED = "subscription_expired"
        const val BROADCAST_EXTRA_CHANGE_TRIGGER_SUBSCRIPTION_CANCELED = "subscription_canceled"

        const val LOG_TAG = "Switcher"
        // Error codes are Strings, so they match only by text equality; declaration order is not
        // numeric order, since 113 sits between 110 and 111.
        const val INIT_INSTANCE_FAILED = "100"
        const val INSTANCE_NO_STREAM_FROM_DEVICE = "110"
        const val STREAM_STOPPED_FROM_OTHER_DEVICE = "113"
        const val INSTANCE_STREAM_FROM_DEVICE_CHECK_ERROR = "111"
        const val INSTANCE_RESTREAM_ERROR = "112"
        const val CHECK_LIVE_ERROR = "114"
        const val LIVE_ERROR = "115"

        // Going by the names, each platform gets its own block of tens (12x Instagram, 13x
        // Facebook, 14x YouTube, 15x LinkedIn, 16x Twitch), with create errors ending in 1 and
        // check errors in 2, e.g. 141 and 142 for YouTube.
        const val CREATE_LIVE_INSTAGRAM_ACCOUNT_ERROR = "120"
        const val CREATE_LIVE_INSTAGRAM_ERROR = "121"
        const val CREATE_LIVE_FACEBOOK_ERROR = "131"
        const val CREATE_LIVE_YOUTUBE_ERROR = "141"
        const val CHECK_LIVE_YOUTUBE_ERROR = "142"
        const val CREATE_LIVE_LINKEDIN_ERROR = "151"
        const val CHECK_LIVE_LINKEDIN_ERROR = "152"
        const val CREATE_LIVE_TWITCH_ERROR = "161"

        // The first two action types use underscores and the last three use hyphens; a received
        // action matches only when its separators agree exactly.
        const val FIREBASE_ACTION_TYPE_COMMENT = "live_video_comment"
        const val FIREBASE_ACTION_TYPE_PLAN_CHANGED = "user_plan_changed"
        const val FIREBASE_ACTION_TYPE_START_RTMP_STREAM = "start-rtmp-stream"
        const val FIREBASE_ACTION_TYPE_DEVICE_READY_GO_LIVE = "device-ready-go-live"
        const val FIREBASE_ACTION_TYPE_DEVICE_RTMP_STREAM_FAILED = "device-rtmp-stream-failed"

        // Ints in ascending order of progress (0, 1, 2), so a numeric test such as status < 2
        // holds for both states that are not ready.
        const val GENERATED_FRAMES_STATUS_NO_FRAMES = 0
        const val GENERATED_FRAMES_STATUS_PROCESSING = 1
        const val GENERATED_FRAMES_STATUS_READY = 2


        // A plain val, not const, because a List cannot be a compile-time constant; it is built
        // once when the companion initializes and holds six permission names as a read-only List.
        val FACEBOOK_ACCOUNT_SCOPES = listOf(
            "email",
            "publish_video",
            "user_videos",
            "pages_show_list",
            "pages_read_engagement",
            "pages_manage_posts"
        )

        // Each value is two numbers joined by x, and all four pairs keep the same 16:9 ratio, e.g.
        // 960/540 = 1280/720 ≈ 1.78.
        const val RES_480x270 = "480x270"
        const val RES_640x360 = "640x360"
        const val RES_960x540 = "960x540"
        const val RES_1280x720 = "1280x720"

        const val FROM_IMAGES = "from_images"
        const val FROM_WELCOME = "from_welcome"
        const val FROM_SOUND_EFFECTS = "from_sound_effects"
        const val FROM_MY_IMAGES = "from_my_images"
        const val FROM_LOWERTHIRDS = "from_lower_thirds"
        const val FROM_COMBINATIONS = "from_combinations"
        const val FROM_CHOOSE = "from_choose"

        const val MIXING_STATUS_NOT_EXIST = "mixing_not_exists"
        const val MIXING_STATUS_EXIST_SAME_LOCATION = "mixing_exists_same_location"
        const val MIXING_STATUS_EXIST_CHANGE_LOCATION = "mixing_exists_change_location"

        const val GALLERY_TYPE_AUDIO = "audio"
        const val GALLERY_TYPE_VIDEO = "video"

        const val STREAMING_SOURCE_CAMERA = "camera"
        const val STREAMING_SOURCE_SCREEN = "screen"

        const val STREAMING_STATUS_READY = "ready"
        const val STREAMING_STATUS_STARTED = "started"
        const val STREAMING_STATUS_STOPPED = "stopped"
        const val STREAMING_STATUS_PREPARING = "preparing"

        const val STREAMING_SHARE_PRIVATE = "private"
        const val STREAMING_SHARE_PUBLIC = "public"

        const val STREAMING_DESTINATION_LOCAL = "local"
        const val STREAMING_DESTINATION_REMOTE = "remote"

        const val ENCODER_NEW_TEK = "encoder_new_tek"
        const val ENCODER_LIVE_U = "encoder_live_u"
        const val ENCODER_OBS = "encoder_obs"
        const val ENCODER_VMIX = "encoder_vmix"
        const val ENCODER_WIRECAST = "encoder_wirecast"
        const val ENCODER_TERADEK = "encoder_teradek"
        const val ENCODER_TVU_NETWORKS = "encoder_tvu_networks"
        const val ENCODER_GUEST = "encoder_guest"
        const val ENCODER_CUSTOM = "encoder_custom"
        const val ENCODER_EXTERNAL = "encoder_external"

        // The service type strings follow the DNS-SD form of an underscored name, then ._tcp and a
        // trailing dot; the camera and switcher types differ only in the name part.
        const val NETWORK_DISCOVERY_CAMERA = "SwitcherCamera"
        const val NETWORK_DISCOVERY_CAMERA_TYPE = "_switchercamera._tcp."
        const val NETWORK_DISCOVERY_CAMERA_PORT = 66286

        const val NETWORK_DISCOVERY_SWITCHER = "Switcher"
        const val NETWORK_DISCOVERY_SWITCHER_TYPE = "_switcher._tcp."
        // The director's RtmpServer port, at which MainSwitcherActivity registers this service.
        const val NETWORK_DISCOVERY_SWITCHER_PORT = 1935

        const val INTERNET_IS_CONNECTED = "internet-is-connected"

        const val LANDSCAPE = "landscape"
        const val PORTRAIT = "portrait"

        // Plain Int vals, not const. From high to low they run watermark 50000, overlay 40000,
        // Z_ORDER_2 30000, names 28000, frames 25000, Z_ORDER_1 1000 and Z_ORDER_0 0, so
        // declaration order here is not numeric order.
        val Z_ORDER_WATERMARK = 50000

        val Z_ORDER_OVERLAY = 40000
        val Z_ORDER_NAMES = 28000
        val Z_ORDER_FRAMES = 25000
        val Z_ORDER_2 = 30000
        val Z_ORDER_1 = 1000
        val Z_ORDER_0 = 0

        const val OVERLAY_IMAGES_0_ID = "main_overlay_behind_0"
        const val OVERLAY_IMAGES_1_ID = "main_overlay_behind_1"
        const val OVERLAY_IMAGES_FRAMES_ID = "main_overlay_frames"
        const val OVERLAY_IMAGES_IN_NAMES_ID = "main_overlay_names"
        const val OVERLAY_IMAGES_IN_FRONT_ID = "main_overlay_in_front"
        // Unlike the overlay IDs above, this is a plain val, so Java code reads it through the
        // companion's getter instead of an inlined constant.
        val Z_WATERMARK_SOURCE_ID = "watermark_source_id"

        const val POSITION_TOP_RIGHT = "top_right"
        const val POSITION_TOP_LEFT = "top_left"
        const val POSITION_BOTTOM_RIGHT = "bottom_right"
        const val POSITION_BOTTOM_LEFT = "bottom_left"
        const val POSITION_TOP_CENTER = "top_center"
        const val POSITION_BOTTOM_CENTER = "bottom_center"

        const val VARIABLE_TYPE_TEXT = "text"
        const val VARIABLE_TYPE_COLOR = "color"
        const val VARIABLE_TYPE_TEXT_SIZE = "textSize"
        const val VARIABLE_TYPE_NUMBER_FLOAT = "float"

        const val DEFAULT_IMAGE = "template_static_image.json"
        const val DEFAULT_TEXT = "template_static_text.json"

        const val VONAGE_PUBLISHER_AUDIO_ID = "vonage_audio_publisher_id"
        const val VONAGE_SUBSCRIBERS_AUDIO_ID = "vonage_audio_subscribers_id"

        // Neither placeholder contains the other, since after ACCOUNT one has S and the other %,
        // so replacing either in a text leaves the other untouched.
        const val LINKEDIN_ACCOUNTS_PLACEHOLDER = "%ACCOUNTS%"
        const val LINKEDIN_ACCOUNT_PLACEHOLDER = "%ACCOUNT%"

        const val ZOOM_WEB_DOMAIN = "https://zoom.us"

        const val SM_LINKEDIN_REDIRECT_URI = "https://video-mixer.example/social-media-accounts/linkedin/auth"

        const val ON = "on"
        const val OFF = "off"
        const val GIF = "gif"
    }
}

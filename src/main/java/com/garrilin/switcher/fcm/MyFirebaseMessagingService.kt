/*
 * Receives Firebase data messages and, by their "type" field, turns each of five known types into
 * an in-process broadcast whose action equals the type, copying chosen payload fields as extras.
 * The "user_plan_changed" case also builds a notification on the subscription channel, posted only
 * when no activity reports that it listens for plan changes. onCreate, which the system runs
 * before any message callback, fetches the NotificationManager used for posting and, on Android O
 * and newer, creates the subscription channel once.
 */
package com.garrilin.switcher.fcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.content.res.ResourcesCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.garrilin.switcher.R
import com.garrilin.switcher.application.AppController
import com.garrilin.switcher.ui.activity.ChooseModeActivity
import com.garrilin.switcher.ui.activity.SplashscreenActivity
import com.garrilin.switcher.util.Logger

class MyFirebaseMessagingService : FirebaseMessagingService() {
    /**
     * Fully qualified class name, used only as the Logger tag.
     */
    private val TAG = MyFirebaseMessagingService::class.java.name
    /**
     * Set in onCreate rather than at construction; setupChannels skips its work and the notify
     * call is skipped while it is null.
     */
    private var notificationManager: NotificationManager? = null

    override fun onCreate() {
        super.onCreate()

        notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from API 26; on older versions NotificationCompat
        // ignores the channel id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setupChannels()
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Logger.log(TAG, "onMessageReceived: " + remoteMessage.data)

        // A payload without a "type" key gives null, which matches no branch, so the message is
        // dropped after the log line; the same holds for any unknown type.
        when (remoteMessage.data["type"]) {
            "live_video_comment" -> {
                // Each extra is copied by key; a key missing from the payload stores a null String
                // extra rather than being left out.
                val intent = Intent()
                intent.action = "live_video_comment"
                intent.putExtra("platform", remoteMessage.data["platform"])
                intent.putExtra("commenter_name", remoteMessage.data["commenter_name"])
                intent.putExtra("commenter_picture_url", remoteMessage.data["commenter_picture_url"])
                intent.putExtra("comment", remoteMessage.data["comment"])
                // LocalBroadcastManager delivers only inside this process, to receivers registered
                // for the same action string, so these action names must match those
                // registrations.
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
            }

            "device-ready-go-live" -> {
                val intent = Intent()
                intent.action = "device-ready-go-live"
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
            }

            "device-rtmp-stream-failed" -> {
                val intent = Intent()
                intent.action = "device-rtmp-stream-failed"
                // The payload keys "code" and "usmaId" are renamed here, so receivers must read
                // error_code and error_account_id.
                intent.putExtra("error_code", remoteMessage.data["code"])
                intent.putExtra("error_account_id", remoteMessage.data["usmaId"])
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
            }

            "start-rtmp-stream" -> {
                val intent = Intent()
                intent.action = "start-rtmp-stream"
                intent.putExtra("url", remoteMessage.data["url"])
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
            }
            "user_plan_changed" -> {
                val intent = Intent()
                intent.action = "user_plan_changed"

                // The title is fixed; the message and notification id keep their defaults unless
                // one of four known triggers replaces them.
                val title = resources.getString(R.string.notification_title_plan_changed)
                var message = resources.getString(R.string.notification_message_default)
                // Example: trigger "subscription_expired" gives id 3 and the expired message,
                // while an unknown or absent trigger keeps id 0 and the default message. Posting
                // again with the same id replaces the shown notification, so repeats of one
                // trigger do not stack.
                var notificationId = 0

                if (remoteMessage.data.containsKey("changeTrigger")) {
                    val trigger = remoteMessage.data["changeTrigger"]
                    // The trigger is forwarded even when it is none of the four handled values.
                    intent.putExtra("changeTrigger", trigger)

                    when (trigger) {
                        "new_subscription" -> {
                            notificationId = 1
                            message = resources.getString(R.string.notification_message_new_subscription)
                        }
                        "subscription_renewed" -> {
                            notificationId = 2
                            message = resources.getString(R.string.notification_message_subscription_renewed)
                        }
                        "subscription_expired" -> {
                            notificationId = 3
                            message = resources.getString(R.string.notification_message_subscription_expired)
                        }
                        "subscription_canceled" -> {
                            notificationId = 4
                            message = resources.getString(R.string.notification_message_subscription_canceled)
                        }
                    }
                }

                // Plan ids are added only when present, so receivers see a missing extra rather
                // than a null one.
                if (remoteMessage.data.containsKey("oldPlanId")) {
                    intent.putExtra("oldPlanId", remoteMessage.data["oldPlanId"])
                }

                if (remoteMessage.data.containsKey("newPlanId")) {
                    intent.putExtra("newPlanId", remoteMessage.data["newPlanId"])
                }

                // When some activity does listen, no notification is posted and that activity
                // relies on the broadcast sent below.
                if (!AppController.mInstance.doesAnyActivityListenForSubscriptionChange()) {
                    val resultIntent = Intent(this, ChooseModeActivity::class.java)

                    // Tapping the notification opens ChooseModeActivity through this stack;
                    // request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across
                    // messages, updating it in place.
                    val stackBuilder = TaskStackBuilder.create(this)
                    stackBuilder.addNextIntent(resultIntent)

                    val soundUri: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

                    // This channel id must match the one created in setupChannels, since on API 26
                    // and above a notification posted to a channel that does not exist is not
                    // shown.
                    val notBuilder = NotificationCompat.Builder(this, getString(R.string.subscription_notification_channel_id))
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setLargeIcon(BitmapFactory.decodeResource(this.resources, R.mipmap.ic_launcher))
                            .setContentTitle(title)
                            .setContentText(message)
                            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
                            .setAutoCancel(true)
                            .setColor(ResourcesCompat.getColor(resources, R.color.colorPrimaryDark, null))
                            .setColorized(true)
                            .setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT))
                            .setSound(soundUri)


                    // Skipped silently when the manager is null.
                    notificationManager?.notify(notificationId, notBuilder.build())
                }

                // Sent in every case, after the notification decision.
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
            }
        }
    }

    private fun sendNotification(messageBody: String) {
        val intent = Intent(this, SplashscreenActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT)

        val channelId = getString(R.string.default_notification_channel_id)

        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        val notificationBuilder = NotificationCompat.Builder(this, channelId)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)

        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager.createNotificationChannel(channel)
        }

        notificationManager.notify(0, notificationBuilder.build())
    }

    private fun setupChannels() {
        // Read from the same resource as the builder above, so both refer to one channel.
        val subscriptionChannelId = getString(R.string.subscription_notification_channel_id)

        val mNotificationManager = notificationManager
        // The channel is created only when missing; the system keeps an existing channel's
        // importance, lights and vibration, so changing those values here has no effect where the
        // channel already exists.
        if (mNotificationManager != null && mNotificationManager.getNotificationChannel(subscriptionChannelId) == null) {
            val name = getString(R.string.notifications_subscriptions_channel_name)
            val description = getString(R.string.notifications_subscriptions_channel_description)
            //create app wide channel
            val mChannel = NotificationChannel(subscriptionChannelId, name, NotificationManager.IMPORTANCE_HIGH)
            mChannel.description = description
            mChannel.enableLights(true)
            // Sets the notification light color for notifications posted to this
            // channel, if the device supports this feature.
            mChannel.lightColor = Color.RED
            mChannel.enableVibration(true)

            // The same manager that was checked for null above, so the non-null assertion cannot
            // fail here.
            notificationManager!!.createNotificationChannel(mChannel)
        }
    }

}

/*
 * Turns a Firebase push message into typed fields read from its data map, except that title and
 * body prefer the notification payload.
 */
package jp.quamerix.mobilecall

import com.google.firebase.messaging.RemoteMessage

class FCMNotificationData(remoteMessage: RemoteMessage) {
    val type: String?
    val orderId: String?
    val status: Boolean?
    val reserveNo: String?
    val message: String?
    val title: String?
    val body: String?
    val carNumbers: String?
    val url: String?
    val reserveStatus: Int

    init {
        val data: Map<String?, String?> = remoteMessage.data
        type = data["Type"]
        orderId = data["OrderID"]
        // Any present value other than "true", in any letter case, becomes false; a missing key
        // stays null.
        status = data["Status"]?.toBoolean()
        reserveNo = data["ReserveNo"]
        message = data["Message"]
        // Trimming first makes a title of only spaces fall back to the data Title.
        title = if (remoteMessage.notification?.title?.trim().isNullOrEmpty()) data["Title"] else remoteMessage.notification?.title?.trim()
        body = if (remoteMessage.notification?.body.isNullOrEmpty()) data["Body"] else remoteMessage.notification?.body
        carNumbers = data["CarNo"]
        url = data["URL"]
        // A missing key gives 0.
        reserveStatus = data["ReserveStatus"]?.toInt() ?: 0
    }
}

package com.bridavik.model;

import com.bridavik.helper.NotificationHelper.NOTIFICATION_TYPE;

/**
 * One thing to tell the user about (a push message, a new mention or direct message): what kind,
 * its text, who sent it to which of the accounts, and the id of the tweet or message.
 */
public class CommunicationNotification {

	public NOTIFICATION_TYPE notificationType;
	public String text;
	/** Twitter user id of the account the notification is for. */
	public long recipientUserId;
	/** Twitter user id of the sender (for a follow: the new follower). */
	public long senderId;
	/** Id of the tweet or direct message; for a follow the follower's id. */
	public long messageId;
	/** Screen name of the sender, without '@'. */
	public String senderUserName;
	/** True when the direct message is stored already, so the screen need not fetch it. */
	public boolean networkUpdateCanBeSkipped;

	@Override
	public String toString() {
		return "CommunicationNotification{" + notificationType + ", message " + messageId + ", from " + senderId
				+ " (" + senderUserName + ") to " + recipientUserId + ": " + text + "}";
	}
}

{"adfalcon": true, "NotificationLinkApp": "https://play.google.com/store/apps/details?id=com.example.promoted", "NotificationText1": "A new app", "NotificationText2": "Tap to see it in the store"}

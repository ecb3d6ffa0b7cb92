package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

/**
 * Stand-in for androidx.core's NotificationCompat, which the registry serves only as an AAR whose
 * AAR dependencies Maven puts on no class path. Only the members the player calls; the builder
 * hands each call on to the platform's Notification.Builder.
 */
public class NotificationCompat
{
	public static class Builder
	{
		private final Notification.Builder _builder;

		public Builder(Context context, String channelId)
		{
			// Needs API 26 or later, since this platform constructor takes a channel; the real
			// NotificationCompat.Builder also works on older versions.
			_builder = new Notification.Builder(context, channelId);
		}

		public Builder setContentTitle(CharSequence title)
		{
			_builder.setContentTitle(title);
			return this;
		}

		public Builder setContentText(CharSequence text)
		{
			_builder.setContentText(text);
			return this;
		}

		public Builder setSmallIcon(int icon)
		{
			_builder.setSmallIcon(icon);
			return this;
		}

		public Builder setContentIntent(PendingIntent intent)
		{
			_builder.setContentIntent(intent);
			return this;
		}

		public Builder setCategory(String category)
		{
			_builder.setCategory(category);
			return this;
		}

		public Notification build()
		{
			return _builder.build();
		}
	}
}

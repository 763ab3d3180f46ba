/*
 * Opens the system share chooser with a subject from the app name, body text and optional file
 * attachments. It then records a share event in analytics, or shows a toast when no activity can
 * handle the intent. The two share overloads build the same multi-send HTML intent.
 */
package me.firecracker.common.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import me.firecracker.common.Model.Attachment;
import me.firecracker.common.R;
import me.firecracker.common.TheApp;

public class ShareUtils {
	/**
	 * Either attachment array may be null. Every element's bitmap file becomes a file Uri in
	 * EXTRA_STREAM, and that list is added only when at least one array is non-null.
	 */
	public static void share(Context ctx, String body, Attachment[] attachment, Attachment[] more_attachments) {
		Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		
		sendIntent.setType("text/html");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, ctx.getString(R.string.app_name));
		// List tags are rewritten as line breaks and bullet entities before the Html.fromHtml call
		// below, which turns the HTML into styled text. A footer link to the app's site is
		// appended after the body.
		String cleanBody = body.replaceAll("<li>", "<br/>&bull;").replaceAll("</li>", "").replaceAll("<ul>", "<br/>").replaceAll("</ul>", "<br/>");
		cleanBody += "<br><br><a href=\"http://www.app-site.example\">Firecracker</a><br>";
		sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("<html>" + cleanBody + "</html>"));
		if (attachment != null || more_attachments != null) {
			ArrayList<Uri> bals = new ArrayList<Uri>();
			if (attachment != null) {
				for (Attachment a : attachment) {
					bals.add(Uri.fromFile(a.getBitmapFile()));
				}
			}
			if (more_attachments != null) {
				for (Attachment a : more_attachments) {
					bals.add(Uri.fromFile(a.getBitmapFile()));
				}
			}
			sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, bals);
		}
		// The new-task flag lets a non-activity context start the chooser.
		sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			ctx.startActivity(Intent.createChooser(sendIntent, ctx.getString(R.string.share_title)));
			// Analytics are tracked only after startActivity returns without throwing.
			TheApp.getInstance().getAnalytics().trackShareEvent();
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(ctx, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Unlike the other overload, the body is sent as a raw string with no HTML conversion or
	 * footer, and at most one file is attached.
	 */
	public static void share(Context ctx, String body, File file) {
		Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);

		sendIntent.setType("text/html");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, ctx.getString(R.string.app_name));
		sendIntent.putExtra(Intent.EXTRA_TEXT, body);
		if (file != null) {
			ArrayList<Uri> bals = new ArrayList<Uri>();
			bals.add(Uri.fromFile(file));
			sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, bals);
		}
		sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			ctx.startActivity(Intent.createChooser(sendIntent, ctx.getString(R.string.share_title)));
			TheApp.getInstance().getAnalytics().trackShareEvent();
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(ctx, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
		}
	}
}

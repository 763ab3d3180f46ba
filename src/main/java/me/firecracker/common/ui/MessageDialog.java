/*
 * Shows a dialog-style activity whose content arrives through static fields rather than intent
 * extras. Each static Show method writes the header, message, button labels, callbacks and flags,
 * then starts the activity, and onCreate reads those fields to inflate and fill the chosen layout.
 * The button, message and back-key handlers run the matching Runnable and then finish. Because the
 * state is static and shared, a second Show call before onCreate runs replaces the first call's
 * content; the intent carries only a debug string used in logging.
 */
package me.firecracker.common.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.firecracker.common.R;
import me.firecracker.common.TheApp;

public class MessageDialog extends FCActivity {

    private static String header;
    private static SpannableString msg;
    /**
     * When true, tapping the message text runs runnable_ok and closes, and button1 then only
     * closes without running it.
     */
    private static boolean isMessageClickable = false;
    private static String button1_text;
    private static Runnable runnable_ok;
    private static String button2_text;
    private static Runnable runnable2;
    private static String button3_text;
    private static Runnable runnable3;
    /**
     * When true, the back key counts as OK and runs runnable_ok before closing.
     */
    private static boolean isOkWhenBackPressed;
    private static boolean isFixedHeight;
    /**
     * Stays 0 until a Show method sets it; onCreate treats 0 as having no content to show.
     */
    private static int layout_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String debug = getIntent().getStringExtra("DEBUG");
        Log.i("MessageDialog", "MessageDialog debug=" + debug + " onCreate: layout_id=" + layout_id + " msg=" + msg);

        // With no layout set, the static fields were never filled, so the dialog reports an
        // exception and closes without displaying anything.
        if (layout_id == 0) {
            TheApp.getInstance().Crashlytics_logException(new Exception(debug + " onCreate: layout_id=" + layout_id + " msg=" + msg));
            finish();
            return;
        }
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent; its size comes from the layout params passed to setContentView
        // below.
        View v = inflater.inflate(layout_id, null);

        // Width is 90% of the display's smaller side, e.g. 1080 gives 972; a fixed-height dialog
        // uses the same value for height, so it is square, while other dialogs wrap their content.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(getMessageWidth(), isFixedHeight ? getMessageHeight() : LinearLayout.LayoutParams.WRAP_CONTENT);
        setContentView(v, lp);

        TextView txtHeader = (TextView) findViewById(R.id.txtHeader);
        txtHeader.setText(header);

        TextView txtMsg = (TextView) findViewById(R.id.txtMsg);
        txtMsg.setText(msg);
        if (isMessageClickable) {
            txtMsg.setClickable(true);
            txtMsg.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (runnable_ok != null) {
                        runnable_ok.run();
                    }
                    finish();
                }
            });
        } else {
            txtMsg.setClickable(false);
            txtMsg.setOnClickListener(null);
        }

        // button1 is optional in the layout, and when no label was given it keeps the text defined
        // in the layout.
        TextView button1 = (TextView) findViewById(R.id.button1);
        if (button1 != null) {
            if (button1_text != null) {
                button1.setText(button1_text);
            }
            button1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onClick1(v);
                }
            });
        }

        // button2 and button3 appear only when a label was supplied; otherwise they are hidden
        // with GONE, so they take no space.
        TextView button2 = (TextView) findViewById(R.id.button2);
        if (button2_text != null) {
            if (button2 != null) {
                button2.setText(button2_text);
                button2.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        onClick2(v);
                    }
                });
            }
        } else {
            if (button2 != null) button2.setVisibility(View.GONE);
        }

        TextView button3 = (TextView) findViewById(R.id.button3);
        if (button3_text != null) {
            if (button3 != null) {
                button3.setText(button3_text);
                button3.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        onClick3(v);
                    }
                });
            }
        } else {
            if (button3 != null) button3.setVisibility(View.GONE);
        }

    }
    private int getMessageWidth() {
        // The int cast truncates, so 0.9 of 1001 gives 900.
        return (int) (TheApp.getDisplayMinWidth() * 0.9);
    }
    private int getMessageHeight() {
        return (int) (TheApp.getDisplayMinWidth() * 0.9);
    }

    /**
     * Single-button message with no callback, so OK and back only close the dialog.
     */
    public static void ShowMessage(Context context, String header, String msg, String debug) {
        ShowMessage(context, header, msg, null, debug);
    }

    public static void ShowMessage(Context context, String header, String msg, Runnable runnable_if_ok, String debug) {
        MessageDialog.layout_id = R.layout.activity_message_dialog;
        MessageDialog.header = header;
        MessageDialog.msg = new SpannableString(msg);
        MessageDialog.runnable_ok = runnable_if_ok;

        // Clears the second and third callbacks and the button1 label so that values from an
        // earlier multi-button call do not reach this dialog.
        MessageDialog.runnable2 = null;
        MessageDialog.runnable3 = null;
        MessageDialog.button1_text = null;

        MessageDialog.isMessageClickable = false;
        MessageDialog.isOkWhenBackPressed = true;
        MessageDialog.isFixedHeight = true;

        // Falls back to the app's saved context when the caller passes null.
        Context ctx = context != null ? context : TheApp.getSavedContext();
        Intent intent = new Intent(ctx, MessageDialog.class);
        intent.putExtra("DEBUG", debug);
        ctx.startActivity(intent);
    }
    /**
     * Same as the single-button ShowMessage, but it keeps the caller's SpannableString with its
     * spans and makes the message text itself the OK target.
     */
    public static void ShowWebMessage(Context context, String header, SpannableString msg, Runnable runnable_if_ok, String debug) {
        MessageDialog.layout_id = R.layout.activity_message_dialog;
        MessageDialog.header = header;
        MessageDialog.msg = msg;
        MessageDialog.runnable_ok = runnable_if_ok;

        MessageDialog.runnable2 = null;
        MessageDialog.runnable3 = null;
        MessageDialog.button1_text = null;

        MessageDialog.isMessageClickable = true;
        MessageDialog.isOkWhenBackPressed = true;
        MessageDialog.isFixedHeight = true;

        Context ctx = context != null ? context : TheApp.getSavedContext();
        Intent intent = new Intent(ctx, MessageDialog.class);
        intent.putExtra("DEBUG", debug);
        ctx.startActivity(intent);
    }

    public static void ShowMessage(Context context, String header, String msg,
                                   String button1_text, Runnable runnable1,
                                   String button2_text, Runnable runnable2, String debug) {
        // Two-button form: it uses the yes/no/cancel layout, clears button3 so it is hidden, lets
        // the height wrap the text, and stops the back key from running runnable1.
        MessageDialog.layout_id = R.layout.activity_message_yesnocancel;
        MessageDialog.header = header;
        MessageDialog.msg = new SpannableString(msg);
        MessageDialog.runnable_ok = runnable1;
        MessageDialog.runnable2 = runnable2;
        MessageDialog.runnable3 = null;

        MessageDialog.button1_text = button1_text;
        MessageDialog.button2_text = button2_text;
        MessageDialog.button3_text = null;

        MessageDialog.isMessageClickable = false;
        MessageDialog.isOkWhenBackPressed = false;
        MessageDialog.isFixedHeight = false;

        Context ctx = context != null ? context : TheApp.getSavedContext();
        Intent intent = new Intent(ctx, MessageDialog.class);
        intent.putExtra("DEBUG", debug);
        ctx.startActivity(intent);
    }

    public static void ShowMessage(Context context, String header, String msg,
                                   String button1_text, Runnable runnable1,
                                   String button2_text, Runnable runnable2,
                                   String button3_text, Runnable runnable3, String debug) {
        // Three-button form with the same layout and flags as the two-button one; any button whose
        // label is null is hidden.
        MessageDialog.layout_id = R.layout.activity_message_yesnocancel;
        MessageDialog.header = header;
        MessageDialog.msg = new SpannableString(msg);
        MessageDialog.runnable_ok = runnable1;
        MessageDialog.runnable2 = runnable2;
        MessageDialog.runnable3 = runnable3;

        MessageDialog.button1_text = button1_text;
        MessageDialog.button2_text = button2_text;
        MessageDialog.button3_text = button3_text;

        MessageDialog.isMessageClickable = false;
        MessageDialog.isOkWhenBackPressed = false;
        MessageDialog.isFixedHeight = false;

        Context ctx = context != null ? context : TheApp.getSavedContext();
        Intent intent = new Intent(ctx, MessageDialog.class);
        intent.putExtra("DEBUG", debug);
        ctx.startActivity(intent);
    }

    public void onClick1(View view)
    {
        // In the clickable-message mode runnable_ok belongs to the message tap, so here button1
        // just closes.
        if (!isMessageClickable) {
            if (runnable_ok != null) runnable_ok.run();
        }
        finish();
    }

    public void onClick2(View view)
    {
        if (runnable2 != null) runnable2.run();

        finish();
    }

    public void onClick3(View view)
    {
        if (runnable3 != null) {
            runnable3.run();
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // Only the single-button forms treat back as OK; the multi-button forms close without
        // running any callback, and super.onBackPressed then finishes the activity.
        if (isOkWhenBackPressed) {
            if (runnable_ok != null) {
                runnable_ok.run();
            }
        }
        super.onBackPressed();
    }
}

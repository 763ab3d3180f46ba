/*
 * Dialog for entering a link, image or video address, with a text field that is shown only for
 * links. newInstance packs the type, text and address into the fragment arguments. onCreateDialog
 * restores them, decodes the address for display, and wires the OK button only after the dialog is
 * shown, so a failed check keeps the dialog open. Results go to the host activity, which onAttach
 * requires to implement LinkDialogListener: OnCreateLink with the encoded address on success, and
 * OnCancelLink from the cancel button or when the dialog is cancelled.
 */
package me.firecracker.common.ui.html.richeditor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import me.firecracker.common.R;
import me.firecracker.common.utils.HtmlUtils;

public class LinkDialogFragment extends DialogFragment {

    private static final String DIALOG_TYPE = "dialog_type";
    private static final String LINK_TEXT = "link_text";
    private static final String LINK_ADDRESS = "link_address";
    /**
     * Null when no type was given; such a dialog is handled as a plain link.
     */
    private Type mType = null;
    private LinkDialogListener mListener;

    public static LinkDialogFragment newInstance(Type type) {
        return newInstance(type, null, null);
    }

    /**
     * Null values are left out of the arguments, so onCreateDialog reads them back as absent.
     */
    public static LinkDialogFragment newInstance(Type type, String linkText, String url) {
        LinkDialogFragment fragment = new LinkDialogFragment();
        Bundle args = new Bundle();

        if (type != null) {
            args.putString(DIALOG_TYPE, type.name());
        }

        if (linkText != null) {
            args.putString(LINK_TEXT, linkText);
        }

        if (url != null) {
            args.putString(LINK_ADDRESS, url);
        }

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @SuppressLint("InflateParams")
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = getActivity();
        LayoutInflater li = LayoutInflater.from(context);
        View view = li.inflate(R.layout.dialog_link, null);

        Bundle args = getArguments();

        String typeStr = args.getString(DIALOG_TYPE);

        if (typeStr != null) {
            mType = Type.valueOf(typeStr);
        }

        // The address is URL-decoded for display. Any exception during decoding or parsing leaves
        // the field empty.
        String url = "";
        String address = args.getString(LINK_ADDRESS);
        if (address != null && !address.isEmpty()) {
            try {
                Uri uri = Uri.parse(HtmlUtils.decodeQuery(address));
                url = uri.toString();
            } catch (Exception e) {
                //skip incorrect links
            }
        }

        final TextView addressView = (TextView) view.findViewById(R.id.linkURL);

        if (url != null) {
            addressView.setText(url);
        }

        final String linkText = args.getString(LINK_TEXT);

        final TextView textView = (TextView) view.findViewById(R.id.linkText);

        if (linkText != null) {
            textView.setText(linkText);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // Image and video dialogs hide the text field, so validate falls back to the address as
        // the link text.
        if (mType == Type.VIDEO) {
            builder.setTitle(R.string.link_dialog_title_video);

            textView.setVisibility(View.GONE);
        } else if (mType == Type.IMAGE) {
            builder.setTitle(R.string.link_dialog_title_image);

            textView.setVisibility(View.GONE);
        } else {
            builder.setTitle(R.string.link_dialog_title_link);
        }

        // The OK button gets no listener here; its click handling is replaced in onShow, so the
        // builder's default dismiss never runs.
        builder.setView(view)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null) {
                            mListener.OnCancelLink();
                        }
                    }
                });

        final AlertDialog alertDialog = builder.create();
        // The dialog's buttons can be fetched only once it is shown, which is why the OK handler
        // is installed in the show listener.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        validate(alertDialog, addressView, textView);
                    }
                });
            }
        });

        return alertDialog;
    }

    /**
     * A blank or whitespace-only address puts an error on the field and keeps the dialog open.
     * Otherwise the trimmed address is encoded and sent along with the link text, which defaults
     * to the trimmed address when empty; for example, ' a.com ' with no text gives the text
     * 'a.com'.
     */
    private void validate(DialogInterface dialog, TextView addressView, TextView textView) {
        String address = addressView.getText().toString().trim();

        if (address.length() > 0) {
            String newAddress = HtmlUtils.encodeUrl(address);

            String linkText = textView.getText().toString();

            if (linkText.length() == 0) {
                linkText = address;
            }

            if (mListener != null) {
                mListener.OnCreateLink(mType, linkText, newAddress);
            }

            // A failure to dismiss is ignored, since the listener has already been called.
            try {
                dialog.dismiss();
            } catch (Exception e) {
                //skip
            }

        } else {
            String errorMessage = getString(R.string.link_dialog_invalid_link, address);
            addressView.setError(errorMessage);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        if (mListener != null) {
            mListener.OnCancelLink();
        }
    }

    /**
     * The host activity must implement the listener; if it does not, attaching fails with a
     * descriptive ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mListener = (LinkDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement LinkDialogFragment.LinkDialogListener");
        }
    }

    public enum Type {
        LINK, VIDEO, IMAGE
    }

    public interface LinkDialogListener {
        void OnCreateLink(Type type, String text, String address);

        void OnCancelLink();
    }
}

/*
 * Shows a support dialog with no title and a transparent background. Its five image buttons each
 * fire an ACTION_VIEW intent: a web page, a mail address, two Telegram links and an Instagram
 * profile. The Instagram button first targets the Instagram app by package name and, if that app
 * is missing, opens the same profile as a plain web address. onCreateDialog removes the title
 * before onCreateView inflates the content. An optional HelpDialogInteraction gets onDismiss on
 * both dismissal and cancellation.
 */
package com.drarevan.golgift.menuitems.fragments;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.drarevan.golgift.R;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link HelpDialog#newInstance} factory method to
 * create an instance of this fragment.
 */
public class HelpDialog extends DialogFragment {

	/**
	 * Null unless setHelpDialogInteraction is called, and each notification checks it first.
	 */
	private HelpDialogInteraction helpDialogInteraction;

	public static HelpDialog newInstance() {
		HelpDialog helpDialog = new HelpDialog();

		return helpDialog;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// onCreateDialog has already built the dialog, so getDialog returns it here. The clear
		// background lets the layout draw its own shape instead of the default frame.
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		View parent = inflater.inflate(R.layout.dialog_help, container, false);

		ImageView website = (ImageView) parent.findViewById(R.id.support_dialog_website);
		website.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent website = new Intent(Intent.ACTION_VIEW, Uri.parse("http://shop.example"));
				startActivity(website);
			}
		});

		ImageView email = (ImageView) parent.findViewById(R.id.support_dialog_email);
		email.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent email = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:info@shop.example"));
				startActivity(email);
			}
		});

		ImageView telegramChannel = (ImageView) parent.findViewById(R.id.support_dialog_telegram_channel);
		telegramChannel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opens the link tied to this button in whichever app handles the address.
				Intent telegramC = new Intent(Intent.ACTION_VIEW, Uri.parse("https://telegram.me/example_shop"));
				startActivity(telegramC);
			}
		});

		ImageView telegramSupport = (ImageView) parent.findViewById(R.id.support_dialog_telegram_support);
		telegramSupport.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Same pattern as the button above, with a different target link.
				Intent telegramS = new Intent(Intent.ACTION_VIEW, Uri.parse("https://telegram.me/example_support"));
				startActivity(telegramS);
			}
		});

		ImageView instagram = (ImageView) parent.findViewById(R.id.support_dialog_instagram);
		instagram.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Uri uri = Uri.parse("http://instagram.com/_u/example_shop");
				Intent instagram = new Intent(Intent.ACTION_VIEW, uri);

				// Limits the intent to the Instagram app. If that app is not installed,
				// startActivity throws ActivityNotFoundException.
				instagram.setPackage("com.instagram.android");

				try {
					startActivity(instagram);
				} catch (ActivityNotFoundException e) {
					// Fallback: the same profile as a plain web address with no package set, so
					// any app that handles web links can open it.
					startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("http://instagram.com/example_shop")));
				}
			}
		});

		return parent;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// The feature must be requested before content is set, and the base class adds content
		// only after this returns. A later request would throw.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// The host's callback is optional, and the same callback also serves onCancel below.
		if (helpDialogInteraction != null)
			helpDialogInteraction.onDismiss();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (helpDialogInteraction != null)
			helpDialogInteraction.onDismiss();
	}

	/**
	 * Can be set at any time before the dialog closes. Passing null turns notifications off.
	 */
	public void setHelpDialogInteraction(HelpDialogInteraction helpDialogInteraction) {
		this.helpDialogInteraction = helpDialogInteraction;
	}

	public interface HelpDialogInteraction {
		void onDismiss();
	}

}

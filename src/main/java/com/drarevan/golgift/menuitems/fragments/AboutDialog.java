/*
 * Shows a dialog with no title and a transparent background, whose layout holds two image buttons:
 * one opens a mail address and one opens a web page, both through ACTION_VIEW intents.
 * onCreateDialog removes the title before onCreateView inflates the content. A host that registers
 * an AboutDialogInteraction gets onDismiss when the dialog is dismissed and when it is cancelled.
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
 * Use the {@link AboutDialog#newInstance} factory method to
 * create an instance of this fragment.
 */
public class AboutDialog extends DialogFragment {

	/**
	 * Optional host callback. It stays null unless setAboutDialogInteraction is called, and each
	 * notification checks for null first.
	 */
	private AboutDialogInteraction aboutDialogInteraction;

	public static AboutDialog newInstance() {
		AboutDialog aboutDialog = new AboutDialog();

		return aboutDialog;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// onCreateDialog has already built the dialog by this point, so getDialog returns it here.
		// The clear window background lets the inflated layout's own edges show instead of the
		// default dialog frame.
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		View parent = inflater.inflate(R.layout.dialog_about, container, false);

		ImageView email = (ImageView) parent.findViewById(R.id.about_dialog_email);
		email.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent email = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:info@studio.example"));
				// A device with no mail app has nothing to open the address with.
				try {
					// The mailto address goes to whatever app handles ACTION_VIEW for it.
					startActivity(email);
				} catch (ActivityNotFoundException e) {
				}
			}
		});

		ImageView website = (ImageView) parent.findViewById(R.id.about_dialog_website);
		website.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent website = new Intent(Intent.ACTION_VIEW, Uri.parse("http://studio.example"));
				startActivity(website);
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
		// The feature must be requested before the dialog's content is set. The base class sets
		// the content after this method returns, so the request here comes early enough.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Dismissing and cancelling both go to the same single-method callback, so the host gets
		// no way to tell them apart.
		if (aboutDialogInteraction != null)
			aboutDialogInteraction.onDismiss();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (aboutDialogInteraction != null)
			aboutDialogInteraction.onDismiss();
	}

	/**
	 * Can be set at any time before the dialog closes. Passing null turns notifications off.
	 */
	public void setAboutDialogInteraction(AboutDialogInteraction aboutDialogInteraction) {
		this.aboutDialogInteraction = aboutDialogInteraction;
	}

	public interface AboutDialogInteraction {
		void onDismiss();
	}

}

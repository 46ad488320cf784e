/*
 * Lets the buyer pick a postal card from a horizontal list and add one kind of content to it:
 * typed text, a picked picture or a drawn signature, chosen with a segmented control. onCreateView
 * starts the card load, wires the adapter, buttons, picker and pad, and the provider and adapter
 * callbacks return the card list and the tapped card here. The picture picker is started from the
 * activity, so its result reaches the activity, and the static setPostalCardImgOpt takes that
 * Intent to fill the shared bitmap and preview. The next button first runs goNextFormDialog, then
 * either writes the choice into ThisApp.order and moves on, or asks first through a dialog whose
 * confirm path does the same.
 */
package com.drarevan.golgift.buyingprocess.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import co.ceryle.segmentedbutton.SegmentedButtonGroup;

import com.bumptech.glide.Glide;
import com.github.gcacace.signaturepad.views.SignaturePad;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.drarevan.golgift.BuyingProcessActivity;
import com.drarevan.golgift.R;
import com.drarevan.golgift.ThisApp;
import com.drarevan.golgift.buyingprocess.adapters.PostalCardAdapter;
import com.drarevan.golgift.buyingprocess.provider.PostalCardProvider;
import com.drarevan.golgift.model.PostalCard;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Implements both callbacks so the loaded card list and each card tap arrive straight back in this
 * fragment.
 */
public class PostalCardFragment extends Fragment implements PostalCardProvider.PostalCardProviderListener, PostalCardAdapter.OnPostalCardItemClickListener {
    private OnPostalCardFragmentInteractionListener listener;

    /**
     * This empty list is handed to the adapter at creation; loaded cards come in later through
     * setDataset rather than being added here.
     */
    private ArrayList<PostalCard> dataset = new ArrayList<>();
    private PostalCardAdapter pCardAdapter;
    /**
     * Stays null until a card is tapped. Null makes updateOrderObject write nothing and makes
     * goNextFormDialog choose between results 0 and 1.
     */
    private PostalCard selectedPostalCard = null;

    private EditText pCardTextOpt;
    private LinearLayout pCardImageOpt;
    /**
     * These are static so that the static setPostalCardImgOpt can reach them. They belong to the
     * class, not to one fragment; onCreate clears the picked picture, so each fragment starts
     * with none, and onDetach lets go of the view.
     */
    public static ImageView pCardImageOptImageView;
    public static Bitmap selectedBitmap = null;
    /**
     * 6291456 is 6 × 1024 × 1024 bytes; a picture passes only when strictly smaller.
     */
    private static int IMAGE_MAX_SIZE_ALLOWED = 6291456; // 6MB
    private LinearLayout pCardSignaturePadOpt;
    private SignaturePad signaturePad;
    /**
     * Set true when a stroke begins and false only by the clear-pad button, so goNextFormDialog
     * can tell whether the pad holds content.
     */
    private boolean isSthOnSignaturePad = false;
    private SegmentedButtonGroup segmentedButtonGroup;

    public PostalCardFragment() {
        // Required empty public constructor
    }

    public static PostalCardFragment newInstance() {
        PostalCardFragment fragment = new PostalCardFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Because selectedBitmap is static, a picture picked in an earlier fragment would
        // otherwise carry into goNextFormDialog and the order.
        selectedBitmap = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The provider reports through pCardDataProvided, which passes the list to the adapter
        // built below.
        PostalCardProvider pCardProvider = new PostalCardProvider();
        pCardProvider.setListener(this);
        pCardProvider.loadAllPostalCards();

        View parent = inflater.inflate(R.layout.fragment_postal_card, container, false);

        RecyclerView pCardRecyclerView = (RecyclerView) parent.findViewById(R.id.postal_cards_recycler_view);
        pCardRecyclerView.setHasFixedSize(true);
        // A horizontal, non-reversed list, so cards scroll sideways.
        RecyclerView.LayoutManager pCardLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        pCardRecyclerView.setLayoutManager(pCardLayoutManager);
        pCardAdapter = new PostalCardAdapter(dataset);
        pCardAdapter.setListener(this);
        pCardRecyclerView.setAdapter(pCardAdapter);

        LinearLayout prevBtn = (LinearLayout) parent.findViewById(R.id.postal_card_previous);
        prevBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is the host activity stored in onAttach.
                listener.onPreviousButtonClick();
            }
        });

        LinearLayout nextBtn = (LinearLayout) parent.findViewById(R.id.postal_card_next);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Result 0 saves and moves on. Results 1 and 2 show a warning whose confirm button
                // runs the same save and move.
                switch (goNextFormDialog()) {
                    case 0:
                        updateOrderObject();
                        listener.onNextButtonClick();
                        return;
                    case 1:
                        createAndShowAlertDialog(getString(R.string.postal_card_options_alert1));
                        return;
                    case 2:
                        createAndShowAlertDialog(getString(R.string.postal_card_options_alert2));
                }

            }
        });


        pCardTextOpt= (EditText) parent.findViewById(R.id.postalcard_text_option);
        pCardImageOpt = (LinearLayout) parent.findViewById(R.id.postalcard_image_option);
        pCardImageOptImageView= (ImageView) parent.findViewById(R.id.postalcard_image_option_imageview);
        pCardSignaturePadOpt= (LinearLayout) parent.findViewById(R.id.postalcard_signaturepad_option);
        signaturePad= (SignaturePad) parent.findViewById(R.id.postalcard_signaturepad_option_pad);

        // All three option panels start hidden. The segment listener below then shows one panel
        // per position.
        pCardTextOpt.setVisibility(View.GONE);
        pCardImageOpt.setVisibility(View.GONE);
        pCardSignaturePadOpt.setVisibility(View.GONE);


        segmentedButtonGroup = (SegmentedButtonGroup) parent.findViewById(R.id.segmentedButtonGroup);
        segmentedButtonGroup.setOnClickedButtonPosition(new SegmentedButtonGroup.OnClickedButtonPosition() {
            @Override
            public void onClickedButtonPosition(int i) {
                // Positions 0, 1 and 2 mean text, picture and signature. The same numbers are
                // stored as the option type and drive the switches in updateOrderObject and
                // goNextFormDialog.
                switch (i){
                    case 0:
                        pCardTextOpt.setVisibility(View.VISIBLE);
                        pCardSignaturePadOpt.setVisibility(View.GONE);
                        pCardImageOpt.setVisibility(View.GONE);
                        break;
                    case 1:
                        pCardTextOpt.setVisibility(View.GONE);
                        pCardImageOpt.setVisibility(View.VISIBLE);
                        pCardSignaturePadOpt.setVisibility(View.GONE);
                        break;
                    case 2:
                        pCardTextOpt.setVisibility(View.GONE);
                        pCardImageOpt.setVisibility(View.GONE);
                        pCardSignaturePadOpt.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });

        // Selects the text segment at start.
        segmentedButtonGroup.setPosition(0,false);

        LinearLayout postalCardBrowseImage = (LinearLayout) parent.findViewById(R.id.postalcard_image_option_browse);
        postalCardBrowseImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read-storage permission is asked before the picker opens; if it is denied, a
                // toast lists the denied permissions and nothing is picked.
                new TedPermission(getContext())
                        .setPermissionListener(new PermissionListener() {
                            @Override
                            public void onPermissionGranted() {
                                Intent intent = new Intent();
                                intent.setType("image/*");
                                intent.setAction(Intent.ACTION_GET_CONTENT);
                                // Started on the activity, so the result goes to the activity's
                                // onActivityResult under PICK_IMAGE_REQUEST, not to this fragment.
                                getActivity().startActivityForResult(Intent.createChooser(intent, "Select Picture"), BuyingProcessActivity.PICK_IMAGE_REQUEST);
                            }

                            @Override
                            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                                Toast.makeText(getContext(), getString(R.string.permission_not_allow) + "\n" + deniedPermissions.toString(), Toast.LENGTH_SHORT).show();
                            }
                        })
                        .setPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                        .check();
            }
        });

        LinearLayout postalCardSignatureClearPad = (LinearLayout) parent.findViewById(R.id.postalcard_signaturepad_option_clearpad);
        postalCardSignatureClearPad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is reset along with clearing, so goNextFormDialog stops counting the
                // pad as filled.
                isSthOnSignaturePad=false;
                signaturePad.clear();
            }
        });

        signaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onStartSigning() {
                // Only the first stroke matters here; onSigned and onClear leave the flag alone.
                isSthOnSignaturePad=true;
            }

            @Override
            public void onSigned() {

            }

            @Override
            public void onClear() {

            }
        });

        return parent;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the interface, or attaching throws at once.
        if (context instanceof OnPostalCardFragmentInteractionListener) {
            listener = (OnPostalCardFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The references are cleared here so the detached activity is not kept alive through this
        // fragment or its static view.
        listener = null;
        pCardImageOptImageView = null;
    }

    public static void setPostalCardImgOpt (Intent data){
        int selectedImageSize=0;
        try {
            // The size is the count of bytes read from the stream, which is closed afterwards.
            InputStream stream = ThisApp.getContext().getContentResolver().openInputStream(data.getData());
            byte[] buffer = new byte[8192];
            for (int read; (read = stream.read(buffer)) != -1; ) selectedImageSize += read;
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A size of 0 passes this check when the stream cannot be read; decoding then fails too
        // and no picture is kept.
        if (selectedImageSize<IMAGE_MAX_SIZE_ALLOWED) {
            // Cleared before decoding, so a failed decode leaves null rather than the previous
            // picture.
            selectedBitmap=null;
            try {
                // Decodes the full picture from the same URI whose bytes were counted above.
                selectedBitmap= MediaStore.Images.Media.getBitmap(ThisApp.getContext().getContentResolver(),data.getData());
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The preview shows the picture only when decoding it above worked, else the default.
            if (selectedBitmap != null)
                Glide.with(ThisApp.getContext()).load(data.getData()).into(pCardImageOptImageView);
            else
                Glide.with(ThisApp.getContext()).load(R.drawable.postalcard_default).into(pCardImageOptImageView);
        }
        else {
            // An oversized picture is refused, and the earlier selectedBitmap and its preview stay
            // as they were.
            Toast.makeText(ThisApp.getContext(), R.string.postal_card_image_size_alert, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void pCardDataProvided(ArrayList<PostalCard> postalCards) {
        // The provider's list replaces the adapter's data; the local dataset list is left
        // unchanged.
        pCardAdapter.setDataset(postalCards);
    }

    @Override
    public void onPostalCardItemClick(PostalCard postalCard) {
        // The last tapped card wins; it is read again only when next is pressed.
        selectedPostalCard=postalCard;
    }

    /**
     * Writes nothing without a card, so values stored on an earlier visit stay. With a card, it
     * stores the segment's content and nulls the other two, so only one kind survives; for
     * example, position 1 with a picked picture stores the bitmap and sets text and signature to
     * null.
     */
    public void updateOrderObject(){
        if (selectedPostalCard!=null) {
            ThisApp.order.setPostalCard(selectedPostalCard);
            // The option type is the raw segment position, 0 to 2.
            ThisApp.order.setPostalCardOptType(segmentedButtonGroup.getPosition());
            switch (segmentedButtonGroup.getPosition()) {
                case 0:
                    // Empty text is stored as null, so text cleared since an earlier visit is dropped.
                    if (!pCardTextOpt.getText().toString().matches("")){
                        ThisApp.order.setPostalCardText(String.valueOf(pCardTextOpt.getText()));
                    } else {
                        ThisApp.order.setPostalCardText(null);
                    }
                    ThisApp.order.setPostalCardImage(null);
                    ThisApp.order.setPostalCardSignature(null);
                    break;
                case 1:
                    ThisApp.order.setPostalCardText(null);
                    ThisApp.order.setPostalCardImage(selectedBitmap);
                    ThisApp.order.setPostalCardSignature(null);
                    break;
                case 2:
                    ThisApp.order.setPostalCardText(null);
                    ThisApp.order.setPostalCardImage(null);
                    // The pad's bitmap is taken as it is, without checking isSthOnSignaturePad.
                    ThisApp.order.setPostalCardSignature(signaturePad.getSignatureBitmap());
                    break;
            }
        }
    }

    /* 0: proceed to next fragment
    *  1: no card is selected but card data is provided @ ask before proceeding
    *  2: card is selected but data is provided in an option other than the selected one @ ask before proceeding
     */
    private int goNextFormDialog(){
        // Content in the active option never causes a warning, and an empty form gives 0 with or
        // without a card. For example, no card with the text "Hi" typed gives 1. A card with
        // position 0 and a picture picked earlier gives 2, because the picture lies outside the
        // active option.
        if (selectedPostalCard == null){
            if (!pCardTextOpt.getText().toString().matches("") || selectedBitmap!=null || isSthOnSignaturePad){
                return 1;
            } else {
                return 0;
            }
        }else {
            switch (segmentedButtonGroup.getPosition()){
                case 0:
                    if (selectedBitmap!=null || isSthOnSignaturePad){
                        return 2;
                    } else {
                        return 0;
                    }
                case 1:
                    if (!pCardTextOpt.getText().toString().matches("") || isSthOnSignaturePad) {
                        return 2;
                    } else {
                        return 0;
                    }
                case 2:
                    if (!pCardTextOpt.getText().toString().matches("") || selectedBitmap!=null) {
                        return 2;
                    } else {
                        return 0;
                    }
            }
        }
        // Reached only when the position matches none of the three cases; the step then goes ahead
        // as if nothing conflicted.
        return 0;
    }

    private void createAndShowAlertDialog(String message) {
        // Built on the activity context so the dialog shows over the current screen.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Confirming saves and moves on exactly as result 0 does.
                        updateOrderObject();
                        listener.onNextButtonClick();
                    }
                });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel only closes the dialog, so the user stays on this step to change
                        // the choice.
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Implemented by the host activity; onAttach enforces this, and both buttons report through
     * it.
     */
    public interface OnPostalCardFragmentInteractionListener {
        void onPreviousButtonClick();
        void onNextButtonClick();
    }
}

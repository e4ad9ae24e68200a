/*
 * Shows the user's own QR code and lets them share, save or regenerate it. The code is read from
 * the app-private file my_qr.png; if that yields nothing, it is encoded from the profile's qrcode
 * fields and cached back to the same file. The share button opens a list dialog, and the chosen
 * index comes back through onActivityResult: 0 emails the image, 1 writes it to a public QR
 * folder, 2 deletes the cache and re-encodes. All three actions work from the shared myQrCode
 * field, and the sharing paths return early while it is null.
 */
package jp.elbeza.ccnmsg.activity.righthidden;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.zenbetra.quick_response_code.qrcode.QRCodeEncoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;

import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.activity.CocoBaseActivities;
import jp.elbeza.ccnmsg.activity.dialog.SimpleListDialog;
import jp.elbeza.ccnmsg.common.COCO_Variables;
import jp.elbeza.ccnmsg.common.CocoDirector;
import jp.elbeza.ccnmsg.service.registration.ProfileData;
import jp.elbeza.ccnmsg.utility.DateFormatUtility;

public class FragmentMyQrCode extends Fragment implements View.OnClickListener {
    //========
    // Constants
    //========

    private static final String QR_SAVE_FOLDER = "QR/";
    /**
     * Request code passed to SimpleListDialog, so onActivityResult can tell its selection apart
     * from other results.
     */
    private static final int REQUEST_CODE_SELECT_LIST_ITEM = 9876;

    //========
    // Variables
    //========

    private Bitmap myQrCode;
    private ImageView mQrCodeImageView;

    //========
    // Get Instance
    //========

    public static FragmentMyQrCode newInstance(){
        return new FragmentMyQrCode();
    }

    //========
    // Methods
    //========

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.scr_n_sec_my_qr_code, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.i_btn_share).setOnClickListener(this);
        mQrCodeImageView = (ImageView) view.findViewById(R.id.i_img_my_qrcode);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // By this point onViewCreated has bound mQrCodeImageView, and getActivity() is available
        // for display metrics and file access.
        getAndDisplayQrCode();
    }

    /**
     * Cache first: a readable my_qr.png means no encoding; only a null decode leads to encoding
     * and writing a fresh file, so later visits skip the encoder.
     */
    private void getAndDisplayQrCode() {
        myQrCode = getMyQrCode();
        if (myQrCode == null) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // The code's edge is 80% of the screen width, e.g. a 1080 px wide display gives 864
            // px.
            int width = (int) ((float) displayMetrics.widthPixels * 0.8f);
            try {
                // Any exception here is printed and swallowed: if encoding fails myQrCode stays
                // null, and if only the write fails the bitmap is still shown but not cached.
                QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(getMyQrCodeString(), null, "TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), width);
                myQrCode = qrCodeEncoder.encodeAsBitmap();
                myQrCode.compress(Bitmap.CompressFormat.PNG, 100, getActivity().openFileOutput("my_qr.png", Context.MODE_PRIVATE));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A null bitmap clears the image view.
        mQrCodeImageView.setImageBitmap(myQrCode);
    }

    //========
    // Events
    //========

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.i_btn_share:
                SimpleListDialog.showMe(getChildFragmentManager(), FragmentMyQrCode.this, REQUEST_CODE_SELECT_LIST_ITEM, "", R.array.a_qr_code_qr_share_options);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_SELECT_LIST_ITEM:
                    // A missing extra gives -1, which matches no case and is ignored.
                    int whichItem = data.getIntExtra("bundle_param_which", -1);
                    switch (whichItem) {
                        case 0:
                            // E-mail
                            shareQrViaEmail(null);
                            break;
                        case 1:
                            // Save to gallery
                            saveToGallery();
                            break;
                        case 2:
                            // Regenerate
                            getActivity().deleteFile("my_qr.png");
                            getAndDisplayQrCode();
                            break;
                    }
                    break;
                case 37672:
                    ArrayList<String> emailList = (ArrayList<String>) data.getSerializableExtra("ba_friends_list");
                    // toArray with a one-slot array: an empty list yields {null}, a one-element
                    // list fills the given array, and longer lists get a new array of their size.
                    shareQrViaEmail(emailList.toArray(new String[1]));
                    break;
            }
        }

        // Passed on for every request and result code, including cancelled results.
        super.onActivityResult(requestCode, resultCode, data);
    }

    //========
    // Helper Methods
    //========

    private void shareQrViaEmail(String[] emails) {
        // The bitmap is written to temp_qr.png because the mail intent attaches it by file URI; if
        // the file cannot be opened, no intent is sent.
        if (myQrCode == null) return;
        try {
            myQrCode.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(getTemporaryImageFile()));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }

        Intent mailer = new Intent(android.content.Intent.ACTION_SEND);
        // With the message/rfc822 type, the chooser offers apps that handle mail.
        mailer.setType("message/rfc822");
        if (emails != null) mailer.putExtra(Intent.EXTRA_EMAIL, emails);
        mailer.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.m_qr_code_email_subject));
        mailer.putExtra(Intent.EXTRA_STREAM, getTempPictureUri());
        startActivity(Intent.createChooser(mailer, getString(R.string.l_common_send_email_title)));
        CocoBaseActivities.unlockTemporarily();
    }

    private File getTemporaryImageFile() {
        // The name is fixed, so each share overwrites the previous temporary image.
        return new File(COCO_Variables.getTemporaryFolder(), "temp_qr.png");
    }

    private Uri getTempPictureUri() {
        return Uri.fromFile(getTemporaryImageFile());
    }

    public void saveToGallery() {
        if (myQrCode == null) return;
        try {
            File saveFile = getGallerySaveFile();
            myQrCode.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(saveFile));
            // Asks the media scanner to index the new file so gallery apps can list it.
            getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(saveFile)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private File getGallerySaveFile() {
        File galleryDir = new File(COCO_Variables.getPublicFolder(), QR_SAVE_FOLDER);
        if (!galleryDir.exists()) {
            galleryDir.mkdirs();
        }
        // The name includes the current time string, so saves made at different times go to
        // different files.
        return new File(galleryDir, "ConnectQRCode_" + DateFormatUtility.getTimeStringOfNow() + ".png");
    }

    private Bitmap getMyQrCode() {
        Bitmap myqr = null;
        try {
            // A missing file gives null and leads the caller to encode. decodeStream also returns
            // null for data it cannot decode.
            FileInputStream fis = getActivity().openFileInput("my_qr.png");
            myqr = BitmapFactory.decodeStream(fis);
        } catch (FileNotFoundException fne) {
            // Do nothing
        }
        return myqr;
    }

    private String getMyQrCodeString() {
        ProfileData profile = CocoDirector.getInstance().getProfileData();
        // Returns null when the profile has no qrcode. Otherwise rkey is inserted without quotes
        // and enc inside quotes.
        return profile.qrcode == null ? null :
            String.format(
                "{\"appname\":\"connect\",\"version\":6,\"rkey\":%s,\"enckey\":\"%s\"}",
                profile.qrcode.rkey,
                profile.qrcode.enc
            );
    }
}

/*
 * Offers a list of profile-photo actions and reports the chosen one to the hosting activity.
 * newInstance stores whether a photo exists, onCreate reads that flag back, and onCreateDialog
 * uses it to choose between two string arrays for the list. onAttach keeps the activity as
 * listener only when it implements OnDialogItemSelectListener. onItemClick turns the tapped
 * position into one of three callbacks and dismisses the dialog.
 */
package jp.elbeza.ccnmsg.activity.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import jp.elbeza.ccnmsg.R;

public class ProfileImageEditorSelectDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener {

    private static final String TAG = ProfileImageEditorSelectDialogFragment.class.getSimpleName();

    public static final String DIALOG_TAG = ProfileImageEditorSelectDialogFragment.class.getSimpleName();

    private static final String ARG_PARAM_HAS_PHOTO = "arg_param_has_photo";

    /**
     * These positions assume the string arrays list camera, gallery and delete in that order.
     */
    private static final int POSITION_CAMERA = 0;
    private static final int POSITION_GALLERY = 1;
    private static final int POSITION_DELETE = 2;

    /**
     * Stays false when there are no arguments, which selects the list without delete.
     */
    private boolean mHasPhoto;

    /**
     * Null when the host activity does not implement the interface; taps then only dismiss.
     */
    private OnDialogItemSelectListener mOnDialogItemSelectListener;

    public static ProfileImageEditorSelectDialogFragment newInstance(boolean hasPhoto){

        Bundle arguments = new Bundle();
        arguments.putBoolean(ARG_PARAM_HAS_PHOTO, hasPhoto);
        ProfileImageEditorSelectDialogFragment dialog = new ProfileImageEditorSelectDialogFragment();
        dialog.setArguments(arguments);
        return dialog;
    }

    public ProfileImageEditorSelectDialogFragment(){
        super();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The instanceof check keeps other hosts from causing a ClassCastException; those hosts
        // simply get no callbacks.
        if(activity instanceof OnDialogItemSelectListener){
            mOnDialogItemSelectListener = (OnDialogItemSelectListener) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if(arguments != null){
            mHasPhoto = arguments.getBoolean(ARG_PARAM_HAS_PHOTO, false);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Context context = getActivity();
        Dialog dialog = new Dialog(context);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setContentView(R.layout.dialog_fragment_profile_image_editor_select);

        Resources resources = getResources();
        String[] items;
        // Only with a photo is the list taken from the array that includes a delete option.
        if(mHasPhoto){
            items = resources.getStringArray(R.array.a_edit_profile_photo_change_options_with_delete);
        } else {
            items = resources.getStringArray(R.array.a_edit_profile_photo_change_options);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                R.layout.dialog_fragment_profile_image_editor_select_list_item, items);
        // The item layout must contain a ListView with the platform id android.R.id.list, or this
        // lookup finds nothing.
        ListView listView = (ListView) dialog.findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        return dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if(mOnDialogItemSelectListener != null) {

            // For example, tapping the second row gives position 1 and calls onGallerySelect.
            // Positions above 2 fall through to default.
            switch (position) {
                case POSITION_CAMERA:
                    mOnDialogItemSelectListener.onCameraSelect();
                    break;
                case POSITION_GALLERY:
                    mOnDialogItemSelectListener.onGallerySelect();
                    break;
                case POSITION_DELETE:
                    mOnDialogItemSelectListener.onDeleteSelect();
                    break;
                default:
                    break;
            }
        }
        // The dialog is dismissed after every tap, even when no listener is set.
        dismissAllowingStateLoss();
    }

    /**
     * The host activity implements this interface to receive the chosen action.
     */
    public interface OnDialogItemSelectListener {

        public void onCameraSelect();
        public void onGallerySelect();
        public void onDeleteSelect();
    }
}

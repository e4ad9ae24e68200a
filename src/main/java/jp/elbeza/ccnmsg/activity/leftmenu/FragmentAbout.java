/*
 * Shows the "about" screen. It shows the installed version name, the latest version reported by
 * the server, and a debug version line, plus buttons for contact, the privacy policy and the
 * service policy. onActivityCreated asks CocoDirector for version info. If that call returns a
 * value, it is shown at once; otherwise a "fetching" label is shown until the callback updates
 * serverVersion and the text on the UI thread. When the two version strings differ, an arrow is
 * added to the latest-version row. Tapping that row opens a confirmation dialog, and a RESULT_OK
 * reply in onActivityResult opens the server's market URL.
 */
package jp.elbeza.ccnmsg.activity.leftmenu;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.elbeza.android.common.model.Version;
import jp.elbeza.android.common.util.CommonServiceLocator;
import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.activity.dialog.ConfirmDialogFragment;
import jp.elbeza.ccnmsg.activity.etc.SimpleViewActivity;
import jp.elbeza.ccnmsg.activity.main.IFragmentLoadListener;
import jp.elbeza.ccnmsg.common.CocoDirector;
import jp.elbeza.ccnmsg.common.DebugManager;
import jp.elbeza.ccnmsg.service.CocoCompleteListener;
import jp.elbeza.ccnmsg.service.common.CocoResultModel;
import jp.elbeza.ccnmsg.service.setting.VersionInfoModel;
import jp.elbeza.sharelib.ShareUtility;

public class FragmentAbout extends Fragment implements View.OnClickListener {

    private static final String TAG = FragmentAbout.class.getSimpleName();
    /**
     * Given to ConfirmDialogFragment along with this fragment, and matched in onActivityResult to
     * recognise that dialog's reply.
     */
    private static final int REQUEST_CODE_CONFIRM = 100;

    private IFragmentLoadListener mIFragmentLoadListener;

    /**
     * Set in onActivityCreated and read later by the callback's comparison, which relies on it
     * being assigned before that call.
     */
    private Version clientVersion;
    /**
     * Written both by the return value of getVersionInfo and by its callback. onActivityResult
     * needs it to be non-null to open the market.
     */
    private VersionInfoModel serverVersion;

    private TextView mCurrentVersionTextView;
    private TextView mRecentVersionTextView;
    private TextView mDebugVersionnTextView;
    private View mRecentVersionContainer;

    public static FragmentAbout newInstance() {
        FragmentAbout fragment = new FragmentAbout();
        return fragment;
    }

    public FragmentAbout() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof IFragmentLoadListener) {
            mIFragmentLoadListener = (IFragmentLoadListener) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_about, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mCurrentVersionTextView = (TextView) view.findViewById(R.id.i_txt_current_version);
        mRecentVersionTextView = (TextView) view.findViewById(R.id.i_txt_recent_version);
        mDebugVersionnTextView = (TextView) view.findViewById(R.id.i_txt_debug_version);

        mRecentVersionContainer = view.findViewById(R.id.recent_version_container);
        // Registered on every visit, so onRecentVersionClick runs whether or not the versions
        // differ.
        mRecentVersionContainer.setOnClickListener(this);

        view.findViewById(R.id.i_btn_contact_us).setOnClickListener(this);
        view.findViewById(R.id.i_btn_privacy_policy).setOnClickListener(this);
        view.findViewById(R.id.i_btn_service_policy).setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (null != mIFragmentLoadListener) {
            mIFragmentLoadListener.onFragmentLoad(this);
        }

        // 現在バージョン(端末にインストールされているアプリ)を表示
        clientVersion = CommonServiceLocator.getInstance().getVersion();
        // The installed version name is known locally, so it is shown before any server reply.
        mCurrentVersionTextView.setText(clientVersion.versionName);

        // 最新バージョン表示
        serverVersion = CocoDirector.getInstance().getVersionInfo(new CocoCompleteListener() {
            @Override
            public void onComplete(CocoResultModel result, Object obj) {
                // A failed or empty reply changes nothing, so the view keeps the cached value or
                // the "fetching" label.
                if (result.isSuccess() && null != obj) {
                    final VersionInfoModel serverVersionInfo = (VersionInfoModel) obj;
                    // The field is stored before the detach check, so the value is kept even when
                    // the view cannot be updated.
                    FragmentAbout.this.serverVersion = serverVersionInfo;
                    // If the fragment is detached when the reply arrives, the view is not updated.
                    final Activity activity = getActivity();
                    if (null == activity) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mRecentVersionTextView.setText(
                                    FragmentAbout.this.serverVersion.publicVersion);

                            // クライアントのバージョンとサーバーのバージョンが異なる場合、
                            // サーバーバージョンは、タップできるようにする。
                            final String currentVersion = clientVersion.versionName;
                            // This local string shadows the field name and holds only the server's
                            // public version string.
                            final String serverVersion = serverVersionInfo.publicVersion;
                            if (hasAnotherVersionApp(currentVersion, serverVersion)) {
                                mRecentVersionTextView.setCompoundDrawablesWithIntrinsicBounds(
                                        0, 0, R.drawable.ico_n_hidden_arrow, 0);
                                mRecentVersionContainer.setOnClickListener(FragmentAbout.this);
                            }

                            // Redraws the row after the text and the drawable changes.
                            mRecentVersionTextView.invalidate();
                        }
                    });
                }
            }
        });
        // A null return means nothing is cached yet, so the placeholder text stays until the
        // callback replaces it.
        if (null != serverVersion) {
            mRecentVersionTextView.setText(serverVersion.publicVersion);

            // クライアントのバージョンとサーバーのバージョンが異なる場合、
            // サーバーバージョンは、タップできるようにする。
            if (hasAnotherVersionApp(clientVersion.versionName, serverVersion.publicVersion)) {
                mRecentVersionTextView.setCompoundDrawablesWithIntrinsicBounds(
                        0, 0, R.drawable.ico_n_hidden_arrow, 0);
                mRecentVersionContainer.setOnClickListener(FragmentAbout.this);
            }

        } else {
            mRecentVersionTextView.setText(R.string.l_about_fetching_version_info);
        }

        // DebugManager decides what the debug line shows.
        DebugManager.showVersionTextView(mDebugVersionnTextView);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_CONFIRM:
                // Both conditions are needed. If the user confirms before any server reply,
                // serverVersion is null and nothing opens.
                if (Activity.RESULT_OK == resultCode && null != this.serverVersion) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(this.serverVersion.marketUrl));
                    startActivity(intent);
                }
                break;

            default:
                break;
        }
    }

    /**
     * 他のバージョンがあるかを返す
     * @return
     * <ul>
     * <li>true : 他バージョンあり</li>
     * <li>false : 他バージョンなし</li>
     * </ul>
     */
    private static boolean hasAnotherVersionApp(String currentVersion, String serverVersion) {
        // Plain string inequality, not ordering. "1.2.0" against "1.10.0" counts as another
        // version whichever is newer, and a null on only one side also returns true.
        return !TextUtils.equals(currentVersion, serverVersion);
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id; ids that are not registered here fall through to default and do
        // nothing.
        switch (v.getId()) {
            case R.id.recent_version_container:
                onRecentVersionClick();
                break;

            case R.id.i_btn_contact_us:
                onContactUsClick();
                break;

            case R.id.i_btn_privacy_policy:
                onPrivacyPolicyClick();
                break;

            case R.id.i_btn_service_policy:
                onServicePolicyClick();
                break;

            default:
                break;
        }
    }

    private void onRecentVersionClick() {
        final String message = getString(R.string.m_about_going_to_markget);
        // The child fragment manager ties the dialog to this fragment, which is also the dialog's
        // result target.
        FragmentManager fragmentManager = getChildFragmentManager();
        ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(this,
                REQUEST_CODE_CONFIRM, message);
        dialog.show(fragmentManager, ConfirmDialogFragment.DIALOG_TAG);
    }

    private void onContactUsClick() {
        // お問い合わせメールを送る
        ShareUtility.sendContactUsEmail(getActivity());
    }

    private void onPrivacyPolicyClick() {
        final String title = getString(R.string.l_about_privacy_policy);
        final String url = getString(R.string.u_policy_privacy_policy_url);

        // Both policy buttons share one viewer and differ only in their title and URL strings.
        startSimpeleWebViewActivity(title, url);
    }

    private void onServicePolicyClick() {
        final String title = getString(R.string.l_about_service_policy);
        final String url = getString(R.string.u_policy_service_policy_url);

        startSimpeleWebViewActivity(title, url);
    }

    /**
     * Simepleなwebviewを表示する。
     */
    private void startSimpeleWebViewActivity(String title, String url) {
        // The intent carries the viewer type, title and URL under the extra keys read by
        // SimpleViewActivity.
        Intent intent = new Intent(getActivity(), SimpleViewActivity.class);
        intent.putExtra("viewer_type", SimpleViewActivity.ViewType.WEB_VIEW);
        intent.putExtra("ba_title", title);
        intent.putExtra("ba_url", url);
        startActivity(intent);
    }
}

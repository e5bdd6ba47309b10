/*
 * Shows the ringtone-making page with two rows: one opens ChooseRingFileActivity, the other opens
 * a ShareDialog. The dialog's chosen option is mapped to a SHARE_MEDIA platform and handed to an
 * Umeng ShareAction carrying fixed title, text and target link. umShareListener reports the
 * outcome of each share with a toast.
 */
package com.rentevan.sound.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.rentevan.sound.R;
import com.rentevan.sound.activity.ChooseRingFileActivity;
import com.rentevan.sound.dialog.ShareDialog;
import com.rentevan.sound.util.Utils;

/*
 *自制铃声
 */
public class RingtoneMakerFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "RingtoneMakerFragment";

    @Override
    public View getChildViewLayout(LayoutInflater inflater) {
        return inflater.inflate(R.layout.fragment_ringtone_maker, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initWidget(view);
    }

    private void initWidget(View view) {
        //标题
        TextView title = (TextView) view.findViewById(R.id.tv_title);
        // The page title comes from a string resource.
        title.setText(getResources().getString(R.string.tv_title_personalized_ringtone));

        //制作铃声、分享应用
        RelativeLayout re_make_sound = (RelativeLayout) view.findViewById(R.id.re_make_sound);
        RelativeLayout re_share_this_app = (RelativeLayout) view.findViewById(R.id.re_share_this_app);

        re_make_sound.setOnClickListener(this);
        re_share_this_app.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.re_make_sound:
                Utils.startActivity(context, ChooseRingFileActivity.class);
                break;
            case R.id.re_share_this_app:
                toSearchApp();
                break;
            default:
                break;
        }
    }
    private void toSearchApp() {
        // The listener is attached after show; selections made in the dialog reach onClickView.
        final ShareDialog shareDialog = new ShareDialog(getActivity());
        shareDialog.show();
        shareDialog.setOnShareClickListener(new ShareDialog.OnShareClickListener() {
            @Override
            public void onClickView(int postion) {
                // Cancel shows a toast; each of the four other dialog constants maps to one
                // SHARE_MEDIA platform, and any other value does nothing.
                switch (postion) {
                    case ShareDialog.SHAER_CANCEL:
                        Utils.showToast(context,context.getResources().getString(R.string.tv_clean_share));
                        break;
                    case ShareDialog.SHAER_WECHAT:
                        toShare(SHARE_MEDIA.WEIXIN);
                        break;
                    case ShareDialog.SHAER_QQ:
                        toShare(SHARE_MEDIA.QQ);
                        break;
                    case ShareDialog.SHAER_FRIEND:
                        toShare(SHARE_MEDIA.WEIXIN_CIRCLE);
                        break;
                    case ShareDialog.SHAER_QQ_ZONE:
                        toShare(SHARE_MEDIA.QZONE);
                        break;
                }
            }
        });
    }
    private void toShare(SHARE_MEDIA shareType) {
        // Builds the share with a fixed title, text and target link, and reports the result
        // through umShareListener.
        new ShareAction(getActivity()).setPlatform(shareType)
                .withTitle("铃声朵朵")
                .withText("铃声朵朵，一款很好用的铃声剪辑、下载、设置免费软件，推荐你也来下载试试")
                .withTargetUrl("http://a.app.qq.com/o/simple.jsp?pkgname=com.rentevan.sound")
                .setCallback(umShareListener).share();
    }
    /**
     * Assigned as the fragment is constructed, so it is set before toShare can use it; each
     * callback shows exactly one toast.
     */
    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA share_media) {
            Utils.showToast(context, " 分享成功");
        }

        @Override
        public void onError(SHARE_MEDIA share_media, Throwable throwable) {
            Utils.showToast(context, " 分享失败");
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media) {
            Utils.showToast(context, " 取消分享");
        }
    };

}

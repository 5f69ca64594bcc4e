/*
 * Share screen that shows the signed-in user's invitation code and lets them send an invitation by
 * SMS, email or Weibo. onCreateView inflates the layout, and bindViews wires the icons to this
 * fragment's onClick. onClick builds the message from a string resource and routes on the clicked
 * view's id. The code shown is the user's "code" attribute, the same one RequestSubmitTask copies
 * into each request.
 */
package cn.evveno.android.activity;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.evveno.android.R;
import cn.evveno.android.util.AppUtils;
import cn.evveno.android.util.ShareUtils;

import com.brivelor.cloud.acl.KiiUser;
import com.sina.weibo.sdk.api.share.WeiboShareAPIImpl;
import com.sina.weibo.sdk.exception.WeiboShareException;

public class ShareFragment extends Fragment implements View.OnClickListener {

    ImageView weiboButton;
    ImageView twitterButton;
    ImageView smsButton;
    ImageView emailButton;
    TextView invitationCodeDesc;
    TextView invitationCode;
    private WeiboShareAPIImpl weiboShareHandler;

    /**
     * This must run on the inflated root before any click, since onClick reads invitationCode.
     */
    private void bindViews(View rootView) {
        invitationCodeDesc = (TextView) rootView.findViewById(R.id.txt_invitation_code_desc);
        invitationCode = (TextView) rootView.findViewById(R.id.txt_invitation_code);
        smsButton = (ImageView) rootView.findViewById(R.id.iv_sms);
        emailButton = (ImageView) rootView.findViewById(R.id.iv_email);
        weiboButton = (ImageView) rootView.findViewById(R.id.iv_weibo);
        twitterButton = (ImageView) rootView.findViewById(R.id.iv_twitter);

        AppUtils.setBookFont(getActivity(), invitationCodeDesc);
        AppUtils.setBlackFont(getActivity(), invitationCode);
        smsButton.setOnClickListener(this);
        emailButton.setOnClickListener(this);
        weiboButton.setOnClickListener(this);
        twitterButton.setOnClickListener(this);
        // With no signed-in user, the code view keeps its layout text, and that text is what gets
        // shared.
        KiiUser currentUser = KiiUser.getCurrent();
        if(currentUser != null){
            invitationCode.setText(currentUser.getString("code"));
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.share_layout, container, false);
        bindViews(contentView);
        return contentView;
    }


    @Override
    public void onClick(View v) {
        String invitation = invitationCode.getText().toString();
        // The ${invitationCode} placeholder in share_content is replaced with the code, so "Use
        // ${invitationCode}" with code AB12 becomes "Use AB12".
        String content = getActivity().getString(R.string.share_content).replace("${invitationCode}", invitation);
        switch (v.getId()) {
            case R.id.iv_sms:
                // ACTION_SENDTO with an empty sms: URI opens a messaging app with only the body
                // filled in.
                Intent messageIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:"));
                messageIntent.putExtra("sms_body", content);
                getActivity().startActivity(messageIntent);
                break;
            case R.id.iv_email:
                Intent mailIntent = new Intent(Intent.ACTION_SEND);
                mailIntent.setType("plain/text");
                mailIntent.putExtra(Intent.EXTRA_SUBJECT, getActivity().getString(R.string.share_title));
                mailIntent.putExtra(Intent.EXTRA_TEXT, content);
                // The chooser asks each time which mail app to use.
                startActivity(Intent.createChooser(mailIntent, getActivity().getString(R.string.choose_email_app)));
                break;
            case R.id.iv_weibo:
                // A new Weibo handler is created and registered on every tap. If
                // checkEnvironment(true) throws, the exception's message is shown as a toast.
                weiboShareHandler = ShareUtils.createWeiboApi(getActivity());
                weiboShareHandler.registerApp();
                try {
                    if (weiboShareHandler.checkEnvironment(true)) {
                        // Weibo receives only the raw code, not the composed share text.
                        ShareUtils.shareToWeibo(getActivity(), weiboShareHandler, invitationCode.getText().toString());
                    }
                } catch (WeiboShareException e2) {
                    e2.printStackTrace();
                    Toast.makeText(getActivity(), e2.getMessage(), Toast.LENGTH_LONG).show();
                }
                break;
            // The iv_twitter icon has a listener but no case of its own, so its taps end here and
            // do nothing.
            default:
                break;
        }
    }
}

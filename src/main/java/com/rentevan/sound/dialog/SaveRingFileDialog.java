/*
 * Asks for a file name and a kind (music, alarm, notification, ringtone) for saving a ring file,
 * then reports them through a Message supplied by the caller. The name box is prefilled with the
 * original name plus "-" plus the label of the chosen kind. Picking another kind rewrites it the
 * same way. The four kind views act as a single-choice group through their selected state. On
 * confirm, a non-blank name goes into the Message, which is sent to its target Handler, and the
 * dialog closes.
 */
package com.rentevan.sound.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.rentevan.sound.R;
import com.rentevan.sound.util.Utils;

public class SaveRingFileDialog extends Dialog implements View.OnClickListener {
    /**
     * These kind codes double as indexes into mTextViews and fileType and are sent back as arg1.
     */
    public static final int FILE_KIND_MUSIC = 0;
    public static final int FILE_KIND_ALARM = 1;
    public static final int FILE_KIND_NOTIFICATION = 2;
    public static final int FILE_KIND_RINGTONE = 3;
    private static final String TAG = "SaveRingFileDialog";
    /**
     * Slot order must follow the FILE_KIND constants: music, alarm, notification, ringtone.
     */
    TextView[] mTextViews = new TextView[4];
    String[] fileType = null;
    private EditText mEdTextFileName;
    private String mFileName;
    /**
     * Must have a target Handler, since confirm delivers it with sendToTarget.
     */
    private Message mResponse;
    private Context mContext;
    private boolean isSetting = false;
    private Resources mResources;
    private int index = 0;
    private int cruuentIndex = 0;
    private String newFileName;

    public SaveRingFileDialog(Context context, Resources resources, String originalName, Message response) {
        super(context, R.style.SaveFileDialogAnimation);
        setContentView(R.layout.dialog_save_ringfile);
        mContext = context;
        mFileName = originalName;
        mResponse = response;
        mResources = resources;
        initWidget();
        // Runs after initWidget because it writes into the EditText found there.
        initData();
    }

    private void initWidget() {
        TextView tv_music = (TextView) findViewById(R.id.tv_music);
        TextView tv_alarm = (TextView) findViewById(R.id.tv_alarm);
        TextView tv_message = (TextView) findViewById(R.id.tv_message);
        TextView tv_call_ring = (TextView) findViewById(R.id.tv_call_ring);
        mTextViews[0] = tv_music;
        mTextViews[1] = tv_alarm;
        mTextViews[2] = tv_message;
        mTextViews[3] = tv_call_ring;
        mTextViews[0].setSelected(true);
        tv_call_ring.setOnClickListener(this);
        tv_alarm.setOnClickListener(this);
        tv_message.setOnClickListener(this);
        tv_music.setOnClickListener(this);
        mEdTextFileName = (EditText) findViewById(R.id.ed_file_name);
        Button bt_reset = (Button) findViewById(R.id.bt_reset);
        Button bt_confirm = (Button) findViewById(R.id.bt_confirm);
        bt_reset.setOnClickListener(this);
        bt_confirm.setOnClickListener(this);
    }

    private void initData() {
        fileType = new String[]{mResources.getString(R.string.tv_music), mResources.getString(R.string.tv_the_alarm), mResources.getString(R.string.tv_message), mResources.getString(R.string.tv_call_ring)};
        // With index 0, an original name of "song" yields "song-" followed by the music label, and
        // the cursor moves to the end.
        String fileName = mFileName + "-" + fileType[index];
        mEdTextFileName.setText(fileName);
        mEdTextFileName.setSelection(fileName.length());
    }

    private void setFilenameEditBoxFromName() {
        CharSequence currentText = mEdTextFileName.getText().toString();
        // An empty box is left empty. Otherwise the whole text, including any user edits, is
        // replaced by the generated name unless it already matches.
        if (!TextUtils.isEmpty(currentText)) {
            String newSelectTypeName = mFileName + "-" + fileType[index];
            if (!newSelectTypeName.contentEquals(currentText)) {
                mEdTextFileName.setText(newSelectTypeName);
                mEdTextFileName.setSelection(newSelectTypeName.length());
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_music:
                index = FILE_KIND_MUSIC;
                setFilenameEditBoxFromName();
                break;
            case R.id.tv_alarm:
                index = FILE_KIND_ALARM;
                setFilenameEditBoxFromName();
                break;
            case R.id.tv_message:
                index = FILE_KIND_NOTIFICATION;
                setFilenameEditBoxFromName();
                break;
            case R.id.tv_call_ring:
                index = FILE_KIND_RINGTONE;
                setFilenameEditBoxFromName();
                break;
            case R.id.bt_reset:
                dismiss();
                break;
            case R.id.bt_confirm:
                // Blank or whitespace-only names show a toast and return early, leaving the dialog
                // open and the selection unchanged.
                if (TextUtils.isEmpty(mEdTextFileName.getText().toString().trim())) {
                    Utils.showToast(mContext, mResources.getString(R.string.file_name_not_empty));
                    return;
                } else {
                    // The text sent is untrimmed; only the emptiness check uses the trimmed form.
                    mResponse.obj = mEdTextFileName.getText().toString();
                }
                mResponse.arg1 = index;
                if (isSetting) {
                    mResponse.arg2 = 2;
                }
                mResponse.sendToTarget();
                dismiss();
                break;
        }
        // Reached for kind taps and after reset or confirm. For the buttons, index is unchanged,
        // so the same view stays selected.
        mTextViews[cruuentIndex].setSelected(false);
        mTextViews[index].setSelected(true);
        cruuentIndex = index;

    }
}

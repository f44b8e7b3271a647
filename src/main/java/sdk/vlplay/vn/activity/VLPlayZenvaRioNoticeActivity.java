package sdk.vlplay.vn.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.sdk.SdkUtils;
import sdk.vlplay.vn.tracking.VLPlaySDKManager;

/**
 * Daily anti-addiction notice, shown after sign-in until the player acknowledges it for the day.
 * When the extra {@code vlplay_aa_next_is_guest} is set, the guest upgrade nudge follows.
 */
public class VLPlayZenvaRioNoticeActivity extends Activity {

    /** Preference holding the day (yyyy-MM-dd) the notice was last acknowledged. */
    private static final String ACK_DATE_KEY = "vlplay_aa_notice_ack_date";

    public static boolean isAcknowledgedToday(Context context) {
        return today().equals(SdkUtils.getSdkClient(context).getString(ACK_DATE_KEY));
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int padding = Math.round(24 * getResources().getDisplayMetrics().density);
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER);
        card.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(this);
        title.setText("Thông báo chống nghiện game");
        title.setTextSize(18);
        title.setTypeface(null, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        card.addView(title);

        TextView message = new TextView(this);
        message.setText("Chơi game quá 180 phút mỗi ngày sẽ ảnh hưởng xấu đến sức khỏe. "
                + "Người chơi dưới 18 tuổi bị giới hạn thời gian chơi theo quy định. "
                + "Hãy sắp xếp thời gian hợp lý và nghỉ ngơi.");
        message.setTextSize(15);
        message.setGravity(Gravity.CENTER);
        message.setPadding(0, padding, 0, padding);
        card.addView(message);

        Button okButton = new Button(this);
        okButton.setText("Tôi đã hiểu");
        okButton.setAllCaps(false);
        okButton.setOnClickListener(v -> {
            SdkUtils.getSdkClient(this).putString(ACK_DATE_KEY, today());
            finish();
        });
        card.addView(okButton);

        setContentView(card);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The post-sign-in sequence goes on once the notice closes.
        if (isFinishing() && getIntent().getBooleanExtra("vlplay_aa_next_is_guest", false)) {
            VLPlaySDKManager.showGuestUpgradeNudge();
        }
    }
}

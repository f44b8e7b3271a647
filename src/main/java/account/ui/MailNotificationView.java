/*
 * Shows the user's mail notifications as a scrollable list of cards inside a help-center dialog
 * panel, and sends read, delete and delete-all requests for them. onAttached builds the fixed
 * views and then issues a GET. Every server answer comes back through onSuccess or onError, which
 * dispatch on ActionType either to rebuild the list or to update a single card. Single-card PUT
 * and DELETE calls put their card on a FIFO queue when sent, and each answer polls the head of
 * that queue; the deleting flag guards the bulk call. Unread totals are posted on EventBus as
 * MailEvent when the list is rebuilt and after single-card successes.
 */
package account.ui;

import res.StringRes;

import api.ApiCallback;

import action.ActionType;
import app.network.VLPlayConnection;
import app.sdk.SdkConfig;
import app.sdk.SdkUtils;
import sdk.vlplay.vn.fab.HelpCenterDialog;
import sdk.vlplay.vn.model.MailEvent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;

/**
 * Mail notification view.
 * Header (chưa đọc + Xóa tất cả) + danh sách thẻ (tiêu đề, ngày dd/MM/yyyy, nội dung)
 * + Đánh dấu đã đọc / Xóa từng thẻ.
 */
public final class MailNotificationView extends FrameLayout implements Panel, ApiCallback {

   /** Một item thông báo từ API GET list. */
    private static final class MailNotification {
        /**
         * Taken from "_id", falling back to "id"; fromJson drops entries where both are empty, so
         * every parsed notification has a non-empty id.
         */
        String id;
        String title;
        String content;
        boolean read;
        String createdAt;

        /**
         * Reads title and content from the nested "mailId" object ("title", "message") when it is
         * present, and otherwise from top-level "title" and "content"; isRead defaults to false.
         * Example: {"_id":"a1","mailId":{"title":"T","message":"M"}} gives id a1, title T, content
         * M, read false, createdAt "". Returns null when no usable id is found, and parseResponse
         * skips such entries.
         */
        static MailNotification fromJson(JSONObject o) {
            MailNotification n = new MailNotification();
            n.id = o.optString("_id", o.optString("id", ""));
            n.read = o.optBoolean("isRead", false);
            n.createdAt = o.optString("createdAt", "");
            // Lấy title/message từ mailId nếu mailId được populate.
            JSONObject mailId = o.optJSONObject("mailId");
            if (mailId != null) {
                n.title = mailId.optString("title", "");
                n.content = mailId.optString("message", "");
            } else {
                n.title = o.optString("title", "");
                n.content = o.optString("content", "");
            }
            // Keeps title and content non-null so the card's TextViews and stripHtml always
            // receive a String.
            if (n.title == null) {
                n.title = "";
            }
            if (n.content == null) {
                n.content = "";
            }
            if (TextUtils.isEmpty(n.id)) {
                return null;
            }
            return n;
        }
    }

    /**
     * One rendered card bound to one notification. It is a non-static inner class so it can use
     * the outer getContext() and route clicks to the outer handlers. data.read drives the styling,
     * and readPending is true while this card's PUT is in flight.
     */
    private final class MailItem {
        final MailNotification data;
        boolean readPending;
        final View root;
        final TextView readButton;
        final View dot;
        final TextView deleteButton;

        /**
         * Builds the card top to bottom: a title row with the date on the right, the body text,
         * then an action row holding the read button, a dot separator and the delete button. It
         * finishes with updateStyle so the first look already matches data.read.
         */
        MailItem(Context ctx, MailNotification data) {
            this.data = data;
            LinearLayout card = new LinearLayout(ctx);
            card.setOrientation(LinearLayout.VERTICAL);
            int pad = UiUtils.dpToPx(ctx, 14f);
            int padV = UiUtils.dpToPx(ctx, 12f);
            card.setPadding(pad, padV, pad, padV);
            this.root = card;

            // Title row: title (flex) + date
            LinearLayout titleRow = new LinearLayout(ctx);
            titleRow.setOrientation(LinearLayout.HORIZONTAL);
            titleRow.setGravity(Gravity.CENTER_VERTICAL);

            TextView title = new TextView(ctx);
            title.setText(data.title);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            title.setTextColor(0xFF1A1A2E);
            title.setSingleLine(true);
            title.setEllipsize(TextUtils.TruncateAt.END);
            // Width 0 with weight 1 gives the title all space the date leaves, so a long title is
            // ellipsized instead of pushing the date off the row.
            LinearLayout.LayoutParams lpTitle = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            titleRow.addView(title, lpTitle);

            TextView date = new TextView(ctx);
            // Shows dd/MM/yyyy, or nothing when createdAt is empty or matches none of the parse
            // patterns.
            date.setText(formatDisplayDate(data.createdAt));
            date.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            date.setTextColor(0xFF999999);
            date.setGravity(Gravity.END);
            LinearLayout.LayoutParams lpDate = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lpDate.leftMargin = UiUtils.dpToPx(ctx, 8f);
            titleRow.addView(date, lpDate);

            card.addView(titleRow, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            TextView body = new TextView(ctx);
            body.setText(formatBody(data.content));
            body.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            body.setTextColor(0xFF1A1A2E);
            LinearLayout.LayoutParams lpBody = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lpBody.topMargin = UiUtils.dpToPx(ctx, 6f);
            card.addView(body, lpBody);

            // Action row (read / delete)
            LinearLayout actionRow = new LinearLayout(ctx);
            actionRow.setOrientation(LinearLayout.HORIZONTAL);
            actionRow.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);

            readButton = new TextView(ctx);
            readButton.setText(getContext().getString(StringRes.mail_notification_mark_read));
            readButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            readButton.setTextColor(0xFF999999);
            int bp = UiUtils.dpToPx(ctx, 4f);
            readButton.setPadding(bp, bp, bp, bp);
            readButton.setClickable(true);
            // Passes the card itself so the handler can queue it and later match the server's
            // answer back to it.
            readButton.setOnClickListener(v -> onMarkReadClicked(MailItem.this));
            actionRow.addView(readButton);

            // A small round separator between the two actions; updateStyle hides it together with
            // the read button, so a read card shows only the delete action.
            dot = new View(ctx);
            int dotSize = UiUtils.dpToPx(ctx, 3f);
            GradientDrawable dotBg = new GradientDrawable();
            dotBg.setShape(GradientDrawable.OVAL);
            dotBg.setColor(0xFF999999);
            dot.setBackground(dotBg);
            LinearLayout.LayoutParams lpDot = new LinearLayout.LayoutParams(dotSize, dotSize);
            lpDot.leftMargin = UiUtils.dpToPx(ctx, 8f);
            lpDot.rightMargin = UiUtils.dpToPx(ctx, 8f);
            actionRow.addView(dot, lpDot);

            deleteButton = new TextView(ctx);
            deleteButton.setText(getContext().getString(StringRes.mail_notification_delete));
            deleteButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            deleteButton.setTextColor(0xFF999999);
            deleteButton.setPadding(bp, bp, bp, bp);
            deleteButton.setClickable(true);
            deleteButton.setOnClickListener(v -> onDeleteItemClicked(MailItem.this));
            actionRow.addView(deleteButton);

            LinearLayout.LayoutParams lpActions = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lpActions.topMargin = UiUtils.dpToPx(ctx, 8f);
            card.addView(actionRow, lpActions);

            updateStyle();
        }

        /**
         * Builds a fresh background on each call: unread cards get a light pink fill (0xFFFFF6F6)
         * and read cards white, both with a thin border and rounded corners. Once data.read is
         * true the read button and dot are GONE. Called at construction and after a read succeeds.
         */
        void updateStyle() {
            GradientDrawable bg = new GradientDrawable();
            bg.setShape(GradientDrawable.RECTANGLE);
            bg.setStroke(UiUtils.dpToPx(getContext(), 1f), 0xFFF0F0F0);
            int bgColor = data.read ? Color.WHITE : 0xFFFFF6F6;
            bg.setColor(bgColor);
            bg.setCornerRadius(UiUtils.dpToPx(getContext(), 10f));
            root.setBackground(bg);
            readButton.setVisibility(data.read ? View.GONE : View.VISIBLE);
            dot.setVisibility(data.read ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Set in onAttached. Until then getApiClient returns null and buildAuthHeader returns "", so
     * every request method silently does nothing.
     */
    private HelpCenterDialog host;
    /**
     * Created lazily from the host activity on first use, then reused; this view is registered as
     * its callback, so all answers arrive in onSuccess and onError.
     */
    private VLPlayConnection apiClient;
    /**
     * True from sending the bulk delete until its answer; deleteAll returns early while it is set,
     * so confirming twice sends one request.
     */
    private boolean deleting;

    private ProgressBar progressBar;
    private ScrollView scrollView;
    private LinearLayout contentLayout;
    private TextView emptyText;
    private TextView unreadCountText;
    private TextView deleteAllButton;
    /**
     * The header row at the top of contentLayout. It is null while loading, when the list is
     * empty, and after the last card is deleted.
     */
    private View unreadHeader;

    /**
     * Cards currently shown, in the same order as their views below the header; used for the
     * delete-all ids, the local unread recount and the empty checks.
     */
    private final List<MailItem> items = new ArrayList<>();
    /**
     * Cards whose DELETE or PUT is in flight, oldest first. Requests run one at a time in the
     * order sent, so each answer belongs to the head of its queue.
     */
    private final ArrayDeque<MailItem> pendingDeletes = new ArrayDeque<>();
    private final ArrayDeque<MailItem> pendingReads = new ArrayDeque<>();

    /**
     * Only sets the background; child views are created in onAttached, so the view fields stay
     * null until then.
     */
    public MailNotificationView(Context context) {
        super(context);
        setBackgroundColor(Color.WHITE);
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Order matters: host must be set for getApiClient to find an activity, and buildViews must
     * run before loading because setLoading touches progressBar and contentLayout.
     */
    @Override
    public void onAttached(HelpCenterDialog dialog) {
        host = dialog;
        buildViews();
        loadMailNotifications();
    }

    /**
     * Reloads from the server; setLoading(true) drops all current cards first. This needs
     * onAttached to have run so the views exist.
     */
    @Override
    public void refresh() {
        loadMailNotifications();
    }

    /**
     * Stacks three children in this FrameLayout: a scroll view holding the vertical content
     * column, a centered progress bar, and a centered empty message. The last two start GONE.
     * setFillViewport lets the column fill the height even when it holds little content.
     */
    private void buildViews() {
        scrollView = new ScrollView(getContext());
        scrollView.setFillViewport(true);
        addView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        contentLayout = new LinearLayout(getContext());
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        int pad = UiUtils.dpToPx(getContext(), 20f);
        int pv = UiUtils.dpToPx(getContext(), 12f);
        contentLayout.setPadding(pad, pv, pad, pv);
        scrollView.addView(contentLayout, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));

        progressBar = new ProgressBar(getContext());
        progressBar.setVisibility(GONE);
        LayoutParams plp = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        addView(progressBar, plp);

        emptyText = new TextView(getContext());
        emptyText.setText(getContext().getString(StringRes.mail_notification_empty));
        emptyText.setTextColor(0xFF999999);
        emptyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        emptyText.setGravity(Gravity.CENTER);
        emptyText.setVisibility(GONE);
        LayoutParams elp = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        elp.leftMargin = pad;
        elp.rightMargin = pad;
        addView(emptyText, elp);
    }

    /**
     * Builds the header with the unread badge on the left and a clickable delete-all row on the
     * right. It stores the badge and label in fields so updateUnreadCount, deleteAll and onError
     * can reach them; each rebuild replaces those references. A zero count hides the badge with
     * INVISIBLE, which still reserves its space.
     */
    private View buildUnreadHeader(int unreadCount) {
        LinearLayout header = new LinearLayout(getContext());
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);

        unreadCountText = new TextView(getContext());
        unreadCountText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        unreadCountText.setTypeface(Typeface.DEFAULT_BOLD);
        unreadCountText.setTextColor(0xFFE8192C);
        String unreadText = unreadCount + " " + getContext().getString(StringRes.mail_notification_unread);
        unreadCountText.setText(unreadText);
        unreadCountText.setGravity(Gravity.CENTER);
        int vp = UiUtils.dpToPx(getContext(), 6f);
        int hp = UiUtils.dpToPx(getContext(), 10f);
        unreadCountText.setPadding(hp, vp, hp, vp);
        GradientDrawable bubble = new GradientDrawable();
        bubble.setShape(GradientDrawable.RECTANGLE);
        bubble.setColor(0xFFFFECEC);
        bubble.setCornerRadius(UiUtils.dpToPx(getContext(), 12f));
        unreadCountText.setBackground(bubble);
        unreadCountText.setVisibility(unreadCount > 0 ? VISIBLE : INVISIBLE);
        header.addView(unreadCountText, new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // Weight 1 on an empty view takes the free width and pushes the delete-all row to the
        // right edge.
        View spacer = new View(getContext());
        header.addView(spacer, new LinearLayout.LayoutParams(0, 1, 1f));

        LinearLayout deleteAllRow = new LinearLayout(getContext());
        deleteAllRow.setOrientation(LinearLayout.HORIZONTAL);
        deleteAllRow.setGravity(Gravity.CENTER_VERTICAL);
        int vp2 = UiUtils.dpToPx(getContext(), 6f);
        deleteAllRow.setPadding(vp2, vp2, vp2, vp2);
        deleteAllRow.setClickable(true);
        deleteAllRow.setFocusable(true);

        ImageView delAllIcon = new ImageView(getContext());
        delAllIcon.setImageDrawable(createOutlineDrawable());
        int dsize = UiUtils.dpToPx(getContext(), 14f);
        LinearLayout.LayoutParams lpIc = new LinearLayout.LayoutParams(dsize, dsize);
        lpIc.rightMargin = UiUtils.dpToPx(getContext(), 6f);
        deleteAllRow.addView(delAllIcon, lpIc);

        deleteAllButton = new TextView(getContext());
        deleteAllButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        deleteAllButton.setTextColor(0xFF999999);
        deleteAllButton.setText(getContext().getString(StringRes.mail_notification_delete_all).trim());
        deleteAllRow.addView(deleteAllButton, new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // The listener sits on the whole row (icon plus label), which is the parent view that
        // deleteAll disables and onError re-enables.
        deleteAllRow.setOnClickListener(v -> onDeleteAllClicked());
        header.addView(deleteAllRow, new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return header;
    }

    /**
     * true shows the spinner and clears cards, header and empty message. false only hides the
     * spinner, and the caller then rebuilds the list.
     */
    private void setLoading(boolean loading) {
        progressBar.setVisibility(loading ? VISIBLE : GONE);
        if (loading) {
            contentLayout.removeAllViews();
            emptyText.setVisibility(GONE);
            items.clear();
            unreadHeader = null;
        }
    }

    /**
     * Does nothing without a host activity. It requests only page 1 with up to 100 entries,
     * filtered by SdkConfig.clientId and platform ANDROID. The answer comes back as
     * TYPE_ACTION_GET_MAIL_NOTIFICATION.
     */
    private void loadMailNotifications() {
        VLPlayConnection api = getApiClient();
        if (api == null) {
            return;
        }
        setLoading(true);
        String path = "/api/v1/mail-notification?gameId=" + SdkConfig.clientId + "&platform=ANDROID&limit=100&page=1";
        api.sendRequestWithOptions(ActionType.TYPE_ACTION_GET_MAIL_NOTIFICATION, path,
                new JSONObject(), "GET", false, buildAuthHeader());
    }

    /**
     * Disables the card's delete button so it cannot be sent twice, and queues the card before
     * sending so the answer can poll it. Example: deleting A then B queues [A, B]; the first
     * answer removes A, the second B.
     */
    private void deleteItem(MailItem item) {
        VLPlayConnection api = getApiClient();
        if (api == null || TextUtils.isEmpty(item.data.id)) {
            return;
        }
        item.deleteButton.setEnabled(false);
        pendingDeletes.add(item);
        String path = "/api/v1/mail-notification/" + item.data.id;
        api.sendRequestWithOptions(ActionType.TYPE_ACTION_DELETE_1_MAIL_NOTIFICATION, path,
                new JSONObject(), "DELETE", false, buildAuthHeader());
    }

    /**
     * Collects the ids of all shown cards into {"ids":[...]} and POSTs them. Example: cards a1 and
     * b2 give {"ids":["a1","b2"]}. It skips without a client, without cards, or while a bulk
     * delete is in flight. On success the list is emptied locally without reloading.
     */
    private void deleteAll() {
        VLPlayConnection api = getApiClient();
        if (api == null || items.isEmpty() || deleting) {
            return;
        }
        JSONArray ids = new JSONArray();
        for (MailItem item : items) {
            if (!TextUtils.isEmpty(item.data.id)) {
                ids.put(item.data.id);
            }
        }
        // Avoids sending a request with an empty id list.
        if (ids.length() == 0) {
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("ids", ids);
        } catch (JSONException e) {
            SdkUtils.logDebug("AcmeFABAccountNotif deleteAll: " + e.getMessage());
            return;
        }
        // The delete-all row stays disabled until a success rebuilds the header or a failure enables it
        // again.
        ((View) deleteAllButton.getParent()).setEnabled(false);
        deleting = true;
        api.sendRequestWithOptions(ActionType.TYPE_ACTION_DELETE_MAIL_NOTIFICATION, "/api/v1/mail-notification/deletes",
                body, "POST", false, buildAuthHeader());
    }

    /**
     * Disables the read button, marks the card pending and queues it, then sends a PUT with an
     * empty body to the same path DELETE uses. The card stays styled as unread until
     * onMarkReadSuccess.
     */
    private void markItemRead(MailItem item) {
        VLPlayConnection api = getApiClient();
        if (api == null || TextUtils.isEmpty(item.data.id)) {
            return;
        }
        item.readButton.setEnabled(false);
        item.readPending = true;
        pendingReads.add(item);
        String path = "/api/v1/mail-notification/" + item.data.id;
        api.sendRequestWithOptions(ActionType.TYPE_ACTION_READ_MAIL_NOTIFICATION, path,
                new JSONObject(), "PUT", false, buildAuthHeader());
    }

    /**
     * Returns "Bearer " plus the access token stored in the SDK client for the host activity, or
     * "" when there is no activity or token; callers still send the request in that case.
     */
    private String buildAuthHeader() {
        Activity activity = host != null ? host.getHostActivity() : null;
        if (activity == null) {
            return "";
        }
        String token = SdkUtils.getSdkClient(activity).getString(SdkConfig.ACCESS_TOKEN_KEY);
        if (TextUtils.isEmpty(token)) {
            return "";
        }
        return "Bearer " + token;
    }

    private VLPlayConnection getApiClient() {
        Activity activity = host != null ? host.getHostActivity() : null;
        if (activity == null) {
            return null;
        }
        if (apiClient == null) {
            apiClient = new VLPlayConnection(activity, this);
        }
        return apiClient;
    }

    /**
     * Expects {"data":{"unread_count":n,"list":[...]}} and falls back to "result" when "list" is
     * absent. Non-object entries and entries without an id are skipped. Only the JSONObject
     * constructor can throw here, so invalid JSON leaves an empty list and 0 unread, which shows
     * the empty message. The unread total comes from the server, not from counting the list.
     */
    private void parseResponse(String json) {
        List<MailNotification> parsed = new ArrayList<>();
        int totalUnread = 0;
        try {
            JSONObject root = new JSONObject(json);
            JSONObject data = root.optJSONObject("data");
            if (data != null) {
                totalUnread = data.optInt("unread_count", 0);
                JSONArray arr = data.optJSONArray("list");
                if (arr == null) {
                    arr = data.optJSONArray("result");
                }
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject entry = arr.optJSONObject(i);
                        if (entry == null) {
                            continue;
                        }
                        MailNotification n = MailNotification.fromJson(entry);
                        if (n != null) {
                            parsed.add(n);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            SdkUtils.logDebug("AcmeFABAccountNotif parse: " + e.getMessage());
        }
        populateList(parsed, totalUnread);
    }

    /**
     * Always starts by clearing cards and header, then posts the server's unread total. It then
     * shows either the empty message or the header followed by one card per notification, each
     * with a 10dp top margin.
     */
    private void populateList(List<MailNotification> notifications, int totalUnread) {
        items.clear();
        contentLayout.removeAllViews();
        unreadHeader = null;
        // Posted before the empty check, so an empty or failed load still broadcasts 0.
        EventBus.getDefault().post(new MailEvent(totalUnread));

        if (notifications.isEmpty()) {
            emptyText.setVisibility(VISIBLE);
            return;
        }
        emptyText.setVisibility(GONE);

        unreadHeader = buildUnreadHeader(totalUnread);
        contentLayout.addView(unreadHeader, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        for (MailNotification n : notifications) {
            MailItem item = new MailItem(getContext(), n);
            items.add(item);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            lp.topMargin = UiUtils.dpToPx(getContext(), 10f);
            contentLayout.addView(item.root, lp);
        }
    }

    /**
     * Recounts unread cards locally rather than using the server total, then posts that count and
     * updates the badge. Example: three cards with one read give 2; deleting an unread one then
     * gives 1. It returns early if no header has ever been built.
     */
    private void updateUnreadCount() {
        if (unreadCountText == null) {
            return;
        }
        int total = 0;
        for (MailItem item : items) {
            if (!item.data.read) {
                total++;
            }
        }
        EventBus.getDefault().post(new MailEvent(total));
        if (total <= 0) {
            unreadCountText.setVisibility(INVISIBLE);
        } else {
            unreadCountText.setVisibility(VISIBLE);
            unreadCountText.setText(total + " " + getContext().getString(StringRes.mail_notification_unread));
        }
    }

    /**
     * A transparent square with a 1dp grey border and slightly rounded corners, drawn at 14dp as
     * the delete-all icon.
     */
    private GradientDrawable createOutlineDrawable() {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.RECTANGLE);
        d.setColor(Color.TRANSPARENT);
        d.setStroke(UiUtils.dpToPx(getContext(), 1f), 0xFF999999);
        d.setCornerRadius(UiUtils.dpToPx(getContext(), 2f));
        return d;
    }

    /**
     * Parses the timestamp as UTC, then formats it with the default time zone of a new
     * SimpleDateFormat. Near midnight the shown day can therefore differ from the UTC day. Returns
     * "" for empty or unparseable input.
     */
    private static String formatDisplayDate(String iso) {
        if (TextUtils.isEmpty(iso)) {
            return "";
        }
        Date d = parseIsoDate(iso);
        if (d == null) {
            return "";
        }
        SimpleDateFormat out = new SimpleDateFormat("dd/MM/yyyy", Locale.forLanguageTag("vi-VN"));
        return out.format(d);
    }

    private static String formatBody(String content) {
        return stripHtml(content);
    }

    private static String stripHtml(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        // Plain text without '<' is returned untouched, so entities such as &amp; stay literal and
        // no trim is applied; only HTML goes through Html.fromHtml.
        if (text.indexOf('<') < 0) {
            return text;
        }
        // fromHtml turns tags into spans and toString drops the markup. trim then removes leading
        // and trailing whitespace such as newlines added for block elements.
        CharSequence spanned = Html.fromHtml(text);
        return spanned == null ? "" : spanned.toString().trim();
    }

    /**
     * Tries the four patterns in order and returns the first successful parse, or null if all
     * throw. XXX accepts offsets such as +07:00 or Z, while the quoted 'Z' forms rely on the UTC
     * zone set below. Timestamps without milliseconds fail the first two patterns and reach the
     * last two.
     */
    private static Date parseIsoDate(String raw) {
        String[] patterns = {
                "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                "yyyy-MM-dd'T'HH:mm:ssXXX",
                "yyyy-MM-dd'T'HH:mm:ss'Z'",
        };
        for (String p : patterns) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(p, Locale.US);
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
                return f.parse(raw);
            } catch (Exception ignore) {
            }
        }
        return null;
    }

    /**
     * Marks read the card whose request this success answers.
     */
    private void onMarkReadSuccess() {
        // poll returns null on an empty queue; the unread recount still runs in that case.
        MailItem item = pendingReads.poll();
        if (item != null) {
            item.readPending = false;
            item.data.read = true;
            item.readButton.setEnabled(true);
            item.updateStyle();
        }
        updateUnreadCount();
    }

    private void onDeleteItemSuccess() {
        // Removes the card whose DELETE this success answers.
        MailItem item = pendingDeletes.poll();
        if (item == null) {
            return;
        }
        // Recounts before the empty check so the badge and MailEvent reflect the removal. When the
        // last card goes, the header is removed and the empty message appears.
        contentLayout.removeView(item.root);
        items.remove(item);
        updateUnreadCount();
        if (items.isEmpty()) {
            if (unreadHeader != null) {
                contentLayout.removeView(unreadHeader);
                unreadHeader = null;
            }
            emptyText.setVisibility(VISIBLE);
        }
    }

    /**
     * Clears the guard and rebuilds an empty list, which posts MailEvent(0) and shows the empty
     * message without asking the server again.
     */
    private void resetAfterDeleteAll() {
        deleting = false;
        populateList(new ArrayList<>(), 0);
    }

    private void onMarkReadClicked(MailItem item) {
        markItemRead(item);
    }

    private void onDeleteItemClicked(MailItem item) {
        deleteItem(item);
    }

    private void onDeleteAllClicked() {
        showDeleteAllDialog();
    }

    /**
     * Routes each answer by the ActionType it was sent with; types not listed here are ignored.
     */
    @Override
    public void onSuccess(ActionType type, String response) {
        if (type == ActionType.TYPE_ACTION_GET_MAIL_NOTIFICATION) {
            setLoading(false);
            parseResponse(response);
        } else if (type == ActionType.TYPE_ACTION_READ_MAIL_NOTIFICATION) {
            onMarkReadSuccess();
        } else if (type == ActionType.TYPE_ACTION_DELETE_1_MAIL_NOTIFICATION) {
            onDeleteItemSuccess();
        } else if (type == ActionType.TYPE_ACTION_DELETE_MAIL_NOTIFICATION) {
            resetAfterDeleteAll();
        }
    }

    @Override
    public void onError(ActionType type, int code, String message, String response) {
        // A failed load shows the empty state and broadcasts 0 unread.
        if (type == ActionType.TYPE_ACTION_GET_MAIL_NOTIFICATION) {
            setLoading(false);
            populateList(new ArrayList<>(), 0);
            return;
        }
        // Clears the in-flight flag of the card this failure answers and re-enables its button;
        // data.read is untouched, so the card stays unread.
        if (type == ActionType.TYPE_ACTION_READ_MAIL_NOTIFICATION) {
            MailItem item = pendingReads.poll();
            if (item != null) {
                item.readPending = false;
                item.readButton.setEnabled(true);
            }
            return;
        }
        // Re-enables the delete button of the card this failure answers; the card stays in place.
        if (type == ActionType.TYPE_ACTION_DELETE_1_MAIL_NOTIFICATION) {
            MailItem item = pendingDeletes.poll();
            if (item != null) {
                item.deleteButton.setEnabled(true);
            }
            return;
        }
        // Clearing the flag and re-enabling the row lets the user retry; all cards stay as they
        // were.
        if (type == ActionType.TYPE_ACTION_DELETE_MAIL_NOTIFICATION) {
            deleting = false;
            if (deleteAllButton != null) {
                ((View) deleteAllButton.getParent()).setEnabled(true);
            }
        }
    }

    /**
     * Asks for confirmation, and only the positive button calls deleteAll. It shows nothing when
     * there are no cards or no host activity. The host activity is the dialog's context.
     */
    private void showDeleteAllDialog() {
        if (items.isEmpty()) {
            return;
        }
        Activity activity = host != null ? host.getHostActivity() : null;
        if (activity == null) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(getContext().getString(StringRes.mail_notification_delete_all_confirm))
                .setNegativeButton(getContext().getString(StringRes.cancel), null)
                .setPositiveButton(getContext().getString(StringRes.confirm),
                        (dialog, which) -> deleteAll())
                .show();
    }
}

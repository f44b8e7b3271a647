/*
 * Builds a support-ticket panel inside a help-center dialog. It has two tabs: one lists the
 * signed-in user's tickets and opens a ticket's detail with its conversation and a reply box, the
 * other shows a form for filing a new ticket. Every request goes through one lazily created
 * connection client, and its callbacks land in onSuccess and onError, which dispatch on the action
 * type to the matching show or reset step. The mode field, the views held in fields and the ticket
 * id used for replies are shared across these steps, so onAttached must run before anything builds
 * or loads. Helpers at the end unwrap several response envelope shapes, normalize status values,
 * format timestamps and turn HTML or JSON-array message bodies into plain text.
 */
package app.support;

import res.StringRes;

import account.ui.GuestPromptView;
import account.ui.Panel;
import account.ui.UiFactory;
import account.ui.UiUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import action.ActionType;

import app.network.VLPlayConnection;
import app.sdk.JsonUnwrap;
import app.sdk.SdkConfig;
import app.sdk.SdkUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.ApiCallback;

import sdk.vlplay.vn.common.UserModel;
import sdk.vlplay.vn.fab.HelpCenterDialog;
import sdk.vlplay.vn.fab.HudBroadcaster;
import sdk.vlplay.vn.fab.VLPlayFAB;
import sdk.vlplay.vn.tracking.VLPlaySDKManager;

/**
 * Acts both as the panel the dialog shows and as the callback for its own network client, so the
 * view that starts a request is the same object that renders its result.
 */
public final class SupportTab extends FrameLayout implements Panel, ApiCallback {

  /* ====================================================================
   *  Mode
   * ================================================================== */

  private enum Mode { LIST, CREATE }
  /**
   * Which tab is active. LIST also covers the ticket detail screen, because opening a ticket never
   * changes the mode; CREATE means the form is showing.
   */
  private Mode mode = Mode.LIST;

  /* ====================================================================
   *  Fields
   * ================================================================== */

  private HelpCenterDialog fabHost;
  /**
   * Created on first use by getApiClient and reused for every later request; stays null until a
   * host activity is available.
   */
  private VLPlayConnection apiClient;

  // Layout
  private LinearLayout topBar;
  /**
   * Both tab buttons are restyled on every mode change so that exactly one of them looks active.
   */
  private TextView listTabButton;
  private TextView createTabButton;
  private ScrollView scrollView;
  /**
   * Container that every screen fills; clearContent empties it before each new screen is built.
   */
  private LinearLayout contentLayout;
  /**
   * Laid over the whole panel rather than placed inside the scroll content, so clearing the
   * content does not remove it.
   */
  private ProgressBar progressBar;

  // Form inputs (create ticket)
  private EditText titleInput;
  /**
   * The form views are recreated by each showCreateForm call, so these fields point at the current
   * form only after CREATE mode has been entered at least once.
   */
  private EditText messageInput;
  private TextView categoryButton;
  private EditText emailInput;
  private TextView formErrorText;
  private TextView formSuccessText;
  private TextView submitButton;
  /**
   * Stops submitTicket from sending a second request while one is out; both the success path and
   * the error path of the create call clear it.
   */
  private boolean isSubmitting;
  /**
   * Holds the picked category's displayed label, which is also the value sent as errorType. Empty
   * means nothing is picked yet, and that fails the required-field check.
   */
  private String selectedCategory = "";

  // Reply (ticket detail)
  private EditText replyInput;
  /**
   * Reply views are rebuilt with each detail screen and stay null until the first detail with a
   * usable id is shown, which is why the callbacks null-check them.
   */
  private TextView replyErrorText;
  private TextView replySendButton;
  /**
   * Id of the ticket whose detail is shown, taken from the loaded ticket body; the reply request
   * and the reload after a successful reply both use it.
   */
  private String currentTicketId;
  /**
   * Id passed to the most recent detail request, set before that request goes out.
   */
  private String selectedTicketId;

  /* ====================================================================
   *  Parsing patterns
   * ================================================================== */

  private static final Pattern HTML_TAG_STRIP_PATTERN = Pattern.compile("<[^>]+>");

  /**
   * Tried in this order by parseDate, millisecond forms first; the first pattern that parses wins.
   */
  private static final String[] DATE_FORMAT_CANDIDATES = {
      "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
      "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
      "yyyy-MM-dd'T'HH:mm:ssXXX",
      "yyyy-MM-dd'T'HH:mm:ss'Z'"
  };

  /* ====================================================================
   *  Constructor
   * ================================================================== */

  public SupportTab(Context context) {
    // Only sets the background here. The layout is built later in onAttached, once it is known
    // whether the user is a guest.
    super(context);
    setBackgroundColor(0xFFFFFFFF);
  }

  /* ====================================================================
   *  Panel contract
   * ================================================================== */

  @Override
  public View getView() { return this; }

  /**
   * A guest gets only the prompt view and buildLayout never runs, so the layout fields,
   * progressBar included, stay null; refresh relies on that null to skip loading. Otherwise the
   * layout is built and setMode starts the first list load.
   */
  @Override
  public void onAttached(HelpCenterDialog dialog) {
    this.fabHost = dialog;
    if (UiFactory.isGuestUser()) {
      GuestPromptView guestView = new GuestPromptView(getContext(), fabHost, "support");
      addView(guestView, new FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    } else {
      buildLayout();
      setMode(Mode.LIST);
    }
  }

  @Override
  public void refresh() {
    // The detail screen keeps mode LIST, so a refresh while a ticket is open goes back to the
    // list. In CREATE mode nothing reloads, which keeps any typed input, and a guest's prompt has
    // no list.
    if (mode == Mode.LIST && progressBar != null) {
      loadTickets();
    }
  }

  /* ====================================================================
   *  API access
   * ================================================================== */

  private VLPlayConnection getApiClient() {
    // Returns null before onAttached or when the dialog has no host activity, and every caller
    // treats null as a silent no-op. Passing this as the callback routes every response back into
    // onSuccess and onError.
    Activity activity = fabHost != null ? fabHost.getHostActivity() : null;
    if (activity == null) { return null; }
    if (apiClient == null) {
      apiClient = new VLPlayConnection(activity, this);
    }
    return apiClient;
  }

  private String getBearerToken() {
    // Reads the stored access token and builds the header value, so a token abc gives "Bearer
    // abc". No activity or no token gives an empty string, which is still passed to the request.
    Activity activity = fabHost != null ? fabHost.getHostActivity() : null;
    if (activity == null) { return ""; }
    String token = SdkUtils.getSdkClient(activity).getString(SdkConfig.ACCESS_TOKEN_KEY);
    return TextUtils.isEmpty(token) ? "" : "Bearer " + token;
  }

  /* ====================================================================
   *  ApiCallback
   * ================================================================== */

  @Override
  public void onSuccess(ActionType actionType, String responseBody) {
    // Dispatches on the action type. List and detail responses hide the spinner before replacing
    // the content; create and reply leave the spinner alone because they never showed it.
    if (actionType == ActionType.TYPE_ACTION_LIST_TICKETS) {
      setLoading(false);
      showTicketList(extractTickets(responseBody));
    } else if (actionType == ActionType.TYPE_ACTION_GET_TICKET_DETAIL) {
      setLoading(false);
      showTicketDetail(extractDetail(responseBody));
    } else if (actionType == ActionType.TYPE_ACTION_CREATE_TICKET) {
      onTicketCreated(responseBody);
    } else if (actionType == ActionType.TYPE_ACTION_REPLY_TICKET) {
      // A successful reply re-enables the send button that sendReply disabled, clears the text and
      // reloads the same ticket, which rebuilds the detail screen with the new message.
      if (replySendButton != null) {
        replySendButton.setEnabled(true);
        replySendButton.setAlpha(1f);
      }
      if (replyInput != null) { replyInput.setText(""); }
      // Reload ticket detail
      loadTicketDetail(currentTicketId);
    }
  }

  @Override
  public void onError(ActionType actionType, int status, String message, String responseBody) {
    // A failed list load shows as an empty list, with the same empty message and create button as
    // a real empty result.
    if (actionType == ActionType.TYPE_ACTION_LIST_TICKETS) {
      setLoading(false);
      showTicketList(new ArrayList<JSONObject>());
    } else if (actionType == ActionType.TYPE_ACTION_GET_TICKET_DETAIL) {
      setLoading(false);
      showDetailError(getContext().getString(StringRes.support_error_load_detail));
    } else if (actionType == ActionType.TYPE_ACTION_CREATE_TICKET) {
      // Uses the server's message when there is one, else a generic localized text;
      // showCreateError also resets the submit button and the in-flight flag.
      showCreateError(message == null || message.isEmpty() ? getContext().getString(StringRes.support_error_create_failed) : message);
    } else if (actionType == ActionType.TYPE_ACTION_REPLY_TICKET) {
      // The reply input keeps its text on failure, so the user can send it again.
      if (replySendButton != null) {
        replySendButton.setEnabled(true);
        replySendButton.setAlpha(1f);
      }
      setReplyError(message == null || message.isEmpty() ? getContext().getString(StringRes.support_error_reply_failed) : message);
    }
  }

  /* ====================================================================
   *  Layout construction (Java builder)
   * ================================================================== */

  private void buildLayout() {
    // Built once per attach: a vertical root with the tab bar on top and the scrolling content
    // below, plus the spinner laid over both.
    LinearLayout root = new LinearLayout(getContext());
    root.setOrientation(LinearLayout.VERTICAL);
    addView(root, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

    // Top bar with tabs
    topBar = new LinearLayout(getContext());
    topBar.setOrientation(LinearLayout.HORIZONTAL);
    topBar.setGravity(Gravity.CENTER_VERTICAL);
    int barPad = UiUtils.dpToPx(getContext(), 20);
    topBar.setPadding(barPad, UiUtils.dpToPx(getContext(), 12), barPad, UiUtils.dpToPx(getContext(), 6));

    // The list tab starts styled as active because onAttached calls setMode(LIST) right after
    // this.
    listTabButton = createTabButton(getContext().getString(StringRes.support_tab_list), true);
    listTabButton.setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) { setMode(Mode.LIST); }
    });
    topBar.addView(listTabButton, marginParams(0));

    createTabButton = createTabButton(getContext().getString(StringRes.support_tab_create), false);
    createTabButton.setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) { setMode(Mode.CREATE); }
    });
    topBar.addView(createTabButton, marginParams(UiUtils.dpToPx(getContext(), 8)));

    root.addView(topBar, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

    // Content scroll view
    scrollView = new ScrollView(getContext());
    // Lets short content, such as the empty-state message, stretch to the visible height.
    scrollView.setFillViewport(true);
    // Zero height with weight 1 gives the scroll area all the height left under the tab bar.
    root.addView(scrollView, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

    contentLayout = new LinearLayout(getContext());
    contentLayout.setOrientation(LinearLayout.VERTICAL);
    contentLayout.setPadding(barPad, UiUtils.dpToPx(getContext(), 4), barPad, UiUtils.dpToPx(getContext(), 16));
    scrollView.addView(contentLayout, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

    // Progress bar
    progressBar = new ProgressBar(getContext());
    progressBar.setVisibility(View.GONE);
    FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
    // Added after the root so it draws above it, centered in the frame.
    addView(progressBar, progressParams);
  }

  /**
   * Shared look for both tabs. The active flag only sets the first style; later changes go through
   * styleTab.
   */
  private TextView createTabButton(String label, boolean active) {
    TextView btn = new TextView(getContext());
    btn.setText(label);
    btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
    btn.setTypeface(btn.getTypeface(), Typeface.NORMAL);
    int pad = UiUtils.dpToPx(getContext(), 14);
    int padV = UiUtils.dpToPx(getContext(), 6);
    btn.setPadding(pad, padV, pad, padV);
    btn.setClickable(true);
    btn.setFocusable(true);
    styleTab(btn, active);
    return btn;
  }

  /**
   * Builds a fresh rounded background on each call instead of editing the old one, so the two tabs
   * never share a drawable.
   */
  private void styleTab(TextView btn, boolean active) {
    GradientDrawable bg = new GradientDrawable();
    bg.setShape(GradientDrawable.RECTANGLE);
    bg.setCornerRadius(UiUtils.dpToPx(getContext(), 16));
    if (active) {
      bg.setColor(0xFFE8192C);
      btn.setTextColor(0xFFFFFFFF);
    } else {
      bg.setColor(0xFFF2F2F2);
      btn.setTextColor(0xFF1A1A2E);
    }
    btn.setBackground(bg);
  }

  /**
   * Wrap-content params for the tab buttons, with any gap placed on the left, as used for the
   * second tab.
   */
  private LinearLayout.LayoutParams marginParams(int leftMargin) {
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    lp.leftMargin = leftMargin;
    return lp;
  }

  /* ====================================================================
   *  Mode switching
   * ================================================================== */

  private void setMode(Mode targetMode) {
    // The mode is stored before restyling so both tabs are styled from the new value. The content
    // is cleared first, then either the list reloads from the server or an empty form is built, so
    // switching tabs drops any typed form input.
    mode = targetMode;
    styleTab(listTabButton, mode == Mode.LIST);
    styleTab(createTabButton, mode == Mode.CREATE);
    clearContent();
    if (mode == Mode.LIST) {
      loadTickets();
    } else {
      showCreateForm();
    }
  }

  /* ====================================================================
   *  Ticket List
   * ================================================================== */

  private void loadTickets() {
    // Does nothing when no client can be made. Otherwise the spinner shows and the content empties
    // before the GET goes out, and the result arrives in the callbacks.
    VLPlayConnection client = getApiClient();
    if (client == null) { return; }
    setLoading(true);
    client.sendRequestWithOptions(ActionType.TYPE_ACTION_LIST_TICKETS, "/api/v1/ticket",
        new JSONObject(), "GET", false, getBearerToken());
  }

  private void showTicketList(List<JSONObject> tickets) {
    clearContent();
    // An empty list shows a message and a button that jumps to CREATE; the return skips the card
    // loop.
    if (tickets.isEmpty()) {
      TextView emptyView = new TextView(getContext());
      emptyView.setText(getContext().getString(StringRes.support_empty_list));
      emptyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
      emptyView.setTextColor(0xFF999999);
      emptyView.setGravity(Gravity.CENTER);
      int emptyPad = UiUtils.dpToPx(getContext(), 24);
      emptyView.setPadding(0, emptyPad, 0, emptyPad);
      contentLayout.addView(emptyView);

      // Create ticket CTA button
      TextView ctaButton = new TextView(getContext());
      ctaButton.setText(getContext().getString(StringRes.support_create_ticket));
      ctaButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
      ctaButton.setTypeface(ctaButton.getTypeface(), Typeface.BOLD);
      ctaButton.setTextColor(0xFFFFFFFF);
      int ctaPadH = UiUtils.dpToPx(getContext(), 20);
      int ctaPadV = UiUtils.dpToPx(getContext(), 10);
      ctaButton.setPadding(ctaPadH, ctaPadV, ctaPadH, ctaPadV);
      ctaButton.setGravity(Gravity.CENTER);
      GradientDrawable ctaBg = new GradientDrawable();
      ctaBg.setShape(GradientDrawable.RECTANGLE);
      ctaBg.setColor(0xFFE8192C);
      ctaBg.setCornerRadius(UiUtils.dpToPx(getContext(), 8));
      ctaButton.setBackground(ctaBg);
      ctaButton.setClickable(true);
      ctaButton.setFocusable(true);
      ctaButton.setOnClickListener(new OnClickListener() {
        @Override public void onClick(View v) { setMode(Mode.CREATE); }
      });
      LinearLayout.LayoutParams ctaParams = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      ctaParams.gravity = Gravity.CENTER;
      contentLayout.addView(ctaButton, ctaParams);
      return;
    }

    // One card per ticket in response order, each with an 8dp gap above it.
    for (JSONObject ticket : tickets) {
      View card = createTicketCard(ticket);
      LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      cardParams.topMargin = UiUtils.dpToPx(getContext(), 8);
      contentLayout.addView(card, cardParams);
    }
  }

  /**
   * Builds a tappable row with the title and creation date on the left and a colored status badge
   * on the right; tapping it loads that ticket's detail.
   */
  private View createTicketCard(final JSONObject ticket) {
    LinearLayout card = new LinearLayout(getContext());
    card.setOrientation(LinearLayout.HORIZONTAL);
    card.setGravity(Gravity.CENTER_VERTICAL);
    int cardPad = UiUtils.dpToPx(getContext(), 12);
    int cardPadV = UiUtils.dpToPx(getContext(), 10);
    card.setPadding(cardPad, cardPadV, cardPad, cardPadV);

    GradientDrawable cardBg = new GradientDrawable();
    cardBg.setShape(GradientDrawable.RECTANGLE);
    cardBg.setColor(0xFFFFFFFF);
    cardBg.setStroke(UiUtils.dpToPx(getContext(), 1), 0xFFF0F0F0);
    cardBg.setCornerRadius(UiUtils.dpToPx(getContext(), 10));
    card.setBackground(cardBg);

    card.setClickable(true);
    card.setFocusable(true);
    card.setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) {
        // Tries _id, then id; a JSON null counts as absent. If both are empty, the tap does nothing.
        String ticketId = !ticket.isNull("_id") ? ticket.optString("_id") : JsonUnwrap.getText(ticket, "id");
        if (!TextUtils.isEmpty(ticketId)) {
          loadTicketDetail(ticketId);
        }
      }
    });

    // Left info column
    LinearLayout infoLayout = new LinearLayout(getContext());
    infoLayout.setOrientation(LinearLayout.VERTICAL);
    // Zero width with weight 1 lets the info column take the space the badge leaves, so a long
    // title is cut off with an ellipsis instead of pushing the badge off the card.
    LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
    card.addView(infoLayout, infoParams);

    // Title
    TextView title = new TextView(getContext());
    // The dash default applies only when the title key is missing; a present but empty title stays
    // empty.
    title.setText(ticket.optString("title", "\u2014"));
    title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
    title.setTypeface(title.getTypeface(), Typeface.BOLD);
    title.setTextColor(0xFF1A1A2E);
    title.setSingleLine(true);
    title.setEllipsize(TextUtils.TruncateAt.END);
    infoLayout.addView(title, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

    // Date
    TextView dateView = new TextView(getContext());
    // formatDate gives an empty string for a missing or unparseable date, which leaves a blank
    // line rather than a placeholder.
    dateView.setText(formatDate(ticket.optString("createdAt", "")));
    dateView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
    dateView.setTextColor(0xFF999999);
    LinearLayout.LayoutParams dateParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    dateParams.topMargin = UiUtils.dpToPx(getContext(), 3);
    infoLayout.addView(dateView, dateParams);

    // Status badge
    String status = normalizeStatus(ticket.opt("status"));
    // The raw status may be a number or a string. normalizeStatus maps it to one of four keys, and
    // those keys drive both the label and the color.
    TextView badge = new TextView(getContext());
    badge.setText(statusLabel(getContext(), status));
    badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
    badge.setTypeface(badge.getTypeface(), Typeface.BOLD);
    badge.setTextColor(0xFFFFFFFF);
    int badgePadH = UiUtils.dpToPx(getContext(), 8);
    int badgePadV = UiUtils.dpToPx(getContext(), 2);
    badge.setPadding(badgePadH, badgePadV, badgePadH, badgePadV);
    GradientDrawable badgeBg = new GradientDrawable();
    badgeBg.setShape(GradientDrawable.RECTANGLE);
    badgeBg.setColor(statusColor(status));
    badgeBg.setCornerRadius(UiUtils.dpToPx(getContext(), 10));
    badge.setBackground(badgeBg);
    LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    badgeParams.leftMargin = UiUtils.dpToPx(getContext(), 8);
    card.addView(badge, badgeParams);

    return card;
  }

  /* ====================================================================
   *  Ticket Detail
   * ================================================================== */

  private void loadTicketDetail(String ticketId) {
    // An empty id returns before any state changes. Otherwise the id is recorded and the spinner
    // shown before the GET to the ticket's path, whose answer comes back as a detail action.
    if (TextUtils.isEmpty(ticketId)) { return; }
    VLPlayConnection client = getApiClient();
    if (client == null) { return; }
    this.selectedTicketId = ticketId;
    setLoading(true);
    client.sendRequestWithOptions(ActionType.TYPE_ACTION_GET_TICKET_DETAIL,
        "/api/v1/ticket/" + ticketId,
        new JSONObject(), "GET", false, getBearerToken());
  }

  private void showTicketDetail(final JSONObject ticket) {
    // The detail screen is built in this order: back link, an info card with title, status, date
    // and message, the conversation header, the replies or a no-replies note, then the reply form.
    clearContent();

    // Back button
    TextView backBtn = new TextView(getContext());
    backBtn.setText(getContext().getString(StringRes.support_back));
    backBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
    backBtn.setTextColor(0xFF999999);
    int backPadV = UiUtils.dpToPx(getContext(), 6);
    backBtn.setPadding(0, backPadV, 0, backPadV);
    backBtn.setClickable(true);
    backBtn.setFocusable(true);
    backBtn.setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) {
        // Going back reloads the list from the server instead of restoring an earlier one; the
        // mode is still LIST, so no restyling is needed.
        loadTickets();
      }
    });
    contentLayout.addView(backBtn);

    // Info card
    LinearLayout infoCard = new LinearLayout(getContext());
    infoCard.setOrientation(LinearLayout.VERTICAL);
    int infoPad = UiUtils.dpToPx(getContext(), 12);
    infoCard.setPadding(infoPad, infoPad, infoPad, infoPad);

    GradientDrawable cardBg = new GradientDrawable();
    cardBg.setShape(GradientDrawable.RECTANGLE);
    cardBg.setColor(0xFFFFFFFF);
    cardBg.setStroke(UiUtils.dpToPx(getContext(), 1), 0xFFF0F0F0);
    cardBg.setCornerRadius(UiUtils.dpToPx(getContext(), 10));
    infoCard.setBackground(cardBg);

    LinearLayout.LayoutParams infoCardParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    infoCardParams.topMargin = UiUtils.dpToPx(getContext(), 8);
    contentLayout.addView(infoCard, infoCardParams);

    // Extract fields
    String title = ticket.optString("title", "\u2014");
    // Each fallback is used only when the earlier key is missing: lastMessage, then message, then
    // content, then an empty string. A present but empty lastMessage wins and shows nothing.
    String message = ticket.optString("lastMessage", ticket.optString("message", ticket.optString("content", "")));
    String status = normalizeStatus(ticket.opt("status"));
    String createdAt = ticket.optString("createdAt", "");

    // Title row
    infoCard.addView(createDetailRow(getContext().getString(StringRes.support_title), title));
    // Status row
    infoCard.addView(createDetailRow(getContext().getString(StringRes.support_status), statusLabel(getContext(), status)));
    // Date row
    infoCard.addView(createDetailRow(getContext().getString(StringRes.support_created_at), formatDateTime(createdAt)));

    // Message
    TextView msgView = new TextView(getContext());
    msgView.setText(stripHtml(message));
    msgView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
    msgView.setTextColor(0xFF1A1A2E);
    LinearLayout.LayoutParams msgParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    msgParams.topMargin = UiUtils.dpToPx(getContext(), 8);
    infoCard.addView(msgView, msgParams);

    // Conversation header
    TextView conversationHeader = new TextView(getContext());
    conversationHeader.setText(getContext().getString(StringRes.support_conversation));
    conversationHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
    conversationHeader.setTypeface(conversationHeader.getTypeface(), Typeface.BOLD);
    conversationHeader.setTextColor(0xFF1A1A2E);
    LinearLayout.LayoutParams convHeaderParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    convHeaderParams.topMargin = UiUtils.dpToPx(getContext(), 14);
    contentLayout.addView(conversationHeader, convHeaderParams);

    // Replies
    JSONArray replies = null;
    // listMessage takes priority whenever it has entries, and replies is then never read, even
    // when listMessage holds only one item. Index 0 is left out of the conversation, so a one-item
    // listMessage gives an empty conversation and the no-replies note. Entries that are not
    // objects are dropped while copying.
    if (ticket.optJSONArray("listMessage") != null && ticket.optJSONArray("listMessage").length() > 0) {
      // Skip index 0 of listMessage
      JSONArray fullList = ticket.optJSONArray("listMessage");
      JSONArray trimmed = new JSONArray();
      for (int i = 1; i < fullList.length(); i++) {
        JSONObject item = fullList.optJSONObject(i);
        if (item != null) { trimmed.put(item); }
      }
      replies = trimmed;
    } else if (ticket.optJSONArray("replies") != null) {
      // Used as it is; entries that are not objects are skipped in the loop below.
      replies = ticket.optJSONArray("replies");
    }

    if (replies != null && replies.length() > 0) {
      for (int i = 0; i < replies.length(); i++) {
        JSONObject reply = replies.optJSONObject(i);
        if (reply == null) { continue; }
        View replyView = createReplyView(reply);
        LinearLayout.LayoutParams replyParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        replyParams.topMargin = UiUtils.dpToPx(getContext(), 8);
        contentLayout.addView(replyView, replyParams);
      }
    } else {
      // Shown when neither array gives any entries.
      TextView noReplies = new TextView(getContext());
      noReplies.setText(getContext().getString(StringRes.support_no_replies));
      noReplies.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
      noReplies.setTextColor(0xFF999999);
      LinearLayout.LayoutParams noReplyParams = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      noReplyParams.topMargin = UiUtils.dpToPx(getContext(), 8);
      contentLayout.addView(noReplies, noReplyParams);
    }

    // Reply input
    showReplyForm(ticket);
  }

  /**
   * The author falls back from authName to author, and the text from message to content, each
   * fallback taken only when the earlier key is missing. The date uses the full date-time form, so
   * an unparseable value shows a dash.
   */
  private View createReplyView(JSONObject reply) {
    LinearLayout replyLayout = new LinearLayout(getContext());
    replyLayout.setOrientation(LinearLayout.VERTICAL);
    int pad = UiUtils.dpToPx(getContext(), 12);
    replyLayout.setPadding(pad, pad, pad, pad);

    GradientDrawable bg = new GradientDrawable();
    bg.setShape(GradientDrawable.RECTANGLE);
    bg.setColor(0xFFFFFFFF);
    bg.setStroke(UiUtils.dpToPx(getContext(), 1), 0xFFF0F0F0);
    bg.setCornerRadius(UiUtils.dpToPx(getContext(), 10));
    replyLayout.setBackground(bg);

    String authorName = reply.optString("authName", reply.optString("author", ""));
    String replyContent = reply.optString("message", reply.optString("content", ""));
    String createdAt = reply.optString("createdAt", "");

    // Author + date row
    LinearLayout headerRow = new LinearLayout(getContext());
    headerRow.setOrientation(LinearLayout.HORIZONTAL);
    replyLayout.addView(headerRow, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

    TextView authorView = new TextView(getContext());
    authorView.setText(authorName);
    authorView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
    authorView.setTypeface(authorView.getTypeface(), Typeface.BOLD);
    authorView.setTextColor(0xFF999999);
    LinearLayout.LayoutParams authorParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
    headerRow.addView(authorView, authorParams);

    TextView dateView = new TextView(getContext());
    dateView.setText(formatDateTime(createdAt));
    dateView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
    dateView.setTextColor(0xFF999999);
    dateView.setGravity(Gravity.END);
    LinearLayout.LayoutParams dateParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    headerRow.addView(dateView, dateParams);

    // Content
    TextView contentView = new TextView(getContext());
    contentView.setText(stripHtml(replyContent));
    contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
    contentView.setTextColor(0xFF1A1A2E);
    LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    contentParams.topMargin = UiUtils.dpToPx(getContext(), 6);
    replyLayout.addView(contentView, contentParams);

    return replyLayout;
  }

  /**
   * Without a usable id from extractTicketId, no reply form is built and currentTicketId is not
   * updated.
   */
  private void showReplyForm(JSONObject ticket) {
    String ticketId = extractTicketId(ticket);
    if (TextUtils.isEmpty(ticketId)) { return; }
    // Stored for sendReply and for the reload that follows a successful reply.
    this.currentTicketId = ticketId;

    // Reply label
    TextView replyLabel = new TextView(getContext());
    replyLabel.setText(getContext().getString(StringRes.support_reply));
    replyLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
    replyLabel.setTypeface(replyLabel.getTypeface(), Typeface.BOLD);
    replyLabel.setTextColor(0xFF1A1A2E);
    LinearLayout.LayoutParams replyLabelParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    replyLabelParams.topMargin = UiUtils.dpToPx(getContext(), 16);
    contentLayout.addView(replyLabel, replyLabelParams);

    // Reply textarea
    replyInput = createInput(getContext().getString(StringRes.support_reply), true);
    // Fixed at 88dp high; createInput's multiline setup adds a four-line minimum and top-start
    // gravity.
    LinearLayout.LayoutParams replyInputParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, UiUtils.dpToPx(getContext(), 88));
    replyInputParams.topMargin = UiUtils.dpToPx(getContext(), 8);
    contentLayout.addView(replyInput, replyInputParams);

    // Error text
    replyErrorText = new TextView(getContext());
    replyErrorText.setTextColor(0xFFE8192C);
    replyErrorText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
    // Hidden until setReplyError gives it text.
    replyErrorText.setVisibility(View.GONE);
    LinearLayout.LayoutParams errParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    errParams.topMargin = UiUtils.dpToPx(getContext(), 8);
    contentLayout.addView(replyErrorText, errParams);

    // Send button
    replySendButton = new TextView(getContext());
    replySendButton.setText(getContext().getString(StringRes.support_send));
    replySendButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
    replySendButton.setTypeface(replySendButton.getTypeface(), Typeface.BOLD);
    replySendButton.setTextColor(0xFFFFFFFF);
    int sendPadH = UiUtils.dpToPx(getContext(), 20);
    int sendPadV = UiUtils.dpToPx(getContext(), 10);
    replySendButton.setPadding(sendPadH, sendPadV, sendPadH, sendPadV);
    replySendButton.setGravity(Gravity.CENTER);

    GradientDrawable sendBg = new GradientDrawable();
    sendBg.setShape(GradientDrawable.RECTANGLE);
    sendBg.setColor(0xFFE8192C);
    sendBg.setCornerRadius(UiUtils.dpToPx(getContext(), 8));
    replySendButton.setBackground(sendBg);
    replySendButton.setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) { sendReply(); }
    });
    LinearLayout.LayoutParams sendParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    sendParams.topMargin = UiUtils.dpToPx(getContext(), 12);
    contentLayout.addView(replySendButton, sendParams);
  }

  /**
   * Validates the reply, disables the button and posts the message to the current ticket's path.
   * The trimmed text must be at least 6 code points: "hello" has 5 and is rejected before any
   * request, while "hello!" passes. If no client can be made, the button is re-enabled and nothing
   * is sent; otherwise onSuccess or onError re-enables it.
   */
  private void sendReply() {
    // A null Editable is read as empty text.
    String message = replyInput.getText() == null ? "" : replyInput.getText().toString().trim();
    if (codePointLength(message) < 6) {
      setReplyError(getContext().getString(StringRes.support_error_message_too_short));
      return;
    }
    // Clears any earlier error before the new attempt, which also hides the error view.
    setReplyError(null);
    replySendButton.setEnabled(false);
    // Dimmed and disabled while the request is out, so further taps do not fire the click handler.
    replySendButton.setAlpha(0.6f);

    JSONObject payload = new JSONObject();
    try { payload.put("message", message); } catch (JSONException ignored) {}

    VLPlayConnection client = getApiClient();
    if (client == null) {
      replySendButton.setEnabled(true);
      replySendButton.setAlpha(1f);
      return;
    }
    client.sendRequestWithOptions(ActionType.TYPE_ACTION_REPLY_TICKET,
        "/api/v1/ticket/" + currentTicketId,
        payload, "POST", false, getBearerToken());
  }

  /**
   * Replaces the whole screen with a centered error, so the back link is gone; the list tab still
   * leads back to the list.
   */
  private void showDetailError(String message) {
    clearContent();
    TextView errorView = new TextView(getContext());
    errorView.setText(message);
    errorView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
    errorView.setTextColor(0xFFE8192C);
    errorView.setGravity(Gravity.CENTER);
    int pad = UiUtils.dpToPx(getContext(), 24);
    errorView.setPadding(0, pad, 0, pad);
    contentLayout.addView(errorView);
  }

  /* ====================================================================
   *  Create Ticket Form
   * ================================================================== */

  private void showCreateForm() {
    // Builds a fresh form each time, so nothing from an earlier visit is kept; selectedCategory is
    // reset to match the placeholder shown.
    clearContent();

    // Category picker
    categoryButton = new TextView(getContext());
    selectedCategory = "";
    // The placeholder is trimmed before display, and its muted color marks that no category is
    // picked yet.
    categoryButton.setText(getContext().getString(StringRes.support_category_placeholder).trim());
    categoryButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
    categoryButton.setTextColor(0xFF999999);
    int catPadH = UiUtils.dpToPx(getContext(), 12);
    int catPadV = UiUtils.dpToPx(getContext(), 10);
    categoryButton.setPadding(catPadH, catPadV, catPadH, catPadV);
    GradientDrawable catBg = new GradientDrawable();
    catBg.setShape(GradientDrawable.RECTANGLE);
    catBg.setColor(0xFFFFFFFF);
    catBg.setStroke(UiUtils.dpToPx(getContext(), 1), 0xFFF0F0F0);
    catBg.setCornerRadius(UiUtils.dpToPx(getContext(), 8));
    categoryButton.setBackground(catBg);
    categoryButton.setClickable(true);
    categoryButton.setFocusable(true);
    categoryButton.setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) { showCategoryPicker(); }
    });

    // Title input
    titleInput = createInput(getContext().getString(StringRes.support_title), false);
    // Single-line text, unlike the multiline message field.
    titleInput.setInputType(android.text.InputType.TYPE_CLASS_TEXT);

    // Message textarea
    messageInput = createInput(getContext().getString(StringRes.support_message), true);

    // Email input
    emailInput = createInput(getContext().getString(StringRes.email), false);
    emailInput.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

    // Category
    LinearLayout categoryGroup = createFormRow(getContext().getString(StringRes.support_category), categoryButton);
    // Rows go in this order: category, title, message, email; then the error text, the success
    // text and the submit button.
    contentLayout.addView(categoryGroup);

    // Title
    contentLayout.addView(createFormRow(getContext().getString(StringRes.support_title), titleInput));

    // Message
    contentLayout.addView(createFormRow(getContext().getString(StringRes.support_message), messageInput));

    // Email
    contentLayout.addView(createFormRow(getContext().getString(StringRes.email), emailInput));

    // Error text
    formErrorText = new TextView(getContext());
    formErrorText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
    formErrorText.setTextColor(0xFFE8192C);
    LinearLayout.LayoutParams errParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    errParams.topMargin = UiUtils.dpToPx(getContext(), 6);
    contentLayout.addView(formErrorText, errParams);

    // Success text
    formSuccessText = new TextView(getContext());
    // Starts empty and gets the created message only from onTicketCreated.
    formSuccessText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
    formSuccessText.setTextColor(0xFF22C55E);
    // Reuses the error text's params, so it gets the same 6dp top margin.
    contentLayout.addView(formSuccessText, errParams);

    // Submit button
    submitButton = new TextView(getContext());
    submitButton.setText(getContext().getString(StringRes.support_submit));
    submitButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
    submitButton.setTypeface(submitButton.getTypeface(), Typeface.BOLD);
    submitButton.setTextColor(0xFFFFFFFF);
    int submitPadH = UiUtils.dpToPx(getContext(), 20);
    int submitPadV = UiUtils.dpToPx(getContext(), 10);
    submitButton.setPadding(submitPadH, submitPadV, submitPadH, submitPadV);
    submitButton.setGravity(Gravity.CENTER);
    GradientDrawable btnBg = new GradientDrawable();
    btnBg.setShape(GradientDrawable.RECTANGLE);
    btnBg.setColor(0xFFE8192C);
    btnBg.setCornerRadius(UiUtils.dpToPx(getContext(), 8));
    submitButton.setBackground(btnBg);
    submitButton.setClickable(true);
    submitButton.setFocusable(true);
    submitButton.setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) { submitTicket(); }
    });
    LinearLayout.LayoutParams submitParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    submitParams.topMargin = UiUtils.dpToPx(getContext(), 6);
    contentLayout.addView(submitButton, submitParams);
  }

  /**
   * Wraps a field under a small muted label. The row carries its own 8dp top margin, so it can be
   * added without params.
   */
  private LinearLayout createFormRow(String label, View field) {
    LinearLayout row = new LinearLayout(getContext());
    row.setOrientation(LinearLayout.VERTICAL);
    LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    rowParams.topMargin = UiUtils.dpToPx(getContext(), 8);
    // Set on the row itself, so a plain contentLayout.addView(row) picks it up.
    row.setLayoutParams(rowParams);

    TextView labelView = new TextView(getContext());
    labelView.setText(label);
    labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
    labelView.setTypeface(labelView.getTypeface(), Typeface.NORMAL);
    labelView.setTextColor(0xFF999999);
    row.addView(labelView, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

    LinearLayout.LayoutParams fieldParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    fieldParams.topMargin = UiUtils.dpToPx(getContext(), 4);
    row.addView(field, fieldParams);

    return row;
  }

  /**
   * Shared styling for every text input. The default background is dropped and replaced by a
   * rounded drawable with a stroke; a minimum height of zero and no font padding let the padding
   * decide how tall single-line fields are.
   */
  private EditText createInput(String hint, boolean multiline) {
    EditText input = new EditText(getContext());
    input.setHint(hint);
    input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
    input.setBackground(null);
    input.setIncludeFontPadding(false);
    input.setMinHeight(0);
    int pad = UiUtils.dpToPx(getContext(), 10);
    int padV = UiUtils.dpToPx(getContext(), 8);
    input.setPadding(pad, padV, pad, padV);

    GradientDrawable bg = new GradientDrawable();
    bg.setShape(GradientDrawable.RECTANGLE);
    bg.setColor(0xFFFFFFFF);
    bg.setStroke(UiUtils.dpToPx(getContext(), 1), 0xFFF0F0F0);
    bg.setCornerRadius(UiUtils.dpToPx(getContext(), 8));
    input.setBackground(bg);

    // Multiline inputs also capitalize sentences, start at four lines and keep the text at the
    // top-left instead of centering it vertically.
    if (multiline) {
      input.setInputType(android.text.InputType.TYPE_CLASS_TEXT
          | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
          | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
      input.setMinLines(4);
      input.setGravity(Gravity.TOP | Gravity.START);
    }

    return input;
  }

  /* ====================================================================
   *  Form Actions
   * ================================================================== */

  private void showCategoryPicker() {
    // The picker dialog is built on the host activity; when there is none, the tap does nothing.
    Activity activity = fabHost != null ? fabHost.getHostActivity() : null;
    if (activity == null) { return; }
    // Final so the item listener can map the tapped index back to its label.
    final String[] options = categoryOptions();
    new AlertDialog.Builder(activity)
        .setTitle(getContext().getString(StringRes.support_category_picker_title))
        .setItems(options, new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            // The label itself is stored and later sent, and the button switches to the normal
            // text color to show that a choice was made. Cancel leaves the previous choice
            // unchanged.
            selectedCategory = options[which];
            categoryButton.setText(selectedCategory);
            categoryButton.setTextColor(0xFF1A1A2E);
          }
        })
        .setNegativeButton(getContext().getString(StringRes.cancel), null)
        .show();
  }

  /**
   * Three localized labels in display order; the ticket carries the picked label, not an index.
   */
  private String[] categoryOptions() {
    return new String[] {
        getContext().getString(StringRes.support_category_option_first),
        getContext().getString(StringRes.support_category_option_second),
        getContext().getString(StringRes.support_category_option_third),
    };
  }

  private void submitTicket() {
    // A second tap while a create request is out returns here before touching the form.
    if (isSubmitting) { return; }
    // Earlier messages are cleared first, so only the current outcome shows.
    formErrorText.setText("");
    formSuccessText.setText("");

    String title = titleInput.getText().toString().trim();
    String message = messageInput.getText().toString().trim();
    // Null is read as nothing picked.
    String category = selectedCategory == null ? "" : selectedCategory.trim();
    String email = emailInput.getText().toString().trim();

    if (title.isEmpty() || message.isEmpty() || category.isEmpty()) {
      formErrorText.setText(getContext().getString(StringRes.support_error_required));
      return;
    }
    if (codePointLength(title) > 255) {
      formErrorText.setText(getContext().getString(StringRes.support_error_title_too_long));
      return;
    }
    if (codePointLength(message) < 6) {
      formErrorText.setText(getContext().getString(StringRes.support_error_message_too_short));
      return;
    }
    if (!email.isEmpty() && (codePointLength(email) < 6 || codePointLength(email) > 255)) {
      formErrorText.setText(getContext().getString(StringRes.support_error_email_length));
      return;
    }

    // Build payload
    UserModel user = VLPlaySDKManager.userModel;
    // Server id and character come from the live context snapshot when it holds a non-blank value,
    // else from the stored config; see resolveServerId and resolveCharacter.
    String serverId = resolveServerId(VLPlayFAB.getContextSnapshot(), SdkConfig.serverId);
    String character = resolveCharacter(VLPlayFAB.getContextSnapshot(), SdkConfig.roleId,
        user == null ? null : user.getAccountName());
    String configuredGameId = SdkConfig.clientId;
    // A missing client id is sent as an empty gameId rather than left out.
    String gameId = configuredGameId == null ? "" : configuredGameId;

    JSONObject body = new JSONObject();
    try {
      body.put("gameId", gameId);
      body.put("serverId", serverId);
      body.put("character", character);
      body.put("title", title);
      body.put("errorType", category);
      body.put("message", message);
      // The email goes into the body only when the user typed one.
      if (!email.isEmpty()) { body.put("email", email); }
    } catch (JSONException e) {
      formErrorText.setText(getContext().getString(StringRes.support_error_payload));
      return;
    }

    VLPlayConnection client = getApiClient();
    // No client means a silent return, with the button still enabled and isSubmitting still false.
    if (client == null) { return; }
    // The flag and the disabled, relabeled button are set only once the request is certain to be
    // sent.
    isSubmitting = true;
    submitButton.setText(getContext().getString(StringRes.support_submitting));
    submitButton.setEnabled(false);
    client.sendRequestWithOptions(ActionType.TYPE_ACTION_CREATE_TICKET, "/api/v1/ticket/new",
        body, "POST", false, getBearerToken());
  }

  /**
   * Resets the submit state, reads the new ticket's id from data or from the root, broadcasts it
   * and shows the success text. It then empties the form and, after 1200 ms, switches to the list,
   * which reloads from the server.
   */
  private void onTicketCreated(String responseBody) {
    isSubmitting = false;
    submitButton.setText(getContext().getString(StringRes.support_submit));
    submitButton.setEnabled(true);
    // Extract ticket ID for the broadcast
    String ticketId = "";
    try {
      // A null body is parsed as an empty object. A body that is not JSON falls into the catch,
      // and the broadcast goes out with an empty id.
      JSONObject json = new JSONObject(responseBody == null ? "{}" : responseBody);
      JSONObject data = json.optJSONObject("data");
      // Responses without a data object are read from the root, so both {"data":{"_id":...}} and
      // {"_id":...} work.
      if (data == null) { data = json; }
      // Same id rule as the ticket card tap: _id unless it is JSON null, else the id lookup.
      ticketId = !data.isNull("_id") ? data.optString("_id") : JsonUnwrap.getText(data, "id");
    } catch (JSONException ignored) {}

    // Broadcast ticket creation
    HudBroadcaster.broadcast("fab.ticket_created", ticketId);

    formSuccessText.setText(getContext().getString(StringRes.support_ticket_created));
    titleInput.setText("");
    messageInput.setText("");
    emailInput.setText("");
    // The category is reset together with its placeholder text and muted color, which matches a
    // freshly built form.
    selectedCategory = "";
    categoryButton.setText(getContext().getString(StringRes.support_category_placeholder).trim());
    categoryButton.setTextColor(0xFF999999);

    // Switch back to list after short delay
    postDelayed(new Runnable() {
      // Runs 1200 ms later, so the success message stays on screen until setMode clears the
      // content.
      @Override public void run() { setMode(Mode.LIST); }
    }, 1200L);
  }

  /**
   * Failure path of the create call: restores the button and the flag that submitTicket set, then
   * shows the message, and the typed fields stay as they were.
   */
  private void showCreateError(String errorMessage) {
    isSubmitting = false;
    submitButton.setText(getContext().getString(StringRes.support_submit));
    submitButton.setEnabled(true);
    formErrorText.setText(errorMessage);
  }

  /**
   * Does nothing before any reply form exists. Null or empty text hides the view, so
   * setReplyError(null) both clears and hides it.
   */
  private void setReplyError(String errorMessage) {
    if (replyErrorText == null) { return; }
    replyErrorText.setText(errorMessage == null ? "" : errorMessage);
    replyErrorText.setVisibility(TextUtils.isEmpty(errorMessage) ? View.GONE : View.VISIBLE);
  }

  /* ====================================================================
   *  Response parsing
   * ================================================================== */

  /**
   * Extract the list of tickets from the response envelope: {@code data.list},
   * {@code data.tickets} or {@code data.data}, else top-level {@code tickets} or {@code data}.
   */
  private List<JSONObject> extractTickets(String responseBody) {
    // Never returns null. An empty body, a parse failure or no matching array all give an empty
    // list, which shows as the empty state.
    List<JSONObject> result = new ArrayList<>();
    if (TextUtils.isEmpty(responseBody)) { return result; }
    try {
      JSONObject json = new JSONObject(responseBody);
      JSONArray list = null;
      // optJSONObject returns null when data is an array, so a body like {"data":[{...}]} skips
      // this block and is picked up by the top-level data check below.
      JSONObject data = json.optJSONObject("data");
      if (data != null) {
        if (data.optJSONArray("list") != null) {
          list = data.optJSONArray("list");
        } else if (data.optJSONArray("tickets") != null) {
          list = data.optJSONArray("tickets");
        } else if (data.optJSONArray("data") != null) {
          list = data.optJSONArray("data");
        }
      }
      if (list == null && json.optJSONArray("tickets") != null) {
        list = json.optJSONArray("tickets");
      }
      if (list == null && json.optJSONArray("data") != null) {
        list = json.optJSONArray("data");
      }
      if (list != null) {
        // Only object entries are kept; strings or numbers in the array are dropped.
        for (int i = 0; i < list.length(); i++) {
          JSONObject item = list.optJSONObject(i);
          if (item != null) { result.add(item); }
        }
      }
    } catch (JSONException e) {
      SdkUtils.logDebug("VLPlayFABSupportTab extractTickets: " + e.getMessage());
    }
    return result;
  }

  /**
   * Extract the ticket detail object from the response envelope: the first entry of a
   * {@code data} array, else {@code data.ticket}, {@code data}, {@code ticket} or the root.
   */
  private JSONObject extractDetail(String responseBody) {
    // An empty body gives an empty object, which the detail screen shows with placeholder values
    // and no reply form.
    if (TextUtils.isEmpty(responseBody)) { return new JSONObject(); }
    try {
      JSONObject json = new JSONObject(responseBody);
      // data[0]
      JSONArray firstList = json.optJSONArray("data");
      // A data array is used only when its first entry is an object. Because data is then an
      // array, the object lookup below returns null, and the search moves on to ticket and then to
      // the root.
      if (firstList != null && firstList.length() > 0) {
        JSONObject first = firstList.optJSONObject(0);
        if (first != null) { return first; }
      }
      // Fallback paths
      JSONObject data = json.optJSONObject("data");
      if (data != null) {
        JSONObject nested = data.optJSONObject("ticket");
        if (nested != null) { return nested; }
        // Data itself is returned when it has no nested ticket, so {"data":{"title":...}} works.
        return data;
      }
      JSONObject ticket = json.optJSONObject("ticket");
      if (ticket != null) { return ticket; }
      // Last resort: the whole body is treated as the ticket.
      return json;
    } catch (JSONException e) {
      SdkUtils.logDebug("VLPlayFABSupportTab extractDetail: " + e.getMessage());
      return new JSONObject();
    }
  }

  /**
   * Returns the first non-empty, non-"null" value among {@code _id}, {@code id}
   * and {@code ticketId}, or an empty string.
   */
  static String extractTicketId(JSONObject ticket) {
    // Example: {"_id":"null","id":"7"} skips the "null" text and returns "7".
    if (ticket == null) { return ""; }
    String[] keys = new String[]{"_id", "id", "ticketId"};
    for (String key : keys) {
      // The empty default reads a missing key as empty; a JSON null reads as the text "null",
      // which the check below rejects.
      String v = ticket.optString(key, "");
      if (v != null && !v.isEmpty() && !"null".equals(v)) { return v; }
    }
    return "";
  }

  /* ====================================================================
   *  Utility helpers
   * ================================================================== */

  private View createDetailRow(String labelText, String valueText) {
    // The label sits on the left at its natural width, and the value fills the rest, aligned
    // right; an empty or null value shows a dash.
    LinearLayout row = new LinearLayout(getContext());
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.TOP);
    int rowPad = UiUtils.dpToPx(getContext(), 3);
    row.setPadding(0, rowPad, 0, rowPad);

    TextView labelView = new TextView(getContext());
    labelView.setText(labelText);
    labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
    labelView.setTextColor(0xFF999999);
    row.addView(labelView, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

    TextView valueView = new TextView(getContext());
    valueView.setText(valueText == null || valueText.isEmpty() ? "\u2014" : valueText);
    valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
    valueView.setTypeface(valueView.getTypeface(), Typeface.NORMAL);
    valueView.setTextColor(0xFF1A1A2E);
    valueView.setGravity(Gravity.END);
    LinearLayout.LayoutParams valParams = new LinearLayout.LayoutParams(
        0, LayoutParams.WRAP_CONTENT, 1);
    valParams.leftMargin = UiUtils.dpToPx(getContext(), 12);
    row.addView(valueView, valParams);

    return row;
  }

  private void setLoading(boolean loading) {
    // Expects the layout to have been built. Showing the spinner also empties the content so no
    // earlier screen sits under it; hiding it leaves the content for the caller to fill.
    progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
    if (loading) { clearContent(); }
  }

  private void clearContent() {
    // Removes only the screen content; the tab bar and the spinner live outside contentLayout.
    contentLayout.removeAllViews();
  }

  // --- Status helpers ---

  private static String normalizeStatus(Object rawStatus) {
    // Numeric codes 1, 2 and 3 map to in_progress, resolved and closed; 0 and any other number
    // give open. A fractional value is truncated first, so 2.7 counts as 2 and gives resolved.
    if (rawStatus instanceof Number) {
      int code = ((Number) rawStatus).intValue();
      switch (code) {
        case 1: return "in_progress";
        case 2: return "resolved";
        case 3: return "closed";
        case 0:
        default: return "open";
      }
    }
    if (rawStatus instanceof String) {
      // Strings are lowercased with a fixed locale, so "Resolved" gives resolved. Any other text,
      // null or another type falls back to open.
      String value = ((String) rawStatus).toLowerCase(Locale.US);
      if ("open".equals(value) || "in_progress".equals(value) || "resolved".equals(value) || "closed".equals(value)) {
        return value;
      }
    }
    return "open";
  }

  private static int statusColor(String status) {
    switch (status) {
      case "in_progress": return 0xFF3B82F6;
      case "resolved": return 0xFF22C55E;
      case "open": return 0xFFF59E0B;
      // closed and any unknown key share this default color.
      default: return 0xFF6B7280;
    }
  }

  private static String statusLabel(Context context, String status) {
    switch (status) {
      case "in_progress": return context.getString(StringRes.support_status_in_progress);
      case "resolved": return context.getString(StringRes.support_status_resolved);
      case "closed": return context.getString(StringRes.support_status_closed);
      case "open":
      default: return context.getString(StringRes.support_status_open);
    }
  }

  // --- Formatting helpers ---

  private static String formatDate(String raw) {
    // Date only, shown in the device's time zone because the output formatter sets none. A missing
    // or unparseable value gives an empty string, unlike formatDateTime, which gives a dash.
    if (TextUtils.isEmpty(raw)) { return ""; }
    Date parsed = parseDate(raw);
    if (parsed == null) { return ""; }
    return new SimpleDateFormat("dd/MM/yyyy", Locale.forLanguageTag("vi-VN")).format(parsed);
  }

  private static String formatDateTime(String raw) {
    // Callers put the result straight into a view, so a missing value shows as a dash.
    if (TextUtils.isEmpty(raw)) { return "\u2014"; }
    Date parsed = parseDate(raw);
    if (parsed == null) { return "\u2014"; }
    return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.forLanguageTag("vi-VN")).format(parsed);
  }

  private static Date parseDate(String raw) {
    // Each candidate gets a fresh formatter. The input is read as UTC, which only matters for the
    // patterns with a literal Z; the XXX patterns take the offset from the text. parse reads from
    // the start and may leave trailing text unread, and any exception moves on to the next
    // pattern. If all four fail, the result is null.
    for (String pattern : DATE_FORMAT_CANDIDATES) {
      try {
        SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.parse(raw);
      } catch (Exception ignored) {
        // try next format
      }
    }
    return null;
  }

  private static int codePointLength(String value) {
    if (value == null) { return 0; }
    // Counts code points, not UTF-16 units, so a character stored as a surrogate pair, such as an
    // emoji, counts once: "hi" plus one emoji has length 4 but counts 3. Null counts as 0.
    return value.codePointCount(0, value.length());
  }

  private static String trimOrEmpty(String value) {
    return value == null ? "" : value.trim();
  }

  /**
   * Character value: the context snapshot's {@code roleName}, then the fallback role id,
   * then the account name, else {@code "-"}.
   */
  static String resolveCharacter(Map contextSnapshot, String fallbackRoleId, String accountName) {
    // Values are cast to String, so the map must hold strings or nothing under roleName. Blank
    // counts as absent at every step: a roleName of "  " with a fallback role id " 42 " gives
    // "42", and all three blank gives "-".
    String roleName = trimOrEmpty(contextSnapshot == null
        ? null : (String) contextSnapshot.get("roleName"));
    if (roleName.isEmpty()) { roleName = trimOrEmpty(fallbackRoleId); }
    if (roleName.isEmpty()) { roleName = trimOrEmpty(accountName); }
    return roleName.isEmpty() ? "-" : roleName;
  }

  /**
   * Server id: the context snapshot's {@code serverGameId}, then the fallback server id,
   * else {@code "-"}.
   */
  static String resolveServerId(Map contextSnapshot, String fallbackServerId) {
    // Same cast and blank rule, using serverGameId: a null snapshot and a null fallback give "-".
    String serverId = trimOrEmpty(contextSnapshot == null
        ? null : (String) contextSnapshot.get("serverGameId"));
    if (serverId.isEmpty()) { serverId = trimOrEmpty(fallbackServerId); }
    return serverId.isEmpty() ? "-" : serverId;
  }

  private static String stripHtml(String html) {
    if (TextUtils.isEmpty(html)) { return ""; }

    // Steps run in this order. A body that starts with "[" is parsed as a JSON array of strings
    // and joined with no separator. Tags are removed next, then the listed entities are decoded.
    // Because decoding comes after tag removal, "&lt;b&gt;" ends up as the visible text "<b>"
    // instead of being stripped. For example, ["<p>Hi", " there</p>"] becomes "Hi there". The
    // isEmpty check above makes charAt(0) safe.
    String content = html;

    // Content given as a JSON array of strings
    if (content.charAt(0) == '[') {
      try {
        JSONArray array = new JSONArray(content);
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < array.length(); i++) {
          // Entries that are not strings are converted by optString, so the number 5 joins as "5".
          joined.append(array.optString(i, ""));
        }
        content = joined.toString();
      } catch (JSONException ignored) {
        // Try appending missing bracket
        if (content.endsWith("\"")) {
          // Retried only when the text ends with a quote, by appending "]": ["a","b" becomes
          // ["a","b"] and joins to "ab". Any other failure keeps the raw text.
          try {
            JSONArray array = new JSONArray(content + "]");
            StringBuilder joined = new StringBuilder();
            for (int i = 0; i < array.length(); i++) {
              joined.append(array.optString(i, ""));
            }
            content = joined.toString();
          } catch (JSONException ignored2) {
            // fall through with raw content
          }
        }
      }
    }

    // Remove HTML tags via regex
    content = HTML_TAG_STRIP_PATTERN.matcher(content).replaceAll("");

    // Decode HTML entities
    content = content.replace("&nbsp;", " ");
    content = content.replace("&lt;", "<");
    content = content.replace("&gt;", ">");
    content = content.replace("&quot;", "\"");
    // &amp; is decoded last, so an escaped entity is decoded only once: "&amp;lt;" becomes "&lt;",
    // not "<".
    content = content.replace("&amp;", "&");

    // Trimming comes last, after &nbsp; has become a space, so those spaces at the edges are
    // removed too.
    return content.trim();
  }
}

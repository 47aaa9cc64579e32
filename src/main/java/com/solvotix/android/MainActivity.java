/*
 * Builds the whole interface in code as one activity with two stacked panels: a form that connects
 * to a 12-digit PC number with a password, and a remote panel that shows a WebRTC video track,
 * draws a pointer and routes touches and soft-keyboard input into the remote session. Commands go
 * out through RemoteSession calls such as connect, sendPointer, mouse, key, monitor and
 * disconnect. Results come back through its Events callbacks, which switch panels, swap the video
 * sink, rebuild the monitor tabs and open or close the keyboard. The pointer position in remote
 * pixels, the selected monitor and its size, the RemoteViewport and the allowed and keyboardOpen
 * flags are shared by layout, cursor drawing and touch handling. Held inputs are released before
 * the viewport or monitor changes.
 */
package com.solvotix.android;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

/** HoraDesk 원격 화면 및 터치패드 작업 화면. */
public class MainActivity extends Activity implements RemoteSession.Events {

    // 앱 대표색: 깊은 남색, 청록, 민트색
    private static final int NAVY = 0xFF17324D;
    private static final int TEAL = 0xFF16847A;
    private static final int MINT = 0xFF88DCD0;
    private static final int INK = 0xFF18344C;
    private static final int MUTED = 0xFF607787;
    private static final int BACK = 0xFFEEF3F6;

    /**
     * The session and egl are created once in onCreate and released only in onDestroy, and the
     * renderer is initialised with the same EGL context that the session receives.
     */
    private SavedPcStore store; private RemoteSession session; private EglBase egl;
    private LinearLayout root; private LinearLayout home; private LinearLayout remote; private FrameLayout screen; private SurfaceViewRenderer renderer; private CursorView cursor;
    private EditText pcNumber; private EditText password; private CheckBox remember; private Button connect; private Button cancel; private TextView homeStatus; private TextView savedLabel; private TextView identityLabel;
    /**
     * busy is true from the connect press until onState reports ready or an inactive session.
     * shuttingDown is set first in onDestroy so that late renderer and state callbacks are
     * dropped.
     */
    private VideoTrack video; private boolean busy; private boolean shuttingDown;
    private boolean immersive = true; // 기본 전체화면. 뒤로 가기 메뉴에서 일반 화면과 전환 가능
    private boolean remoteVisible;
    /**
     * Decoded video size after rotation, or 0 while there is no track, in which case
     * updateVideoLayout falls back to the viewport's fitted size.
     */
    private int frameWidth; private int frameHeight;

    private final RemoteViewport viewport = new RemoteViewport();
    private final List<RemoteSession.Monitor> availableMonitors = new ArrayList<>();
    /**
     * -1 matches no monitor id, so the first setMonitor after a connect always resets the
     * viewport.
     */
    private int viewportMonitor = -1;
    // 현재 보여 줄 원격 화면. 연결 시작 기본값은 1번.
    private int selectedMonitor = 1;
    private HorizontalScrollView monitorSwitcher; private LinearLayout monitorTabs;
    private RemoteTouchController touchController;
    /**
     * The pointer is kept in remote monitor pixels and starts at the centre of the default
     * 1920x1080 monitor. allowed mirrors the "control" permission, and embedded set by
     * onCursorMode stops CursorView from drawing its arrow.
     */
    private double pointerX = 960; private double pointerY = 540; private int monitorWidth = 1920; private int monitorHeight = 1080; private boolean allowed = true; private boolean embedded; private String deviceNumber = "";

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().setStatusBarColor(NAVY);
        getWindow().setNavigationBarColor(NAVY);
        store = new SavedPcStore(this);
        egl = EglBase.create();
        session = new RemoteSession(this, egl.getEglBaseContext(), this);
        // home and remote are both added as full-size children of root, and showHome and
        // showRemote keep exactly one of them visible.
        root = column(NAVY); root.setFitsSystemWindows(true); setContentView(root);
        // loadSaved runs after buildHome because it fills the form fields, and showHome needs both
        // panels and the screen view built.
        buildHome(); buildRemote(); showHome(); loadSaved();
        // The listener is installed only on API 28 and up, so older devices get no keyboard
        // padding and no cutout offset for the tabs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) root.setOnApplyWindowInsetsListener((view, insets) -> {
            // 보이던 IME가 닫히면 원격 텍스트 입력도 종료한다.
            boolean keyboardVisible = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && insets.isVisible(WindowInsets.Type.ime());
            // A close is detected only when the keyboard was requested, was seen visible on an
            // earlier pass, and is now hidden. This stops the pass that runs before the keyboard
            // appears from closing it at once. Below API 30 keyboardVisible is always false, so
            // this never fires.
            boolean imeJustClosed = keyboardOpen && imeSeen && !keyboardVisible;
            if (imeJustClosed) hideKeyboard(true);
            imeSeen = keyboardOpen && keyboardVisible;
            // Bottom padding is applied only in immersive remote mode, where root no longer fits
            // system windows and would otherwise lie under the keyboard.
            int keyboard = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && remoteVisible && immersive
                    ? insets.getInsets(WindowInsets.Type.ime()).bottom : 0;
            // Padding is only set when it differs, which avoids another layout and insets pass
            // each time the same insets arrive.
            if (root.getPaddingBottom() != keyboard) root.setPadding(0, 0, 0, keyboard);
            // 전체화면에서는 display cutout 높이만큼 모니터 탭을 내린다.
            if (monitorSwitcher != null) {
                int cutout = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && insets.getDisplayCutout() != null)
                        ? insets.getDisplayCutout().getSafeInsetTop() : 0;
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) monitorSwitcher.getLayoutParams();
                // For example, with a cutout of 80 px and a density of 2, the tabs sit 8 + 80 = 88
                // px from the top in immersive mode, and 8 px otherwise.
                int top = dp(4) + ((remoteVisible && immersive) ? cutout : 0);
                if (lp.topMargin != top) { lp.topMargin = top; monitorSwitcher.setLayoutParams(lp); }
            }
            return insets;
        });
    }

    // 연결 화면: 기존 PC 정보 확인 후 번호와 비밀번호 입력
    private void buildHome() {
        // Home is a navy header with a scrolling body below it.
        home = column(BACK); root.addView(home, new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        LinearLayout top = column(NAVY); top.setPadding(dp(24), dp(26), dp(24), dp(24));
        TextView eyebrow = label("HORADESK", 13, MINT); eyebrow.setLetterSpacing(.13f); top.addView(eyebrow);
        TextView title = label("내 PC를 손안에서", 28, Color.WHITE); title.setTypeface(null, Typeface.BOLD);
        padTop(title, 12); top.addView(title);
        TextView subtitle = label("저장한 PC에 바로 연결하세요.", 14, 0xFFB8CBD8); padTop(subtitle, 8); top.addView(subtitle);
        home.addView(top);
        ScrollView scroller = new ScrollView(this); scroller.setFillViewport(true);
        // A zero height with weight 1 gives the scroller all of the height left below the header.
        home.addView(scroller, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        LinearLayout body = column(BACK); body.setPadding(dp(22), dp(22), dp(22), dp(22)); scroller.addView(body);
        // 저장된 PC 정보
        LinearLayout saved = row(); savedLabel = label("저장된 PC 없음", 14, MUTED);
        // Weight 1 lets the label take the free width and pushes the list button to the right
        // edge.
        saved.addView(savedLabel, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        Button list = button("목록", false); list.setContentDescription("저장된 PC 목록");
        list.setOnClickListener(v -> chooseSaved()); saved.addView(list); body.addView(saved);

        LinearLayout card = column(Color.WHITE); card.setPadding(dp(20), dp(20), dp(20), dp(20));
        card.setBackground(shape(Color.WHITE, 16));
        LinearLayout.LayoutParams cardP = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); cardP.topMargin = dp(16);
        body.addView(card, cardP);
        TextView cardTitle = label("PC 연결", 22, INK); cardTitle.setTypeface(null, Typeface.BOLD); card.addView(cardTitle);
        TextView n = label("PC 번호", 14, INK); padTop(n, 24); card.addView(n);
        pcNumber = field("12자리 PC 번호", InputType.TYPE_CLASS_NUMBER);
        pcNumber.setContentDescription("PC 번호");
        // The 12-character limit matches the exact 12-digit check in connectPc.
        pcNumber.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});
        card.addView(pcNumber, new LinearLayout.LayoutParams(MATCH_PARENT, dp(56)));
        TextView p = label("상시 접속 비밀번호", 14, INK); padTop(p, 18); card.addView(p);
        password = field("PC의 HoraDesk 비밀번호", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setContentDescription("상시 접속 비밀번호");
        password.setFilters(new InputFilter[]{new InputFilter.LengthFilter(256)});
        card.addView(password, new LinearLayout.LayoutParams(MATCH_PARENT, dp(56)));
        remember = new CheckBox(this); remember.setText("이 기기에 PC 번호와 비밀번호 저장"); remember.setTextColor(INK);
        remember.setTextSize(13); remember.setPadding(0, dp(12), 0, dp(4)); card.addView(remember);
        TextView secure = label("비밀번호는 이 기기의 보안 저장소로 암호화합니다.", 12, MUTED); card.addView(secure);
        connect = button("PC 연결하기", true); connect.setContentDescription("PC 연결하기");
        connect.setOnClickListener(v -> connectPc());
        LinearLayout.LayoutParams connectP = new LinearLayout.LayoutParams(MATCH_PARENT, dp(56)); connectP.topMargin = dp(24);
        card.addView(connect, connectP);
        cancel = button("연결 취소", false);
        cancel.setOnClickListener(v -> { session.disconnect(); setBusy(false); });
        // Hidden until setBusy(true) shows it during a connection attempt.
        card.addView(cancel); cancel.setVisibility(View.GONE);
        homeStatus = label("PC가 켜져 있고 HoraDesk 화면 공유가 실행 중이어야 합니다.", 13, MUTED); padTop(homeStatus, 18);
        // A polite live region makes screen readers announce each status text set by onState.
        homeStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); card.addView(homeStatus);

        TextView manual = label("비밀번호를 설정하지 않은 PC는 상대 PC에서 접속을 승인해야 합니다.", 13, MUTED);
        padTop(manual, 20); body.addView(manual);
        // deviceNumber is still empty here unless onIdentity arrived first. Later identities
        // update this label through onIdentity.
        identityLabel = label("이 휴대폰 고유번호 · " + (deviceNumber.isEmpty() ? "준비 중" : deviceNumber), 12, MUTED);
        padTop(identityLabel, 20); body.addView(identityLabel);
        TextView version = label("HoraDesk Android  " + BuildConfig.VERSION_NAME, 12, MUTED); padTop(version, 24); body.addView(version);
    }

    /**
     * The null check covers an identity that arrives before buildHome. The number is then stored
     * and picked up when the label is built.
     */
    @Override public void onIdentity(String number) {
        deviceNumber = number; if (identityLabel != null) identityLabel.setText("이 휴대폰 고유번호 · " + number);
    }

    // 원격 화면 영역: 전용 렌더러, 표시 전용 커서, IME 도우미
    private void buildRemote() {
        // The remote panel's screen frame takes all of its height through weight 1.
        remote = column(0xFF111E28); root.addView(remote, new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Clipping keeps a zoomed or panned renderer and the cursor inside the screen area.
        screen = new FrameLayout(this); screen.setBackgroundColor(Color.BLACK); screen.setClipChildren(true); screen.setClipToPadding(true);
        screen.setClipToOutline(true);
        remote.addView(screen, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        renderer = new SurfaceViewRenderer(this);
        renderer.init(egl.getEglBaseContext(), new RendererCommon.RendererEvents() {
            @Override public void onFirstFrameRendered() {}
            @Override public void onFrameResolutionChanged(int width, int height, int rotation) {
                // Posted to the UI thread because layout fields change here. A 90 or 270 rotation
                // swaps the sides, so a 1080x1920 frame with rotation 90 is stored as 1920x1080.
                runOnUiThread(() -> { if (shuttingDown) return; frameWidth = rotation != 0 && rotation != 180 ? height : width;
                    frameHeight = rotation == 0 || rotation == 180 ? height : width; updateVideoLayout(); });
            }
        });
        renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        renderer.setEnableHardwareScaler(true);
        // The renderer starts at 1x1 px, and updateVideoLayout later sizes it to the frame and
        // transforms it onto the viewport.
        screen.addView(renderer, new FrameLayout.LayoutParams(1, 1, Gravity.TOP | Gravity.LEFT));
        // Any change in the screen's size recomputes the viewport and renderer transform.
        screen.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> updateVideoLayout());
        touchController = new RemoteTouchController(viewport, new RemoteTouchController.Output() {
            // Stores the remote coordinates before sending them, so that later button events and
            // the cursor drawing use the same position.
            @Override public void pointer(int x, int y) { pointerX = x; pointerY = y; session.sendPointer(x, y); cursor.invalidate(); }
            // Button presses are sent at the current pointer, rounded to whole pixels by x() and
            // y().
            @Override public boolean button(String button, boolean down) { return session.mouse(button, down, x(), y()); }
            @Override public void viewportChanged() { updateVideoLayout(); }
            // After a left click the session is asked for text focus, and its answer comes back
            // through onTextFocus.
            @Override public void leftClickCompleted() { session.requestTextFocus(); }
            @Override public void dragFinished() {}
        }, dp(5));

        // The cursor view is added after the renderer, so it is drawn on top and receives every
        // touch on the screen area.
        cursor = new CursorView(); screen.addView(cursor, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        cursor.setOnTouchListener(this::touch);

        // 소프트 키보드 입력은 IME 캡처 뷰를 통해 원격으로 전달
        remoteIme = new RemoteImeView(this, new RemoteImeView.Output() {
            @Override public boolean text(String value) { return session.inputText(value); }
            @Override public boolean key(String key, String code, boolean down) { return session.key(key, code, down); }
        });
        // A 1x1 view that only serves as the focus target for the soft keyboard. Its text and key
        // events go straight to the session.
        screen.addView(remoteIme, new FrameLayout.LayoutParams(1, 1, Gravity.TOP | Gravity.LEFT));

        // 모니터 전환 탭: 가로 스크롤, 전체화면에서는 display cutout 여백 반영
        monitorSwitcher = new HorizontalScrollView(this);
        monitorSwitcher.setHorizontalScrollBarEnabled(false);
        monitorSwitcher.setClickable(true);
        // 화면 경계 안쪽에 반투명 바로 배치
        monitorSwitcher.setBackground(shape(0xDD17324D, 3));
        monitorTabs = row(); monitorTabs.setPadding(dp(2), dp(2), dp(2), dp(2));
        monitorTabs.setClickable(true); // 빈 영역 터치로 아래의 CursorView까지 전달하지 않음
        monitorSwitcher.addView(monitorTabs);
        FrameLayout.LayoutParams switcherLp = new FrameLayout.LayoutParams(WRAP_CONTENT, dp(36), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        switcherLp.topMargin = dp(4); screen.addView(monitorSwitcher, switcherLp);
        // Stays hidden until refreshMonitorTabs has at least one monitor to show.
        monitorSwitcher.setVisibility(View.GONE);
    }

    /**
     * The number is trimmed but the password is used exactly as typed.
     */
    private void connectPc() {
        String number = pcNumber.getText().toString().trim();
        String secret = password.getText().toString();
        // Anything other than exactly 12 ASCII digits stops here with a field error, and nothing
        // is saved or sent.
        if (!number.matches("[0-9]{12}")) { pcNumber.setError("PC 번호 12자리를 입력하세요."); return; }
        try {
            // Saves with an empty name when remember is checked, and otherwise removes any stored
            // entry for this number. A store failure aborts the connect.
            if (remember.isChecked()) store.save(number, "", secret);
            else store.remove(number);
            refreshSavedLabel();
        } catch (Exception error) {
            homeStatus.setText("PC 정보를 저장하지 못했습니다. 목록에서 저장 정보를 초기화한 뒤 다시 시도하세요.");
            return;
        }
        // Clears all monitor and pointer state left from a previous session. With viewportMonitor
        // back at -1, the first monitor list resets the viewport again.
        releaseTouch(); viewport.reset(); viewportMonitor = -1; selectedMonitor = 1;
        monitorWidth = 1920; monitorHeight = 1080; pointerX = 960; pointerY = 540;
        availableMonitors.clear(); refreshMonitorTabs();
        // Input is re-enabled for the new session before connecting, since an earlier session may
        // have revoked control.
        hideKeyboard(); onPermission(true, "control"); setBusy(true); session.connect(number, secret);
    }

    /**
     * Locks the form during a connection attempt and swaps the cancel button in.
     */
    private void setBusy(boolean value) {
        busy = value;
        connect.setEnabled(!value); pcNumber.setEnabled(!value); password.setEnabled(!value);
        remember.setEnabled(!value); connect.setText(value ? "연결 중…" : "PC 연결하기"); cancel.setVisibility(value ? View.VISIBLE : View.GONE);
    }

    private void loadSaved() {
        try {
            List<SavedPcStore.Entry> entries = store.list();
            // Only the first stored entry is prefilled, while the count label is refreshed whether
            // or not the list is empty.
            if (!entries.isEmpty()) fill(entries.get(0)); refreshSavedLabel();
        } catch (Exception error) {
            homeStatus.setText("저장된 PC 정보를 열 수 없습니다. 목록에서 저장 정보를 초기화할 수 있습니다.");
        }
    }

    /**
     * Reads the store again and throws if it cannot be read, so callers wrap it in try.
     */
    private void refreshSavedLabel() throws Exception {
        int count = store.list().size();
        savedLabel.setText(count == 0 ? "저장된 PC 없음" : "저장된 PC " + count + "대");
    }

    private void fill(SavedPcStore.Entry entry) {
        // Checking remember keeps a chosen entry saved when it is connected again.
        pcNumber.setText(entry.pcNumber); password.setText(entry.password); remember.setChecked(true);
    }

    private void chooseSaved() {
        // Ignored while connecting, so the form cannot change during an attempt.
        if (busy) return;
        try {
            List<SavedPcStore.Entry> entries = store.list();
            if (entries.isEmpty()) { toast("저장된 PC가 없습니다."); return; }
            String[] labels = new String[entries.size()];
            for (int i = 0; i < labels.length; i++) { SavedPcStore.Entry entry = entries.get(i);
                // An entry with an empty name, as saved by connectPc, is shown by its number
                // alone.
                labels[i] = entry.name.isEmpty() ? entry.pcNumber : entry.name + " · " + entry.pcNumber; }
            new AlertDialog.Builder(this).setTitle("저장된 PC").setItems(labels, (dialog, which) -> {
                SavedPcStore.Entry entry = entries.get(which); new AlertDialog.Builder(this).setTitle(entry.pcNumber)
                        .setItems(new String[]{"선택", "이 PC 삭제"}, (inner, action) -> {
                            try { if (action == 0) fill(entry); else { store.remove(entry.pcNumber);
                                // If the deleted entry is the one in the form, the password is
                                // cleared and remember unchecked so a later connect does not store
                                // it again. The number stays.
                                if (pcNumber.getText().toString().equals(entry.pcNumber)) { password.setText(""); remember.setChecked(false); }
                                refreshSavedLabel(); } } catch (Exception error) { toast("저장 정보를 변경하지 못했습니다."); }
                        }).show();
            }).setNegativeButton("닫기", null).show();
        } catch (Exception error) {
            // Any failure to read the store offers to clear it instead of showing a list.
            new AlertDialog.Builder(this)
                    .setTitle("저장 정보를 열 수 없습니다")
                    .setMessage("기기의 암호화 키를 사용할 수 없거나 저장 정보가 손상되었습니다. 저장된 PC 정보를 초기화할 수 있습니다.")
                    .setNegativeButton("취소", null)
                    .setPositiveButton("저장 정보 초기화", (dialog, action) -> {
                        try { store.clear(); password.setText(""); remember.setChecked(false); refreshSavedLabel(); }
                        catch (Exception clearError) { toast("초기화하지 못했습니다."); }
                    })
                    .show();
        }
    }

    @Override public void onState(String message, boolean ready) {
        // Late state after onDestroy is dropped because the views are being torn down.
        if (shuttingDown) return; homeStatus.setText(message);
        // Ready shows the remote panel only once. A not-ready state ends the attempt only when the
        // session is no longer active, and otherwise it just updates the text.
        if (ready) { setBusy(false); if (!remoteVisible) showRemote(); }
        else if (!session.isActive()) { setBusy(false); showHome(); }
    }

    @Override public void onVideoTrack(VideoTrack track) {
        // The old track is detached before the new one is attached. A null track clears the image
        // and zeroes the frame size, so the layout falls back to the fitted size.
        if (video != null) video.removeSink(renderer); video = track;
        if (track != null) track.addSink(renderer);
        else { renderer.clearImage(); frameWidth = frameHeight = 0; updateVideoLayout(); }
    }

    @Override public void onMonitors(List<RemoteSession.Monitor> monitors) {
        availableMonitors.clear(); availableMonitors.addAll(monitors);
        if (monitors.isEmpty()) { refreshMonitorTabs(); return; }
        RemoteSession.Monitor selected = monitors.get(0);
        // Keeps the current monitor when it is still listed, and otherwise takes the first. For
        // example, if monitors 2 and 3 arrive while 1 is selected, 2 becomes selected. Only local
        // state changes here, and session.monitor is not called.
        for (RemoteSession.Monitor monitor : monitors) if (monitor.id == selectedMonitor) selected = monitor;
        selectedMonitor = selected.id; setMonitor(selected); refreshMonitorTabs();
    }

    private void refreshMonitorTabs() {
        // Tabs are rebuilt from availableMonitors on every call, and each tab stores only its
        // monitor id.
        monitorTabs.removeAllViews();
        for (RemoteSession.Monitor monitor : availableMonitors) {
            Button tab = new Button(this); tab.setText(String.valueOf(monitor.id)); tab.setTextSize(12);
            tab.setAllCaps(false); tab.setMinWidth(0); tab.setMinimumWidth(0);
            tab.setMinHeight(0); tab.setMinimumHeight(0); tab.setPadding(0, 0, 0, 0);
            tab.setSelected(monitor.id == selectedMonitor);
            tab.setTextColor(tab.isSelected() ? NAVY : Color.WHITE);
            tab.setBackground(shape(tab.isSelected() ? MINT : 0xFF284C65, 1));
            tab.setContentDescription("화면 " + monitor.id + "로 전환");
            tab.setOnClickListener(view -> selectMonitor(monitor.id));
            LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(dp(32), dp(32));
            tabParams.setMargins(dp(1), 0, dp(1), 0);
            monitorTabs.addView(tab, tabParams);
        }
        monitorSwitcher.setVisibility(availableMonitors.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * An id not in the list is ignored. The keyboard is flushed and touches released before
     * asking, and local state changes only if session.monitor returns true.
     */
    private void selectMonitor(int monitorId) {
        for (RemoteSession.Monitor monitor : availableMonitors) {
            if (monitor.id != monitorId) continue;
            hideKeyboard(true); releaseTouch();
            if (session.monitor(monitor.id)) { selectedMonitor = monitor.id; setMonitor(monitor); refreshMonitorTabs(); }
            break;
        }
    }

    private void setMonitor(RemoteSession.Monitor monitor) {
        // The viewport is reset only when the monitor id or size changes, so the same monitor
        // arriving again keeps the current zoom and pan.
        if (viewportMonitor != monitor.id || monitorWidth != monitor.width || monitorHeight != monitor.height) {
            releaseTouch(); // viewport 좌표가 바뀌기 전에 기존 버튼을 모두 놓음
            viewport.reset(); viewportMonitor = monitor.id;
        }
        monitorWidth = monitor.width; monitorHeight = monitor.height;
        // Clamps only the upper bound. For example, a pointer at x 2500 becomes 1919 on a monitor
        // 1920 wide.
        pointerX = Math.min(pointerX, monitorWidth - 1);
        pointerY = Math.min(pointerY, monitorHeight - 1);
        updateVideoLayout(); cursor.invalidate();
    }
    @Override public void onPermission(boolean enabled, String kind) {
        // Only the "control" kind is handled. Revoking it releases held buttons and closes the
        // keyboard.
        if ("control".equals(kind)) { allowed = enabled; if (!enabled) { releaseTouch(); hideKeyboard(); } }
    }

    @Override public void onTextFocus(boolean available, boolean secure) {
        // Focus notices are ignored unless the remote panel is visible, control is allowed and the
        // session is connected.
        if (!remoteVisible || !allowed || !session.isConnected()) return;
        if (!available) { hideKeyboard(); return; }
        keyboardOpen = true;
        remoteIme.setActive(true, secure);
        remoteIme.requestFocus();
        // 입력 상태를 새로 시작한 뒤 키보드를 표시
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // restartInput drops any editor state left from an earlier field before the keyboard is
        // shown.
        imm.restartInput(remoteIme); imm.showSoftInput(remoteIme, InputMethodManager.SHOW_IMPLICIT);
    }

    private RemoteImeView remoteIme;
    private boolean keyboardOpen; private boolean imeSeen;

    private void hideKeyboard() { hideKeyboard(false); }

    private void hideKeyboard(boolean flushPending) {
        // With flushPending, pending keyboard text is finished first, but only while the keyboard
        // is open, the session is connected and control is allowed.
        if (flushPending && keyboardOpen && remoteIme != null
                && session.isConnected() && allowed) remoteIme.finishPending();
        // Both flags are cleared first, so the insets listener cannot detect this close again.
        keyboardOpen = false; imeSeen = false;
        // The remote side is told that text focus has ended on every call, even when no keyboard
        // was open.
        if (session != null) session.cancelTextFocus();
        if (remoteIme != null) { remoteIme.setActive(false, false); remoteIme.clearFocus();
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                remoteIme.getWindowToken(), 0); }
    }

    /**
     * embedded true means the pointer is already visible in the video, so the drawn arrow is
     * turned off.
     */
    @Override public void onCursorMode(boolean value) { embedded = value; cursor.invalidate(); }

    private void showHome() {
        hideKeyboard(); remoteVisible = false; home.setVisibility(View.VISIBLE); remote.setVisibility(View.GONE);
        // The keep-screen-on flag is held only while the remote panel is shown.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); applyFullscreen();
    }

    private void showRemote() {
        remoteVisible = true; home.setVisibility(View.GONE); remote.setVisibility(View.VISIBLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); applyFullscreen();
        toast("뒤로 가기에서 화면 전환·보기 맞춤·연결 종료");
    }

    // 전체화면이면 시스템 바 + 노치 여백 숨김, 일반화면이면 둘 다 표시 (뒤로 가기 메뉴로 전환)
    private void applyFullscreen() {
        // Fullscreen applies only to the remote panel, so the home panel always keeps its system
        // bars.
        boolean full = remoteVisible && immersive;
        // In normal mode root fits system windows again, and the keyboard padding from the insets
        // listener is dropped.
        root.setFitsSystemWindows(!full); if (!full) root.setPadding(0, 0, 0, 0); // 일반화면에서는 키보드 bottom 패딩 비우기
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) { // 전체화면에서는 카메라 영역까지 사용 허용
            WindowManager.LayoutParams p = getWindow().getAttributes();
            p.layoutInDisplayCutoutMode = full ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                    : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
            getWindow().setAttributes(p);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // API 30 and up uses the insets controller, where a swipe shows the bars for a short
            // time without leaving fullscreen.
            getWindow().setDecorFitsSystemWindows(!full);
            WindowInsetsController c = getWindow().getInsetsController();
            if (c != null) {
                c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                if (full) c.hide(WindowInsets.Type.systemBars());
                else c.show(WindowInsets.Type.systemBars());
            }
        } else getWindow().getDecorView().setSystemUiVisibility(full
                ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION : 0);
        screen.requestLayout(); // 패딩 갱신 후 레이아웃 재계산
    }

    private void showRemoteMenu() {
        // The keyboard and held inputs are cleared before the menu takes focus.
        hideKeyboard(true); releaseTouch();
        // A snapshot keeps the menu indices matched to the monitors shown, even if
        // availableMonitors changes while the dialog is open.
        List<RemoteSession.Monitor> monitors = new ArrayList<>(availableMonitors);
        List<String> options = new ArrayList<>();
        options.add("화면 맞춤");
        options.add(immersive ? "전체화면 해제" : "전체화면");
        for (RemoteSession.Monitor monitor : monitors)
            options.add("화면 " + monitor.id + (monitor.id == selectedMonitor ? " · 현재 화면" : ""));
        options.add("연결 종료");
        new AlertDialog.Builder(this).setTitle("원격 화면")
                .setItems(options.toArray(new String[0]), (dialog, which) -> {
                    // Items are fit, fullscreen toggle, one per monitor, then disconnect. With
                    // monitors 1 and 2 there are five items, and item 3 selects monitors.get(1),
                    // which is monitor 2.
                    if (which == 0) { viewport.reset(); updateVideoLayout(); }
                    else if (which == 1) { immersive = !immersive; applyFullscreen(); }
                    else if (which == options.size() - 1) confirmDisconnect();
                    else selectMonitor(monitors.get(which - 2).id);
                })
                .setNegativeButton("계속 보기", null)
                .setOnDismissListener(dialog -> applyFullscreen()).show();
    }

    private RectF videoBounds() {
        // The on-screen rectangle of the remote monitor image, taken from the viewport. It is only
        // current after updateVideoLayout has called resize.
        return new RectF(viewport.left(), viewport.top(), viewport.left() + viewport.scaledWidth(),
                viewport.top() + viewport.scaledHeight());
    }

    private void updateVideoLayout() {
        // Skipped before the first layout, and the layout listener on screen calls it again once a
        // size exists.
        if (screen.getWidth() <= 0 || screen.getHeight() <= 0) return;
        viewport.resize(screen.getWidth(), screen.getHeight(), monitorWidth, monitorHeight);
        RectF bounds = videoBounds();
        // The decoded frame size is used when known, and otherwise the viewport's fitted size.
        int width = frameWidth > 0 ? frameWidth : viewport.fittedWidth();
        int height = frameHeight > 0 ? frameHeight : viewport.fittedHeight();
        FrameLayout.LayoutParams video = (FrameLayout.LayoutParams) renderer.getLayoutParams();
        if (video.width != width || video.height != height) {
            video.width = width; video.height = height; video.gravity = Gravity.TOP | Gravity.LEFT;
            renderer.setLayoutParams(video);
        }
        // 렌더러는 프레임 크기로 배치하고, scale과 translation으로 viewport 영역에 맞춘다.
        renderer.setPivotX(0); renderer.setPivotY(0);
        // The pivot is set to 0 so that translation places the top-left corner. For example, a
        // 1920x1080 frame shown in bounds 960 wide gets scaleX 0.5.
        renderer.setScaleX(bounds.width() / width); renderer.setScaleY(bounds.height() / height);
        renderer.setTranslationX(bounds.left); renderer.setTranslationY(bounds.top);
        if (cursor != null) cursor.invalidate();
    }

    private boolean touch(View view, MotionEvent event) {
        // 연결되지 않았으면 진행 중인 터치 제스처를 정리하고 입력을 소비
        if (!session.isConnected()) { touchController.cancel(); return true; }
        // 새 터치가 시작되면 열린 키보드를 닫음
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) hideKeyboard(true);
        return touchController.onTouch(event, allowed);
    }

    /**
     * Rounds to the nearest pixel, so 959.5 becomes 960.
     */
    private int x() { return (int) Math.round(pointerX); }

    private int y() { return (int) Math.round(pointerY); }

    /**
     * Cancels the local gesture and releases any buttons or keys the session holds. The null
     * checks allow calls before either object exists.
     */
    private void releaseTouch() {
        if (touchController != null) touchController.cancel();
        if (session != null) session.releaseInputs();
    }

    private void confirmDisconnect() {
        // Held inputs are released before asking, so nothing stays pressed while the dialog is
        // open.
        releaseTouch();
        new AlertDialog.Builder(this).setTitle("PC 연결을 종료할까요?")
                .setNegativeButton("유지", null)
                .setPositiveButton("연결 종료", (dialog, which) -> { session.disconnect(); showHome(); }).show();
    }

    /** 원격 화면에서는 키보드를 닫거나 원격 메뉴를 열고, 연결 중에는 연결을 취소함. */
    @Override public void onBackPressed() {
        // Back closes an open keyboard first, and only a second press opens the remote menu.
        if (remoteVisible) {
            if (keyboardOpen) hideKeyboard(true);
            else showRemoteMenu();
        } else if (busy) {
            session.disconnect(); setBusy(false);
        } else super.onBackPressed();
    }

    @Override protected void onPause() {
        // Leaving the screen releases held buttons and ends remote text input.
        releaseTouch(); hideKeyboard(); super.onPause();
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Fullscreen is re-applied when focus returns, for example after a dialog or the
        // notification shade.
        if (!hasFocus) { releaseTouch(); hideKeyboard(); } // 포커스를 잃으면 눌린 입력과 키보드 정리
        else applyFullscreen();
    }

    @Override protected void onStop() {
        // An active session is ended when the activity is no longer visible, and the form shows
        // why.
        if (session != null && session.isActive()) {
            session.disconnect(); setBusy(false); showHome();
            homeStatus.setText("앱을 벗어나 연결을 종료했습니다. 다시 연결할 수 있습니다.");
        } super.onStop();
    }

    @Override public void onConfigurationChanged(Configuration config) {
        // A configuration change can alter screen size and insets, so held inputs are released and
        // fullscreen is re-applied.
        super.onConfigurationChanged(config); releaseTouch(); hideKeyboard();
        applyFullscreen(); cursor.invalidate();
    }

    @Override protected void onDestroy() {
        // Set first so that state and frame callbacks arriving during teardown return early.
        shuttingDown = true;
        // The sink is removed before the session is disposed, and the renderer is released before
        // egl, whose context it uses.
        if (video != null) { video.removeSink(renderer); video = null; }
        if (session != null) session.dispose();
        if (renderer != null) renderer.release();
        if (egl != null) egl.release();
        super.onDestroy();
    }

    // 원격 커서가 영상에 포함되지 않을 때 포인터 위치에 화살표를 그림
    private final class CursorView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        CursorView() { super(MainActivity.this); setContentDescription("원격 PC 화면 터치 영역"); }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Nothing is drawn when the remote draws its own cursor or when the remote panel is
            // hidden.
            if (embedded || !remoteVisible) return;
            RectF bounds = videoBounds();
            // Maps remote pixels into the view. For example, pointerX 960 on a 1920-wide monitor
            // with bounds from 0 to 1000 gives cx 500.
            float cx = bounds.left + (float) (pointerX / monitorWidth) * bounds.width();
            float cy = bounds.top + (float) (pointerY / monitorHeight) * bounds.height();
            canvas.save();
            // Clipping to the video bounds keeps an arrow near the edge from painting over the
            // letterbox.
            canvas.clipRect(bounds);
            // The arrow's tip is exactly at the pointer position, and the shape extends down and
            // right from it.
            Path arrow = new Path(); arrow.moveTo(cx, cy);
            arrow.lineTo(cx + dp(4), cy + dp(17)); arrow.lineTo(cx + dp(8), cy + dp(11));
            arrow.lineTo(cx + dp(15), cy + dp(10)); arrow.close();
            // Filled white and then stroked navy, so the arrow shows on both light and dark
            // content.
            paint.setStyle(Paint.Style.FILL); paint.setColor(Color.WHITE); canvas.drawPath(arrow, paint);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(1)); paint.setColor(NAVY); canvas.drawPath(arrow, paint);
            canvas.restore();
        }
    }

    private LinearLayout column(int color) {
        LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(color); return layout;
    }
    private LinearLayout row() {
        LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL); return layout;
    }
    private TextView label(String value, int size, int color) {
        TextView view = new TextView(this); view.setText(value); view.setTextSize(size);
        view.setTextColor(color); view.setLineSpacing(dp(2), 1.08f); return view;
    }
    private Button button(String text, boolean primary) {
        Button button = new Button(this); button.setText(text); button.setTextSize(14);
        button.setAllCaps(false); button.setMinHeight(0); button.setMinimumHeight(0);
        button.setMinWidth(dp(64)); button.setPadding(dp(14), dp(6), dp(14), dp(6));
        // Primary buttons are teal with white text, and the others pale with ink text, all with 8
        // dp corners.
        button.setTextColor(primary ? Color.WHITE : INK); button.setBackground(shape(primary ? TEAL : 0xFFE5EEF2, 8));
        return button;
    }
    private EditText field(String hint, int type) {
        EditText edit = new EditText(this); edit.setSingleLine(true); edit.setTextSize(18);
        edit.setTextColor(INK); edit.setHintTextColor(0xFF7E909C); edit.setHint(hint);
        edit.setInputType(type); edit.setPadding(dp(12), dp(8), dp(12), dp(8));
        GradientDrawable border = shape(0xFFF4F7F9, 7); border.setStroke(dp(1), 0xFFD3DFE5);
        edit.setBackground(border);
        // Autofill is turned off for these fields, and saved credentials come only from the store.
        edit.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        return edit;
    }
    private GradientDrawable shape(int color, int radius) {
        // The radius is given in dp and converted to pixels.
        GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(dp(radius)); return drawable;
    }
    /**
     * Converts dp to pixels with rounding. For example, a density of 2.75 turns dp(4) into 11.
     */
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * Also sets a fixed 7 dp bottom padding and zero side padding, replacing any earlier padding.
     */
    private void padTop(View view, int value) { view.setPadding(0, dp(value), 0, dp(7)); }
    private void toast(String value) { Toast.makeText(this, value, Toast.LENGTH_SHORT).show(); }
}

/*
 * Turns soft-keyboard and hardware-key input into calls on an Output sink that takes text runs and
 * named key down/up events. The view offers itself as a text editor only while active, and each
 * onCreateInputConnection discards the previous RemoteConnection and bumps generation, so calls on
 * a stale connection fail valid(). The connection holds composing text in its own buffer and sends
 * it only on commit or finishComposingText. Deletes edit that buffer while it has content and
 * otherwise become Backspace or Delete presses. Keys sent down with a modifier or chord are
 * tracked in held so discarding a connection releases them.
 */
package com.solvotix.android;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import java.util.LinkedHashMap;
import java.util.Map;

final class RemoteImeView extends View {
    /**
     * Both methods return false when the sink did not take the event, and every caller here treats
     * that as failure and stops sending the rest of its input.
     */
    interface Output {
        boolean text(String value); boolean key(String key, String code, boolean down);
    }
    /**
     * MAX_TEXT caps committed and composing text and the text read around the cursor, in chars;
     * MAX_DELETE caps each delete count, which also bounds how many Backspace or Delete presses
     * one deleteRemote call can send.
     */
    private static final int MAX_TEXT = 4096, MAX_DELETE = 128;
    /**
     * generation rises on every discard, so a connection created with epoch n stops being valid
     * once setActive runs or another connection is created.
     */
    private final Output output; private boolean active, password; private long generation; private RemoteConnection connection;
    RemoteImeView(Context context, Output output) {
        super(context); this.output = output; setFocusable(true); setFocusableInTouchMode(true);
        setImportantForAutofill(IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }
    /**
     * The old connection is discarded before the mode changes; the password flag only affects the
     * next onCreateInputConnection, where inputType is built from it.
     */
    void setActive(boolean active, boolean password) { discardConnection(); this.active = active; this.password = password; }
    void reset() { setActive(false, false); }
    /**
     * Returns true when there is nothing to flush; otherwise the whole pending buffer goes through
     * emit and the result is whether that succeeded.
     */
    boolean finishPending() { return connection == null || !connection.valid() || connection.finishComposingText(); }
    /**
     * The old connection is discarded before the field is cleared so its held keys are released
     * through output, and the generation bump invalidates any reference the input method still
     * keeps.
     */
    private void discardConnection() { if (connection != null) connection.discard(); connection = null; generation++; }
    @Override public boolean onCheckIsTextEditor() { return active; }
    @Override public InputConnection onCreateInputConnection(EditorInfo info) {
        // Returning null while inactive gives the input method no connection; only one connection
        // is live at a time, so the previous one is dropped first.
        if (!active) return null; discardConnection();
        // Non-password input is multi-line, so the keyboard may send line breaks, which emit turns
        // into Enter presses.
        info.inputType = InputType.TYPE_CLASS_TEXT | (password ? InputType.TYPE_TEXT_VARIATION_PASSWORD
            : InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        info.imeOptions = EditorInfo.IME_ACTION_NONE | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_FLAG_NO_EXTRACT_UI
            | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING; info.initialSelStart = info.initialSelEnd = 0;
        // Caps mode 0 agrees with getCursorCapsMode, and an empty MIME list declares no rich
        // content support.
        info.initialCapsMode = 0; info.contentMimeTypes = new String[0];
        connection = new RemoteConnection(generation); return connection;
    }
    /**
     * Hardware keys go through the connection's sendKeyEvent so they share held-key tracking with
     * keyboard input; the view's default handling runs only when there is no connection or it
     * rejects the event.
     */
    @Override public boolean onKeyDown(int code, KeyEvent event) { return (connection != null && connection.sendKeyEvent(event)) || super.onKeyDown(code, event); }
    @Override public boolean onKeyUp(int code, KeyEvent event) { return (connection != null && connection.sendKeyEvent(event)) || super.onKeyUp(code, event); }
    /**
     * Rejects text longer than MAX_TEXT, any unpaired surrogate and control characters other than
     * newline, carriage return and tab; for example a high surrogate as the last char, or a bell
     * char, makes it return false.
     */
    private static boolean validText(String value) {
        if (value.length() > MAX_TEXT) return false;
        for (int i = 0; i < value.length(); i++) { char c = value.charAt(i);
            // The ++i consumes the low surrogate once it is checked, so the loop does not test it
            // again as a lone low surrogate.
            if (Character.isHighSurrogate(c)) { if (i + 1 >= value.length() || !Character.isLowSurrogate(value.charAt(++i))) return false; }
            else if (Character.isLowSurrogate(c) || (Character.isISOControl(c) && c != '\n' && c != '\r' && c != '\t')) return false; }
        return true;
    }
    /**
     * Created in editable mode over its own pending buffer, so the inherited composing and
     * selection methods edit pending and nothing reaches the sink until a commit.
     */
    private final class RemoteConnection extends BaseInputConnection {
        /**
         * held maps code to key for every key currently down on the sink; insertion order makes
         * discard release keys in the order they were pressed.
         */
        private final Editable pending = new SpannableStringBuilder(); private final Map<String, String> held = new LinkedHashMap<>();
        private final long epoch; private boolean closed;
        /**
         * Setting the selection to 0 makes the fresh buffer report cursor 0 instead of -1 to the
         * selection getters used below.
         */
        RemoteConnection(long epoch) { super(RemoteImeView.this, true); this.epoch = epoch; Selection.setSelection(pending, 0); }
        /**
         * A connection counts only if the view is active, this connection was not closed, its
         * epoch is current and it is still the view's connection.
         */
        private boolean valid() { return active && !closed && epoch == generation && connection == this; }
        @Override public Editable getEditable() { return pending; }
        @Override public int getCursorCapsMode(int value) { return 0; }
        /**
         * clearSpans also drops the composing span and the selection, so the cursor is set back to
         * 0 before the input method is told.
         */
        private void clearPending() { pending.clear(); pending.clearSpans(); Selection.setSelection(pending, 0); notifySelection(); }
        private void notifySelection() {
            // Reports pending's selection and composing span so the input method's cursor stays in
            // step with the buffer; nothing is reported once the connection is invalid.
            if (!valid()) return; InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (manager != null) manager.updateSelection(RemoteImeView.this, Selection.getSelectionStart(pending), Selection.getSelectionEnd(pending),
                getComposingSpanStart(pending), getComposingSpanEnd(pending));
        }
        /**
         * closed is set first so valid() fails and clearPending sends no selection update; each
         * held key then gets an up event whatever the sink returns.
         */
        void discard() { closed = true; clearPending(); for (Map.Entry<String, String> entry : held.entrySet()) output.key(entry.getValue(), entry.getKey(), false);
            held.clear(); }
        /**
         * The current connection goes through discardConnection so the view's field and generation
         * also change; a stale one is only discarded, and super runs even if that throws.
         */
        @Override public void closeConnection() { try { if (RemoteImeView.this.connection == this) discardConnection(); else discard(); } finally { super.closeConnection(); } }
        /**
         * Batch edits are not buffered; both ends only report whether the connection is still
         * usable.
         */
        @Override public boolean beginBatchEdit() { return valid(); }
        @Override public boolean endBatchEdit() { return valid(); }
        /**
         * The replaced range is the composing span, or the selection when there is none, and the
         * result must fit MAX_TEXT: with 4090 chars and the cursor at the end, a 7-char
         * composition gives 4090 - 0 + 7 = 4097 and is rejected.
         */
        @Override public boolean setComposingText(CharSequence text, int cursor) {
            if (!valid() || text == null || text.length() > MAX_TEXT) return false;
            int start = getComposingSpanStart(pending), end = getComposingSpanEnd(pending);
            if (start < 0 || end < 0) { start = Selection.getSelectionStart(pending); end = Selection.getSelectionEnd(pending); }
            if (pending.length() - Math.abs(end - start) + text.length() > MAX_TEXT) return false;
            boolean ok = super.setComposingText(text.toString(), cursor); notifySelection(); return ok;
        }
        @Override public boolean setComposingRegion(int start, int end) {
            // Both ends must lie within pending, so the input method cannot mark text outside the
            // local buffer.
            if (!valid() || start < 0 || end < 0 || start > pending.length() || end > pending.length()) return false;
            boolean ok = super.setComposingRegion(start, end); notifySelection(); return ok;
        }
        @Override public boolean setSelection(int start, int end) {
            if (!valid() || start < 0 || end < 0 || start > pending.length() || end > pending.length()) return false;
            boolean ok = super.setSelection(start, end); notifySelection(); return ok;
        }
        /**
         * Committed text replaces the whole pending buffer, composing text included, and goes to
         * the sink through emit; the cursor argument is not used because pending is emptied.
         */
        @Override public boolean commitText(CharSequence text, int cursor) {
            if (!valid() || text == null || text.length() > MAX_TEXT) return false; String value = text.toString();
            if (!validText(value)) return false; clearPending(); return emit(value);
        }
        @Override public boolean commitCompletion(CompletionInfo completion) {
            return completion != null && commitText(completion.getText(), 1);
        }
        /**
         * Sends the whole pending buffer, not only the composing span; pending is cleared before
         * validation, so invalid text is dropped, and an empty buffer emits nothing and returns
         * true.
         */
        @Override public boolean finishComposingText() {
            if (!valid()) return false; String value = pending.toString(); clearPending();
            return validText(value) && emit(value);
        }
        @Override public CharSequence getTextBeforeCursor(int length, int flags) {
            // Surrounding text comes only from pending, capped at MAX_TEXT, and flags are forced
            // to 0 so no styled spans are returned.
            return valid() && length >= 0 ? super.getTextBeforeCursor(Math.min(length, MAX_TEXT), 0) : ""; }
        @Override public CharSequence getTextAfterCursor(int length, int flags) {
            return valid() && length >= 0 ? super.getTextAfterCursor(Math.min(length, MAX_TEXT), 0) : ""; }
        @Override public CharSequence getSelectedText(int flags) { return valid() ? super.getSelectedText(0) : ""; }
        /**
         * While pending has content the delete stays local, clamped to the buffer, and nothing
         * reaches the sink; with an empty buffer before=2 becomes two Backspace presses.
         */
        @Override public boolean deleteSurroundingText(int before, int after) {
            if (!valid() || before < 0 || after < 0 || before > MAX_DELETE || after > MAX_DELETE) return false;
            return pending.length() > 0 ? deleteLocal(before, after, false) : deleteRemote(before, after);
        }
        @Override public boolean deleteSurroundingTextInCodePoints(int before, int after) {
            if (!valid() || before < 0 || after < 0 || before > MAX_DELETE || after > MAX_DELETE) return false;
            return pending.length() > 0 ? deleteLocal(before, after, true) : deleteRemote(before, after);
        }
        /**
         * Works on the normalized selection and clamps counts to the text on each side. Example:
         * pending "abcdef", cursor at 3, before=2, after=1 gives beforeStart=1 and afterEnd=4,
         * leaving "aef" with the cursor at 1.
         */
        private boolean deleteLocal(int before, int after, boolean byCodePoints) {
            int start = Math.min(Selection.getSelectionStart(pending), Selection.getSelectionEnd(pending)),
                end = Math.max(Selection.getSelectionStart(pending), Selection.getSelectionEnd(pending));
            if (start < 0 || end < 0) return false;
            int beforeStart = byCodePoints ? Character.offsetByCodePoints(pending, start,
                -Math.min(before, Character.codePointCount(pending, 0, start))) : Math.max(0, start - before);
            int afterEnd = byCodePoints ? Character.offsetByCodePoints(pending, end,
                Math.min(after, Character.codePointCount(pending, end, pending.length()))) : Math.min(pending.length(), end + after);
            // A boundary that falls inside a surrogate pair is widened so the pair is removed
            // whole.
            if (beforeStart > 0 && beforeStart < pending.length() && Character.isLowSurrogate(pending.charAt(beforeStart))
                && Character.isHighSurrogate(pending.charAt(beforeStart - 1))) beforeStart--;
            if (afterEnd > 0 && afterEnd < pending.length() && Character.isLowSurrogate(pending.charAt(afterEnd))
                && Character.isHighSurrogate(pending.charAt(afterEnd - 1))) afterEnd++;
            // The text after the selection is removed first so start and beforeStart still point
            // at the same chars when the text before it is removed.
            pending.delete(end, afterEnd); pending.delete(beforeStart, start);
            // The selected text itself is kept and stays selected, shifted left by the number of
            // chars removed before it.
            Selection.setSelection(pending, beforeStart, end - (start - beforeStart)); notifySelection(); return true;
        }
        private boolean deleteRemote(int before, int after) {
            // Stops at the first rejected press; presses already sent are not undone.
            for (int i = 0; i < before; i++) if (!press("Backspace", "Backspace")) return false;
            for (int i = 0; i < after; i++) if (!press("Delete", "Delete")) return false;
            return true;
        }
        /**
         * Any editor action flushes composing text and then sends one Enter press, whatever the
         * action id.
         */
        @Override public boolean performEditorAction(int action) { return valid() && finishComposingText() && press("Enter", "Enter"); }
        @Override public boolean performContextMenuAction(int id) { return false; }
        @Override public boolean sendKeyEvent(KeyEvent event) {
            // ACTION_MULTIPLE carries a string that is committed as text; other events are checked
            // in this order: modifier or chorded keys, keys already held, delete keys, navigation
            // keys, then printable characters.
            if (!valid() || event == null) return false; int action = event.getAction(), code = event.getKeyCode();
            if (action == KeyEvent.ACTION_MULTIPLE) { String value = event.getCharacters();
                return value != null && finishComposingText() && commitText(value, 1); }
            if (action != KeyEvent.ACTION_DOWN && action != KeyEvent.ACTION_UP) return false; boolean down = action == KeyEvent.ACTION_DOWN;
            String[] names = keyName(code); boolean modifier = isModifier(code);
            boolean chord = event.isCtrlPressed() || event.isAltPressed() || event.isMetaPressed();
            if (modifier || chord) {
                if (names == null) return false;
                // A chorded non-modifier key flushes composing text first so that text reaches the
                // sink before the shortcut.
                if (down && !modifier && !finishComposingText()) return false;
                // A repeated down for a key already held is swallowed, so auto-repeat sends one
                // down event.
                if (down && held.containsKey(names[1])) return true;
                boolean ok = output.key(names[0], names[1], down);
                // held changes only when the sink accepted the event, so a rejected up leaves the
                // key to be released by discard.
                if (ok && down) held.put(names[1], names[0]); if (ok && !down) held.remove(names[1]); return ok;
            }
            // A key that went down in a chord gets its up forwarded even after the modifier is
            // released, keeping down and up paired on the sink.
            if (names != null && held.containsKey(names[1])) { if (down) return true; boolean ok = output.key(names[0], names[1], false);
                if (ok) held.remove(names[1]); return ok; }
            // Delete keys act on down only, removing one code point locally or sending one remote
            // press; the up event is accepted without output.
            if (code == KeyEvent.KEYCODE_DEL || code == KeyEvent.KEYCODE_FORWARD_DEL)
                return !down || (code == KeyEvent.KEYCODE_DEL ? deleteSurroundingTextInCodePoints(1, 0) : deleteSurroundingTextInCodePoints(0, 1));
            // Each code listed here has a name in keyName, so names is not null; the full down and
            // up press goes out on down and the up event is accepted without output.
            if (code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_NUMPAD_ENTER || code == KeyEvent.KEYCODE_TAB
                || code == KeyEvent.KEYCODE_ESCAPE || code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT
                || code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN
                || code == KeyEvent.KEYCODE_MOVE_HOME || code == KeyEvent.KEYCODE_MOVE_END
                || code == KeyEvent.KEYCODE_PAGE_UP || code == KeyEvent.KEYCODE_PAGE_DOWN)
                return !down || (finishComposingText() && press(names[0], names[1]));
            // getUnicodeChar applies the event's meta state and returns 0 for keys with no
            // character; dead-key results carry the combining-accent bit, read as negative, so
            // they are rejected too.
            int codePoint = event.getUnicodeChar();
            if (codePoint <= 0 || !Character.isValidCodePoint(codePoint) || Character.isISOControl(codePoint)) return false;
            return !down || (finishComposingText() && emit(new String(Character.toChars(codePoint))));
        }
        private boolean press(String key, String code) {
            // The code sits in held between down and up, so if the up is rejected the key stays
            // held and discard releases it later.
            if (!valid()) return false; if (!output.key(key, code, true)) return false; held.put(code, key);
            boolean ok = output.key(key, code, false); if (ok) held.remove(code); return ok;
        }
        // Sends text runs as text; line breaks and tabs go out as Enter and Tab key presses.
        private boolean emit(String value) {
            if (!valid()) return false; int start = 0;
            for (int i = 0; i < value.length(); i++) { char character = value.charAt(i);
                if (character != '\n' && character != '\r' && character != '\t') continue;
                if (i > start && !output.text(value.substring(start, i))) return false;
                if (!press(character == '\t' ? "Tab" : "Enter", character == '\t' ? "Tab" : "Enter")) return false;
                // A carriage return followed by a newline counts as one line break, so "ab\r\ncd"
                // sends text "ab", one Enter press, then text "cd".
                if (character == '\r' && i + 1 < value.length() && value.charAt(i + 1) == '\n') i++; start = i + 1;
            }
            // The trailing run is sent only if non-empty, so text ending in a line break, or empty
            // text, needs no extra call.
            return start == value.length() || output.text(value.substring(start));
        }
    }
    private static boolean isModifier(int code) { return code == KeyEvent.KEYCODE_ALT_LEFT || code == KeyEvent.KEYCODE_ALT_RIGHT
        || code == KeyEvent.KEYCODE_SHIFT_LEFT || code == KeyEvent.KEYCODE_SHIFT_RIGHT
        || code == KeyEvent.KEYCODE_CTRL_LEFT || code == KeyEvent.KEYCODE_CTRL_RIGHT
        || code == KeyEvent.KEYCODE_META_LEFT || code == KeyEvent.KEYCODE_META_RIGHT; }
    /**
     * Returns {key, code} pairs named like web KeyboardEvent key and code values, or null when the
     * key is not mapped. Example: KEYCODE_B gives {"b", "KeyB"}; letters are always lowercase,
     * since shift state is ignored here.
     */
    private static String[] keyName(int code) { if (code >= KeyEvent.KEYCODE_A && code <= KeyEvent.KEYCODE_Z) { char value = (char) ('A' + code - KeyEvent.KEYCODE_A);
        return new String[] { String.valueOf(Character.toLowerCase(value)), "Key" + value }; }
        if (code >= KeyEvent.KEYCODE_0 && code <= KeyEvent.KEYCODE_9) { char value = (char) ('0' + code - KeyEvent.KEYCODE_0);
        return new String[] { String.valueOf(value), "Digit" + value }; }
        switch (code) { case KeyEvent.KEYCODE_ENTER: case KeyEvent.KEYCODE_NUMPAD_ENTER: return new String[] { "Enter", "Enter" };
        case KeyEvent.KEYCODE_DEL: return new String[] { "Backspace", "Backspace" };
        case KeyEvent.KEYCODE_FORWARD_DEL: return new String[] { "Delete", "Delete" };
        case KeyEvent.KEYCODE_TAB: return new String[] { "Tab", "Tab" }; case KeyEvent.KEYCODE_ESCAPE: return new String[] { "Escape", "Escape" };
        case KeyEvent.KEYCODE_SPACE: return new String[] { " ", "Space" };
        case KeyEvent.KEYCODE_CTRL_LEFT: return new String[] { "Control", "ControlLeft" };
        case KeyEvent.KEYCODE_CTRL_RIGHT: return new String[] { "Control", "ControlRight" };
        case KeyEvent.KEYCODE_SHIFT_LEFT: return new String[] { "Shift", "ShiftLeft" };
        case KeyEvent.KEYCODE_SHIFT_RIGHT: return new String[] { "Shift", "ShiftRight" };
        case KeyEvent.KEYCODE_ALT_LEFT: return new String[] { "Alt", "AltLeft" };
        case KeyEvent.KEYCODE_ALT_RIGHT: return new String[] { "Alt", "AltRight" };
        case KeyEvent.KEYCODE_META_LEFT: return new String[] { "Meta", "MetaLeft" };
        case KeyEvent.KEYCODE_META_RIGHT: return new String[] { "Meta", "MetaRight" };
        case KeyEvent.KEYCODE_MOVE_HOME: return new String[] { "Home", "Home" };
        case KeyEvent.KEYCODE_MOVE_END: return new String[] { "End", "End" };
        case KeyEvent.KEYCODE_PAGE_UP: return new String[] { "PageUp", "PageUp" };
        case KeyEvent.KEYCODE_PAGE_DOWN: return new String[] { "PageDown", "PageDown" };
        case KeyEvent.KEYCODE_DPAD_LEFT: return new String[] { "ArrowLeft", "ArrowLeft" };
        case KeyEvent.KEYCODE_DPAD_RIGHT: return new String[] { "ArrowRight", "ArrowRight" };
        case KeyEvent.KEYCODE_DPAD_UP: return new String[] { "ArrowUp", "ArrowUp" };
        case KeyEvent.KEYCODE_DPAD_DOWN: return new String[] { "ArrowDown", "ArrowDown" }; default: return null; }
    }
}

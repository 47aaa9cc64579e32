package com.solvotix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.CheckBox;


import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class HomeScreenTest extends Harness {
    private CheckBox remember() { return find(CheckBox.class, box -> true); }

    @Test public void launchShowsHomeAndKeepsThePhoneNumber() {
        launch();
        for (String shown : new String[]{"PC 연결", "PC 연결하기", "저장된 PC 없음", "이 기기에 PC 번호와 비밀번호 저장"})
            assertTrue(shown, text(shown).isShown());
        assertTrue(homeShown() && field("상시 접속 비밀번호").isShown());
        String number = text("이 휴대폰 고유번호").getText().toString();
        controller.pause().stop().destroy();
        launch();
        assertEquals(number, text("이 휴대폰 고유번호").getText().toString());
    }

    @Test public void rememberSavesEncryptedAndFillsTheNextLaunch() throws Exception {
        launch();
        for (String[] pc : new String[][]{{"111122223333", "first"}, {"444455556666", "second"}, {"111122223333", "changed"}}) {
            connect(pc[0], pc[1], true);
            await("no server", () -> button("PC 연결하기") != null);
        }
        assertEquals("저장된 PC 2대", text("저장된 PC").getText().toString());
        String stored = activity.getSharedPreferences(SavedPcStore.PREFS, Context.MODE_PRIVATE).getString("entries_ciphertext", "");
        assertFalse(stored.isEmpty() || stored.contains("changed") || stored.contains("111122223333"));
        controller.pause().stop().destroy();
        launch();
        assertEquals("111122223333", field("PC 번호").getText().toString());
        assertEquals("changed", field("상시 접속 비밀번호").getText().toString());
        assertTrue(remember().isChecked());
        connect("111122223333", "changed", false);
        List<SavedPcStore.Entry> left = new SavedPcStore(activity).list();
        assertEquals(1, left.size());
        assertEquals("444455556666", left.get(0).pcNumber);
        assertEquals("저장된 PC 1대", text("저장된 PC").getText().toString());
    }

    @Test public void savedListChoosesAndDeletes() throws Exception {
        launch();
        button("목록").performClick();
        assertEquals("저장된 PC가 없습니다.", ShadowToast.getTextOfLatestToast());
        SavedPcStore store = new SavedPcStore(activity);
        store.save("111122223333", "", "first");
        store.save("444455556666", "office", "second");
        field("PC 번호").setText("111122223333"); field("상시 접속 비밀번호").setText("first"); remember().setChecked(true);
        button("목록").performClick();
        choose("office · 444455556666");
        choose("선택");
        assertEquals("444455556666", field("PC 번호").getText().toString());
        assertEquals("second", field("상시 접속 비밀번호").getText().toString());
        field("PC 번호").setText("111122223333");
        button("목록").performClick();
        choose("111122223333");
        choose("이 PC 삭제");
        assertEquals("", field("상시 접속 비밀번호").getText().toString());
        assertFalse(remember().isChecked());
        assertEquals("저장된 PC 1대", text("저장된 PC").getText().toString());
        assertEquals("444455556666", store.list().get(0).pcNumber);
    }

    @Test public void unreadableStorageIsKeptUntilReset() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        new SavedPcStore(context).save("111122223333", "", "first");
        context.getSharedPreferences(SavedPcStore.PREFS, Context.MODE_PRIVATE).edit().putString("entries_ciphertext", "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA").commit();
        launch();
        assertEquals("저장된 PC 정보를 열 수 없습니다. 목록에서 저장 정보를 초기화할 수 있습니다.", status());
        try { new SavedPcStore(context).save("444455556666", "", "x"); fail("damaged data was overwritten"); } catch (Exception expected) { }
        connect("444455556666", "", true);
        assertEquals("PC 정보를 저장하지 못했습니다. 목록에서 저장 정보를 초기화한 뒤 다시 시도하세요.", status());
        button("목록").performClick();
        assertEquals("저장 정보 초기화", ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        confirm();
        assertEquals("저장된 PC 없음", text("저장된 PC").getText().toString());
        assertTrue(new SavedPcStore(context).list().isEmpty());
        assertNull(context.getSharedPreferences(SavedPcStore.PREFS, Context.MODE_PRIVATE).getString("entries_ciphertext", null));
    }

    @Test public void aLostKeyMakesTheIdentityUnreadableInsteadOfNew() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DeviceIdentityStore identities = new DeviceIdentityStore(context);
        String number = identities.loadOrCreate().number;
        assertEquals(number, new DeviceIdentityStore(context).loadOrCreate().number);
        java.security.KeyStore keys = java.security.KeyStore.getInstance("AndroidKeyStore"); keys.load(null);
        keys.deleteEntry(DeviceIdentityStore.ALIAS);
        try { identities.loadOrCreate(); fail("a new identity replaced an unreadable one"); } catch (Exception expected) { }
        assertTrue(context.getSharedPreferences(DeviceIdentityStore.PREFS, Context.MODE_PRIVATE).contains("entries_ciphertext"));
    }

    @Test public void aNumberThatIsNotTwelveDigitsIsRefused() {
        launch();
        connect("12345", "", false);
        assertEquals("PC 번호 12자리를 입력하세요.", String.valueOf(field("PC 번호").getError()));
        assertTrue(homeShown() && button("PC 연결하기").isEnabled());
    }
}

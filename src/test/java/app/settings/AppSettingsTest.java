/*
 * Checks that settings survive a save and reload and that BitFlags reads every bit, including the
 * sign bit. It also checks that a subscription counts only while its expiry lies ahead and that
 * checkPassword matches only the password its stored digest was built from. Settings are taken
 * from the running app, saved with saveTo and read back with initSettings.
 */
package app.settings;

import static org.junit.Assert.*;

import com.pelmezo.pdfscanner.ScanApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.MessageDigest;
import java.util.Date;

import app.util.AppUtils;
import app.util.BitFlags;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    @Test
    public void settingsSurviveSaveAndLoad() {
        ScanApp app = (ScanApp) RuntimeEnvironment.getApplication();
        AppSettings settings = app.settings;
        // A fresh application starts on its first launch and without premium.
        assertTrue(settings.isFirstLaunch());
        assertFalse(settings.isPremium());
        settings.paperSetting = new PaperSetting(PaperSetting.PaperSize.a4);
        settings.flags.setBit(1, true);
        settings.flags.setBit(2, false);
        settings.setRated(true);
        settings.saveTo(app);

        // initSettings replaces app.settings with what was saved, so the assertions below read the
        // stored values.
        app.initSettings();

        assertEquals(PaperSetting.PaperSize.a4, app.settings.paperSetting.getPaperSize());
        // The app lock reads back as on, following bit 1, which was set above.
        assertTrue(app.settings.isAppLock());
        assertFalse(app.settings.isFirstLaunch());
        // setRated is expected to be stored as bit 3 of the flags.
        assertTrue(app.settings.flags.getBit(3));
        assertFalse(app.settings.isPremium());
    }

    @Test
    public void flagsReadTheirBitsWhenTheHighestIsSet() {
        BitFlags flags = new BitFlags((byte) 0);
        // Setting bit 7 makes the byte negative (0x82 is -126), so getBit must still read each bit
        // correctly.
        flags.setBit(7, true);
        flags.setBit(1, true);
        assertTrue(flags.getBit(7));
        assertTrue(flags.getBit(1));
        assertFalse(flags.getBit(0));
    }

    @Test
    public void subscriptionExpiryValidatesOnlyInTheFuture() {
        AppSettings settings = ((ScanApp) RuntimeEnvironment.getApplication()).settings;
        settings.subType = "com.adstocash.scanner.year";
        // 86_400_000 ms is 24 hours, so the expiry lies one day ahead. Below it lies one day
        // behind, and isPremium must follow the result of validateSub.
        settings.setExpiry(new Date(System.currentTimeMillis() + 86_400_000L));
        assertTrue(settings.validateSub(true));
        assertTrue(settings.isPremium());

        settings.setExpiry(new Date(System.currentTimeMillis() - 86_400_000L));
        assertFalse(settings.validateSub(true));
        assertFalse(settings.isPremium());
    }

    @Test
    public void checkPasswordAcceptsOnlyTheStoredOne() throws Exception {
        AppSettings settings = ((ScanApp) RuntimeEnvironment.getApplication()).settings;
        settings.keySalt = new byte[]{1, 2, 3, 4, 5, 6, 7, 8};
        // The stored value is built the way checkPassword must rebuild it: the SHA-1 digest of the
        // key derived from the password and salt.
        settings.cipherData = MessageDigest.getInstance("SHA-1")
                .digest(AppUtils.deriveKey("1234".toCharArray(), settings.keySalt).getEncoded());

        assertTrue(settings.checkPassword("1234"));
        assertFalse(settings.checkPassword("4321"));
    }
}

/*
 * Checks LocaleManager's switch from English to Arabic: getText returns its first text while the
 * language is "en" and the second after setNewLocale(ctx, "ar"). getLanguage on the original ctx
 * reports "ar" afterwards too, while the returned context is the one whose configuration carries
 * the ar locale.
 */
package in.torrefen.gogarages;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import in.torrefen.gogarages.utils.LocaleManager;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class LocaleManagerTest {
    @Test
    public void newLocalePicksArabicText() {
        Context ctx = RuntimeEnvironment.getApplication();
        assertEquals("en", LocaleManager.INSTANCE.getLanguage(ctx));
        assertEquals("Home", LocaleManager.INSTANCE.getText(ctx, "Home", "الرئيسية"));
        Context ar = LocaleManager.INSTANCE.setNewLocale(ctx, "ar");
        assertEquals("ar", LocaleManager.INSTANCE.getLanguage(ctx));
        assertEquals("ar", ar.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("الرئيسية", LocaleManager.INSTANCE.getText(ctx, "Home", "الرئيسية"));
    }
}

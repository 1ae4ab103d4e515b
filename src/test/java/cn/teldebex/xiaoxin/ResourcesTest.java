/*
 * Checks the app's resources: a string read through the app's R class, the same id under both R
 * classes, and every translation. For en and zh-rTW, each string must keep the same format
 * specifiers, in the same order, as the default text, and the two sales-type strings must read the
 * same as by default.
 */
package cn.teldebex.xiaoxin;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Runs with the plain platform Application in place of the app's own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ResourcesTest {

    @Test
    public void readsAStringOfTheResourceApkThroughBothRClasses() {
        assertEquals("Xiaoxin", RuntimeEnvironment.getApplication().getString(R.string.app_name));
        // Both R classes must give the same id for the name.
        assertEquals(R.string.app_name, cn.teldebex.mjju.R.string.app_name);
    }

    @Test
    public void eachLanguageKeepsTheFormatsAndTheMarketTypesTheCodeComparesWith() throws IllegalAccessException {
        // The same field array is used for every language, so index i names the same string in
        // each list.
        Field[] strings = R.string.class.getFields();
        List<String> chinese = texts(strings);
        for (String language : new String[] { "en", "zh-rTW" }) {
            // Switches the language for the following reads.
            RuntimeEnvironment.setQualifiers(language);
            List<String> translated = texts(strings);
            for (int i = 0; i < strings.length; i++) {
                assertEquals(language + " " + strings[i].getName(), formats(chinese.get(i)), formats(translated.get(i)));
            }
            assertEquals("出售", RuntimeEnvironment.getApplication().getString(R.string.sales_type_offered));
            assertEquals("求购", RuntimeEnvironment.getApplication().getString(R.string.sales_type_wanted));
        }
    }

    private static List<String> texts(Field[] strings) throws IllegalAccessException {
        List<String> texts = new ArrayList<>();
        for (Field string : strings) {
            texts.add(RuntimeEnvironment.getApplication().getString(string.getInt(null)));
        }
        return texts;
    }

    private static List<String> formats(String text) {
        List<String> formats = new ArrayList<>();
        // Matches %, an optional one-digit position with $, then s, d or %; "%1$s共%2$d个" gives
        // [%1$s, %2$d].
        Matcher matcher = Pattern.compile("%(\\d\\$)?[sd%]").matcher(text);
        while (matcher.find()) {
            formats.add(matcher.group());
        }
        return formats;
    }
}

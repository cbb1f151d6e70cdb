package co.britelix.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher activity opens the editor screen. `mvn test -Dtest=StartTest` starts the app. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherOpensTheEditor() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("co.britelix.studio");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertEquals("استوديو الإعلانات", a.getTitle().toString());
        assertTrue(a.findViewById(android.R.id.content).isShown());
        assertEquals("اطلب الآن", a.cta.getText().toString());
        assertEquals("8", a.duration.getText().toString());
    }
}

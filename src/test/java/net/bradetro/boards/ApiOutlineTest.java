package net.bradetro.boards;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.NotificationManager;
import android.graphics.Region;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import java.util.Collections;

import kotlin.io.path.DirectoryEntriesReader$$ExternalSyntheticApiModelOutline0;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

@RunWith(ApiOutlineTest.KotlinInSandbox.class)
public class ApiOutlineTest {
    /** Robolectric leaves kotlin.* to the host's class loader, apart from the sandbox's Android classes. */
    public static final class KotlinInSandbox extends RobolectricTestRunner {
        public KotlinInSandbox(Class<?> test) throws InitializationError {
            super(test);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            InstrumentationConfiguration.Builder builder =
                new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method));
            builder.packagesToNotAcquire.remove("kotlin.");
            // Sandboxes are shared by configurations that compare equal, and equals() ignores the
            // packages: naming this host-side runner keeps the configuration's sandbox apart.
            builder.doNotAcquireClass(KotlinInSandbox.class.getName());
            return builder.build();
        }
    }

    @Test
    public void outlinedCallsReachTheirApis() {
        Uri uri = Uri.parse("content://media/external/images");
        assertEquals(uri, DirectoryEntriesReader$$ExternalSyntheticApiModelOutline0.m(uri, 1).getUri());
        Region region = new Region(0, 0, 10, 10);
        View view = new View(RuntimeEnvironment.getApplication());
        assertEquals(region, DirectoryEntriesReader$$ExternalSyntheticApiModelOutline0.m(Collections.singletonMap(region, view)).getRegionAt(0));
        EditorInfo editor = new EditorInfo();
        DirectoryEntriesReader$$ExternalSyntheticApiModelOutline0.m(editor, new String[] {"image/png"});
        assertArrayEquals(new String[] {"image/png"}, editor.contentMimeTypes);

        assertEquals(NotificationManager.IMPORTANCE_LOW,
            NotificationApiHelper.createChannel("thread_replies", "Відповіді", NotificationManager.IMPORTANCE_LOW).getImportance());
        assertEquals("thread_replies",
            NotificationApiHelper.createBuilder(RuntimeEnvironment.getApplication(), "thread_replies").build().getChannelId());
    }
}

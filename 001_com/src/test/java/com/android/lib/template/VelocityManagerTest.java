/*
 * Checks VelocityManager built with the app's package name. evaluate(String) fills an inline
 * template from the shared VelocityContext. setTemplate loads the raw resource of that name, which
 * evaluate() then renders. A missing resource throws ResourceNotFoundException and leaves an error
 * in the "Velocity" log tag.
 */
package com.android.lib.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.util.Log;

import org.apache.velocity.exception.ResourceNotFoundException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class VelocityManagerTest {

    @Test
    public void fillsInlineAndRawResourceTemplatesAndLogsToAndroid() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        VelocityManager vm = new VelocityManager( context.getPackageName(), context );
        vm.getVelocityContext().put( "name", "Ana" );
        assertEquals( "Hi Ana!", vm.evaluate( "Hi $name!" ) );
        vm.setTemplate( "greeting" );
        // The "greeting" raw resource must hold exactly this text, with its trailing newline.
        assertEquals( "Hola Ana, desde la plantilla.\n", vm.evaluate() );
        try {
            vm.setTemplate( "missing" );
            fail();
        } catch ( ResourceNotFoundException expected ) {
        }
        boolean logged = false;
        for ( ShadowLog.LogItem item : ShadowLog.getLogsForTag( "Velocity" ) ) {
            // One ERROR entry that names the missing template is enough to pass.
            logged |= item.type == Log.ERROR && item.msg.contains( "missing" );
        }
        assertTrue( logged );
    }
}

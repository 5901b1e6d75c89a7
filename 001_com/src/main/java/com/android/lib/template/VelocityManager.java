/*
 * Sets up the static Velocity engine so it logs through VelocityLogger and loads templates with
 * AndroidResourceLoader, then renders text against one VelocityContext. The constructor configures
 * the engine; a caller then fills the context, optionally picks a named template with setTemplate,
 * and calls evaluate. Because the engine settings are static, every new manager sets them again
 * for the whole process.
 */
package com.android.lib.template;

import android.content.Context;

import java.io.StringWriter;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;

public class VelocityManager {

    private String package_name;
    private Context context;
    private final String LOG_TAG=this.getClass().getName();
    private VelocityContext velocityContext;
    private Template template;

    public VelocityManager( String package_name, Context context ) throws Exception {
        this.context=context;
        this.package_name=package_name;
        try {
            setupVelocity();
            velocityContext = new VelocityContext();
        }
        catch ( Exception e ) {
            // Any setup failure is rethrown with the cause attached, so the original stack trace
            // is kept.
            throw new Exception( "Error al configurar " + LOG_TAG, e );
        }
    }

    public void setTemplate( String templateName ) {
        // The name is resolved by the "android" resource loader registered in setupVelocity.
        template = Velocity.getTemplate( templateName );
    }

    public String evaluate() {
        return evaluate( null );
    }

    /**
     * The parameter shadows the field: a non-null string is rendered inline and wins; otherwise
     * the stored template is merged; if both are null the result is "".
     */
    public String evaluate( String template ) {
        StringWriter sw = new StringWriter();
        if ( template != null ) {
            Velocity.evaluate( velocityContext, sw, LOG_TAG, template );
        }
        else if ( this.template != null ) {
            this.template.merge( velocityContext, sw );
        }
        return sw.toString();
    }

    public VelocityContext getVelocityContext() {
        return velocityContext;
    }

    public void setVelocityContext( VelocityContext velocityContext ) {
        this.velocityContext = velocityContext;
    }

    private void setupVelocity() throws Exception {
        Velocity.setProperty( "runtime.log.logsystem.class", com.android.lib.template.VelocityLogger.class.getName() );
        Velocity.setProperty( Velocity.RESOURCE_LOADER, "android" );
        Velocity.setProperty( "android.resource.loader.class", com.android.lib.template.AndroidResourceLoader.class.getName() );
        Velocity.setProperty( "android.content.res.Resources", this.context.getResources() );
        Velocity.setProperty( "packageName", this.package_name );
        // Called only after every property is set, because init reads the configuration it is
        // given at that point.
        Velocity.init();
    }
}

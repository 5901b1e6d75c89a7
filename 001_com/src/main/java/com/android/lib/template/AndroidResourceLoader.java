package com.android.lib.template;

import android.content.res.Resources;

import java.io.InputStream;

import org.apache.commons.collections.ExtendedProperties;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.resource.Resource;
import org.apache.velocity.runtime.resource.loader.ResourceLoader;

/**
 * Velocity resource loader registered as "android": a template named X is the app's raw
 * resource X, in the package of the "packageName" property, read through the Resources of the
 * "android.content.res.Resources" property.
 */
public class AndroidResourceLoader extends ResourceLoader {

    private Resources resources;
    private String packageName;

    @Override
    public void init( ExtendedProperties configuration ) {
        resources = (Resources) rsvc.getProperty( "android.content.res.Resources" );
        packageName = (String) rsvc.getProperty( "packageName" );
    }

    @Override
    public InputStream getResourceStream( String source ) throws ResourceNotFoundException {
        int id = resources.getIdentifier( source, "raw", packageName );
        if ( id == 0 ) {
            throw new ResourceNotFoundException( "No raw resource " + source + " in " + packageName );
        }
        return resources.openRawResource( id );
    }

    @Override
    public boolean isSourceModified( Resource resource ) {
        return false;
    }

    @Override
    public long getLastModified( Resource resource ) {
        return 0;
    }
}

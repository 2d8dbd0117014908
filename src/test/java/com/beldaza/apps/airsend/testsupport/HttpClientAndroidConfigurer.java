package com.beldaza.apps.airsend.testsupport;

import org.robolectric.config.AndroidConfigurer;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptors;
import org.robolectric.internal.bytecode.ShadowProviders;

/**
 * Registered through META-INF/services/org.robolectric.config.AndroidConfigurer.
 * android-all still carries a few old org.apache.http classes; the sandbox would prefer them
 * over httpclient 4.5.14 (NoSuchFieldError: INSTANCE in SSLConnectionSocketFactory).
 * Not acquiring org.apache.http lets the application class loader serve the httpclient jars.
 */
public class HttpClientAndroidConfigurer extends AndroidConfigurer {
    public HttpClientAndroidConfigurer(ShadowProviders shadowProviders) {
        super(shadowProviders);
    }

    @Override
    public void configure(InstrumentationConfiguration.Builder builder, Interceptors interceptors) {
        super.configure(builder, interceptors);
        builder.doNotAcquirePackage("org.apache.http.");
    }
}

/*
 * Supplies the common URI prefix to the service subclasses: getUriBuilder returns a new builder
 * for https on the fixed authority, with the artifact name and then the segment as the path
 * /db/rest.
 */
package de.tornevan.beto.backend;

import android.net.Uri;

/**
 * Base class for all services.
 */
public class AbstractService {

    public static final String SCHEME = "https";

    public static final String AUTHORITY = "api-balancer.example:8080";

    public static final String SEGMENT = "rest";

    public static final String ARTIFACT_NAME = "db";

    protected Uri.Builder getUriBuilder() {
        return new Uri.Builder()
                .scheme(SCHEME)
                .encodedAuthority(AUTHORITY)
                .appendPath(ARTIFACT_NAME)
                .appendPath(SEGMENT);
    }
}

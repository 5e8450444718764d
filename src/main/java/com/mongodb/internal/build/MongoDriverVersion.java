package com.mongodb.internal.build;

/**
 * The MongoDB driver version.
 *
 */
public final class MongoDriverVersion {
    /**
     * The MongoDB driver version
     */
    public static final String VERSION = "5.7.0";
    /**
     * The driver name
     */
    public static final String NAME = "mongo-java-driver";

    private MongoDriverVersion() {
    }
}

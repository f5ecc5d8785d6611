package com.telpo.tps550.api;

/** Stand-in for the Telpo SDK's DeviceAlreadyOpenException: a port path opened a second time. */
public class DeviceAlreadyOpenException extends Exception {
    public DeviceAlreadyOpenException(String path) {
        super(path);
    }
}

package com.draverel.udl2config;

/**
 * Outcome of a configuration file operation.
 */
enum ConfigurationCallbackErrors {
    Success, Cancelled, WriteFailure, ReadFailure
}

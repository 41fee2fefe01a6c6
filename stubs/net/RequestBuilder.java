/*
 * Stand-in for a library-internal DI holder (not an HTTP builder): the fields AppComponentFactory
 * fills.
 */
package net;

import common.Factory;
import inject.Provider;

public final class RequestBuilder {
    public Provider applicationProvider;
    public Provider wrapperProvider;
    public Factory factory;
    public Provider sharedProvider;
    public Provider guardedProvider;

    public RequestBuilder(int code) {
    }
}

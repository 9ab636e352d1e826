/*
 * Resolves host names for OkHttp through dnsjava rather than the platform resolver. Each lookup
 * first runs a one-time setup that parses a fixed fallback address and installs a combined
 * resolver as dnsjava's process-wide default. If resolving the live API host fails, the fixed
 * address is returned; other failures propagate.
 */
package com.lanvedex.app.service;

import androidx.annotation.NonNull;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;

import okhttp3.Dns;

import org.xbill.DNS.Address;
import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.SimpleResolver;

public class DnsMusic implements Dns {

    private static final String LIVE_API_HOST = "api-host.example";
    private static final String LIVE_API_IP = "203.0.113.10";

    /**
     * Stays null if the fixed literal fails to parse, which turns the fallback off.
     */
    private InetAddress mLiveApiStaticIpAddress;
    private boolean mInitialized;

    @Override
    public List<InetAddress> lookup(@NonNull final String hostname) throws UnknownHostException {
        init();
        try {
            // Only one address is returned, so OkHttp has no alternates to try for this host.
            return Collections.singletonList(Address.getByName(hostname));
        } catch (final UnknownHostException e) {
            // Fall back to the fixed address of the live API host when resolution fails
            if (LIVE_API_HOST.equals(hostname) && mLiveApiStaticIpAddress != null) {
                return Collections.singletonList(mLiveApiStaticIpAddress);
            }
            throw e;
        }
    }

    private void init() {
        if (mInitialized) {
            return;
        }
        // Set before any work, so a failed setup is never retried.
        mInitialized = true;
        try {
            mLiveApiStaticIpAddress = InetAddress.getByName(LIVE_API_IP);
        } catch (UnknownHostException ignore) {
        }
        // Query the system resolver together with additional public DNS servers
        try {
            final Resolver resolver1 = Lookup.getDefaultResolver();
            final Resolver resolver2 = new SimpleResolver("8.8.8.8");
            final Resolver resolver3 = new SimpleResolver("8.8.4.4");
            final Resolver resolver4 = new SimpleResolver("205.251.198.30");
            final Resolver[] resolvers = new Resolver[]{resolver1, resolver2, resolver3, resolver4};
            final ExtendedResolver extendedResolver = new ExtendedResolver(resolvers);
            // Replaces the global default, affecting every later dnsjava Lookup in the process.
            Lookup.setDefaultResolver(extendedResolver);
        } catch (final UnknownHostException ignore) {
        }
    }
}

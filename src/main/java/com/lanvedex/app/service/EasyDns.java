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

public class EasyDns implements Dns {

  public static final String LIVE_API_HOST = "books-api.example";
  public static final String LIVE_API_IP = "203.0.113.10";

  /**
   * Set before the setup work, so setup runs at most once per instance even when parts of it fail.
   */
  public boolean mInitialized;

  public InetAddress mLiveApiStaticIpAddress;

  @NonNull
  @Override
  public List<InetAddress> lookup(@NonNull String hostname) throws UnknownHostException {
    init();
    try {
      // Address.getByName goes through dnsjava's default resolver, which init has already
      // replaced; only one address is ever returned.
      return Collections.singletonList(Address.getByName(hostname));
    } catch (UnknownHostException e) {
      // fall back to the static address of the API host when resolution fails
      if (LIVE_API_HOST.equals(hostname) && mLiveApiStaticIpAddress != null) {
        return Collections.singletonList(mLiveApiStaticIpAddress);
      } else {
        throw e;
      }
    }
  }

  private void init() {
    if (mInitialized) {
      return;
    }
    mInitialized = true;

    try {
      // A literal IP is parsed without a network query; if parsing fails the field stays null and
      // the fallback is disabled.
      mLiveApiStaticIpAddress = InetAddress.getByName(LIVE_API_IP);
    } catch (UnknownHostException ignore) {
    }

    try {

      Resolver default_resolver = Lookup.getDefaultResolver();
      SimpleResolver resolver2 = new SimpleResolver("8.8.8.8");
      SimpleResolver resolver3 = new SimpleResolver("8.8.4.4");
      SimpleResolver resolver4 = new SimpleResolver("173.245.59.96");
      SimpleResolver resolver5 = new SimpleResolver("173.245.58.131");
      Resolver[] temp = {default_resolver, resolver2, resolver3, resolver4, resolver5};
      // The combined resolver keeps the original default first. Setting it as the Lookup default
      // affects every dnsjava lookup in the process, not only this instance; if any resolver fails
      // to construct, the default is left as it was.
      ExtendedResolver extendedResolver = new ExtendedResolver(temp);
      Lookup.setDefaultResolver(extendedResolver);

    } catch (UnknownHostException ignore) {
    }
  }
}

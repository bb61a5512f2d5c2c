// A small stand-in for the tinydnssd mDNS library, written for this project from its callers.
package com.youview.tinydnssd;

import java.util.Map;

public class MDNSDiscover {

    /** One service instance: its TXT record and its address record. */
    public static class Result {
        public TXT txt = new TXT();
        public A a = new A();
    }

    public static class TXT {
        public Map<String, String> dict;
    }

    public static class A {
        public String ipaddr;
    }
}

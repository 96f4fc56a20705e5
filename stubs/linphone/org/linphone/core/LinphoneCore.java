// Stand-in for the Linphone SIP engine, which no registry serves: see stubs/ in README.md.
// It places no calls; it holds the codecs, the user agent, the firewall policy and the accounts.
package org.linphone.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LinphoneCore {

    public enum FirewallPolicy { NoFirewall }

    public enum MediaEncryption { None, SRTP, ZRTP, DTLS }

    /** A SIP account: who registers, with which password, through which proxy. */
    public static class Account {
        public LinphoneAddress identity;
        public String password;
        public String proxy;
        public boolean outboundProxyEnabled;
        public boolean registerEnabled;
        public boolean avpfEnabled;
        public int avpfRRInterval;
    }

    private final List<PayloadType> payloadTypes = Arrays.asList(new PayloadType("g729", 8000),
            new PayloadType("speex", 8000), new PayloadType("speex", 16000),
            new PayloadType("pcmu", 8000), new PayloadType("pcma", 8000));
    private final List<Account> accounts = new ArrayList<>();
    private String userAgent = "";
    private FirewallPolicy firewallPolicy = FirewallPolicy.NoFirewall;

    LinphoneCore() {
    }

    /** The first codec of that name, whatever its rate, or null. */
    public PayloadType findPayloadType(String mime) {
        return findPayloadType(mime, -1);
    }

    /** The codec of that name and rate (-1: any rate), or null. */
    public PayloadType findPayloadType(String mime, int rate) {
        for (PayloadType pt : payloadTypes) {
            if (pt.mime.equalsIgnoreCase(mime) && (rate == -1 || pt.rate == rate)) {
                return pt;
            }
        }
        return null;
    }

    public void enablePayloadType(PayloadType pt, boolean enable) throws LinphoneCoreException {
        if (pt == null || !payloadTypes.contains(pt)) {
            throw new LinphoneCoreException("Unknown payload type");
        }
        pt.enabled = enable;
    }

    public void setUserAgent(String name, String version) {
        userAgent = version.isEmpty() ? name : name + "/" + version;
    }

    public void setFirewallPolicy(FirewallPolicy policy) {
        firewallPolicy = policy;
    }

    public void addAccount(Account account) {
        accounts.add(account);
    }

    public List<Account> getAccounts() {
        return accounts;
    }
}

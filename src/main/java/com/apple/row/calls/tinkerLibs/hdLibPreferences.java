/*
 * Holds the SIP settings in one lazily created in-memory instance, and edits the accounts of the
 * core that hdLibManager holds. The plain settings live only in fields, so they last no longer
 * than the process. Account edits go by index into the core's account list. AccountBuilder
 * collects a new account's fields, and saveNewAccount builds its SIP identity and adds it to the
 * core. Every account method needs hdLibManager.createAndStart to have run first.
 */
package com.apple.row.calls.tinkerLibs;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;

/**
 * The SIP settings. The accounts live in the core of hdLibManager; the other settings are held
 * here.
 */
public class hdLibPreferences {

    private static hdLibPreferences instance;

    private String tunnelHost = "";
    /**
     * Reads 0 until set, so getTunnelConfig on fresh settings gives ":0".
     */
    private int tunnelPort;
    private String tunnelMode = "";
    private boolean autoStart;
    private boolean echoCancellation;
    private boolean dtmfsAsRfc2833;
    private boolean ipv6;
    private boolean upnpEnabled;
    private boolean wifiOnlyEnabled;
    private boolean randomPort;
    private boolean backgroundModeEnabled;
    /**
     * None until setMediaEncryption is called.
     */
    private LinphoneCore.MediaEncryption mediaEncryption = LinphoneCore.MediaEncryption.None;

    /**
     * Synchronized so that two threads asking at once cannot each create an instance.
     */
    public static synchronized hdLibPreferences instance() {
        if (instance == null) {
            instance = new hdLibPreferences();
        }
        return instance;
    }

    /** The tunnel's "host:port". */
    public String getTunnelConfig() { return tunnelHost + ":" + tunnelPort; }
    public void setTunnelHost(String host) { tunnelHost = host; }
    public void setTunnelPort(int port) { tunnelPort = port; }
    public String getTunnelMode() { return tunnelMode; }
    public void setTunnelMode(String mode) { tunnelMode = mode; }

    public void setAutoStart(boolean enable) { autoStart = enable; }
    public void setEchoCancellation(boolean enable) { echoCancellation = enable; }
    public void sendDtmfsAsRfc2833(boolean enable) { dtmfsAsRfc2833 = enable; }
    public boolean useRfc2833Dtmfs() { return dtmfsAsRfc2833; }
    public void useIpv6(boolean enable) { ipv6 = enable; }
    public void setUpnpEnabled(boolean enable) { upnpEnabled = enable; }
    public void setWifiOnlyEnabled(boolean enable) { wifiOnlyEnabled = enable; }
    public void useRandomPort(boolean enable) { randomPort = enable; }
    public void setBackgroundModeEnabled(boolean enable) { backgroundModeEnabled = enable; }

    public LinphoneCore.MediaEncryption getMediaEncryption() { return mediaEncryption; }
    public void setMediaEncryption(LinphoneCore.MediaEncryption encryption) { mediaEncryption = encryption; }

    private LinphoneCore.Account getAccount(int n) {
        // n must be between 0 and getAccountCount() - 1. If the manager has not been created, the
        // null core is dereferenced and a NullPointerException follows.
        return hdLibManager.getLcIfManagerNotDestroyedOrNull().getAccounts().get(n);
    }

    public int getAccountCount() {
        return hdLibManager.getLcIfManagerNotDestroyedOrNull().getAccounts().size();
    }

    public void setAccountProxy(int n, String proxy) {
        getAccount(n).proxy = proxy;
    }

    public void setAccountDomain(int n, String domain) {
        getAccount(n).identity.setDomain(domain);
    }

    /** "tcp" and "tls" name those transports; anything else is UDP. */
    public void setAccountTransport(int n, String transport) {
        // UDP is the fallback. For example, "TCP" gives Tcp because case is ignored, while "udp"
        // or "" give Udp; a null transport throws on the first comparison.
        LinphoneAddress.TransportType type = LinphoneAddress.TransportType.LinphoneTransportUdp;
        if (transport.equalsIgnoreCase("tcp")) {
            type = LinphoneAddress.TransportType.LinphoneTransportTcp;
        } else if (transport.equalsIgnoreCase("tls")) {
            type = LinphoneAddress.TransportType.LinphoneTransportTls;
        }
        getAccount(n).identity.setTransport(type);
    }

    /** Collects a new account's settings; saveNewAccount adds it to the core. */
    public static class AccountBuilder {

        private final LinphoneCore lc;
        private final LinphoneCore.Account account = new LinphoneCore.Account();
        private String username;
        private String domain;
        /**
         * UDP unless setTransport is called.
         */
        private LinphoneAddress.TransportType transport = LinphoneAddress.TransportType.LinphoneTransportUdp;

        public AccountBuilder(LinphoneCore lc) {
            this.lc = lc;
        }

        public AccountBuilder setUsername(String username) { this.username = username; return this; }
        public AccountBuilder setPassword(String password) { account.password = password; return this; }
        public AccountBuilder setDomain(String domain) { this.domain = domain; return this; }
        public AccountBuilder setProxy(String proxy) { account.proxy = proxy; return this; }
        public AccountBuilder setOutboundProxyEnabled(boolean enable) { account.outboundProxyEnabled = enable; return this; }
        public AccountBuilder setEnableRegister(boolean enable) { account.registerEnabled = enable; return this; }
        public AccountBuilder setAvpfEnabled(boolean enable) { account.avpfEnabled = enable; return this; }
        public AccountBuilder setAvpfRRInterval(int interval) { account.avpfRRInterval = interval; return this; }
        public AccountBuilder setTransport(LinphoneAddress.TransportType transport) { this.transport = transport; return this; }

        /** Adds the account for "sip:" + user + "@" + domain; refused when that is no SIP address. */
        public void saveNewAccount() throws LinphoneCoreException {
            account.identity = LinphoneCoreFactory.instance().createLinphoneAddress("sip:" + username + "@" + domain);
            // The transport is applied after the address is parsed, because the address text above
            // does not carry it.
            account.identity.setTransport(transport);
            // Reached only if the address was accepted; a refused address throws first and nothing
            // is added.
            lc.addAccount(account);
        }
    }
}

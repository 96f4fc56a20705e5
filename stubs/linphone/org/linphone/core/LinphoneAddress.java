// Stand-in for the Linphone SIP engine, which no registry serves: see stubs/ in README.md.
package org.linphone.core;

/** A SIP address "sip:user@domain" and the transport to reach it. */
public class LinphoneAddress {

    public enum TransportType { LinphoneTransportUdp, LinphoneTransportTcp, LinphoneTransportTls }

    private final String userName;
    private String domain;
    private TransportType transport = TransportType.LinphoneTransportUdp;

    LinphoneAddress(String address) throws LinphoneCoreException {
        int at = address.indexOf('@');
        if (!address.startsWith("sip:") || at <= 4 || at == address.length() - 1) {
            throw new LinphoneCoreException("Not a SIP address: " + address);
        }
        userName = address.substring(4, at);
        domain = address.substring(at + 1);
    }

    public String getUserName() {
        return userName;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public TransportType getTransport() {
        return transport;
    }

    public void setTransport(TransportType transport) {
        this.transport = transport;
    }

    public String asStringUriOnly() {
        return "sip:" + userName + "@" + domain;
    }
}

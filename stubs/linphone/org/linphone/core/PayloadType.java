// Stand-in for the Linphone SIP engine, which no registry serves: see stubs/ in README.md.
package org.linphone.core;

/** A codec the core knows, with its clock rate and whether calls may use it. */
public class PayloadType {

    final String mime;
    final int rate;
    boolean enabled = true;
    private String recvFmtp = "";

    PayloadType(String mime, int rate) {
        this.mime = mime;
        this.rate = rate;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setRecvFmtp(String fmtp) {
        this.recvFmtp = fmtp;
    }
}

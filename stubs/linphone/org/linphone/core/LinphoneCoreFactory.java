// Stand-in for the Linphone SIP engine, which no registry serves: see stubs/ in README.md.
package org.linphone.core;

public class LinphoneCoreFactory {

    private static final LinphoneCoreFactory INSTANCE = new LinphoneCoreFactory();

    public static LinphoneCoreFactory instance() {
        return INSTANCE;
    }

    public LinphoneCore createLinphoneCore() {
        return new LinphoneCore();
    }

    /** Parses "sip:user@domain"; any other text is refused. */
    public LinphoneAddress createLinphoneAddress(String address) throws LinphoneCoreException {
        return new LinphoneAddress(address);
    }
}

// Stand-in for the Linphone SIP engine, which no registry serves: see stubs/ in README.md.
package org.linphone.core;

public class LinphoneCoreException extends Exception {

    public LinphoneCoreException(String message) {
        super(message);
    }
}
